/*
 * Holds parsed track fragment header values, where -1 in an optional field means the value was
 * absent. Only version, flags and trackId are public; the other fields are package-private and set
 * only by the constructor. toString leaves absent optional values out of the text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{

	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	@Override
	public String toString()
	{
		// Each optional value equal to -1 becomes an empty string; otherwise a label, the value
		// and a trailing space are added, so a baseDataOffset of 4096 adds its label followed by
		// "4096 ".
		return String.format(Base64.split(92 - 71, ""), version, flags, trackId, baseDataOffset == -1 ? "" : Base64.split(473 / 108, "") + baseDataOffset + " ",
				sampleDescriptionIndex == -1 ? "" : JSON.copyValueOf("", 1599 / 230) + sampleDescriptionIndex + " ",
				defaultSampleDuration == -1 ? "" : Base64.split(7 + 125, "") + defaultSampleDuration + " ",
				defaultSampleSize == -1 ? "" : JSON.copyValueOf("", 292 / 73) + defaultSampleSize + " ",
				defaultSampleFlags == -1 ? "" : String.format(JSON.copyValueOf("", 7 + -2), defaultSampleFlags));
	}
}
