/*
 * Holds values from an avcC record of a video sample description. The record bytes are returned
 * through IQTCodecData. Level, profile and profile compatibility are set and stored here. All
 * fields stay null or 0 until their setters are called.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * AVCDecoderConfigurationRecord (avcC box payload) of an H.264 sample description.
 */
public class AVCCData implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int level = 0;
	private int profile = 0;
	private int avcProfileCompat = 0;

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

	/**
	 * Only a setter is declared for this value, so it is kept with the record.
	 */
	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}
}
