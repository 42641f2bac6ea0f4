/*
 * Builds RTCP sender report packets by filling a copy of a fixed 28-byte template, and converts
 * Java millisecond times into the 64-bit NTP timestamps such a report carries.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	// NTP base times in Java milliseconds (MSB clear / MSB set)
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;

	/**
	 * Header byte 0x80 is version 2 with no padding and no report blocks, 200 is the sender report
	 * type, and length 6 means (6+1)*4 = 28 bytes. The remaining 24 zero bytes are filled per
	 * report.
	 */
	public static final byte[] SR_PACKET = new byte[] {(byte)0x80, (byte)200, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Fields are written at fixed offsets: SSRC at 4, NTP timestamp at 8 to 15, RTP timestamp at
	 * 16, packet count at 20 and byte count at 24, ending exactly at byte 28. On an exception the
	 * error is logged and the array filled so far is returned.
	 */
	public static byte[] createSenderReport(RTPTrack track, long NTP64, long rtpTimestamp, long packetCount, long byteCount)
	{
		byte[] sr = null;
		try
		{
			// SR header
			sr = new byte[SR_PACKET.length];
			// Copying keeps the shared static template from being overwritten by per-track values.
			System.arraycopy(SR_PACKET, 0, sr, 0, sr.length);
			
			int pos = 4;
			long longVal = track.getSSRC();
			BufferUtils.longToByteArray(longVal, sr, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(NTP64, sr, pos, 8);
			pos += 8;
			BufferUtils.longToByteArray(rtpTimestamp, sr, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(packetCount, sr, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(byteCount, sr, pos, 4);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.split(1205 / 193, ""), e);
		}
		
		return sr;
	}

	/**
	 * Times before msb0baseTime are measured from msb1baseTime, and later ones from msb0baseTime.
	 * Whole seconds become the high 32 bits, and the millisecond remainder is scaled by 2^32/1000
	 * into the low 32 bits. For example, time 0 gives baseTime 2208988800000, so seconds =
	 * 2208988800 = 0x83AA7E80 and fraction 0. A 500 ms remainder gives fraction 0x80000000.
	 */
	public static long toNtpTime(long time)
	{
		boolean useBase1 = time < msb0baseTime;
		long baseTime;
    if (useBase1)
    {
       baseTime = time - msb1baseTime;
    } else
    {
	       baseTime = time - msb0baseTime;
    }
    long seconds = baseTime / 1000;
    long fraction = ((baseTime % 1000) * 0x100000000L / 1000);
    if (useBase1)
    {
       // Marks values counted from the earlier base with the most significant bit set, which is
       // how the two bases are told apart.
       seconds |= 0x80000000L;
    }
    long msw = seconds;
    long lsw = fraction;
    return (msw << 32) | lsw;
	}
}
