/*
 * Parses an SCTE-35 splice_time(), consuming 1 byte when no time is given and 5 when it is.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceTime
{
	public static final long INVALID = -1;

	public boolean timeSpecified = false;
	public long ptsTime = INVALID;

	public SpliceTime(ByteBuffer data)
	{
		// splice_time(): time_specified_flag(1), then reserved(6) + pts_time(33) or reserved(7)
		int first = data.get() & 0xff;
		timeSpecified = (first & 0x80) != 0;
		// The 33-bit pts takes bit 0 of the first byte as bit 32: 0x81 then 0x00000010 gives
		// 4294967312.
		if (timeSpecified)
			ptsTime = ((long)(first & 0x01) << 32) | (data.getInt() & 0xffffffffL);
	}

	public String toString()
	{
		return timeSpecified ? "pts_time:" + ptsTime : "pts_time:unspecified";
	}
}
