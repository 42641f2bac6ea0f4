/*
 * Defines the lifecycle and lookups of a presentation index. Callers call init with the stream and
 * play range, then open, then indexFile, before they ask for renditions, manifests or chunks, and
 * they call close when the index is dropped. HTTPStreamerSessionMPEGDash keeps that order and
 * closes the index whenever a step throws. The bitrate lists and the bitrate-to-name lookups map
 * the strings a manifest carries back to rendition names. getManifest and getChunk serve what a
 * parsed MPEGDashChunkId asks for.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * The index of an MPEG-DASH presentation (live or VOD): its renditions, manifests and chunks.
 */
public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * For a live index the session passes playStart 0, playDuration -1, playSeek 0, and null for
	 * both the caption request and the transcode group.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public boolean indexFile(IHTTPStreamerSession httpSession, String streamName);
	/**
	 * Read only for origin sessions: true makes the session drop its cached live index and build a
	 * new one.
	 */
	public boolean isReloadMediaList();

	public WMSProperties getProperties();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();

	public int getNumStreams();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getBitratesLongs();
	public List<String> getBitratesStrings();
	public List<String> getBitratesAudio();
	public List<String> getBitratesVideo();
	public String bitrateStrToStreamName(String bitrateStr);
	public String bitrateAudioStrToStreamName(String bitrateStr);
	public String bitrateVideoStrToStreamName(String bitrateStr);

	public MPEGDashProfileManifest getManifest(int manifestProfile, int manifestId);
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);

	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
}
