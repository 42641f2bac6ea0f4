package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message received on a connection (a command, data or shared object message), its
 * payload filled chunk by chunk up to its size.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int filled = 0;
	private AMFDataList message = null;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		byte[] newData = new byte[size];
		System.arraycopy(data, 0, newData, 0, Math.min(filled, size));
		data = newData;
		filled = Math.min(filled, size);
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Appends len bytes of buf from offset to the payload, never past its size.
	 */
	public void addData(byte[] buf, int offset, int len)
	{
		int count = Math.max(0, Math.min(len, size - filled));
		System.arraycopy(buf, offset, data, filled, count);
		filled += count;
		message = null;
	}

	public boolean isPartial()
	{
		return filled < size;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * The payload read as a list of AMF values. AMF3 messages (types 15, 16 and 17) start with a
	 * format byte, which is left out; their values are AMF0 with switches to AMF3.
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			int offset = 0;
			if ((type == 15 || type == 16 || type == 17) && filled > 0 && data[0] == 0)
				offset = 1;
			message = new AMFDataList(data, offset, filled - offset);
		}
		return message;
	}
}
