/*
 * Marks a Speex audio track as mono at 16000 Hz once its first packet passes SpeexUtils
 * validation, and registers the config on a track with sample type 5.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigSpeex()
	{
	}

	public void extractAudioDataFromSpeexFrame(byte[] speexPacket)
	{
		try
		{
			if (SpeexUtils.validatePacket(speexPacket,0,speexPacket.length))
			{
				// The channel count and sample rate are fixed values, not read from the packet.
				setAudioChannelCount(1);
				setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(Base64.split(-46 - 40, "")+getAudioChannelCount()+Base64.split(577 / 140, "")+getAudioSampleRate());
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(JSON.copyValueOf("", 80 + 89), e);
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] speexPacket, QTWriterContextTrack track)
	{
		try
		{
	    	// The first byte of the packet is dropped before validation. The config is added even
	    	// when validation fails, which leaves the base class values unchanged. An empty packet
	    	// throws here, and the exception is caught and logged.
	    	byte[] codecConfig = new byte[speexPacket.length-1];
	    	System.arraycopy(speexPacket,1,codecConfig,0,codecConfig.length);
			
			QTWriterCodecConfigSpeex mediaCodecConfig = new QTWriterCodecConfigSpeex();
			mediaCodecConfig.extractAudioDataFromSpeexFrame(codecConfig);
    		track.addCodecConfig(mediaCodecConfig, true);
    		track.setSampleType(5);
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(57 * 59, "")+mediaCodecConfig.getAudioSampleRate()+JSON.copyValueOf("", 40 - 53)+mediaCodecConfig.getAudioChannelCount());
		}
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(-8 - -9, "")+track.getContext().getOutPath()+JSON.copyValueOf("", 47 - 40), e);
	    }
	}
	
}
