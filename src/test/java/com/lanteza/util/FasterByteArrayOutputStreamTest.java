/*
 * Checks that FasterByteArrayOutputStream.encrypt applies an IRTMPEncrypt only to bytes not yet
 * encrypted, and that passing true leaves the very first byte in the clear.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.request.IRTMPEncrypt;

import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	@Test
	public void encryptsEachWrittenByteOnceAndCanSkipTheFirst() throws Exception
	{
		// XOR with 0xff undoes itself, so a byte encrypted twice would come back unchanged and
		// show up in the result.
		IRTMPEncrypt flip = new IRTMPEncrypt()
		{
			public void encrypt(byte[] buf, int offset, int len)
			{
				for (int i = offset; i < offset + len; i++)
					buf[i] ^= (byte)0xff;
			}
		};
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		out.write(new byte[] {1, 2});
		out.encrypt(flip, true);
		out.write(new byte[] {3}, 0, 1, 0, 0, 0);
		out.encrypt(flip, true);
		// 1 stays clear as the first byte, 2 becomes 0xfd and 3 becomes 0xfc after exactly one
		// flip each.
		assertArrayEquals(new byte[] {1, (byte)0xfd, (byte)0xfc}, out.toByteArray());
	}
}
