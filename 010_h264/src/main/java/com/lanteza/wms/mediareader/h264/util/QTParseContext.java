package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * State shared by the parse of one MP4/QuickTime file: which tracks to read, the index file that large
 * sample tables are read from on demand (and how many tables still refer to it), and a reusable atom buffer.
 */
public class QTParseContext
{
	private int clientId = -1;
	private int indexBufferSize = 65536;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private int trackIndex = 0;
	private byte[] atomBuffer = null;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	// the buffer is reused from atom to atom, so it is at least size bytes long
	public byte[] getAtomBuffer(int size)
	{
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
