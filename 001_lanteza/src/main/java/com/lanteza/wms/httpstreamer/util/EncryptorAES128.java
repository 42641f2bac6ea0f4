package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 CBC encryption of HTTP streaming segments: the key of the stream and the IV of the segment
 * (the stream's IV if it has one, else the segment number as a 128-bit big-endian number).
 */
public abstract class EncryptorAES128
{
	// the cipher transformation the encryptor uses: each encryptor names its own
	public String useClass = "";

	protected SecretKeySpec key = null;
	protected byte[] iv = null;

	protected void init(IEncryptionInfo encInfo, long segmentNumber, SecretKeySpec key)
	{
		this.key = key;
		byte[] encIV = encInfo == null ? null : encInfo.getEncIVBytes();
		if (encIV != null && encIV.length == 16)
			this.iv = encIV.clone();
		else
		{
			this.iv = new byte[16];
			for (int i = 0; i < 8; i++)
				this.iv[15 - i] = (byte) (segmentNumber >>> (8 * i));
		}
	}

	protected Cipher createCipher()
	{
		try
		{
			Cipher cipher = Cipher.getInstance(useClass);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			return cipher;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error("EncryptorAES128.createCipher[" + useClass + "]", e);
		}
		return null;
	}

	public void close()
	{
		key = null;
	}

	public abstract boolean isChunkEncryptor();

	public abstract boolean isSampleEncryptor();

	public abstract byte[] encryptChunk(byte[] buffer, int offset, int length, boolean chunkEnd);

	public abstract byte[] encryptVideoNALUnit(byte[] buffer, int offset, int length);

	public abstract byte[] encryptAudioFrame(int codecId, byte[] buffer, int offset, int length, int headerSize);
}
