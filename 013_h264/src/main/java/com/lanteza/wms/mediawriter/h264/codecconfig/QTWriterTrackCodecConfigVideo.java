/*
 * Visual sample entry fields are built from a width and height by getBytes and read back by the
 * inherited parse. That parse needs 16+70 = 86 bytes, returns 86, and has parseFields take the
 * width and height at offsets 16 and 18 of the fields.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * Visual sample entry: width and height, 72 dpi resolution, one frame per sample, 24 bit depth.
 */
public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static final int SIZE = 70;

	private int videoWidth = 0;
	private int videoHeight = 0;

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	@Override
	public int getSize()
	{
		return SIZE;
	}

	@Override
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		// Apart from the size, the values are fixed: 0x00480000 is 72 dpi in 16.16 fixed point for
		// both resolutions, the frame count is 1, the depth is 0x0018 = 24 and 0xffff is the
		// pre-defined -1; all other bytes stay zero.
		byte[] b = new byte[SIZE];
		BufferUtils.intToByteArray(videoWidth, b, 16, 2);
		BufferUtils.intToByteArray(videoHeight, b, 18, 2);
		BufferUtils.intToByteArray(0x00480000, b, 20, 4);
		BufferUtils.intToByteArray(0x00480000, b, 24, 4);
		BufferUtils.intToByteArray(1, b, 32, 2);
		BufferUtils.intToByteArray(0x0018, b, 66, 2);
		BufferUtils.intToByteArray(0xffff, b, 68, 2);
		return b;
	}

	@Override
	protected void parseFields(byte[] data, int offset)
	{
		videoWidth = BufferUtils.byteArrayToInt(data, offset+16, 2);
		videoHeight = BufferUtils.byteArrayToInt(data, offset+18, 2);
	}

	@Override
	public boolean equals(Object value)
	{
		if (!(value instanceof QTWriterTrackCodecConfigVideo))
			return false;
		QTWriterTrackCodecConfigVideo codecConfig = (QTWriterTrackCodecConfigVideo)value;
		return videoWidth == codecConfig.videoWidth && videoHeight == codecConfig.videoHeight && super.equals(value);
	}

	@Override
	public int hashCode()
	{
		return videoWidth*31 + videoHeight;
	}
}
