package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a whole segment with the encryptor's cipher, block by block as the segment is written.
 */
public abstract class EncryptorAES128Chunk extends EncryptorAES128
{
	private Cipher cipher = null;

	protected void init(IEncryptionInfo encInfo, long segmentNumber, SecretKeySpec key)
	{
		super.init(encInfo, segmentNumber, key);
		this.cipher = createCipher();
	}

	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return false;
	}

	// the encrypted bytes that are ready; the last part of the segment (chunkEnd) adds the padding
	@Override
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean chunkEnd)
	{
		if (cipher == null)
			return null;
		try
		{
			byte[] out = chunkEnd ? cipher.doFinal(buffer, offset, length) : cipher.update(buffer, offset, length);
			return out == null ? new byte[0] : out;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Chunk.class).error("EncryptorAES128Chunk.encryptChunk[" + useClass + "]", e);
		}
		return null;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] buffer, int offset, int length)
	{
		return null;
	}

	@Override
	public byte[] encryptAudioFrame(int codecId, byte[] buffer, int offset, int length, int headerSize)
	{
		return null;
	}

	@Override
	public void close()
	{
		cipher = null;
		super.close();
	}
}
