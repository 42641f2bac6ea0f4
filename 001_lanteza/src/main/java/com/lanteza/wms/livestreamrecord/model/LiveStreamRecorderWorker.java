/*
 * Thread that calls the recorder's work() with a 25 ms sleep between calls until quit() sets a
 * flag, then calls workStop(). running() turns false only after workStop() returns or throws. An
 * exception from work() or the sleep is logged and ends the loop. Both flags are guarded by the
 * object's lock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveStreamRecorderWorker extends Thread
{
	private ILiveStreamRecord recorder = null;
	private int sleepMs = 25;
	private boolean running = true;
	private boolean quitRequested = false;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public synchronized boolean running()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	private synchronized boolean isQuitRequested()
	{
		return quitRequested;
	}

	@Override
	public void run()
	{
		try
		{
			while (!isQuitRequested())
			{
				recorder.work();
				// Checked again so that a quit requested during work() skips the final sleep.
				if (isQuitRequested())
					break;
				sleep(sleepMs);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run", e);
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			finally
			{
				synchronized (this)
				{
					running = false;
				}
			}
		}
	}
}
