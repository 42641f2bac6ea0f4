/*
 * Round-trips AMF3 variable-length integers, and checks that a repeated string is written as a
 * reference to its first occurrence and read back through that reference.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class AMF3UtilsTest
{
	@Test
	public void variableLengthIntegersUseOneToFourBytes() throws Exception
	{
		// The values sit on the 7, 14 and 21-bit boundaries where the encoded size grows;
		// 0x0fffffff is the largest positive 29-bit value, and -1 still takes 4 bytes.
		int[] values = {0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0x0fffffff, -1};
		int[] sizes = {1, 1, 2, 2, 3, 3, 4, 4, 4};
		for (int i = 0; i < values.length; i++)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AMF3Utils.serializeInt(new DataOutputStream(bytes), values[i]);
			assertEquals(sizes[i], bytes.size());
			assertEquals(values[i], AMF3Utils.deserializeSignedInt(ByteBuffer.wrap(bytes.toByteArray())));
		}
	}

	@Test
	public void repeatedStringsAreWrittenAsReferences() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		AMFDataContextSerialize out = new AMFDataContextSerialize(3);
		out.writeString(dos, "ab");
		out.writeString(dos, "");
		out.writeString(dos, "ab");
		// 0x05 is (2 << 1) | 1, an inline string of length 2. The empty string is an inline length
		// 0 and takes no table slot, so the second "ab" is reference 0, written as 0x00.
		assertArrayEquals(new byte[] {0x05, 'a', 'b', 0x01, 0x00}, bytes.toByteArray());

		ByteBuffer buf = ByteBuffer.wrap(bytes.toByteArray());
		// One deserialize context is used for all three reads so that its string table can resolve
		// the reference.
		AMFDataContextDeserialize in = new AMFDataContextDeserialize();
		assertEquals("ab", AMF3Utils.deserializeString(buf, in));
		assertEquals("", AMF3Utils.deserializeString(buf, in));
		assertEquals("ab", AMF3Utils.deserializeString(buf, in));
	}
}
