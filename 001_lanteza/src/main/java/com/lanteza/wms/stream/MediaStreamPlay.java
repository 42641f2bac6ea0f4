package com.lanteza.wms.stream;

// the base of the play sides of streams: keeps the stream that plays and its buffer time
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected int bufferTime = 0;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	// a stream that is not a live repeater has nothing to set up
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}
}
