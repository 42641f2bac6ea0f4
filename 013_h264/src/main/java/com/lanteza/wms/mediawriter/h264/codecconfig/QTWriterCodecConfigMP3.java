/*
 * Fills in the channel count and sample rate for an MP3 track from the header of its first frame,
 * and registers the config on a track with sample type 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigMP3()
	{
	}

	public void extractAudioDataFromMP3Frame(byte[] firstMP3Packet)
	{
		try
		{
			int header;
	
			MP3HeaderData mp3ParsedHeader = new MP3HeaderData();
			// Searches for a frame header from the start of the packet; 0 means none was found,
			// and the base class values then stay as they were.
			header = MP3BufferedDecoder.syncHeader((byte)0,firstMP3Packet,mp3ParsedHeader);
	
			if(header != 0) //first mp3 packet so we should find a header
			{
				MP3BufferedDecoder.decodeHeader(header, 0, mp3ParsedHeader);
				
				// Channel mode 3 counts as mono; every other mode counts as two channels.
				super.setAudioChannelCount((mp3ParsedHeader.h_mode == 3)?1:2);
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(mp3ParsedHeader));
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(Base64.split(80 + 107, "")+getAudioChannelCount()+JSON.copyValueOf("", 105 + 36)+getAudioSampleRate());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.split(33 * 11, ""), e);
		}
		
	}

	/**
	 * The first byte of the packet is dropped before the header search. The config is added to the
	 * track even when no header is found. An empty packet throws on the negative array size, and
	 * that exception is logged with the output path.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] mp3Packet, QTWriterContextTrack track)
	{
		try
		{
	    	byte[] codecConfig = new byte[mp3Packet.length-1];
	    	System.arraycopy(mp3Packet,1,codecConfig,0,codecConfig.length);
				
			QTWriterCodecConfigMP3 mediaCodecConfig = new QTWriterCodecConfigMP3();
			mediaCodecConfig.extractAudioDataFromMP3Frame(codecConfig);
    		track.addCodecConfig(mediaCodecConfig, true);
    		track.setSampleType(2);
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.copyValueOf("", 39 * 11)+mediaCodecConfig.getAudioSampleRate()+Base64.split(37 * 17, "")+mediaCodecConfig.getAudioChannelCount());
		}
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.copyValueOf("", 63 - 15)+track.getContext().getOutPath()+JSON.copyValueOf("", 4 - -12), e);
	    }
	}
	
}
