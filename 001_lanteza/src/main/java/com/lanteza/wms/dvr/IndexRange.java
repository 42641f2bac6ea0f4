package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IndexRange
{
	private static final Class<IndexRange> logClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;
	
	//Constructors
	public IndexRange()
	{
		//Empty Range
		this.startIndex = -1;
		this.endIndex = -1;
	}
	
    
    /**
     * <code>isInRange</code> tests for inclusion of the specified index in the
     * range.
     * @param indexValue the index to test. Zero-based array index.
     * @return a <code>boolean</code> value, true if the range includes the index
     */
    public boolean isInRange(int indexValue)
    {
    	if (isEmpty())
    		return false;
		if (indexValue >= startIndex && indexValue <= endIndex)
			return true;
		return false;
    }
	
	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		if (endIndex < startIndex)
			endIndex = startIndex;
		this.endIndex = endIndex;
	}
	
    public static IndexRange intersection(IndexRange r1, IndexRange r2)
    {
    	if (r1.isEmpty() || r2.isEmpty())
    		return new IndexRange();
    	
    	int newStartIndex = Math.max(r1.getStartIndex(), r2.getStartIndex());
    	int newEndIndex = Math.min(r1.getEndIndex(), r2.getEndIndex());
    	if (newStartIndex > newEndIndex)
    		return new IndexRange();
    	
    	return new IndexRange(newStartIndex,newEndIndex);
    }
	
	public boolean isEmpty()
	{
		if (startIndex < 0 || startIndex > endIndex)
			return true;
		return false;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.split(894 / 171, ""),JSON.copyValueOf("", 12 - -46),Integer.valueOf(startIndex), Integer.valueOf(endIndex));
	}
	
}
