/*
 * Round-trips an onStatus-style command list through plain AMF0 and through AMF0 with objects
 * switched to AMF3. It also checks AMF3 object references, a one-value AMF3 switch inside an AMF0
 * object, and an unknown type marker. command builds the list and assertCommand checks every
 * value, so each encoding is held to the same contents, key order included.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AMFDataListTest
{
	private static AMFDataList command()
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", "status");
		info.put("clientid", 12.5);
		info.put("secure", true);
		AMFDataArray list = new AMFDataArray();
		list.add(new AMFDataItem("a"));
		list.add(new AMFDataItem(-3));
		info.put("list", list);
		AMFDataList message = new AMFDataList();
		message.add("onStatus");
		message.add(2.0);
		message.add(new AMFDataItem());
		message.add(info);
		return message;
	}

	private static void assertCommand(AMFDataList message)
	{
		assertEquals(4, message.size());
		assertEquals("onStatus", message.getString(0));
		assertEquals(2, message.getInt(1));
		assertEquals(AMFData.DATA_TYPE_NULL, message.getType(2));
		AMFDataObj info = message.getObject(3);
		assertEquals("status", info.getString("level"));
		assertEquals(12.5, info.getDouble("clientid"), 0);
		assertTrue(info.getBoolean("secure"));
		// Keys come back in the order they were put.
		assertEquals("[level, clientid, secure, list]", info.getKeys().toString());
		AMFDataArray list = info.getArray("list");
		assertEquals("a", list.get(0).getValue());
		assertEquals(-3, ((AMFDataItem)list.get(1)).intValue());
	}

	@Test
	public void amf0CommandReadsBack()
	{
		byte[] bytes = command().serialize();
		// 2 is the AMF0 string marker for the leading "onStatus".
		assertEquals(2, bytes[0]);
		assertCommand(new AMFDataList(bytes));
	}

	@Test
	public void amf3TargetSwitchesObjectsOnly()
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] bytes = command().serialize(context);
		// the string and numbers stay AMF0, the object goes behind the switch marker
		assertEquals(2, bytes[0]);
		// 17 is the AMF0 switch-to-AMF3 marker and 10 the AMF3 object marker right after it.
		assertTrue(indexOf(bytes, (byte)17, (byte)10) > 0);
		assertCommand(new AMFDataList(bytes));
	}

	@Test
	public void amf3ObjectReferenceReadsAsTheSameObject()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("x", 1);
		AMFDataArray array = new AMFDataArray();
		// a date takes a place in the AMF3 object reference table too
		array.add(new AMFDataItem(new java.util.Date(5000)));
		array.add(shared);
		array.add(shared);
		AMFDataList message = new AMFDataList();
		message.add(array);
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		AMFDataList read = new AMFDataList(message.serialize(context));
		AMFDataArray readArray = (AMFDataArray)read.get(0);
		// The second occurrence decodes to the same instance. Because the date takes slot 0 in the
		// object table, the reference must point at slot 1.
		assertSame(readArray.get(1), readArray.get(2));
		assertEquals(1, ((AMFDataObj)readArray.get(1)).getInt("x"));
		assertEquals(new java.util.Date(5000), readArray.get(0).getValue());
	}

	@Test
	public void switchToAMF3HoldsForOneValue()
	{
		// AMF0 object {a: <switch> AMF3 integer 5, b: AMF0 string "x"}
		byte[] bytes = {3, 0, 1, 'a', 17, 4, 5, 0, 1, 'b', 2, 0, 1, 'x', 0, 0, 9};
		AMFDataObj obj = new AMFDataList(bytes).getObject(0);
		assertEquals(5, obj.getInt("a"));
		// "b" decodes as AMF0, so the switch covered only the value of "a".
		assertEquals("x", obj.getString("b"));
	}

	@Test
	public void unknownMarkerIsSkipped()
	{
		AMFDataList list = new AMFDataList(ByteBuffer.wrap(new byte[] {(byte)0x40, 0x05}));
		// The unknown 0x40 yields one null entry, and the trailing 0x05 does not become a second
		// entry.
		assertEquals(1, list.size());
		assertEquals(AMFData.DATA_TYPE_NULL, list.getType(0));
	}

	/**
	 * Returns the first index where a is followed directly by b, or -1 if that pair never occurs.
	 */
	private static int indexOf(byte[] bytes, byte a, byte b)
	{
		for (int i = 0; i + 1 < bytes.length; i++)
			if (bytes[i] == a && bytes[i + 1] == b)
				return i;
		return -1;
	}
}
