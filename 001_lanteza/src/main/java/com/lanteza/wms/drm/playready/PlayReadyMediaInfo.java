package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * The PlayReady protection data of a media file: the system id and the protection header bytes.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id in hex
	public String getSystemIdAsString()
	{
		return systemId == null ? null : BufferUtils.encodeHexString(systemId);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
