package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The repeater steps of one track in the order they happened, each numbered with a rising sequence, so that an edge
 * can ask for the steps after the last one it has. Steps of old fragments are trimmed.
 */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 9;
	private long lastSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			repeaterHolder.setType(type);
			repeaterHolder.setSequence(++lastSequence);
			items.add(repeaterHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return lastSequence;
		}
	}

	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> holderList, long currentSeqence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getSequence() > currentSeqence)
					holderList.add(holder);
			}
		}
	}

	/**
	 * Drops the steps of the oldest fragments while at least minFragmentCount fragments remain and the rest still reach
	 * back targetDuration (milliseconds) from lastFragmentStartTC; resets older than the oldest kept fragment go too.
	 */
	public void trim(int minFragmentCount, int targetDuration, long lastFragmentStartTC)
	{
		if (lastFragmentStartTC < 0)
			return;

		long maxDuration = (long)targetDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		synchronized(lock)
		{
			List<Long> starts = new ArrayList<Long>();
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
					starts.add(new Long(holder.getStartTime()));
			}

			long cutoff = -1;
			for (int i = 0; i + 1 < starts.size(); i++)
			{
				long nextStart = starts.get(i + 1).longValue();
				if (starts.size() - (i + 1) < minFragmentCount || (lastFragmentStartTC - nextStart) < maxDuration)
					break;
				cutoff = nextStart;
			}
			if (cutoff < 0)
				return;

			boolean keptStart = false;
			Iterator<SmoothStreamingRepeaterHolder> it = items.iterator();
			while (it.hasNext())
			{
				SmoothStreamingRepeaterHolder holder = it.next();
				if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START && holder.getStartTime() >= cutoff)
					keptStart = true;

				if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_RESET)
				{
					if (!keptStart)
						it.remove();
				}
				else if (holder.getStartTime() < cutoff)
					it.remove();
			}
		}
	}
}
