/*
 * Queues packets from any thread and delivers them in arrival order on the thread pool, with at
 * most one run scheduled or running at a time so that order is kept. queue adds a packet under the
 * lock and submits the runner only when none is scheduled. run removes one holder per cycle under
 * the lock and delivers it outside the lock. It hands over up to twenty packets per turn, then
 * resubmits itself if more remain.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream, in order, to its live stream packetizers on the handler thread pool
public class LiveStreamPacketizerRunner implements Runnable
{
	class PacketHolder
	{
		AMFPacket packet = null;

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
		}
	}

	private ThreadPool threadPool = null;
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * Set when a run is submitted and cleared under the lock only when a run stops, so a packet
	 * queued meanwhile is either taken by the running loop or triggers a new submission.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	protected IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		packetizerNames.clear();
		packetizerNames.addAll(liveStreamPacketizers.keySet());
	}

	// a holder without a packet resets the packetizers' timecodes
	public void resetTimecodes()
	{
		queue(new PacketHolder(null));
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new PacketHolder(packet));
	}

	private final void queue(PacketHolder holder)
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(holder);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			PacketHolder packetHolder = null;
			boolean schedule = false;
			synchronized (lock)
			{
				cycleCount++;
				// With 25 queued packets, cycles 1 to 20 deliver twenty; cycle 21 finds five left,
				// keeps scheduled true and resubmits, and the next run delivers the rest and
				// clears the flag on its sixth cycle.
				if (cycleCount <= maxCycleCount && packetQueue.size() > 0)
					packetHolder = packetQueue.remove(0);
				else
				{
					scheduled = false;
					if (packetQueue.size() > 0)
					{
						scheduled = true;
						schedule = true;
					}
				}
			}

			if (packetHolder == null)
			{
				if (schedule)
					threadPool.execute(this);
				break;
			}

			deliver(packetHolder.packet);
		}
	}

	// hands one packet (null: a reset) to each packetizer
	protected void deliver(AMFPacket packet)
	{
		for (String packetizerName : packetizerNames)
		{
			try
			{
				// Packetizers are looked up by name for every packet, and a name with no
				// packetizer is skipped; each packetizer has its own exception handler, so one
				// failure does not stop the others.
				ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
				if (packetizer == null)
					continue;
				if (packet == null)
					packetizer.resetStream(stream);
				else
				{
					if (packetizer.getAndSetStartStream(stream) != stream)
						packetizer.startStream(stream);
					packetizer.handlePacket(stream, packet);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run: " + stream.getContextStr(), e);
			}
		}
	}
}
