/*
 * Round-trips a STUN binding request through serialize and parseSTUNMessage. The 9-byte username
 * is padded to 12 bytes on the wire, so the parser must step over 3 padding bytes to reach the
 * priority attribute.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class STUNMessageTest
{
	@Test
	public void parseSkipsThePaddingAfterAnOddLengthAttribute()
	{
		STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		request.addAttributeUsername("user:peer");
		request.addAttributePriority(1);
		byte[] data = request.serialize();

		List<STUNMessageAttribute> attributes = STUNMessage.parseSTUNMessage(data, 0, data.length).getAttributes();
		assertEquals(2, attributes.size());
		// The value read back is the 9 bytes, without the padding.
		assertEquals("user:peer", new String(attributes.get(0).getValue()));
		assertEquals(STUNMessage.STUN_ATTR_PRIORITY, attributes.get(1).getType());
	}
}
