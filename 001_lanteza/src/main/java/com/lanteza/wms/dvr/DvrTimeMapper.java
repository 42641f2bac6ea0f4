package com.lanteza.wms.dvr;

/**
 * Maps the packet times of a recording to DVR times: a packet time at or after the mapped packet time
 * gets the mapped DVR time plus its distance from the mapped packet time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	// drops the mapping: the next one starts at the given DVR time
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	// DVR time of a packet time; -1 if there is no mapping or the packet time lies before it
	public synchronized long getDvrTime(long pktTime)
	{
		if (packetTime < 0 || pktTime < packetTime)
			return -1;
		return dvrTime + (pktTime - packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
