package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The runs of contiguous chunks (spans) of one store, with the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	// the spans and the gaps (of the given time scale) ordered by their start in that time scale; a span goes before a gap that starts with it
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long, List<Object>> byTime = new TreeMap<Long, List<Object>>();
		for (DvrChunkSpan span : spans)
		{
			long start = span.dvrTime;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				start = span.packetTimecode;
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				start = span.utcTimecode;
			add(byTime, start, span);
		}
		for (DvrSpanGap gap : gaps)
		{
			if (gap.timeScale == timeScale)
				add(byTime, gap.startTime, gap);
		}

		List<Object> result = new ArrayList<Object>();
		for (List<Object> items : byTime.values())
			result.addAll(items);
		return result;
	}

	private static void add(TreeMap<Long, List<Object>> byTime, long start, Object item)
	{
		List<Object> items = byTime.get(start);
		if (items == null)
		{
			items = new ArrayList<Object>();
			byTime.put(start, items);
		}
		items.add(item);
	}
}
