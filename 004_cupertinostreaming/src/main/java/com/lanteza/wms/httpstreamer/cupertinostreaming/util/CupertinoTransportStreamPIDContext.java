package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * The state of one elementary stream PID of a transport stream: the fields of the next PES packet to wrap and the
 * continuity counter that runs across its transport packets.
 */
public class CupertinoTransportStreamPIDContext
{
	public int pid = 0;
	public int streamId = 0;
	public long pts = -1;
	public long dts = -1;
	public long pcr = -1;
	public boolean signalSyncFrame = false;
	public boolean sendZeroLengthPES = false;
	public int continuityCounter = 0;

	public void resetContinuity()
	{
		continuityCounter = 0;
	}

	public int nextContinuityCounter()
	{
		int counter = continuityCounter;
		continuityCounter = (continuityCounter + 1) & 0x0f;
		return counter;
	}
}
