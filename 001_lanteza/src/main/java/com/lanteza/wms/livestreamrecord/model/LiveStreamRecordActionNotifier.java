/*
 * Turns media stream events into recorder calls. onPublish and onUnPublish forward to the
 * recorder's onPublish and onUnPublish and drop the stream, name and flags. Play, pause, seek and
 * stop events are accepted and do nothing. The recorder given at construction is used on every
 * publish event, so it must not be null by then.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	/**
	 * The playback callbacks below are empty because only publishing changes what is recorded.
	 */
	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	@Override
	public void onSeek(IMediaStream stream, double location)
	{
	}

	@Override
	public void onStop(IMediaStream stream)
	{
	}
}
