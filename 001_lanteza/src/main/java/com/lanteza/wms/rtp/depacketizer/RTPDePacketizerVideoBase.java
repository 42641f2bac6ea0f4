/*
 * Common send path for video depacketizers: sendPacket takes a reassembled RTPPacket and, for
 * codecs 7 and 12, extracts codec configuration from the packet when the track lacks it. It then
 * waits for RTCP time sync, converts the RTP timecode to the synced timeline and writes the packet
 * to the track. The first written packet is preceded by whatever codec configuration
 * getCodecConfig returns. Subclasses plug in through isCodecConfig and getCodecConfig.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first written packet, so codec config is written at most once per
	 * instance, always ahead of the media.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		super.init(rtpContext, config);
	}

	/**
	 * Default reports no config, so in sendPacket codec 8 packets are never written and codec 7/12
	 * packets wait until config has been extracted from a packet.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isProbe)
	{
		try
		{
			int timeScale = rtpTrack.getTimescale();
	
			boolean isCodecConfig = isCodecConfig(rtpTrack);
			
			// Unsynced packets are dropped, not buffered; the only other action is the
			// missing-RTCP warning check below.
			boolean isSynced = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());

			
			// Codec 7 config is built from the packet's SPS and PPS sets plus the track's
			// profile-level-id bytes and stored on the track; when isCodecConfig reports it, later
			// packets skip this extraction.
			if (packet.getCodec() == 7)
			{
				if (!isCodecConfig)
				{
					RTPPacketCodecConfigInfo configInfo = packet.getH264CodecConfigInfo(rtpTrack);
					if (configInfo != null)
					{
						byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
						byte[] config = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelIdBytes);
		
						rtpTrack.setCodecConfig(config);
					
						isCodecConfig = true;
					}	
				}
			}
			else if (packet.getCodec() == 12)
			{
				if (!isCodecConfig)
				{
					RTPPacketCodecConfigInfo configInfo = packet.getH265CodecConfigInfo(rtpTrack);
					if (configInfo != null)
					{
						rtpTrack.getProfileLevelIdBytes();

						byte[] config = H265Utils.codecConfigInfoToHVCC(configInfo);
						rtpTrack.setCodecConfig(config);
					
						isCodecConfig = true;
					}
				}
			}
	
			if (!isSynced)
			{
				if (!isSynced)
					checkRTCPMissingWarning();
	
			}
			else if ((packet.getCodec() != 7 && packet.getCodec() != 12 && packet.getCodec() != 8) || (isCodecConfig))
			{
				long adjTimecode = -1;
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
		
				if (isFirstPacket)
				{
					if (packet.getCodec() == 7 || packet.getCodec() == 12)
					{
						byte[] codecConfig = getCodecConfig(rtpTrack);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.copyValueOf("", 17 * 15) + (codecConfig == null ? JSON.copyValueOf("", 107 + 74) : DebugUtils.formatBytes(codecConfig)));

						if (codecConfig != null)
							RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
					}
					else if (packet.getCodec() == 8)
					{
						byte[] codecConfig = getCodecConfig(rtpTrack);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.copyValueOf("", 575 / 113) + (codecConfig == null ? JSON.copyValueOf("", 47 * 3) : DebugUtils.formatBytes(codecConfig)));

						if (codecConfig != null)
							RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig, packet.getCodec());
					}
					isFirstPacket = false;
				}
		
				if (debugLog)
					packet.setDebugLog(true);
		
				// Written at the synced timecode; an exception here or above is logged and the
				// packet is lost.
				packet.write(rtpTrack, adjTimecode, isProbe);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.split(1043 / 210, ""), e);
		}
	}

}
