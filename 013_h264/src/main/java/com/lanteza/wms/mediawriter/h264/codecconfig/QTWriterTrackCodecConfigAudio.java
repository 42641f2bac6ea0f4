/*
 * Audio sample entry fields are built from a channel count and sample rate by getBytes, which
 * fills the 20 bytes after the 16-byte entry header. parse reads the sound description version
 * first, so getSize, and with it the end position returned by the inherited parse, covers the
 * extra version 1 or 2 fields before parseFields runs.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * Audio sample entry: channel count, sample size (16 bits) and sample rate (16.16 fixed point).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	public static final int SIZE = 20;

	private int audioChannelCount = 2;
	private int audioSampleRate = 44100;
	private int extraSize = 0;		// QuickTime sound description version 1 and 2 fields

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	@Override
	public int getSize()
	{
		return SIZE+extraSize;
	}

	@Override
	public byte[] getBytes()
	{
		// Offsets count from the end of the entry header, and the rate is stored as 16.16 fixed
		// point, so 44100 becomes 0xAC440000.
		if (isPreFormatted())
			return super.getBytes();
		byte[] b = new byte[SIZE];
		BufferUtils.intToByteArray(audioChannelCount, b, 8, 2);
		BufferUtils.intToByteArray(16, b, 10, 2);
		BufferUtils.longToByteArray(((long)audioSampleRate) << 16, b, 16, 4);
		return b;
	}

	@Override
	public int parse(byte[] data)
	{
		if (data == null || data.length < SAMPLEENTRY_HEADERSIZE + SIZE)
			return 0;
		// Version 1 adds 16 bytes and version 2 adds 36, so a version 1 entry returns 16+20+16 =
		// 52.
		int version = BufferUtils.byteArrayToInt(data, SAMPLEENTRY_HEADERSIZE, 2);
		extraSize = version == 1 ? 16 : (version == 2 ? 36 : 0);
		return super.parse(data);
	}

	@Override
	protected void parseFields(byte[] data, int offset)
	{
		audioChannelCount = BufferUtils.byteArrayToInt(data, offset+8, 2);
		audioSampleRate = (int)(BufferUtils.byteArrayToLong(data, offset+16, 4) >>> 16);
	}

	@Override
	public boolean equals(Object value)
	{
		if (!(value instanceof QTWriterTrackCodecConfigAudio))
			return false;
		QTWriterTrackCodecConfigAudio codecConfig = (QTWriterTrackCodecConfigAudio)value;
		return audioChannelCount == codecConfig.audioChannelCount && audioSampleRate == codecConfig.audioSampleRate && super.equals(value);
	}

	@Override
	public int hashCode()
	{
		return audioChannelCount*31 + audioSampleRate;
	}
}
