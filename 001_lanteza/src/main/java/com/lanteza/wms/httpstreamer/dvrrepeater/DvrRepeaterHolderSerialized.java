package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A repeater message ready to send: its header bytes and an optional data part.
 */
public class DvrRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

	public int getType()
	{
		return type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
