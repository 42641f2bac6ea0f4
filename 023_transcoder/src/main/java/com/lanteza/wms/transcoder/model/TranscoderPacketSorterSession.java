package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

// Puts the audio, video and data packets that the encoders of a destination produce back into timecode
// order before they are published. Every flushInterval ms it hands on the packets of each destination
// whose timecode no other track of that destination can still come in below: a track holds a packet
// back while the destination has had packets of that track, the last of them is older than the packet,
// and the source has already submitted input of that track at or past the packet's timecode. No packet
// waits longer than bufferSize ms.
public class TranscoderPacketSorterSession extends Thread
{
	private static final int AUDIO = 0;
	private static final int VIDEO = 1;
	private static final int DATA = 2;

	class DestinationQueue
	{
		List<TranscoderPacketSorterHolder> packets = new LinkedList<TranscoderPacketSorterHolder>();
		long[] lastTimecodes = {-1, -1, -1};
	}

	private Object lock = new Object();
	private TranscoderSession session = null;
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	private boolean running = true;
	private long[] submitTimecodes = {-1, -1, -1};
	private Map<String, DestinationQueue> destinations = new HashMap<String, DestinationQueue>();

	public TranscoderPacketSorterSession(TranscoderSession session)
	{
		this.session = session;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		addSubmitTimecode(AUDIO, timecode);
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		addSubmitTimecode(VIDEO, timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		addSubmitTimecode(DATA, timecode);
	}

	private void addSubmitTimecode(int track, long timecode)
	{
		synchronized(lock)
		{
			if (timecode > submitTimecodes[track])
				submitTimecodes[track] = timecode;
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, AUDIO, holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, VIDEO, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, DATA, holder);
	}

	private void addPacket(String destinationName, int track, TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			DestinationQueue queue = destinations.get(destinationName);
			if (queue == null)
			{
				queue = new DestinationQueue();
				destinations.put(destinationName, queue);
			}
			if (holder.packetTimecode > queue.lastTimecodes[track])
				queue.lastTimecodes[track] = holder.packetTimecode;

			// after the last packet that isn't later: equal timecodes keep their order
			ListIterator<TranscoderPacketSorterHolder> itr = queue.packets.listIterator(queue.packets.size());
			while (itr.hasPrevious())
			{
				if (itr.previous().packetTimecode <= holder.packetTimecode)
				{
					itr.next();
					break;
				}
			}
			itr.add(holder);
		}
	}

	// the packets that may go now, destination by destination in timecode order
	List<TranscoderPacketSorterHolder> flush(long now)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			for (DestinationQueue queue : destinations.values())
			{
				while (queue.packets.size() > 0)
				{
					TranscoderPacketSorterHolder holder = queue.packets.get(0);
					if (now - holder.systime < bufferSize && isHeldBack(queue, holder.packetTimecode))
						break;
					ready.add(queue.packets.remove(0));
				}
			}
		}
		return ready;
	}

	private boolean isHeldBack(DestinationQueue queue, long timecode)
	{
		for (int track = AUDIO; track <= DATA; track++)
		{
			long last = queue.lastTimecodes[track];
			if (last >= 0 && last < timecode && submitTimecodes[track] >= timecode)
				return true;
		}
		return false;
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
			}
			try
			{
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
				continue;
			}

			for (TranscoderPacketSorterHolder holder : flush(System.currentTimeMillis()))
			{
				try
				{
					if (holder.sender != null)
						holder.sender.addSorterPacket(holder);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: ", e);
				}
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
			destinations.clear();
		}
		interrupt();
	}
}
