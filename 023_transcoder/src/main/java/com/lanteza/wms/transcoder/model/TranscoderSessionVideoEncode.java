/*
 * Holds the settings of one destination's video encoder (codec info, output width, height and
 * frame rate, setup flag) and its frame-skipping state. The setters and most getters synchronize
 * on whatever object getLock returns at call time, so once setLock hands in the encoder worker's
 * lock, these fields and that worker share one lock. The notify methods are hooks with empty
 * bodies.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// The state of one destination's video encoder; its lock is the encoder worker's lock.
public class TranscoderSessionVideoEncode
{
	private String name = null;
	/**
	 * Private default lock, used until setLock replaces it.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private boolean setup = false;
	/**
	 * Paired with framesSkipped below; both are stored and returned as given, and this class
	 * applies no rule between them.
	 */
	private int skipFrameCount = 0;
	/**
	 * Only read here; this class has no setter for it.
	 */
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;

	public TranscoderSessionVideoEncode(String name)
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

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		// Stored as given; a caller holding getLock() can read it, decide, and write it back
		// without another thread stepping in between.
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	// no frame listener type exists in this program: there is nobody to tell
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
