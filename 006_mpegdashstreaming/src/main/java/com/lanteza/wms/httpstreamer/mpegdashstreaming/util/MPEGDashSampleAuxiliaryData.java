package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The CENC auxiliary information of one sample: its initialization vector and, for subsample encryption,
 * the clear and encrypted byte counts of each subsample, as they are written into the senc atom.
 */
public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	// bytes of this sample's entry in the senc atom: the iv, then a 16 bit subsample count and 2 + 4 bytes for each subsample
	public int getSize()
	{
		int size = (iv == null) ? 0 : iv.length;
		if (!subSamples.isEmpty())
			size += 2 + (subSamples.size() * 6);
		return size;
	}
}
