package com.lanteza.wms.drm.cenc;

/**
 * A DRM system's part of a common-encryption (CENC) setup: its system id, license URL and optional ready-made pssh box.
 */
public abstract class CencDRMInfo
{
	protected String systemId = null;
	protected String url = null;
	protected byte[] pssh = null;

	// the kind of serialized DRM info: its first byte
	public static int getDrmInfoType(byte[] serialized)
	{
		if (serialized == null || serialized.length < 1)
			return -1;
		return serialized[0];
	}

	public abstract String getMPEGDashCPString(String prefix, boolean hexEncodeData);

	public abstract byte[] getProtectionBytes(boolean hexEncodeData);

	public abstract String getNameSpaceString();

	public abstract String generateRandomKID();

	public abstract byte[] generateKey(byte[] kid);

	public abstract void updateKeyInfo(byte[] kid, byte[] key);

	public abstract byte[] serialize();

	public abstract int serialize(byte[] buffer, int offset);

	public abstract int getSerializeSize();

	public boolean isComplete()
	{
		return systemId != null && systemId.length() > 0;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	// the 16 bytes of the system id (a UUID written in hex, dashes allowed)
	public byte[] getSystemIdBytes()
	{
		byte[] bytes = new byte[16];
		if (systemId == null)
			return bytes;
		String hex = systemId.replace("-", "").trim();
		for (int i = 0; i < bytes.length && (i * 2 + 1) < hex.length(); i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getPssh()
	{
		return pssh;
	}

	public void setPssh(byte[] pssh)
	{
		this.pssh = pssh;
	}
}
