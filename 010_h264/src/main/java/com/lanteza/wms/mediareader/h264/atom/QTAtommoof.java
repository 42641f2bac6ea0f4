package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Movie fragment box (moof) with the track fragment values of each of its tracks.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData mfhdData = fragmentTrakData.get(trackId);
		if (mfhdData == null)
		{
			mfhdData = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(trackId, mfhdData);
		}
		return mfhdData;
	}

	/**
	 * Track fragments without a data offset hold their samples one after the other from the start of the
	 * media data box's data.
	 */
	public void setMdatFileOffset(long mdatOffset, QTMediaContainer mediaContainer)
	{
		long fileOffset = mdatOffset;
		for(QTFragmentMfhdData mfhdData : fragmentTrakData.values())
		{
			if (!mfhdData.doFileoffset)
				continue;
			QTFragmentTrakData trakData = mediaContainer.getFragmentTrakData(mfhdData.trakId);
			trakData.addChunkFileOffset(fileOffset);
			fileOffset += trakData.getSampleSizeSum(mfhdData.startSampleOffset, mfhdData.trunSampleOffset);
			mfhdData.doFileoffset = false;
		}
	}
}
