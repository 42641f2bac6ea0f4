package com.lanteza.wms.mediareader.h264.atom;

/**
 * Codec configuration record of a video sample description (avcC or hvcC box payload).
 */
public interface IQTCodecData
{
	public byte[] getCodecSpecificBytes();
}
