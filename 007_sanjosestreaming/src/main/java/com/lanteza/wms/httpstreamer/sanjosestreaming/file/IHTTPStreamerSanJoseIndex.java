/*
 * Declares what an HDS request handler can ask of a stream's index: setup and lifecycle, rendition
 * names and bitrates, the F4M manifest text, per rendition bootstrap bytes and numbered fragments,
 * and the play window, caption and transcode settings. The live index shown here makes open, close
 * and indexFile do nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * The index of a stream served over HDS: its renditions (by stream name and bitrate), its F4M manifest, the bootstrap
 * info (abst box) of a rendition and its fragments.
 */
public interface IHTTPStreamerSanJoseIndex
{
	/**
	 * The play window, caption request and transcode arguments given here also have their own
	 * getters and setters below.
	 */
	public void init(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpStreamerSession, String httpPath, String streamExt, String streamFile, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpSession);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrate);
	public String getPlaylistStr();
	/**
	 * getABSTData takes a rendition's bitrate as a string and getChunk takes it as an int, so
	 * callers convert between the two.
	 */
	public byte[] getABSTData(String bitrate);
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId);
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
	public boolean isReloadMediaList();
}
