/*
 * One stored DVR stream: recording and playback switches, chunk storage from audio, video and data
 * packet holders with their durations, lookups of chunks and manifest entries by channel, and
 * purging. DvrPurgeControllerBase relies on three members. getDvrStorageWindowSeconds is read once
 * in init, and zero or less turns purging off. getManifest returning null means nothing to purge,
 * and purgeEntries only ever receives non-empty groups.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void reset();
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPktHdr, int aDuration, DvrPacketHolder aPktHdr, int dDuration, DvrPacketHolder dPktHdr);
	public boolean storeOnMetadata(long ts, long tsDelta, AMFPacket pkt);
	public DvrChunk getDvrChunkAtTime(int channel, long atTime);
	public DvrChunk getDvrChunkNearTime(int channel, long atTime, long timeTolerance);
	public DvrChunk getDvrChunkByIndex(int channel, int startAt);
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index);
	public DvrManifestEntry getRecordedEntryByTime(int channel, long timecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long afterTime, int limit);
	public long getClosestStartTime(int channel, long time);
	/**
	 * The purge controller calls this at most once per purge interval, with one range per channel
	 * whose leading entries fell out of the window.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup groupOfEntries);
	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);
	public String getStreamName();
	public String getContextStr();
	public DvrTimeMapper getTimeMapper();
	public IDvrPurgeController getPurgeController();
	/**
	 * The purge controller multiplies this by 1000 before subtracting it from the DVR time, so DVR
	 * time is handled in thousandths of a second.
	 */
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	/**
	 * DvrTimeScaleUtils also reads this, treating a null store or null manifest as having no time
	 * map.
	 */
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> entries);
}
