/*
 * Checks that AMFUtils.convertParams decodes a ByteBuffer parameter from the buffer's position
 * rather than from index 0, and leaves that position unchanged.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AMFUtilsTest
{
	@Test
	public void aByteBufferParamIsReadFromItsPosition()
	{
		// a boolean item, then the number 5.0 that the buffer's position points at
		byte[] bytes = ByteBuffer.allocate(11).put(new byte[] {1, 1, 0}).putDouble(5.0).array();
		// wrap(bytes, 2, 9) sets position 2 and limit 11, so reading starts at the number marker
		// 0, followed by the 8-byte double.
		ByteBuffer param = ByteBuffer.wrap(bytes, 2, 9);

		AMFData[] data = AMFUtils.convertParams(new Object[] {param});

		assertEquals(AMFData.DATA_TYPE_NUMBER, data[0].getType());
		assertEquals(5.0, ((AMFDataItem) data[0]).doubleValue(), 0.0);
		// The caller's buffer must not be advanced by the conversion.
		assertEquals(2, param.position());
	}
}
