/*
 * Decodes an AC-3 audio descriptor body: a flags byte whose top four bits say which optional
 * one-byte fields follow, then those fields in a fixed order. The inherited constructor reads the
 * tag and length, then decodeDescriptorData calls readFlags and readData in turn. Both are
 * overridable, so a subclass can add its own flag bits and trailing fields while reusing this
 * sequence.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor
{
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;

	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;

	public AC3Descriptor()
	{
		super();
		this.tag = Descriptor.DESCRIPTOR_TAG_AC3;
		// Length 1 counts only the flags byte, since no optional field is set by default.
		this.length = 1;
	}

	public AC3Descriptor(ByteBuffer tsBuffer)
	{
		super(tsBuffer);
	}

	protected byte readFlags(ByteBuffer tsBuffer)
	{
		byte flags = tsBuffer.get();
		this.componentTypeFlag = (flags & 0x80) == 0x80;
		this.bsidFlag = (flags & 0x40) == 0x40;
		this.mainIdFlag = (flags & 0x20) == 0x20;
		this.asvcFlag = (flags & 0x10) == 0x10;
		return flags;
	}

	/**
	 * Reads one byte per flag set by readFlags, in the order component type, bsid, main id, asvc,
	 * and returns how many it read. readFlags must run first, or every flag is still false and
	 * nothing is read.
	 */
	protected int readData(ByteBuffer tsBuffer)
	{
		int dataCount = 0;
		if(componentTypeFlag)
		{
			componentType = tsBuffer.get();
			dataCount++;
		}

		if(bsidFlag)
		{
			bsid = tsBuffer.get();
			dataCount++;
		}

		if(mainIdFlag)
		{
			mainId = tsBuffer.get();
			dataCount++;
		}

		if(asvcFlag)
		{
			asvc = tsBuffer.get();
			dataCount++;
		}
		return dataCount;
	}

	public void decodeDescriptorData(ByteBuffer tsBuffer)
	{
		int dataCount = 0;
		readFlags(tsBuffer);
		dataCount += 1;
		dataCount += readData(tsBuffer);

		// skip any bytes not covered by the flags
		if(dataCount < length)
		{
			// Example: flags 0xC0 with length 4 reads the flags byte plus the component type and
			// bsid, so dataCount is 3 and one byte is skipped.
			byte[] tmpData = new byte[length-dataCount];
			tsBuffer.get(tmpData);
		}
	}

	protected void toStringAddFlags(StringBuilder sb)
	{
		sb.append(JSON.copyValueOf("", 936 / 181) + componentTypeFlag +
				JSON.copyValueOf("", 63 * 39) + bsidFlag +
				Base64.split(5 * 5, "") + mainIdFlag +
				Base64.split(55 - -12, "") + asvcFlag);
	}

	protected void toStringAddData(StringBuilder sb)
	{
		// Each data field prints only when its flag is set, matching what decodeDescriptorData
		// read.
		if(componentTypeFlag)
			sb.append(Base64.split(31 - -59, "") + componentType + System.getProperty(JSON.copyValueOf("", -36 - -43)));

		if(bsidFlag)
			sb.append(JSON.copyValueOf("", 27 - 3) + bsid + System.getProperty(JSON.copyValueOf("", 33 * 57)));
		
		if(mainIdFlag)
			sb.append(Base64.split(77 + 69, "") + mainId + System.getProperty(Base64.split(46 - 4, "")));

		if(asvcFlag)
			sb.append(JSON.copyValueOf("", 290 / 47) + asvc + System.getProperty(Base64.split(100 + 7, "")));
	}

	@Override
	public String toString()
	{ 
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.copyValueOf("", 33 * 53), this.getShortClassName(), this.tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(Base64.split(52 - -34, "")));
		toStringAddData(sb);
		return sb.toString();
	}
}
