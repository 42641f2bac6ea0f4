/*
 * Describes an audio track's codec. On top of the base type, codec id and config bytes, it keeps
 * sample rate, channel count, samples per frame and audio object type, and extends the base binary
 * layout with those four values. parseCodecStr fills it from a codecs string and toCodecsStr turns
 * it back into one, both keyed on codecId and audioObjectType. audioPurposeCSTermID has only a
 * getter and setter and takes no part in equality, hashing, copying or serialization.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	protected int audioPurposeCSTermID = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		// 8 is the value MediaCodecInfoBase.isAudio tests for.
		type = 8;
	}

	/**
	 * Overloads Object.equals rather than overriding it, so it is chosen only when the argument's
	 * static type is MediaCodecInfoAudio; it compares the same fields that hashCode mixes in.
	 */
	public boolean equals(MediaCodecInfoAudio o)
    {
        return super.equals(o) && 
       		audioSampleFrequency == o.audioSampleFrequency && 
       		audioChannels == o.audioChannels && 
       		audioSamplesPerFrame == o.audioSamplesPerFrame &&
       		audioObjectType == o.audioObjectType; 
    }
		
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + audioSampleFrequency ;
		result = 31 * result + audioChannels ;
		result = 31 * result + audioSamplesPerFrame ;
		result = 31 * result + audioObjectType ;
		return result;
	}
	
	public void deepCopy(MediaCodecInfoAudio b)
	{
		// The base copy takes type, codecId and a new copy of codecConfig; the four audio ints
		// follow.
		super.deepCopy(b);
    	audioSampleFrequency = b.audioSampleFrequency;
    	audioChannels = b.audioChannels;
    	audioSamplesPerFrame = b.audioSamplesPerFrame;
    	audioObjectType = b.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}
	
	@Override
	public int getSerializeSize()
	{
		// Adds 16 bytes to the base size: with a 10-byte codecConfig the base is 22, so the total
		// is 38.
		return super.getSerializeSize()+
				(4*4); // audioSampleFrequency, audioChannels, audioSamplesPerFrame, audioObjectType
	}
	
	@Override
	public int serialize(byte[] target, int offset)
	{
		int off = offset;
		// The base header and config come first, so deserialize must read them in the same order.
		off = super.serialize(target, off);
		BufferUtils.intToByteArray(audioSampleFrequency, target, off, 4); off+=4;
		BufferUtils.intToByteArray(audioChannels, target, off, 4); off+=4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, target, off, 4); off+=4;
		BufferUtils.intToByteArray(audioObjectType, target, off, 4); off+=4;
		return off;
	}
	
    public byte[] serialize()
    {
		byte[] data = new byte[getSerializeSize()];
    	serialize(data, 0);
    	return data;
    }
	
	@Override
	public int deserialize(byte[] source, int offset, int limit)
	{
		int off = offset;
		// Mirrors serialize: base fields first, then four 4-byte ints. It returns the offset just
		// past them so a caller can keep reading.
		off = super.deserialize(source, off, limit);
    	audioSampleFrequency = BufferUtils.byteArrayToInt(source, off, 4); off+=4;
    	audioChannels = BufferUtils.byteArrayToInt(source, off, 4); off+=4;
    	audioSamplesPerFrame = BufferUtils.byteArrayToInt(source, off, 4); off+=4;
    	audioObjectType = BufferUtils.byteArrayToInt(source, off, 4); off+=4;
		return off;
	}

	@Override
	public String toString()
	{
		// Only codec ids 10 and 2 render the object type as a name through AACUtils; any other
		// codec prints it as a number.
		return String.format(JSON.copyValueOf("", 29 * 47), 
			FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, 
			((codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : ""+audioObjectType));
	}
	
	public void parseCodecStr(String codecStr)
	{
		// Lower-casing with Locale.ENGLISH keeps the comparisons below independent of the default
		// locale, and Pattern.quote makes the separator match literally rather than as a regex.
		String[] parts = codecStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String mainCodecName = null;
		String subCodecName = null;
		String audioObjectTypeStr = null;

		int newAudioObjectType = -1;

		if (parts.length > 0)
			mainCodecName = parts[0];
		if (parts.length > 1)
			subCodecName = parts[1];
		if (parts.length > 2)
			audioObjectTypeStr = parts[2];
		// A third part that is not a number leaves newAudioObjectType at -1, so audioObjectType is
		// not overwritten at the end.
		if (audioObjectTypeStr != null)
		{
			try
			{
				newAudioObjectType = Integer.parseInt(audioObjectTypeStr);
			}
			catch (Exception e)
			{
				// not a number: object type stays unset
			}
		}
		
		if (mainCodecName != null)
		{
			// For this codec name, object types 32 to 34 select codecId 2 and anything else,
			// including -1, selects 10: a third part of 33 gives 2, while 5 gives 10. Names that
			// match neither branch leave codecId unchanged.
			if (JSON.copyValueOf("", 395 / 67).equals(mainCodecName))
			{
				if (newAudioObjectType >= 32 && newAudioObjectType <= 34)
					codecId = 2;
				else
					codecId = 10;
			}
			else if (JSON.copyValueOf("", 762 / 112).equals(mainCodecName) || Base64.split(15 * 5, "").equals(mainCodecName))
			{
				codecId = 1;
			}
		}
		
		if (newAudioObjectType >= 0)
			audioObjectType = newAudioObjectType;
	}

	@Override
    public String toCodecsStr()
    {
    	// This starting value is returned for codec ids without a case, such as 12 to 14 or -1.
    	String codecsStr = JSON.copyValueOf("", 73 - 15);

    	switch(getCodecId())
    	{
	    	case 0:
	    		codecsStr = JSON.copyValueOf("", 26 - 62);
	    		break;
	    	case 1:
	    		codecsStr = Base64.split(9 * 43, "");
	    		break;
	    	case 2:
	    		codecsStr = (JSON.copyValueOf("", 17 * 23)+getAudioObjectType());
	    		break;
	    	case 3:
	    		codecsStr = Base64.split(14 - 47, "");
	    		break;
	    	case 4:
	    		codecsStr = JSON.copyValueOf("", 2 + 30);
	    		break;
	    	case 5:
	    		codecsStr = Base64.split(52 + 3, "");
	    		break;
	    	case 6:
	    		codecsStr = Base64.split(-35 - -9, "");
	    		break;
	    	case 7:
	    		codecsStr = JSON.copyValueOf("", 26 - -34);
	    		break;
	    	case 8:
	    		codecsStr = JSON.copyValueOf("", 51 + 85);
	    		break;
	    	case 9:
	    		codecsStr = Base64.split(622 / 161, "");
	    		break;
	    	case 10:
	    		// Codec id 10 appends the object type only when it is positive, whereas ids 2 and
	    		// 15 always append it, even when it is 0.
	    		if (getAudioObjectType() > 0)
	    		{
	    			codecsStr = (JSON.copyValueOf("", 15 * 35)+getAudioObjectType());
	    		}
	    		else
	    		{
	    			codecsStr = JSON.copyValueOf("", 1116 / 196);
	    		}
	    	    break;
	    	case 11:
	    		codecsStr = Base64.split(-15 - -53, "");
	    		break;
	    	case 15:
	    		codecsStr = (Base64.split(51 - 33, "")+getAudioObjectType());
	    		break;
	    	default:
	    		break;
    	}
    	
    	return codecsStr;
    }

}
