package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends a RTCP sender report (RFC 3550, 6.4.1) for a packetizer's track every few seconds while
 * it sends media: wallclock (NTP) time, the RTP time of the current timecode and the packet
 * and octet counts.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int REPORT_INTERVAL = 5000;
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	private long lastReportTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	// returns the bytes written to out (interleaved delivery)
	@Override
	public int sendRTCP(OutputStream out, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		if (!rtpTrack.isRTCP() || rtpPacketizer.getPacketCount() == 0)
			return 0;

		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < REPORT_INTERVAL)
			return 0;
		lastReportTime = now;

		byte[] report = new byte[28];
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		BufferUtils.intToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), report, 4, 4);
		BufferUtils.longToByteArray(now / 1000 + NTP_EPOCH_OFFSET, report, 8, 4);
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, report, 12, 4);
		BufferUtils.longToByteArray(Math.round(timecode * (double)rtpTrack.getTimescale() / 1000.0), report, 16, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getPacketCount(), report, 20, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getRTCPOctetCount(), report, 24, 4);

		return rtpTrack.sendRCTPMessage(out, report, 0, report.length);
	}
}
