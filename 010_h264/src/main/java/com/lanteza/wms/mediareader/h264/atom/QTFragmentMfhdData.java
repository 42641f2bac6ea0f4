package com.lanteza.wms.mediareader.h264.atom;

/**
 * Track fragment header (tfhd) values of one track within one movie fragment, with the position of its
 * samples in the track's whole sample list.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long startSampleOffset = 0;		// index of the fragment's first sample in the track
	public long trunSampleOffset = 0;		// samples read so far from the fragment's trun boxes
	public long base_data_offset = 0;
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public boolean doFileoffset = false;	// data offsets are relative to the media data box, known later

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
