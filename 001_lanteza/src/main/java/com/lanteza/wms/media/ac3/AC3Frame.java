/*
 * Public fields carry the decoded header values, and AC3Utils writes them directly. The getters
 * add values derived from those fields. numBlocks defaults to 6, so a frame whose block count is
 * never set reports 1536 samples.
 */
package com.lanteza.wms.media.ac3;

/**
 * Header values of one AC-3 or E-AC-3 sync frame (see AC3Utils)
 */
public class AC3Frame
{
	public int syncFrameSize = 0;
	public int fscod = 0;
	public int frmsizecod = 0;
	public int bitRate = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int numBlocks = 6;
	public int sampleRate = 0;
	public int channels = 0;
	public int channelLayout = 0;
	public boolean eac3 = false;

	public int getFrameSize()
	{
		return syncFrameSize;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSamplesPerFrame()
	{
		// 256 samples per block, so 1, 2, 3 or 6 blocks give 256, 512, 768 or 1536.
		return numBlocks * 256;
	}

	public boolean isEAC3()
	{
		return eac3;
	}

	/**
	 * Every sync frame decodes on its own
	 */
	public boolean isKeyFrame()
	{
		return true;
	}

	public String toString()
	{
		return "{AC3Frame: " + (eac3 ? "E-AC-3" : "AC-3") + " sampleRate:" + sampleRate + " channels:" + channels + " acmod:" + acmod + " lfeon:" + lfeon + " bsmod:" + bsmod + " frameSize:" + syncFrameSize + " samples:" + getSamplesPerFrame() + "}";
	}
}
