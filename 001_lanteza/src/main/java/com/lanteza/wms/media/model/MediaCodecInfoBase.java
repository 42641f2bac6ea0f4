/*
 * Base codec description shared by media tracks: a type that marks audio (8) or video (9), a codec
 * id and raw config bytes. It defines a binary layout that subclasses extend by calling serialize
 * and deserialize first and then handling their own fields. getSerializeSize must match what
 * serialize writes, because MediaCodecInfoAudio.serialize() sizes its buffer from it.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
		super();
	}

    /**
     * version is not copied. codecConfig is duplicated so the two objects do not share one array.
     */
    public void deepCopy(MediaCodecInfoBase b)
    {
    	type = b.type;
    	codecId = b.codecId;
		codecConfig = null;
		if (b.codecConfig != null)
		{
			codecConfig = new byte[b.codecConfig.length];
			System.arraycopy(b.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
    }
    
    public boolean equals(MediaCodecInfoBase o)
    {
    	if (o == null)
    		return false;
        return type == o.type && 
        		codecId == o.codecId && 
        		Arrays.equals(codecConfig, o.codecConfig); 
    }

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + type ;
		result = 31 * result + codecId ;
		result = 31 * result + Arrays.hashCode(codecConfig) ;
		return result;
	}
	
	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public boolean isAudio()
	{
		return (type == 8);
	}

	@Override
	public boolean isVideo()
	{
		return (type == 9);
	}

	@Override
	public int getCodecId()
	{
		return codecId;
	}

	@Override
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

    @Override
	public byte[] getCodecConfig()
    {
        return codecConfig;
    }

	/**
	 * Stores the caller's array itself, so later changes to it show through getCodecConfig.
	 */
	@Override
	public void setCodecConfig(byte[] data)
	{
		codecConfig = data;
	}

	@Override
	public int getSerializeSize()
	{
		// Layout: 1 version byte, two 4-byte ints, a 3-byte length, then the config bytes; a
		// 10-byte config gives 1 + 8 + 3 + 10 = 22.
		return 1+ // version
				(2*4)+ // type, codecId
				3+ // codecConfig length
				(codecConfig != null? codecConfig.length : 0);
	}
	
	@Override
	public int serialize(byte[] target, int offset)
	{
		int off = offset;
		// Always writes version 2, whatever the version field holds.
		target[off] = 2; off++; // version
		BufferUtils.intToByteArray(type, target, off, 4); off+=4;
		BufferUtils.intToByteArray(codecId, target, off, 4); off+=4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, target, off, 3); off+=3;
			System.arraycopy(codecConfig, 0, target, off, codecConfig.length); off+=codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, target, off, 3); off+=3;
		}
		return off;
	}
	
	@Override
	public int deserialize(byte[] source, int offset, int limit)
	{
		int off = offset;
		version = source[off]; off++; // version
		type = BufferUtils.byteArrayToInt(source, off, 4); off+=4;
		codecId = BufferUtils.byteArrayToInt(source, off, 4); off+=4;
		int len = BufferUtils.byteArrayToInt(source, off, 3); off+=3;
		// With a length of 0, codecConfig keeps its previous value rather than being cleared.
		if (len > 0)
		{
			codecConfig = new byte[len];
			System.arraycopy(source, off, codecConfig, 0, len); off+=len;
		}
		return off;
	}
	
	public String toCodecsStr()
	{
		return Base64.split(582 / 118, "");
	}
}
