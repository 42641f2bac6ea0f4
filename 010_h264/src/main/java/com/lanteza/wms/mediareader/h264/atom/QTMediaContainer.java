package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed MP4/QuickTime file: its movie atom and, for fragmented files, the samples of its movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData trakData = fragmentTrakData.get(trackId);
		if (trakData == null)
		{
			trakData = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, trakData);
		}
		return trakData;
	}

	/**
	 * Moves the samples of the movie fragments into the sample tables of their tracks.
	 */
	public void flush()
	{
		if (moovAtom == null)
			return;
		for(Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				entry.getValue().flush(stbl);
		}
	}
}
