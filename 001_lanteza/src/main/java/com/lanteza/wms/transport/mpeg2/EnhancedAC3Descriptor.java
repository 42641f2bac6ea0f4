/*
 * Extends AC-3 descriptor decoding to the enhanced variant by also reading the low four bits of
 * the same flags byte. Its readFlags and readData overrides call the parent versions first, so the
 * parent's four optional bytes are read before the three substream bytes, keeping the order of the
 * byte stream. The mix-info bit is recorded as a flag only and reads no byte.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor
{
	public boolean mixInfoExistsFlag;
	public boolean substream1Flag;
	public boolean substream2Flag;
	public boolean substream3Flag;

	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;

	public EnhancedAC3Descriptor()
	{
		super();
		this.tag = Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3;
		this.length = 1;
	}

	public EnhancedAC3Descriptor(ByteBuffer tsBuffer)
	{
		super(tsBuffer);
	}

	@Override
	protected byte readFlags(ByteBuffer tsBuffer)
	{
		// One read serves both halves of the flags byte; for example, 0x85 sets the component type
		// flag (0x80), substream1 (0x04) and substream3 (0x01).
		byte flags = super.readFlags(tsBuffer);
		this.mixInfoExistsFlag = (flags & 0x08) == 0x08;
		this.substream1Flag = (flags & 0x04) == 0x04;
		this.substream2Flag = (flags & 0x02) == 0x02;
		this.substream3Flag = (flags & 0x01) == 0x01;
		return flags;
	}

	@Override
	protected int readData(ByteBuffer tsBuffer)
	{
		// Continuing the 0x85 example: the parent reads the component type byte, then subStream1
		// and subStream3 follow, so this returns 3.
		int dataCount = super.readData(tsBuffer);
		if(substream1Flag)
		{
			subStream1 = tsBuffer.get();
			dataCount++;
		}

		if(substream2Flag)
		{
			subStream2 = tsBuffer.get();
			dataCount++;
		}

		if(substream3Flag)
		{
			subStream3 = tsBuffer.get();
			dataCount++;
		}
		return dataCount;
	}

	public void decodeDescriptorData(ByteBuffer tsBuffer)
	{
		int dataCount = 0;
		// readFlags and readData dispatch to the overrides above. With flags 0x85 and length 5,
		// the count is 1 + 3 = 4 and one trailing byte is skipped.
		readFlags(tsBuffer);
		dataCount += 1;
		dataCount += readData(tsBuffer);

		// skip any bytes not covered by the flags
		if(dataCount < length)
		{
			byte[] tmpData = new byte[length-dataCount];
			tsBuffer.get(tmpData);
		}
	}

	@Override
	protected void toStringAddFlags(StringBuilder sb)
	{
		// Parent flags print first, then the four low-bit flags.
		super.toStringAddFlags(sb);
		sb.append(Base64.split(1131 / 251, "") + mixInfoExistsFlag + 
				 Base64.split(-61 - -4, "") + substream1Flag +
				 JSON.copyValueOf("", -38 - 8) + substream2Flag +
				 JSON.copyValueOf("", 119 / 32) + substream3Flag);
	}

	@Override
	protected void toStringAddData(StringBuilder sb)
	{
		// Substream values print after the parent's data fields, and only when their flag is set.
		super.toStringAddData(sb);
		if(substream1Flag)
			sb.append(JSON.copyValueOf("", 3 * 49) + subStream1 + System.getProperty(JSON.copyValueOf("", 51 * 5)));

		if(substream2Flag)
			sb.append(JSON.copyValueOf("", -25 - 34) + subStream2 + System.getProperty(JSON.copyValueOf("", 13 * 29)));
		
		if(substream3Flag)
			sb.append(Base64.split(39 * 17, "") + subStream3 + System.getProperty(Base64.split(-54 - 6, "")));
	}

	@Override
	public String toString()
	{ 
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.copyValueOf("", 34 - -23), this.getShortClassName(), this.tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(Base64.split(41 - 15, "")));
		toStringAddData(sb);
		return sb.toString();
	}
}
