package com.lanteza.wms.stream.file;

// what a media reader may write in one call: up to which timecode, which video frames, audio or not
public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;
	private int chunkSize = 128;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	// bit 0: key frames, bit 1: inter frames, bit 2: disposable frames; frameByte is the first byte of an FLV video packet
	public boolean testVideoFrame(int frameByte)
	{
		return (videoFilter & (1 << ((frameByte & 0x30) >> 4) - 1)) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
