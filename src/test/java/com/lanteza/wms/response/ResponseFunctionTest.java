/*
 * Writes an AMF command through ResponseFunction with a 128-byte chunk size and a timecode too
 * large for three bytes, then takes the RTMP chunk stream apart by hand: a 16-byte type 0 header
 * with the extended timecode, 128 payload bytes, a one-byte type 3 header plus the repeated
 * extended timecode, then the rest. The payload is rejoined and parsed back to check the command
 * values.
 */
package com.lanteza.wms.response;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ResponseFunctionTest
{
	@Test
	public void commandGoesOutInChunksWithAFullHeader()
	{
		AMFObj obj = new AMFObj(3, 0);
		ResponseFunction response = new ResponseFunction((IClient)null, obj);
		response.createDefaultMessage("_result", 1);
		StringBuilder text = new StringBuilder();
		// 200 characters make the AMF body longer than one 128-byte chunk, which forces a second
		// chunk.
		for (int i = 0; i < 200; i++)
			text.append('x');
		response.addBody(new AMFDataItem(text.toString()));
		response.setSrc(1);
		// 0x1000000 is one past 0xffffff, the largest value the three-byte timecode field can
		// hold.
		response.setTimecode(0x1000000);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = response.write(out, 128);
		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, count);

		// 0x03 is format 0, the full header, on chunk stream 3.
		assertEquals(0x03, bytes[0]);
		// extended timecode: 0xffffff in the header, the full value after it
		assertEquals(0xffffff, BufferUtils.byteArrayToInt(bytes, 1, 3));
		int size = BufferUtils.byteArrayToInt(bytes, 4, 3);
		// Message type 20, an AMF0 command.
		assertEquals(20, bytes[7]);
		// The message stream id set by setSrc, which RTMP stores little-endian.
		assertEquals(1, BufferUtils.byteArrayToInt(bytes, 8, 4, true));
		assertEquals(0x1000000, BufferUtils.byteArrayToInt(bytes, 12, 4));
		// 128 payload bytes, a type 3 header (and the extended timecode again), then the rest
		assertEquals((byte)0xc3, bytes[16 + 128]);
		byte[] payload = new byte[size];
		System.arraycopy(bytes, 16, payload, 0, 128);
		System.arraycopy(bytes, 16 + 128 + 5, payload, 128, size - 128);
		assertEquals(16 + 128 + 5 + size - 128, bytes.length);

		AMFDataList message = new AMFDataList(payload);
		assertEquals("_result", message.getString(0));
		assertEquals(1, message.getInt(1));
		assertEquals(text.toString(), message.getString(3));
		// write also sets the absolute timecode on the AMFObj the response was built with.
		assertEquals(0x1000000, obj.getAbsTimecode());
	}
}
