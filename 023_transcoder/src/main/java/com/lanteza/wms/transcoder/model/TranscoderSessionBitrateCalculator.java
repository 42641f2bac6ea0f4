/*
 * Estimates a stream's audio and video bitrates, preferring the audiodatarate and videodatarate
 * fields of an onMetaData packet and otherwise measuring bytes over the timecode gaps of the media
 * packets themselves. init reads tuning properties and must run before handlePacket for them to
 * take effect. handlePacket routes each packet by type and clears calculating once both metadata
 * rates are known or the wall-clock window has elapsed. The bitrate getters can be read at any
 * time and return the best figure gathered so far.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator 
{
	/**
	 * Accumulates one track's byte count and duration. Each packet after the first adds the gap
	 * since the previous packet and that previous packet's size, so each packet's bytes are paired
	 * with the time until the next one.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		
		String streamId = "";
		
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long absTimecode = packet.getAbsTimecode();
			int size = packet.getSize();
			
			long thisDuration = defaultDuration;
			
			if(firstTimecode < 0)
				firstTimecode = absTimecode;
			else 
			{
				thisDuration = absTimecode - lastTimecode;
				// A gap that runs backward or exceeds maxDuration is replaced by defaultDuration.
				// With the defaults, a 5000 ms jump counts as 30 ms, so a stall or timecode reset
				// does not drag the rate down.
				if (thisDuration < 0) 
					thisDuration = defaultDuration;
				else if (thisDuration > maxDuration)
					thisDuration = defaultDuration;
				 
				totalDuration += thisDuration;
				totalBytes += lastSize;
			}
			
			lastTimecode = absTimecode;
			lastSize = size;
		}
		
		public long getBitrate()
		{
			// Example: 3750 bytes over 1000 ms gives 3750*8000/1000 = 30000 bit/s; with no
			// measured duration yet the result is 0.
			if (totalDuration > 0)
				return ((totalBytes * 8000)/totalDuration); //8*1000 <- x (byte/ms -> bit/s)
			return 0;
		}
	}
	
	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
    protected boolean haveAudioDataRate = false;
    protected int audioDataRate = -1;
    protected boolean haveVideoDataRate = false;
    protected int videoDataRate = -1;
	
	/**
	 * Each property falls back to the field's current value when it is absent. The stream id joins
	 * the context string and the stream name, with a different suffix for each track.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		
		bitrateCalculatorDuration = props.getPropertyInt(Base64.split(-38-2,""), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.split(511/136,""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.split(57*23,""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(JSON.copyValueOf("",76+61), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.split(40-49,""), bitrateCalculatorMaxVideoDuration);
		
		String streamId = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();	
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.streamId = streamId+JSON.copyValueOf("",53-40);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.streamId = streamId+Base64.split(11-43,"");
	}

	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
    	OnMetadataBasic metaData = FLVUtils.getOnMetadataData(packet);
        if (metaData != null)
        {
        	if (metaData.audiodatarate > 0.0)
        	{
        		haveAudioDataRate = true;
        		// Metadata rates are scaled by 1024, so 128 becomes 131072; a zero or negative
        		// field leaves the track to be measured instead.
        		audioDataRate = (int) (metaData.audiodatarate * 1024.0);
        	}
        	if (metaData.videodatarate > 0.0)
        	{
        		haveVideoDataRate = true;
        		videoDataRate = (int) (metaData.videodatarate * 1024.0);
        	}
        }
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The calculation window runs on wall-clock time from the first packet seen, not on packet
		// timecodes.
		long nowTimecode = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = nowTimecode;
		
		switch (packet.getType())
		{
			case 8: // audio
				// Codec configuration packets are skipped so decoder headers do not count as media
				// bytes.
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					audioValues.handlePacket(stream, packet);
				}
				break;
			case 9: // video
				if (!FLVUtils.isVideoCodecConfig(packet))
				{
					videoValues.handlePacket(stream, packet);
				}
				break;
			case 18: // AMF0 data (onMetaData)
				inspectOnMetaData(stream, packet);
				break;
			default:
				break;
		}
		
		// This only flags completion; packets keep being measured as long as the caller keeps
		// calling this method.
		if ((haveAudioDataRate && haveVideoDataRate) || nowTimecode - startTimecode > bitrateCalculatorDuration)
			calculating = false;
	}
	
	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate; 
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		else
			return audioValues.getBitrate();
	}

}
