package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;

/**
 * Sample encryption: each audio frame and each video slice is encrypted on its own with the encryptor's cipher,
 * starting again from the segment's IV, and parts of it stay clear.
 */
public abstract class EncryptorAES128Sample extends EncryptorAES128
{
	private static final int BLOCK = 16;

	@Override
	public boolean isChunkEncryptor()
	{
		return false;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return true;
	}

	@Override
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean chunkEnd)
	{
		return null;
	}

	// the first 16 bytes of the frame stay clear, then its whole blocks are encrypted; a trailing part block stays clear
	@Override
	public byte[] encryptAudioFrame(int codecId, byte[] buffer, int offset, int length, int headerSize)
	{
		byte[] out = new byte[length];
		System.arraycopy(buffer, offset, out, 0, length);
		int encLen = ((length - BLOCK) / BLOCK) * BLOCK;
		if (encLen <= 0)
			return out;
		return encrypt(out, BLOCK, encLen, 0) ? out : null;
	}

	// slices (NAL unit types 1 and 5) over 48 bytes: 32 bytes stay clear, then one block of every ten is encrypted
	@Override
	public byte[] encryptVideoNALUnit(byte[] buffer, int offset, int length)
	{
		byte[] out = new byte[length];
		System.arraycopy(buffer, offset, out, 0, length);
		int nalType = length > 0 ? (out[0] & 0x1f) : 0;
		if ((nalType != 1 && nalType != 5) || length <= 48)
			return out;
		return encrypt(out, 32, ((length - 32) / BLOCK) * BLOCK, 9 * BLOCK) ? out : null;
	}

	// encrypts in place from start: len bytes of whole blocks, one block at a time with skip clear bytes after each
	private boolean encrypt(byte[] data, int start, int len, int skip)
	{
		Cipher cipher = createCipher();
		if (cipher == null)
			return false;
		try
		{
			int pos = start;
			int end = start + len;
			while (pos + BLOCK <= end)
			{
				int n = skip == 0 ? end - pos : BLOCK;
				cipher.update(data, pos, n, data, pos);
				pos += n + skip;
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Sample.class).error("EncryptorAES128Sample.encrypt[" + useClass + "]", e);
		}
		return false;
	}
}
