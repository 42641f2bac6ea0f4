/*
 * Holds one media sample's type, sample number, file offset, size and description, plus where its
 * bytes sit in a shared read-ahead buffer once they are loaded, and whether that spot lies at or
 * past the read-ahead trigger.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte buffer[] = null;
	
	public H264ReadAheadPacket()
	{
		
	}
	
	public H264ReadAheadPacket(int type,long sample,long foffset,long size,long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}
	
	/**
	 * The buffer reference is shared, not copied, so the clone points at the same bytes;
	 * getReadAheadPacket swaps in a new array on the clone rather than writing into it.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket out = new H264ReadAheadPacket();
		out.type = type;
		out.sample = sample;
		out.foffset = foffset;
		out.size = size;
		out.desc = desc;
		out.boffset = boffset;
		out.isAfterTrigger = isAfterTrigger;
		out.buffer = buffer;
		return out;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}

	public long getSize() {
		return size;
	}

	public long getSampleDesc() {
		return desc;
	}
	
	public String toString()
	{
		return String.format(Base64.split(-26-55, "")
				,sample
				,type
				,size
				,foffset
				,boffset
				,desc
				,isAfterTrigger);
	}



}
