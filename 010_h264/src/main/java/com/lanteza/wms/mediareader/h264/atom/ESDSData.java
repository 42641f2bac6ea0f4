package com.lanteza.wms.mediareader.h264.atom;

/**
 * Fields of an esds box: the decoder config descriptor and its decoder specific info (the audio codec config).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
