/*
 * Holds the settings and setup flag of one destination's audio encoder: codec info, codec private
 * data, channel count and sample rate. The setters and getCodecInfo synchronize on whatever object
 * getLock returns at the time of the call, so once setLock hands in the worker's lock, these
 * fields share that worker's locking.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

// The state of one destination's audio encoder; its lock is the encoder worker's lock.
public class TranscoderSessionAudioEncode
{
	private String name = null;
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private boolean setup = false;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		// The swap itself takes no lock; a call already inside a synchronized block keeps holding
		// the old object until it returns.
		this.lock = lock;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	/**
	 * Channels and sample rate are written in one synchronized block, so a thread holding the same
	 * lock never sees one updated without the other.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
