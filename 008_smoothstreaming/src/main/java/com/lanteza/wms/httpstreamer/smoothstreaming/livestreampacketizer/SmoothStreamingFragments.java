package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The completed live fragments of one track (type 8 audio, 9 video, 18 data), keyed by start timecode (100ns units).
 * Old fragments are trimmed once the buffer holds its target duration (milliseconds) and minimum fragment count.
 */
public class SmoothStreamingFragments
{
	private static final int MDAT_HEADER_SIZE = 8;

	private int type = 9;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	private int smoothBufferMinFragmentCount = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	private int smoothManifestMinFragmentCount = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	/**
	 * Drops the oldest fragments while more than the minimum count remain and the rest still reach back the buffer
	 * target duration from trimTimecode.
	 */
	public void trim(long trimTimecode)
	{
		if (trimTimecode < 0)
			return;

		long targetDuration = (long)smoothBufferTargetDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		synchronized(lock)
		{
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				Long secondKey = fragments.higherKey(fragments.firstKey());
				if (secondKey == null || (trimTimecode - secondKey.longValue()) < targetDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	/**
	 * The time the fragments span, from the first start to the last stop.
	 */
	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	/**
	 * {first start, last stop, span of the last minFragmentCount fragments}, or null when there are none.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			long lastStop = fragments.lastEntry().getValue().getStopTimecode();
			long minStart = fragments.firstKey().longValue();
			int count = 0;
			for (Long key : fragments.descendingKeySet())
			{
				minStart = key.longValue();
				if (++count >= minFragmentCount)
					break;
			}
			return new long[] {fragments.firstKey().longValue(), lastStop, lastStop - minStart};
		}
	}

	/**
	 * {start, stop} of each fragment that starts inside [windowMin, windowMax) (all when windowMin is negative); when
	 * fewer than minFragmentCount do, the last minFragmentCount fragments that start before windowMax.
	 */
	public List<long[]> getTimeInfo(long windowMin, long windowMax, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> before = new ArrayList<SmoothStreamingFragment>();
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				long start = fragment.getStartTimecode();
				if (windowMin >= 0 && windowMax >= 0 && start >= windowMax)
					break;
				before.add(fragment);
				if (windowMin < 0 || start >= windowMin)
					ret.add(new long[] {start, fragment.getStopTimecode()});
			}

			if (ret.size() < minFragmentCount)
			{
				ret.clear();
				for (int i = Math.max(0, before.size() - minFragmentCount); i < before.size(); i++)
					ret.add(new long[] {before.get(i).getStartTimecode(), before.get(i).getStopTimecode()});
			}
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	public PacketFragmentList getFragmentBytes(long fragmentTime, boolean isInfo)
	{
		return getFragmentBytes(fragmentTime, isInfo, 0);
	}

	/**
	 * The bytes of the fragment that starts at fragmentTime, or, with a tolerance (milliseconds), of the nearest one
	 * within it. For an info request only the moof box, without the mdat header and samples.
	 */
	public PacketFragmentList getFragmentBytes(long fragmentTime, boolean isInfo, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(new Long(fragmentTime));
			if (fragment == null && tolerance > 0)
			{
				long maxDiff = (long)tolerance * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(new Long(fragmentTime));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(new Long(fragmentTime));
				long floorDiff = floor == null ? Long.MAX_VALUE : fragmentTime - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - fragmentTime;
				if (floorDiff <= ceilingDiff && floorDiff <= maxDiff)
					fragment = floor.getValue();
				else if (ceilingDiff <= maxDiff)
					fragment = ceiling.getValue();
			}
		}

		if (fragment == null)
			return null;

		PacketFragmentList ret = new PacketFragmentList();
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		if (isInfo)
		{
			if (parts.size() > 0 && type != 18)
			{
				IPacketFragment header = parts.get(0);
				if (header.getLen() > MDAT_HEADER_SIZE)
					ret.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - MDAT_HEADER_SIZE));
			}
			else
				ret.addPacketFragments(parts);
		}
		else
			ret.addPacketFragments(parts);

		ret.setStartTime(fragment.getStartTimecode());
		ret.setDuration(fragment.getDuration());
		return ret;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
