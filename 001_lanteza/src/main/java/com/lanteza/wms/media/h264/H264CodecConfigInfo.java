/*
 * Keeps values decoded from an AVC config in public fields and serves them through the video
 * accessors of its base class. The decoder sets the raw fields, then must call postParse, since
 * display size and frame rate stay 0 until it runs.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * Values of an avcC and of its first sequence parameter set (see H264Utils.decodeAVCC)
 */
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public int chromaFormatIDC = 1;
	public int frameMbsOnlyFlag = 1;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public long numUnitsInTick = 0;
	public long timeScale = 0;
	public double frameRate = 0;

	public H264CodecConfigInfo()
	{
		super();
	}

	/**
	 * Sets the display size and the frame rate from the decoded values
	 */
	public void postParse()
	{
		displayWidth = width;
		displayHeight = height;
		// Only the width is scaled. For example, 720x576 with SAR 16:11 gives 720*16/11 = 1047
		// after integer division, and the height stays 576.
		if (sarWidth > 0 && sarHeight > 0)
			displayWidth = (width * sarWidth) / sarHeight;
		// Assumes two ticks per frame and rounds to two decimals. timeScale 60000 and
		// numUnitsInTick 1001 give round(6000000/2002) = 2997, which becomes 29.97.
		if (numUnitsInTick > 0 && timeScale > 0)
			frameRate = Math.round((double)(timeScale * 100) / (numUnitsInTick * 2)) / 100.0;
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public int getCodec()
	{
		return 7;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + (sarWidth > 0 ? " PAR:" + sarWidth + ":" + sarHeight : "") + " frameRate:" + frameRate + "}";
	}
}
