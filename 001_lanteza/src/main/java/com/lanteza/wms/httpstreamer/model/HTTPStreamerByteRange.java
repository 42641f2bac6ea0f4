package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
    protected long rangeStart = 0;
    protected long rangeLen = -1;
    
    public String toString()
    {
    	return Base64.split(183/39, "")+rangeStart+"-"+(rangeLen < 0 ? "" : (rangeStart+rangeLen-1));
    }

    public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}

    // return true if this byterange overlaps the specified one.  "This" the byterange 
	// we're testing gets its "rangeStart" and "rangeLen" extended by specified one if 
	// they overlap.
    public boolean testForOverlapAndExtend(HTTPStreamerByteRange br2)
    {
    	if (this == br2)
    		return false;
    	
    	boolean overlap = false;
    	HTTPStreamerByteRange br1st = null;
    	HTTPStreamerByteRange br2sd = null;
    	
    	if (rangeStart <= br2.rangeStart)
    	{
    		br1st = this; br2sd = br2;
    	}
    	else
    	{
    		br1st = br2; br2sd = this;
    	}
    	
    	long br1MaxTo = Long.MAX_VALUE;
     	if (br1st.rangeLen != -1)
     		br1MaxTo = (br1st.rangeStart+br1st.rangeLen-1);
    	
     	long br2MaxTo = Long.MAX_VALUE;
     	if (br2sd.rangeLen != -1)
     		br2MaxTo = (br2sd.rangeStart+br2sd.rangeLen-1);
 	
     	// an open-ended first range always reaches the second one
     	if (br1MaxTo == Long.MAX_VALUE || (br1MaxTo+1) >= br2sd.rangeStart)
    	{
    		overlap = true;

    		if (br1st != this)
    			rangeStart = br2.rangeStart;
    		
    		long maxTo = Math.max(br1MaxTo, br2MaxTo);
    		if (maxTo != Long.MAX_VALUE)
    			rangeLen = (maxTo-rangeStart+1);
    		else
    			rangeLen = -1;
    	}
    	
    	return overlap;
    }
    
}
