/*
 * Runnable that, each time it runs, tells the recorder given at construction to split its
 * recording now.
 */
package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		recorder.splitRecordingNow();
	}
}
