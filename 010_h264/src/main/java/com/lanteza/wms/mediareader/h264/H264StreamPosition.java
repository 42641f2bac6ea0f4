package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Read position in an MP4 file: the current sample of the audio, video and data tracks (-1 for none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = 0;
	private long videoSample = 0;
	private long dataSample = 0;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	@Override
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}
}
