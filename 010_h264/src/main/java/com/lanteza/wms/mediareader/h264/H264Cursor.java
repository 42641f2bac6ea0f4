/*
 * Merges the sample cursors of an MP4 file's video, audio and data tracks into one stream of
 * packets in time order. The constructor builds one QTMediaCursor for each track it is given, and
 * each track keeps an at-end flag. moveNextSample and movePrevSample move only the cursor of the
 * current type, mark that track ended when it cannot move, and then choose the current type again
 * from the tracks still active. currentType -1 means every track has ended. A position can be
 * saved to and restored from H264CursorPosition. The per-track accessors pass through to the track
 * cursors and return defaults when a track is missing.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Reads the video, audio and data tracks of an MP4 file as one stream of packets in time order. The
 * current packet is the earliest current sample of the tracks that are not at their end; its type is 9
 * (video), 8 (audio) or 18 (data).
 */
public class H264Cursor
{
	/**
	 * These codes are the keys getCursor and setAtEnd switch on. Any other value, including the -1
	 * held in currentType, maps to no cursor.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;
	protected QTMediaCursor vCursor = null;
	protected QTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;
	/**
	 * The init methods overwrite all three flags during construction, so these starting values
	 * never decide a selection.
	 */
	protected boolean vAtEnd = true;
	protected boolean aAtEnd = true;
	protected boolean dAtEnd = false;
	/**
	 * Passed to each track cursor through setCursorType. The three-argument constructor uses this
	 * same value, 2.
	 */
	protected int cursorType = 2;
	/**
	 * -1 means no track is active. isAtEnd tests for it, and the sample accessors then return
	 * their defaults.
	 */
	protected int currentType = -1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.videoTrackAtom = videoTrak;
		this.audioTrackAtom = audioTrak;
		this.dataTrackAtom = dataTrak;
		this.cursorType = cursorType;
		// Data, video and audio are set up in that order, and each init calls updateCurrentType.
		// While the data cursor is being set up, vAtEnd and aAtEnd still hold their starting true,
		// so only the call made after initAudioCursor picks from all three tracks.
		initDataCursor();
		initVideoCursor();
		initAudioCursor();
	}

	protected void initDataCursor()
	{
		dCursor = dataTrackAtom == null ? null : new QTMediaCursor(dataTrackAtom);
		if (dCursor != null)
			dCursor.setCursorType(cursorType);
		// without a data track a data cursor can still be installed later (see H264CursorCaptionProvider)
		dAtEnd = dCursor != null && dCursor.getSampleCount() <= 0;
		updateCurrentType();
	}

	protected void initVideoCursor()
	{
		vCursor = videoTrackAtom == null ? null : new QTMediaCursor(videoTrackAtom);
		if (vCursor != null)
			vCursor.setCursorType(cursorType);
		// A track with no samples counts as ended from the start, so selectCurrentType never picks
		// it.
		vAtEnd = vCursor == null || vCursor.getSampleCount() <= 0;
		updateCurrentType();
	}

	protected void initAudioCursor()
	{
		aCursor = audioTrackAtom == null ? null : new QTMediaCursor(audioTrackAtom);
		if (aCursor != null)
			aCursor.setCursorType(cursorType);
		aAtEnd = aCursor == null || aCursor.getSampleCount() <= 0;
		updateCurrentType();
	}

	private IQTMediaCursor getCursor(int type)
	{
		switch (type)
		{
			case TYPE_VIDEO:
				return vCursor;
			case TYPE_AUDIO:
				return aCursor;
			case TYPE_DATA:
				return dCursor;
			default:
				return null;
		}
	}

	private boolean isTrackActive(int type)
	{
		IQTMediaCursor trackCursor = getCursor(type);
		// Every type other than video or audio reads dAtEnd. Unknown types still come out
		// inactive, because getCursor returns null for them.
		boolean atEnd = type == TYPE_VIDEO ? vAtEnd : (type == TYPE_AUDIO ? aAtEnd : dAtEnd);
		return trackCursor != null && !atEnd;
	}

	/**
	 * The current type is the active track with the earliest current sample (the latest when reading
	 * backwards); on equal times data comes first, then video, then audio.
	 */
	private void selectCurrentType(boolean backwards)
	{
		// A track replaces the current choice only with a strictly earlier time, or a strictly
		// later one when reading backwards. Example: data 1000, video 1000 and audio 960 selects
		// audio going forward; backwards it selects data, because video's 1000 is not greater.
		int[] types = {TYPE_DATA, TYPE_VIDEO, TYPE_AUDIO};
		int selected = -1;
		// Never compared before it is set, because selected == -1 takes the first active track
		// unconditionally.
		long selectedTime = 0;
		for(int type : types)
		{
			if (!isTrackActive(type))
				continue;
			long time = getCursor(type).getTimeMillis();
			if (selected == -1 || (backwards ? time > selectedTime : time < selectedTime))
			{
				selected = type;
				selectedTime = time;
			}
		}
		currentType = selected;
	}

	protected void updateCurrentType()
	{
		// Always chooses in forward order, so seeks, resets and position restores select the
		// earliest current sample even during backward reading.
		selectCurrentType(false);
	}

	private void setAtEnd(int type, boolean atEnd)
	{
		if (type == TYPE_VIDEO)
			vAtEnd = atEnd;
		else if (type == TYPE_AUDIO)
			aAtEnd = atEnd;
		else if (type == TYPE_DATA)
			dAtEnd = atEnd;
	}

	public boolean moveNextSample()
	{
		// Only the track of the current packet moves. The other tracks keep their samples until
		// one of them holds the earliest time.
		IQTMediaCursor current = getCursor(currentType);
		if (current == null)
			return false;
		// A cursor that cannot move past its last sample marks its track ended, and
		// selectCurrentType then skips it. The result is true while some track still supplies a
		// packet.
		if (!current.moveNextSample())
			setAtEnd(currentType, true);
		selectCurrentType(false);
		return !isAtEnd();
	}

	public boolean movePrevSample()
	{
		IQTMediaCursor current = getCursor(currentType);
		if (current == null)
			return false;
		// Stepping back past sample 0 sets the same at-end flag as running off the end going
		// forward, so that track drops out of backward reading too.
		if (!current.movePrevSample())
			setAtEnd(currentType, true);
		selectCurrentType(true);
		return !isAtEnd();
	}

	public boolean isAtEnd()
	{
		return currentType == -1;
	}

	public boolean isAtDataEnd()
	{
		return dAtEnd;
	}

	public void setDataAtEnd()
	{
		// Data packets can be cut off this way while the data cursor keeps its sample.
		dAtEnd = true;
		updateCurrentType();
	}

	public void resetVideoAtEnd()
	{
		// Reactivates the track if it has samples. The cursor stays on the sample it was on, and
		// is not rewound.
		vAtEnd = !containsVideo();
		updateCurrentType();
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = !containsAudio();
		updateCurrentType();
	}

	public void resetDataAtEnd()
	{
		dAtEnd = !containsData();
		updateCurrentType();
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public long getTimeMillis()
	{
		// With no current track, the time and size accessors return 0, and the sample and file
		// location accessors return -1.
		IQTMediaCursor current = getCursor(currentType);
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getSample()
	{
		IQTMediaCursor current = getCursor(currentType);
		return current == null ? -1 : current.getSample();
	}

	public long getFileLoc()
	{
		IQTMediaCursor current = getCursor(currentType);
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor current = getCursor(currentType);
		return current == null ? 0 : current.getSize();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor current = getCursor(currentType);
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor current = getCursor(currentType);
		return current != null && current.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		// Calls QTMediaCursor directly, because IQTMediaCursor declares no getCTTSMillis. Data
		// packets, and the case with no current track, give 0.
		if (currentType == TYPE_VIDEO)
			return vCursor.getCTTSMillis();
		if (currentType == TYPE_AUDIO)
			return aCursor.getCTTSMillis();
		return 0;
	}

	public boolean containsVideo()
	{
		// True only when the track has samples. QTMediaCursor reports 0 samples when its chunk or
		// size tables are missing.
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		// moveToSample fails for an index outside the track, which marks the track ended. The
		// cursor keeps its previous sample in that case.
		if (vCursor != null)
			vAtEnd = !vCursor.moveToSample(sample);
		updateCurrentType();
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aAtEnd = !aCursor.moveToSample(sample);
		updateCurrentType();
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dAtEnd = !dCursor.moveToSample(sample);
		updateCurrentType();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	/**
	 * Without the track, time conversions return their input unchanged, while the SL conversions
	 * below return 0.
	 */
	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? timecode : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? timecode : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? timecode : dCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimeMillisToTimecode(long time)
	{
		return vCursor == null ? time : vCursor.timeMillisToTimecode(time);
	}

	public long audioTimeMillisToTimecode(long time)
	{
		return aCursor == null ? time : aCursor.timeMillisToTimecode(time);
	}

	public long dataTimeMillisToTimecode(long time)
	{
		return dCursor == null ? time : dCursor.timeMillisToTimecode(time);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	/**
	 * dir follows QTMediaCursor.findKeySample: 1 before, 2 after, 3 nearest. A missing video track
	 * gives -1.
	 */
	public long videoFindKeySample(long sample, int dir)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, dir);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int i)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(i);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Records each cursor's sample, or -1 for a missing track, together with all three at-end
		// flags.
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = getVideoSample();
		position.audioSample = getAudioSample();
		position.dataSample = getDataSample();
		position.vAtEnd = vAtEnd;
		position.aAtEnd = aAtEnd;
		position.dAtEnd = dAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		// A saved sample outside the track leaves that cursor where it is, but the restored at-end
		// flags still come from the snapshot.
		if (vCursor != null)
			vCursor.moveToSample(position.videoSample);
		if (aCursor != null)
			aCursor.moveToSample(position.audioSample);
		if (dCursor != null)
			dCursor.moveToSample(position.dataSample);
		// A missing cursor forces its track ended whatever the snapshot says.
		vAtEnd = position.vAtEnd || vCursor == null;
		aAtEnd = position.aAtEnd || aCursor == null;
		dAtEnd = position.dAtEnd || dCursor == null;
		updateCurrentType();
	}

	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		vAtEnd = true;
		aAtEnd = true;
		dAtEnd = true;
		// After close every move returns false and the accessors of the merged stream return their
		// defaults.
		currentType = -1;
	}
}
