package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The 16 bit RTP sequence number of the last packet, extended with a count of wraps (RFC 3550, A.1).
 */
public class RTPSequence
{
	private long value = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;

		int seq = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		if (value < 0)
		{
			value = seq;
			return;
		}

		long cycles = value & ~0xFFFFL;
		long candidate = cycles | seq;
		// pick the extended value closest to the last one: a wrap forward or a late packet from before a wrap
		if (candidate - value < -0x8000L)
			candidate += 0x10000L;
		else if (candidate - value > 0x8000L && candidate >= 0x10000L)
			candidate -= 0x10000L;
		value = candidate;
	}

	public long longValue()
	{
		return value;
	}
}
