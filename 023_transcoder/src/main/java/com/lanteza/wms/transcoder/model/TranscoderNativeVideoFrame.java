package com.lanteza.wms.transcoder.model;

// A picture handed to or from the native transcoder: 4 bytes a pixel (BGRA), stride bytes a row from
// frameStartOffset, and where it goes (dst*) when laid over another frame.
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	public long timecode = 0;

	// the bytes hold the whole picture the sizes describe
	public boolean isGood()
	{
		return bytes != null && width > 0 && height > 0 && stride >= width * 4 && bytes.length >= frameStartOffset + (long)stride * height;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
