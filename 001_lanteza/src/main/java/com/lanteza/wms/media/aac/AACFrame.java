/*
 * Holds the header values of one AAC frame or stream config as mutable fields. They start at zero,
 * with error bits absent set to true, and no setter checks its range. It derives a per-channel
 * sample count and defines equality over the fields that describe the stream format.
 */
package com.lanteza.wms.media.aac;

/**
 * Header values of one ADTS frame, or of an AudioSpecificConfig (see AACUtils)
 */
public class AACFrame
{
	public static final int SAMPLES_PER_BLOCK = 1024;

	private int channelIndex = 0;
	private int channels = 0;
	/**
	 * getSampleCount reads this as the block count minus one, so 0 gives 1024 samples and 3 gives
	 * 4096.
	 */
	private int rdb = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int size = 0;
	private boolean errorBitsAbsent = true;
	private int profileObjectType = 0;

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	/**
	 * Number of PCM samples a channel: 1024 for each raw data block of the frame
	 */
	public int getSampleCount()
	{
		return (rdb + 1) * SAMPLES_PER_BLOCK;
	}

	/**
	 * size, rdb and the error-bit flag are left out, so frames of one format but different lengths
	 * compare equal.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AACFrame))
			return false;
		AACFrame other = (AACFrame)obj;
		return channelIndex == other.channelIndex && rateIndex == other.rateIndex && profileObjectType == other.profileObjectType && sampleRate == other.sampleRate && channels == other.channels;
	}

	/**
	 * Hashes a subset of the fields that equals compares, so equal frames hash alike. For example,
	 * profile 2, rate index 4 and channel index 2 give (2*31+4)*31+2 = 2048.
	 */
	public int hashCode()
	{
		return (profileObjectType * 31 + rateIndex) * 31 + channelIndex;
	}

	public String toString()
	{
		return "{AACFrame: profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + "(" + profileObjectType + ") sampleRate:" + sampleRate + " channels:" + channels + " size:" + size + "}";
	}
}
