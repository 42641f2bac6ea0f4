/*
 * Holds a type code, a codec code and the codec info object, and prints all three for debugging.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{

	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(Base64.split(801 / 134, ""), type, codec, codecInfo);
	}

}
