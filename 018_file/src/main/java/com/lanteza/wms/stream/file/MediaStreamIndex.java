/*
 * Maps timecodes to file positions in a growable long array, with one slot for each 1000 timecode
 * units. length counts the slots written so far, while the array's capacity may be larger;
 * indexFileShrink trims the capacity down to length. hitEnd is a flag that clone copies and reset
 * clears.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	/**
	 * The copy takes the whole array, and its length becomes the array's capacity, not
	 * this.length. For example, 5 slots written in a capacity of 3600 give a clone with length
	 * 3600.
	 */
	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex newIndex = new MediaStreamIndex();
		newIndex.length = 0;
		newIndex.hitEnd = this.hitEnd;
		if (index == null)
			return newIndex;
		newIndex.index = new long[index.length];
		System.arraycopy(index, 0, newIndex.index, 0, newIndex.index.length);
		newIndex.length = newIndex.index.length;
		return newIndex;
	}
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.copyValueOf("", 1314 / 205)+this.length);
		for(int i=0; i<this.length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.split(233 / 53, "")+i+JSON.copyValueOf("", 10 + 13)+this.index[i]);
		}
	}
		
	/**
	 * Only grows the array. Existing entries are copied across and new slots start at 0.
	 */
	public void indexFileIncSize(int newSize)
	{
		int currentSize = 0;
		if (index != null)
			currentSize = index.length;			
		if(newSize>currentSize)
		{
			long[] newIndex = new long[newSize];
			if(index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
	}
	
	public void indexFileShrink()
	{
		if (index == null)
			return;
		if (length == 0)
			index = null;
		else if(length != index.length)
		{
			long[] newIndex = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
		
	}
	
	
	/**
	 * Sets length to i+1 even when it is lower than before. For example, set(10) after 20 writes
	 * leaves length 11.
	 */
	public void indexFileSet(int i, long filePos)
	{
		int currentSize = 0;
		if (index != null)
			currentSize = index.length;
		// Grows by 3600 slots from the current capacity. An empty index written at slot 0 gets
		// capacity 3600 and length 1.
		if (i >= currentSize)
			indexFileIncSize(currentSize+3600);
		// If i lies more than 3600 past the old capacity, the growth does not reach it and the
		// write is skipped.
		if(i < index.length)
		{
			index[i] = filePos;
			length = i+1;
		}
	}
	
	public long indexFileGet(long timecode)
	{
		if (timecode < 0)
			timecode = 0;
		// Negative timecodes are clamped to 0; timecode 2500 reads slot 2.
		int i = (int)(timecode/1000);
		if (index != null)
		{
			if (i < length)
				return index[i];
			// Past the written range, the last written position is returned. A null index returns
			// -1.
			return index[length-1];
		}
		return -1;
	}
	
	public long indexFileLast()
	{
		if(index != null)
			return index[length-1];
		return -1;
	}
	
	public long get(int i)
	{
		return index[i];		
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
