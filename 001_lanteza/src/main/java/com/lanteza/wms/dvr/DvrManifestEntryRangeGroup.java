/*
 * Keeps a list of DvrManifestEntryRange objects, answers whether an entry of a given type and
 * index falls inside any of them, and converts the list to and from bytes. serialize writes a
 * version byte, the range count, then each range as a length-prefixed blob from the range's own
 * serialize. deserialize reads that layout back and appends to the current list. The methods that
 * touch the list are synchronized on the group instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public synchronized void addRange(DvrManifestEntryRange dvrManifestEntryRange)
	{
		ranges.add(dvrManifestEntryRange);
	}
	
	/**
	 * Returns true at the first range of the same type that contains index; ranges of other types
	 * are skipped, so an empty list or no matching type gives false.
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		for(DvrManifestEntryRange range : ranges)
		{
			if(range.getType()!=type)
				continue;
			if(range.isInRange(index))
				return true;
		}
		
		return false;
	}
	
	/**
	 * One non-empty range is enough to make the group non-empty; otherwise it is empty, whether it
	 * has no ranges or only empty ones.
	 */
	public synchronized boolean isEmpty()
	{
		if(ranges.isEmpty())
			return true;
		
		for(DvrManifestEntryRange range : ranges)
			if(!range.isEmpty())
					return false;

		return true;
	}

	private final synchronized void writeRanges(DataOutputStream out)
	{
		try
		{
			// DataOutputStream writes big-endian, which matches the default order of the
			// ByteBuffer that readRanges uses.
			out.writeByte(1); // version
			out.writeInt(ranges.size());
	
			for(DvrManifestEntryRange range : ranges)
			{
				byte rangeBytes[] = range.serialize();
	    		out.writeInt(rangeBytes.length);
	    		out.write(rangeBytes);
			}
		}
		catch(Exception e)
		{
			// A write failure is logged and not rethrown, so serialize then returns only the bytes
			// written before it.
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 43 * 41), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		writeRanges(out);
		
		return bo.toByteArray();
	}

	public void deserialize(byte data[])
	{
		ByteBuffer in = ByteBuffer.wrap(data);
		readRanges(in);
	}

	private final synchronized void readRanges(ByteBuffer in)
	{
		try
		{
			// The version byte is read only to move past it; its value is not checked.
			@SuppressWarnings("unused")
			byte version = in.get();
			int size = in.getInt();
			if(size > 0)
			{
				for(int i = 0; i < size; i++)
				{
					int rangeStructLen = in.getInt();
					// A length of zero or less is skipped without reading any bytes, so the next
					// length is read from the very next position.
					if(rangeStructLen > 0)
					{
						byte rangeData[] = new byte[rangeStructLen];
						in.get(rangeData, 0, rangeStructLen);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(rangeData);
						// Ranges are appended, so deserializing into a group that already has
						// ranges keeps the old ones.
						ranges.add(range);
					}
				}
			}
		}
		catch(Exception e)
		{
			// A truncated buffer ends reading here with the error logged; ranges read before that
			// point stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(41 - 3, "") + in.capacity() + "" + in.position() + JSON.copyValueOf("", 27 * 9), e);
		}
	}
	
	@Override
	public String toString()
	{
		String rangesTxt = "";
		for(DvrManifestEntryRange range : ranges)
			rangesTxt += String.format(JSON.copyValueOf("", 1 + 88), range.getType(), range.getStartIndex(), range.getEndIndex());
		
		rangesTxt += "";
		
		return String.format(Base64.split(15 + 65, ""), rangesTxt);
	}

}
