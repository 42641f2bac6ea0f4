/*
 * Stream identifier descriptor with tag 0x52 and a single component-tag byte. It decodes through
 * the Descriptor base class and encodes exactly the three bytes that binarySize reports.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;

	public StreamIdentifierDescriptor()
	{
		tag = 0x52;
		length = 1;
		componentTag = -1;
	}

	public StreamIdentifierDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// The 0xff mask keeps the tag unsigned, in the range 0–255, instead of a negative byte
		// value.
		componentTag = buffer.get() & 0xff;
	}

	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte) 0x52);
		buffer.put((byte) 1);
		buffer.put((byte) componentTag);

	}

	public int binarySize()
	{
		return 1 + 1 + 1;
	}

	public String toString()
	{
		return String.format(Base64.split(40 - -3, ""), getShortClassName(), tag, componentTag, System.getProperty(Base64.split(573/106, "")));
	}
}
