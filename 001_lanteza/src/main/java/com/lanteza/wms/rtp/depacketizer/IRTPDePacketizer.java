/*
 * Declares what an RTP depacketizer must do. It is set up with a context, an item and properties,
 * and is asked per track whether it can handle it. Per track, it is started, given that track's
 * RTP and RTCP datagrams, shut down, and exposes a receiver report handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	/**
	 * The packet is the len bytes of buffer starting at offset, received from remoteAddress.
	 */
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
