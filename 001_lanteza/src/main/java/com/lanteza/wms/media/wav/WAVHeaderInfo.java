/*
 * Holds the values read from the start of a WAV file: the RIFF form type, a sub-chunk id and size,
 * and the format fields (compression code, channel count, sample rate, byte rate, block alignment,
 * bits per sample). WAVUtils.readWAVHeader fills the type and format fields through the setters.
 * WAVUtils.readSamples reads the block alignment to size its reads. Every field starts as an empty
 * string or zero, so a header whose read stopped early keeps those defaults for whatever was not
 * reached.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	protected String 	riffType = "";
	protected String    subId = "";
	protected long      subChunkSize = 0;	
	protected int   compressionCode = 0;
	protected int   channelCount = 0;
	protected long  sampleRate = 0;
	protected long  byteRate = 0;
	/**
	 * Bytes per sample frame. readSamples multiplies it by the requested sample count, so leaving
	 * it at zero makes that method read nothing and return null.
	 */
	protected int   blockAlign = 0;
	protected int   bitsPerSample = 0;
	
	public WAVHeaderInfo()
	{
		super();
	}
	
	@Override
	public String toString()
	{
		// Appends each field in declaration order, each surrounded by label text from Base64.split
		// and JSON.copyValueOf, and returns the joined string.
		StringBuffer s = new StringBuffer();
		s.append(Base64.split(50 + 119, ""));
		s.append(JSON.copyValueOf("", 792 / 124) + this.riffType + Base64.split(53 * 37, ""));
		s.append(Base64.split(-23 + 81, "") + this.subId + JSON.copyValueOf("", 476 / 141));
		s.append(Base64.split(48 - -42, "") + this.subChunkSize + JSON.copyValueOf("", 63 * 17));
		s.append(Base64.split(55 + 123, "") + this.compressionCode + Base64.split(27 * 7, ""));
		s.append(Base64.split(10 - -42, "") + this.channelCount + Base64.split(35 * 51, ""));
		s.append(Base64.split(14 + 91, "") + this.sampleRate + Base64.split(821 / 139, ""));
		s.append(JSON.copyValueOf("", 949 / 224) + this.byteRate + JSON.copyValueOf("", 76 + 15));
		s.append(JSON.copyValueOf("", 431 / 68) + this.blockAlign + JSON.copyValueOf("", -42 - -3));
		s.append(Base64.split(391 / 95, "") + this.bitsPerSample + Base64.split(1045 / 175, ""));
		s.append("");
		return s.toString();
	}
	
	public String getSubId() 
	{
		return subId;
	}

	public void setSubId(String subId) 
	{
		this.subId = subId;
	}

	public long getSubChunkSize() 
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) 
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() 
	{
		return channelCount;
	}

	public void setChannelCount(int channels) 
	{
		this.channelCount = channels;
	}

	public long getSampleRate() 
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) 
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate() 
	{
		return byteRate;
	}

	public void setByteRate(long byteRate) 
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign() 
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) 
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() 
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) 
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType() {
		return riffType;
	}

	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}

	public int getCompressionCode() 
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode) 
	{
		this.compressionCode = compressionCode;
	}

}
