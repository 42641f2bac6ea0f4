package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Reception statistics of one RTP source (RFC 3550, 6.4 and A.1/A.3/A.8): received and expected
 * packets, the extended highest sequence number and the interarrival jitter, written as the
 * report block of a receiver report.
 */
public class RTPReceiverReportHandler
{
	private long ssrc = 0;
	private boolean started = false;
	private RTPSequence sequence = new RTPSequence();
	private long baseSeq = 0;
	private long maxSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = 0;
	private boolean hasTransit = false;

	public synchronized void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 12)
			return;

		ssrc = ((buffer[offset + 8] & 0xFFL) << 24) | ((buffer[offset + 9] & 0xFFL) << 16) | ((buffer[offset + 10] & 0xFFL) << 8) | (buffer[offset + 11] & 0xFFL);
		long rtpTime = ((buffer[offset + 4] & 0xFFL) << 24) | ((buffer[offset + 5] & 0xFFL) << 16) | ((buffer[offset + 6] & 0xFFL) << 8) | (buffer[offset + 7] & 0xFFL);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		long seq = sequence.longValue();
		if (!started)
		{
			baseSeq = seq;
			maxSeq = seq;
			started = true;
		}
		else if (seq > maxSeq)
			maxSeq = seq;
		received++;

		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			long arrival = (System.nanoTime() / 1000000L) * timescale / 1000L;
			long transit = arrival - rtpTime;
			if (hasTransit)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
			hasTransit = true;
		}
	}

	// writes the 24 byte report block at offset; false when nothing was received yet
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long ntpTimeLSW)
	{
		if (!started)
			return false;

		long expected = maxSeq - baseSeq + 1;
		long lost = expected - received;
		long lostClamped = Math.max(-0x800000L, Math.min(0x7FFFFFL, lost));

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		expectedPrior = expected;
		receivedPrior = received;
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		putInt(buffer, offset, ssrc);
		buffer[offset + 4] = (byte)fraction;
		buffer[offset + 5] = (byte)(lostClamped >> 16);
		buffer[offset + 6] = (byte)(lostClamped >> 8);
		buffer[offset + 7] = (byte)lostClamped;
		putInt(buffer, offset + 8, maxSeq);
		putInt(buffer, offset + 12, (long)jitter);
		// the report answers the sender report at once: its NTP word as last SR, no delay since
		putInt(buffer, offset + 16, ntpTimeLSW < 0 ? 0 : ntpTimeLSW);
		putInt(buffer, offset + 20, 0);
		return true;
	}

	private static void putInt(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte)(value >> 24);
		buffer[offset + 1] = (byte)(value >> 16);
		buffer[offset + 2] = (byte)(value >> 8);
		buffer[offset + 3] = (byte)value;
	}
}
