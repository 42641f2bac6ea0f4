/*
 * Holds one time range, a start and end value tagged with the time scale they are measured in,
 * defaulting to packet time. Gaps sort by start time, and the text form shows start, end and
 * scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	@Override
	public int compareTo(DvrSpanGap spanGap) 
	{
		// Orders gaps by start time, earliest first. For example, starts of 100 and 250 give -150,
		// so the first gap sorts ahead.
		return (int)(startTime - spanGap.startTime);
	}
	
    @Override
    public String toString()
    {
        return(String.format(Base64.split(17 * 63, ""), Long.valueOf(startTime), Long.valueOf(endTime), timeScale));
    }
}
