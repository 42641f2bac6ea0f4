/*
 * Holds values from an hvcC record of a video sample description. The record bytes are what
 * IQTCodecData returns. Level and profile start at 0 and the bytes start at null until their
 * setters run.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * HEVCDecoderConfigurationRecord (hvcC box payload) of an H.265 sample description.
 */
public class HVCCData implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int level = 0;
	private int profile = 0;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}
}
