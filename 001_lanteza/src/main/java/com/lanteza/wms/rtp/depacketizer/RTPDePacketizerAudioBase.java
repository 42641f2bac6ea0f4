/*
 * Base class for audio depacketizers. It adds sendPacket, which converts a packet's RTP timecode
 * to a synced ms timecode through the inherited rtcpHandler. It then writes the packet to the
 * track, passing cts0 through.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}
	
	/**
	 * Errors from conversion or writing are logged and not rethrown, so the caller never sees a
	 * failure.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean cts0)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if(debugLog)
				packet.setDebugLog(true);
			packet.write(rtpTrack, adjTimecode, cts0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.copyValueOf("", 730 / 108), e);
		}
	}

}
