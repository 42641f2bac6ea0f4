package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream, in order, to its DVR recorders on the handler thread pool, queued as the
// packetizer runner queues them
public class LiveStreamDvrRunner extends LiveStreamPacketizerRunner
{
	private List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		recorders.clear();
		recorders.addAll(liveStreamDvrs.values());
	}

	// hands one packet (null: a reset) to each recorder
	@Override
	protected void deliver(AMFPacket packet)
	{
		for (ILiveStreamDvrRecorder recorder : recorders)
		{
			try
			{
				if (packet == null)
					recorder.resetStream(stream);
				else
				{
					if (recorder.getAndSetStartStream(stream) != stream)
						recorder.startStream(stream);
					recorder.handlePacket(stream, packet);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run: " + stream.getContextStr(), e);
			}
		}
	}
}
