/*
 * Holds video track details for Smooth Streaming, namely bitrate, coded and display size,
 * duration, FourCC and codec private data, and turns them into bytes and back. serialize always
 * writes version 2, which adds display width and height after the codec data. deserialize accepts
 * older data too: below version 2, the display size copies the coded size. As in the audio class,
 * failures are logged and give a partly filled object or null bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo 
{
    private int videoBitrate = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int displayWidth = -1;
    private int displayHeight = -1;
    private long videoTrackDuration = 0;
    private String videoFourCC = "";
    private byte[] videoCodecPrivateData = null;

    public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int len)
    {
    	SmoothStreamingMediaInfoVideo mi = new SmoothStreamingMediaInfoVideo();
    	
    	try
    	{
    		ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, len);
    		DataInputStream dis = new DataInputStream(bis);
    		
    		// The version is kept to decide whether the trailing display size is present.
    		byte ver = dis.readByte();
    		
    		mi.videoBitrate = dis.readInt();
    		// With version 1 data, a coded width of 1280 also becomes displayWidth 1280, since no
    		// display size follows.
    		mi.displayWidth = mi.videoWidth = dis.readInt();
    		mi.displayHeight = mi.videoHeight = dis.readInt();
    		mi.videoTrackDuration = dis.readLong();
    		
    		mi.videoFourCC = dis.readUTF();
    		
    		// A size of zero or less leaves videoCodecPrivateData null.
    		short extraDataSize = dis.readShort();
    		if (extraDataSize > 0)
    		{
    			mi.videoCodecPrivateData = new byte[extraDataSize];
    			dis.read(mi.videoCodecPrivateData);
    		}
    		
    		if (ver > 1)
    		{
        		// Version 2 and above replace the copied sizes with the real display size. These
        		// fields must stay last to remain readable by the version 1 path.
        		mi.displayWidth = dis.readInt();
        		mi.displayHeight = dis.readInt();
    		}
    	}
    	catch(Exception e)
    	{
    		// Fields read before the failure keep their values, and the rest keep their defaults.
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.copyValueOf("", -43 - 61), e);
    	}
    	return mi;
    }

    public byte[] serialize()
    {
    	byte[] b = null;
    	try
    	{
        	ByteArrayOutputStream bo = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(bo);
        	// Version 2 tells deserialize that the display size follows the codec data.
        	dos.writeByte(2);
    		dos.writeInt(videoBitrate);
    		dos.writeInt(videoWidth);
    		dos.writeInt(videoHeight);
    		dos.writeLong(videoTrackDuration);
    		// A null FourCC is written as empty, so it comes back as "".
    		dos.writeUTF(videoFourCC != null ? videoFourCC : "");
    		if (videoCodecPrivateData != null)
    		{
    			dos.writeShort((short)videoCodecPrivateData.length);
    			dos.write(videoCodecPrivateData);
    		}
    		else
    			dos.writeShort(0);
			// Written after the codec data to match the read order for version 2 and above in
			// deserialize.
			dos.writeInt(displayWidth);
    		dos.writeInt(displayHeight);
    		b = bo.toByteArray();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.split(3 * 33, ""), e);
    	}
    	return b;
    }

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	} 
}
