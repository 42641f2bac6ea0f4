/*
 * Keeps what one playing file stream needs between calls of its reader. That covers the current
 * playlist node, the last timecodes sent per track and overall, the start and end timecodes, the
 * seek request and its results, the last codec configs and sample descriptions, and the packet and
 * send counts. Another thread stops the reader's write loop through three volatile flags:
 * enterReader and leaveReader bracket a loop, setInterruptPlay and setSeeking raise a stop, and
 * the loop polls isBreakLoop. Only those flags are volatile; the other fields have no locking.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// the play state of a file stream: where the reader stands, what it sent last, and what a seek asked for
public class PlaylistCursor
{
	/**
	 * One write control object for the life of the cursor; reset() does not replace it.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Reused for every write; getWriteResults resets it each time it hands it out.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * Volatile so a change made on another thread is seen by the reader loop on its next check.
	 */
	private volatile boolean inReader = false;
	/**
	 * Set only while inReader is true, and cleared by leaveReader.
	 */
	private volatile boolean interrupted = false;
	/**
	 * Unlike interrupted, not cleared by leaveReader; it holds until setSeeking(false).
	 */
	private volatile boolean seeking = false;

	/**
	 * firstStream and playlistReset are left alone by reset(); only their setters change them.
	 */
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	/**
	 * These three start true, and reset() leaves them as they are.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;
	private boolean lastAudioWasZero = false;

	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * endTC and forceVideoTC start at -1 and reset() puts them back to -1, while startTC returns
	 * to 0.
	 */
	private long endTC = -1;
	private long forceVideoTC = -1;
	/**
	 * Not touched by reset(), so realStartTC and realStartTime last from clip to clip until set
	 * again.
	 */
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * lastSendBufferTime survives reset(), while sendSeqCount is set back to 0.
	 */
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	private int seekType = 0;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * seekTarget, seekVideoTarget and the two seek locations are not cleared by reset(), unlike
	 * seekType, seekTypes and the two stream positions.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	/**
	 * Both sample descriptions start at -1, the value resetSampleDesc restores.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Held by reference, not copied, as compareAndSet and the setters store the caller's array.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	/**
	 * Set back to 0 by resetPacketCounts, which reset() also calls.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	// starts a clip over: the timecodes, the pending seek and the sent codec configs; keeps the settings, the node and the offset
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		startTC = 0;
		endTC = -1;
		forceVideoTC = -1;
		sendSeqCount = 0;
		seekType = 0;
		seekTypes.clear();
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		// Also drops the last codec configs, so the first compareAndSet call after a reset with a
		// non-null config reports a change.
		resetSampleDesc();
		resetPacketCounts();
	}

	public void enterReader()
	{
		inReader = true;
	}

	public void leaveReader()
	{
		inReader = false;
		interrupted = false;
	}

	// stops the write loop that is running now; a later play runs again
	public void setInterruptPlay()
	{
		// Outside a loop the request is ignored, so it cannot stop a loop that starts later.
		if (inReader)
			interrupted = true;
	}

	public boolean isBreakLoop()
	{
		// True whenever seeking is set, even with no loop running.
		return interrupted || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	// the results of the write that starts now
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Every call resets and returns the same object, so results read from an earlier call are
		// lost once a new write starts.
		writeResults.reset();
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	// the timecode that the player sees for a file timecode: scaled by the fast play multiplier from its start
	public long calcTCAdj(long timecode)
	{
		// Without fast play the file timecode passes through unchanged.
		if (fastPlaySettings == null)
			return timecode;
		long fastStartTC = fastPlaySettings.getStartTC();
		// Fast play start 1000, multiplier 4 and timecode 9000 give 1000 + 8000 / 4 = 3000.
		return fastStartTC + Math.round(Math.abs(timecode - fastStartTC) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		// Under fast play, the last fast play video timecode stands in for the last timecode.
		return fastPlaySettings == null ? lastTC : lastVideoFastTC;
	}

	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Arrays.equals treats two nulls as equal and compares contents otherwise. The new config
		// is stored either way, so after reset() the first non-null config returns false.
		boolean same = Arrays.equals(lastAudioCodecConfig, config);
		lastAudioCodecConfig = config;
		return same;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		boolean same = Arrays.equals(lastVideoCodecConfig, config);
		lastVideoCodecConfig = config;
		return same;
	}

	public void setLastAudioCodecConfig(byte[] config)
	{
		lastAudioCodecConfig = config;
	}

	public void setLastVideoCodecConfig(byte[] config)
	{
		lastVideoCodecConfig = config;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public void addSeekType(int seekType)
	{
		// Appends, keeping duplicates, until clearSeekTypes or reset().
		seekTypes.add(seekType);
	}

	public List<Integer> getSeekTypes()
	{
		// A copy, so a caller may change it without touching the cursor.
		return new ArrayList<Integer>(seekTypes);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Adds delta to the fast play video timecode, so 3000 plus 40 gives 3040.
		lastVideoFastTC += delta;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		// Counts sends since the last reset(), which sets it back to 0.
		sendSeqCount++;
	}
}
