package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.ByteArrayOutputStream;

/**
 * In-memory output of one response to a client: what the server writes is collected here and
 * sent as a whole; on an encrypted connection it is encrypted before it is sent.
 */
public class FasterByteArrayOutputStream extends ByteArrayOutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
{
	private int encryptedCount = 0;

	public int write(byte[] buf, int off, int len, int offset, int callbackOptions, int callbackReason)
	{
		write(buf, off, len);
		return len;
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		write(buf, off, len);
	}

	/**
	 * Encrypts what was written since the last call (leaving out the very first byte when skipFirst).
	 */
	public synchronized void encrypt(IRTMPEncrypt encrypt, boolean skipFirst)
	{
		int start = Math.max(encryptedCount, skipFirst ? 1 : 0);
		if (count > start)
			encrypt.encrypt(buf, start, count - start);
		encryptedCount = count;
	}

	public synchronized void reset()
	{
		super.reset();
		encryptedCount = 0;
	}
}
