/*
 * When run, it gives one frame to one grab requester. An exception thrown by onGrabFrame is caught
 * and logged as an error rather than leaving run, so the thread running it goes on. Both fields
 * are set once by the constructor and never changed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

// Hands a grabbed frame to its requester on a pool thread.
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	@Override
	public void run()
	{
		try
		{
			frameGrabHolder.grabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: ", e);
		}
	}
}
