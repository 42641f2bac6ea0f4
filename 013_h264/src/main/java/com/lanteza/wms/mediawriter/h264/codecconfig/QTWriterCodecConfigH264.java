/*
 * Holds the decoder configuration record for an H.264 or H.265 video track and derives the frame
 * width and height from it. Each setter stores the raw bytes, decodes them with H264Utils or
 * H265Utils and passes the decoded size to the video base class. The static extract methods turn a
 * stream's video codec config packet into a new instance registered on a track. parse reads the
 * record back from a sample entry, choosing H.264 or H.265 by the label of the box that follows
 * the base entry.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	/**
	 * The extract and parse paths each set just one of these two arrays.
	 */
	private byte[] h264Config = null;
	private byte[] h265Config = null;
	
    private H264CodecConfigInfo h264Info = null;
    private H265CodecConfigInfo h265Info = null;

    /**
     * These private getters let the static extract methods log the decoded info.
     */
    private final H264CodecConfigInfo getH264CodecConfigInfo()
    {
    	return h264Info;
    }

    private final H265CodecConfigInfo getH265CodecConfigInfo()
    {
    	return h265Info;
    }
	
	public byte[] getH264CodecConfig()
	{
		return h264Config;
	}

	public byte[] getH265CodecConfig()
	{
		return h265Config;
	}

	/**
	 * A null argument clears the bytes and decoded info but keeps any width and height already
	 * set; a config that does not decode also leaves them unchanged.
	 */
	public void setH264CodecConfig(byte[] h264Config)
	{
		this.h264Config = h264Config;
		
		if (h264Config != null)
			h264Info = H264Utils.decodeAVCC(h264Config);
		else
			h264Info = null;
		
		if (h264Info != null)
		{
			setVideoWidth(h264Info.width);
			setVideoHeight(h264Info.height);

			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.copyValueOf("", 112 - 27)+h264Info.toString());
		}
	}

	/**
	 * Same steps as setH264CodecConfig, using the H.265 decoder and its frame size accessors.
	 */
	public void setH265CodecConfig(byte[] h265Config)
	{
		this.h265Config = h265Config;
		
		if (h265Config != null)
			h265Info = H265Utils.decodeHVCC(h265Config);
		else
			h265Info = null;
		
		if (h265Info != null)
		{
			setVideoWidth(h265Info.getFrameWidth());
			setVideoHeight(h265Info.getFrameHeight());
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.split(27 + 11, "")+h265Info.toString());
		}
	}

	public int getH264CodecConfigLength()
	{
		if(h264Config != null)
			return h264Config.length;
		
		return 0;
	}

	public int getH265CodecConfigLength()
	{
		if(h265Config != null)
			return h265Config.length;
		
		return 0;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timeCode)
	{
		extractH264CodecInfoFromStream(stream, track, timeCode, null);
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timeCode, AMFPacket codecConfigPacket)
	{
	    try
	    {
	    	// The packet is taken from the stream only when the caller passes none.
	    	if (codecConfigPacket == null)
	    		codecConfigPacket = stream.getVideoCodecConfigPacket(timeCode);

	    	// The first 5 bytes of the packet data are dropped, so a packet of exactly 5 bytes
	    	// yields an empty config that is still added to the track.
	    	if (codecConfigPacket != null && codecConfigPacket.getSize() >= 5)
			{   
			    byte[] data = codecConfigPacket.getData();

				byte[] codecConfig = new byte[data.length-5];
				System.arraycopy(data,5,codecConfig,0,codecConfig.length);

				QTWriterCodecConfigH264 mediaCodecConfig = new QTWriterCodecConfigH264();
				mediaCodecConfig.setH264CodecConfig(codecConfig);
	    		track.addCodecConfig(mediaCodecConfig, true);
	    		// Sample type 0 marks the track as H.264.
	    		track.setSampleType(0);

				H264CodecConfigInfo codecInfo = mediaCodecConfig.getH264CodecConfigInfo();
				if (codecInfo != null)
				{
		    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.copyValueOf("", 785 / 177)+codecInfo.toString());					
				}
			}
		}
	    catch (Exception e)
	    {
	        // Exceptions are logged with the track's output path and not rethrown.
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(-13 - -34, "")+track.getContext().getOutPath()+JSON.copyValueOf("", 848 / 237), e);
	    }		
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timeCode)
	{
		extractH265CodecInfoFromStream(stream, track, timeCode, null);
	}
	
	/**
	 * Same steps as the H.264 path, but the bytes go through setH265CodecConfig and the sample
	 * type is set to 6.
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timeCode, AMFPacket codecConfigPacket)
	{
	    try
	    {
	    	if (codecConfigPacket == null)
	    		codecConfigPacket = stream.getVideoCodecConfigPacket(timeCode);

	    	if (codecConfigPacket != null && codecConfigPacket.getSize() >= 5)
			{   
			    byte[] data = codecConfigPacket.getData();

				byte[] codecConfig = new byte[data.length-5];
				System.arraycopy(data,5,codecConfig,0,codecConfig.length);
					
				QTWriterCodecConfigH264 mediaCodecConfig = new QTWriterCodecConfigH264();
				mediaCodecConfig.setH265CodecConfig(codecConfig);
	    		track.addCodecConfig(mediaCodecConfig, true);
	    		track.setSampleType(6);

				H265CodecConfigInfo codecInfo = mediaCodecConfig.getH265CodecConfigInfo();
				if (codecInfo != null)
				{
		    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.split(769 / 123, "")+codecInfo.toString());					
				}
			}
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.split(9 * 33, "")+track.getContext().getOutPath()+JSON.copyValueOf("", 662 / 97), e);
	    }		
	}
		
	/**
	 * Equal when both config arrays match element by element, with two nulls counting as equal,
	 * and the base class agrees.
	 */
	@Override
	public boolean equals(Object value)
	{
		if (value instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 videoCodecConfig = (QTWriterCodecConfigH264)value;
			if (Arrays.equals(h264Config,videoCodecConfig.h264Config) && Arrays.equals(h265Config,videoCodecConfig.h265Config))
				return super.equals(value);
		}
		return false;
	}
 
	@Override
	public int parse(byte[] data)
	{
		// The label is read before super.parse runs, at a fixed offset past the base class's size,
		// and it selects the codec; an unknown label returns 0 without parsing anything.
		String label = BufferUtils.byteArrayToString(data, (super.getSize()+20), 4);
		int spos = 0;
		
		if (label.equals(JSON.copyValueOf("", 989 / 202)))
		{
			spos = super.parse(data);
			if (spos > 0)
			{
				int avcBufSize = BufferUtils.byteArrayToInt(data, spos);
				spos += 8; // skip size and label

				// The box size includes its own 8-byte header, so a size of 40 gives 32 config
				// bytes; a size under 8, or one that runs past the array, returns 0.
				if (avcBufSize < 8 || avcBufSize-8 > data.length - spos)
					return 0;

				byte[] codecConfig = new byte[avcBufSize-8];
				System.arraycopy(data, spos, codecConfig, 0, avcBufSize-8);
				setH264CodecConfig(codecConfig);
				spos += avcBufSize-8;
			}
		}
		else if (label.equals(Base64.split(25 * 63, "")))
		{
			// Same layout as the H.264 branch, but the bytes are stored as the H.265 config.
			spos = super.parse(data);
			if (spos > 0)
			{
				int avcBufSize = BufferUtils.byteArrayToInt(data, spos);
				spos += 8; // skip size and label

				if (avcBufSize < 8 || avcBufSize-8 > data.length - spos)
					return 0;

				byte[] codecConfig = new byte[avcBufSize-8];
				System.arraycopy(data, spos, codecConfig, 0, avcBufSize-8);
				setH265CodecConfig(codecConfig);
				spos += avcBufSize-8;
			}
		}
		return spos;
	}


}
