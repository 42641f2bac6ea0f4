/*
 * Declares the callbacks for RTCP events on a track: source description items with their NTP time,
 * plus the timecode provider to use.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider provider);
	public void onSDES(RTPTrack rtpTrack, long ntpTime, Map<String, String> props);
}
