/*
 * Holds the movie-level atom's tracks as an ordered list and as a map keyed by track ID, plus
 * optional user-data and PlayReady info. Finding tracks by kind works by matching each track's
 * minf type string against one of three static arrays. getVideoTrack, getAudioTrack and
 * getDataTrack also require the track's sample table to pass the format check for that kind.
 * addTrak and putTrack fill the list and the map separately, so the two need not hold the same
 * tracks.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov
	extends QTAtom
{
	/**
	 * These three arrays classify tracks; the data array has two entries, and a match on either
	 * one marks a data track.
	 */
	public static final String[] MINFTYPES_AUDIO = new String[] {JSON.copyValueOf("", -45-45)};
	public static final String[] MINFTYPES_VIDEO = new String[] {Base64.split(19*5, ")-)&")};
	public static final String[] MINFTYPES_DATA = new String[] {JSON.copyValueOf("??;0", -4-43), Base64.split(27-(-6), "")};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyMediaInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type,offset,size,headerSize);
	}

	public QTAtommoov(QTAtom qtAtom)
	{
		super(qtAtom.type,qtAtom.offset,qtAtom.size,qtAtom.headerSize);
	}

	public void putTrack(int trackID,QTAtomtrak track)
	{
		// Replaces any track already stored under the same ID.
		tracksById.put(new Integer(trackID), track);
	}
	
	public QTAtomtrak getTrackById(int trackID)
	{
		return tracksById.get(new Integer(trackID));
	}

	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}

	public QTAtomtrak getTrak(int index)
	{
		// An index at or past the end gives null; a negative index is passed to the list
		// unchanged.
		if (index < tracks.size())
			return tracks.get(index);
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public QTAtomtrak getTrackByMinf(String[] trackTypes,int index)
	{
		// Only tracks whose minf type is in the set are counted, and index counts among those
		// matches in list order. When fewer than index+1 match, the last match is returned; null
		// comes back only when none match.
		Set<String> trackTypeSet = new HashSet<String>();
		for(int i = 0 ; i < trackTypes.length ; i++)
			trackTypeSet.add(trackTypes[i]);
		QTAtomtrak trackAtom = null;
		int tix = 0;
		for(QTAtomtrak ta : tracks)
		{
			if (ta!=null && trackTypeSet.contains(ta.getMinfType()))
			{
				trackAtom = ta;
				if (index == tix)
					break;
				tix++;
			}
		}
		return trackAtom;
	}

	public int getTrackCountByMinf(String[] trackTypes)
	{
		Set<String> trackTypeSet = new HashSet<String>();
		for(int i = 0 ; i < trackTypes.length ; i++)
			trackTypeSet.add(trackTypes[i]);
		int c = 0;
		for(QTAtomtrak ta : tracks)
			if (ta!=null && trackTypeSet.contains(ta.getMinfType()))
				c++;
		return c;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	
	public String getAudioTrackLanguage(int index)
	{
		// Returns the empty string unless the indexed audio track exists and its sample table
		// passes the audio check. An exception while walking mdia, minf and stbl is ignored, and
		// the track stays as found.
		String audioLanguage = "";
		QTAtomtrak videoTrack = getTrackByMinf(MINFTYPES_AUDIO,index);
		QTAtomstbl sampleTableAtom = null;
		try
		{
			sampleTableAtom = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!sampleTableAtom.isValidAudioFormat())
				videoTrack = null;
		}catch(Exception e)
		{
		}
		if (videoTrack != null)
			audioLanguage = videoTrack.getLanguageStr();
		return audioLanguage;
	}
	
	public String getDataTrackLanguage(int index)
	{
		String language = "";
		// Same pattern as the audio case, using the data type set and the data format check.
		QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA,index);
		QTAtomstbl sampleTableAtom = null;
		try
		{
			sampleTableAtom = dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!sampleTableAtom.isValidDataFormat())
				dataTrack = null;
		}catch(Exception e)
		{
		}
		if (dataTrack != null)
			language = dataTrack.getLanguageStr();
		return language;
	}


	public QTAtomtrak getVideoTrack(int index)
	{
		// Null when no video track matches or the sample table rejects the format; if walking to
		// the sample table throws, the matched track is still returned.
		QTAtomtrak videoTrack = getTrackByMinf(MINFTYPES_VIDEO,index);
		QTAtomstbl sampleTableAtom = null;
		try
		{
			sampleTableAtom = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!sampleTableAtom.isValidVideoFormat())
				videoTrack = null;
		}catch(Exception e)
		{
		}
		return videoTrack;
	}

	public QTAtomtrak getAudioTrack(int index)
	{
		// Same as the video case, using the audio type set and the audio format check.
		QTAtomtrak audioTrack = getTrackByMinf(MINFTYPES_AUDIO,index);
		QTAtomstbl sampleTableAtom = null;
		try
		{
			sampleTableAtom = audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!sampleTableAtom.isValidAudioFormat())
				audioTrack = null;
		}catch(Exception e)
		{
		}
		return audioTrack;
	}
	
	public QTAtomtrak getDataTrack(int index)
	{
		// Same as the video case, using the data type set and the data format check.
		QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA,index);
		QTAtomstbl sampleTableAtom = null;
		try
		{
			sampleTableAtom = dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!sampleTableAtom.isValidDataFormat())
				dataTrack = null;
		}catch(Exception e)
		{
		}
		return dataTrack;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
	
}
