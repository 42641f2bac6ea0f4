package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

/**
 * Sample description (sample entry) of a track written by the MP4 writer. parse() reads a whole sample
 * entry (box header, six reserved bytes and the data reference index, then the fields of getSize() bytes)
 * and returns the position after those fields. A description given as raw bytes (setBytes) is
 * pre-formatted: getBytes() returns the whole entry as it is written.
 */
public class QTWriterTrackCodecConfig
{
	public static final int SAMPLEENTRY_HEADERSIZE = 16;

	private byte[] bytes = null;
	private boolean preFormatted = false;

	public QTWriterTrackCodecConfig()
	{
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		this.preFormatted = true;
	}

	// fields of the sample entry after its header; the whole entry when pre-formatted
	public byte[] getBytes()
	{
		return bytes == null ? new byte[0] : bytes;
	}

	public boolean isPreFormatted()
	{
		return preFormatted;
	}

	// size of the sample entry fields that follow the header
	public int getSize()
	{
		return 0;
	}

	protected void parseFields(byte[] data, int offset)
	{
	}

	public int parse(byte[] data)
	{
		if (data == null || data.length < SAMPLEENTRY_HEADERSIZE + getSize())
			return 0;
		parseFields(data, SAMPLEENTRY_HEADERSIZE);
		return SAMPLEENTRY_HEADERSIZE + getSize();
	}

	@Override
	public boolean equals(Object value)
	{
		if (value == null || value.getClass() != getClass())
			return false;
		QTWriterTrackCodecConfig codecConfig = (QTWriterTrackCodecConfig)value;
		return preFormatted == codecConfig.preFormatted && Arrays.equals(bytes, codecConfig.bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
