package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * State of one MP4 file being written: its tracks, the movie timescale and file type, the start of each
 * atom still open, and for a file that is appended to, the movie values and atoms loaded from it.
 */
public class QTWriterContext
{
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	// seconds from 1904-01-01 (QuickTime epoch) to 1970-01-01
	public static final long EPOCH_OFFSET = 2082844800L;

	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private Stack<Long> startLocs = new Stack<Long>();
	private byte[] workBuffer = new byte[64];
	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private long timescale = 1000;
	private long time = System.currentTimeMillis()/1000L + EPOCH_OFFSET;
	private int highestAtomVersion = 0;

	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private long mdatLocation = 0;
	private QTWriterTmpItem moovAtomTmpItem = null;

	private String majorBrand = "mp42";
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = {"mp42", "isom"};

	public QTWriterContext()
	{
	}

	private QTWriterContextTrack getTrack(int trackType)
	{
		for(QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	// the track of the type, created when there is none yet
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(TRACKTYPE_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(TRACKTYPE_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(TRACKTYPE_DATA);
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	/**
	 * Ends the open chunk of each track and its time to sample and composition offset runs.
	 */
	public void flush(RandomAccessFile outMP4)
	{
		for(QTWriterContextTrack track : tracks)
			track.flush();
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	// creation time in seconds since 1904
	public long getTime()
	{
		return time;
	}

	// movie duration in the movie timescale: that of its longest track
	public long getDuration()
	{
		long duration = 0;
		for(QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	// next free track id: track ids are given from 1 to the tracks that hold samples
	public int getNextTrackId()
	{
		int count = 0;
		for(QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count+1;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		highestAtomVersion = Math.max(highestAtomVersion, version);
	}

	public void pushStartLoc(long atomDataStart)
	{
		startLocs.push(atomDataStart);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		return timescale > 0 ? appendDuration*1000L/timescale : 0;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	// an existing file whose movie atom comes before its media data atom cannot be appended to in place
	public boolean isMoovAboveMDat()
	{
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
