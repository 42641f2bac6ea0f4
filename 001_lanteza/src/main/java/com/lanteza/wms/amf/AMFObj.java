package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream (its id is the chunk stream id): the header values of the
 * message in progress, which later chunk headers may leave out, its timecodes, and the chunks
 * of a message received so far (the byte container).
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	private long chunkCounter = 0;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits of the absolute timecode from a 24 bit header value, keeping the high
	 * bits, and counting a rollover when the value wraps forward past 0xFFFFFF.
	 */
	public void setAbsTimecodeShort(long tv)
	{
		long low = absTimecode & 0xFFFFFFL;
		long high = absTimecode & ~0xFFFFFFL;
		tv &= 0xFFFFFFL;
		if (tv < low && (low - tv) > 0x800000L)
			high += 0x1000000L;
		absTimecode = high | tv;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	/**
	 * Keeps a copy of len bytes of buf from offset as the next chunk of the message.
	 */
	public void addChunk(byte[] buf, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buf, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message: the chunks so far stay with whoever took getChunks().
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
