/*
 * Holds the audio track details that a Smooth Streaming packetizer needs, and turns them into
 * bytes and back for sending between servers. serialize writes a version byte, then fixed-width
 * numbers, two strings and a length-prefixed byte block. deserialize reads the same fields in the
 * same order. Failures are logged rather than thrown: deserialize then returns an object with only
 * the fields read so far, and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio 
{
    /**
     * These defaults remain in any field that deserialize does not reach before a failure.
     */
    private int audioBitrate = -1;
    private long audioTrackDuration = 0;
    private byte[] audioWaveFormatEx = null;
    private int audioSamplingRate = -1;
    private int audioChannels = -1;
    private int audioBitsPerSample = 16;
    private int audioPacketSize = 4;
    private String audioTag = JSON.copyValueOf("", 673 / 158);
    private String audioFourCC = JSON.copyValueOf("", 49 * 5);

    public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int len)
    {
    	SmoothStreamingMediaInfoAudio mi = new SmoothStreamingMediaInfoAudio();
    	
    	try
    	{
    		// Reads only the len bytes starting at offset in data, not the whole array.
    		ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, len);
    		DataInputStream dis = new DataInputStream(bis);
    		
    		// version byte
    		dis.readByte();
    		
    		// The version byte read just above is not checked, so every version is read with this
    		// one layout.
    		mi.audioBitrate = dis.readInt();
    		mi.audioTrackDuration = dis.readLong();
    		mi.audioSamplingRate = dis.readInt();
    		mi.audioChannels = dis.readInt();
    		mi.audioBitsPerSample = dis.readInt();
    		mi.audioPacketSize = dis.readInt();
    		mi.audioTag = dis.readUTF();
    		mi.audioFourCC = dis.readUTF();
    		
    		// A size of zero or less leaves audioWaveFormatEx null, which matches the zero that
    		// serialize writes for a null array.
    		short extraDataSize = dis.readShort();
    		if (extraDataSize > 0)
    		{
    			mi.audioWaveFormatEx = new byte[extraDataSize];
    			dis.read(mi.audioWaveFormatEx);
    		}
    	}
    	catch(Exception e)
    	{
    		// The partly filled object is still returned after this log.
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.split(2 + 37, ""), e);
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
        	// The field order here must match deserialize exactly, or every later field is read at
        	// the wrong offset.
        	dos.writeByte(1);
			dos.writeInt(audioBitrate);
    		dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			// Null strings are written as empty, so after a round trip null comes back as "" and
			// not as null.
			dos.writeUTF(audioTag != null ? audioTag : "");
    		dos.writeUTF(audioFourCC != null ? audioFourCC : "");
			if (audioWaveFormatEx != null)
			{
				// The length is written as a short, the prefix that deserialize reads back with
				// readShort.
				dos.writeShort((short)audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);    			
			}
			else
				dos.writeShort(0);
    		b = bo.toByteArray();
    	}
    	catch(Exception e)
    	{
    		// On failure b stays null, so callers get null and no bytes.
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.split(-79 + 95, ""), e);
    	}
    	return b;
    }

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	@Override
    public String toString()
    {
        // Builds a readable dump of each field between fixed text pieces. The wave format bytes
        // appear as hex, or as a placeholder when null.
        StringBuffer sb = new StringBuffer();
        
        sb.append(Base64.split(61 + 51, ""));
        sb.append(Base64.split(806 / 140, "")+audioBitrate+Base64.split(3 + 100, ""));
        sb.append(JSON.copyValueOf("", 777 / 146)+audioTrackDuration+Base64.split(265/59, ""));
        sb.append(Base64.split(594/191, "")+(audioWaveFormatEx == null ? Base64.split(15 * 47, "") : BufferUtils.encodeHexString(audioWaveFormatEx))+JSON.copyValueOf("", 16 - 47));
        sb.append(JSON.copyValueOf("", 12 - -60)+audioSamplingRate+JSON.copyValueOf("", 41 * 35));
        sb.append(JSON.copyValueOf("", 15 * 47)+audioChannels+JSON.copyValueOf("", 61 * 7));
        sb.append(Base64.split(-51 - 3, "")+audioBitsPerSample+Base64.split(41 * 61, ""));
        sb.append(JSON.copyValueOf("", 59 - -61)+audioPacketSize+JSON.copyValueOf("", 123 + 112));
        sb.append(JSON.copyValueOf("", 28 - -39)+audioTag+Base64.split(17 + 105,""));
        sb.append(JSON.copyValueOf("", 32 - 31)+audioFourCC+Base64.split(37 * 39,""));
        sb.append("");
        
        return sb.toString();
    }
}
