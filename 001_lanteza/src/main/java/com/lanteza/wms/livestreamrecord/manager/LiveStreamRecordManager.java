/*
 * Keeps each application instance's live stream recorders in a map keyed by stream name and drives
 * them from the streams' publish events. startRecording registers a recorder and stops any
 * recorder it replaces. It starts the new recorder at once if the stream exists; otherwise
 * StreamListener starts it when a stream is published under that name. The first recorder of an
 * application instance attaches one StreamListener to the instance and its current streams. The
 * recorders map is read and changed only under its own lock, and recorder calls run after the lock
 * is released.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private IVHost vhost = null;
	/**
	 * The outer key is the application instance and the inner key the stream name. An instance's
	 * inner map is never removed here, even when empty, so its listener is added only once.
	 */
	private Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();

	@Override
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		IStreamRecorder oldRecorder = null;
		IStreamRecorder recorder = new StreamRecorder(appInstance, streamName, recorderParams);
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, IStreamRecorder>();
				recorders.put(appInstance, appRecorders);
				// recorders follow their streams: a stream published under a recorder's name starts it, its unpublish stops it
				StreamListener listener = new StreamListener(appInstance);
				appInstance.addMediaStreamListener(listener);
				// Streams that already exist get the listener here; onMediaStreamCreate adds it to
				// streams created later.
				for (IMediaStream stream : appInstance.getStreams().getStreams())
					stream.addClientListener(listener);
			}
			// A recorder already under this name is replaced here and stopped below, outside the
			// lock.
			oldRecorder = appRecorders.put(streamName, recorder);
		}

		if (oldRecorder != null)
			oldRecorder.stopRecorder();

		// createRecorder comes before the stream is set and the recorder started.
		recorder.createRecorder();

		// If the stream doesn't exist yet, onPublish starts the recorder when it is published.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
	}

	@Override
	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized (recorders)
		{
			// The recorder is removed under the lock and stopped after it, so a later publish
			// under the name finds no recorder.
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
				recorder = appRecorders.remove(streamName);
		}

		if (recorder != null)
			recorder.stopRecorder();
	}

	@Override
	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	@Override
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			return appRecorders == null ? null : appRecorders.get(streamName);
		}
	}

	@Override
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		synchronized (recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			// A copy, so callers can iterate it without the lock and changes to it don't reach the
			// manager.
			return appRecorders == null ? new HashMap<String, IStreamRecorder>() : new HashMap<String, IStreamRecorder>(appRecorders);
		}
	}

	@Override
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		return new ArrayList<IStreamRecorder>(getRecordersMap(appInstance).values());
	}

	class StreamListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		StreamListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		@Override
		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		@Override
		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			if (recorder == null)
				return;
			// A recorder with no stream, or in state 1, is given the published stream and started.
			// One bound to a different stream switches to it, and a republish of its own stream
			// changes nothing.
			if (recorder.getStream() == null || recorder.getRecorderState() == 1)
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
			else if (recorder.getStream() != stream)
				recorder.switchRecorder(stream);
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			// Only the recorder's own stream stops it, and not in state 1; the recorder stays
			// registered under its name.
			if (recorder != null && recorder.getStream() == stream && recorder.getRecorderState() != 1)
				recorder.stopRecorder();
		}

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
}
