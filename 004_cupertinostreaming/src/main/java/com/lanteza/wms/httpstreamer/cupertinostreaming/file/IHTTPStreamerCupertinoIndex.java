/*
 * The session creates one implementation for each stream extension and name, then calls init, open
 * and indexFile in that order before anything is served. On a failure in those calls, and when the
 * session shuts down, it calls close. The adapter then reads chunks, chunk lists, bitrates and the
 * codecs and resolution strings from it to answer HLS requests. Items land in two lists, plain and
 * key frame only, each with its own add, count and get-by-id methods.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

/**
 * The index of a VOD stream served over HLS: its chunks (and key frame only chunks), its playlists, and the media
 * properties that the playlists report.
 */
public interface IHTTPStreamerCupertinoIndex
{
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long skipBytes, boolean firstOfRequest);
	/**
	 * The session passes its session id as chunkPrefix, playStart 0, playDuration -1, playSeek 0,
	 * a new TimedTextRequest and a null vodTranscodeNGRP.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String chunkPrefix, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public String getStreamNameByBitrate(long requestedBitrateOrMap);
	public String getStreamNameByBitrate(long requestedBitrateOrMap, String options, String prefix);
	/**
	 * The session calls this when init, open or indexFile throws, and for each cached index when
	 * it shuts down.
	 */
	public void close();
	/**
	 * Called after init and before indexFile.
	 */
	public void open();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	/**
	 * getMasterPlaylist writes one master playlist entry for each bitrate in this list, in list
	 * order.
	 */
	public List<Long> getStreamBitrates();
	/**
	 * The adapter passes the requested file name, skipBytes 0 and firstOfRequest true; a null
	 * result makes the request answer 404.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, CupertinoStreamingRendition rendition, long skipBytes, boolean firstOfRequest);
	/**
	 * A null result makes the adapter answer the chunk list request with 404.
	 */
	public String getPlaylistStr(CupertinoStreamingRendition rendition);
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem);
	public int getIndexCount();
	public int getIndexKeyFrameCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int id);
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int id);
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	public boolean isDoEncryption();
	public boolean isDoKeyFrameEncryption();
	public CupertinoEncInfo getEncInfo();
	public CupertinoEncInfo getEncKeyFrameInfo();
	public String getEncURL();
	public String getEncKeyFrameURL();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public int getStreamMode();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public int getID3Bitrate(CupertinoStreamingRendition rendition);
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);
	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	/**
	 * The adapter passes its app context's codec string format id; a null result leaves that
	 * attribute out of every master playlist entry.
	 */
	public String getCodecsStr(int codecStringFormatId);
	public String getCodecsAudioStr(int codecStringFormatId);
	public String getCodecsVideoStr(int codecStringFormatId);
	/**
	 * A null result leaves the resolution attribute out of the master playlist entries.
	 */
	public String getResolutionStr();
	public double getDuration();
	public void setDuration(double duration);
	public WMSProperties getProperties();
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider);
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProvider);
	public ITimedTextProviderCEA608 getCEA608CaptionProvider();
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
	public String getSubtitlelistStr(String codecPrefix, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo);
	public String getSubtitleChunk(String chunkFilename, String codecPrefix, boolean oneChunkMode);
	public boolean isReloadMediaList();
	public boolean isUseWebVTTForVODCaptions();
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions);
	public boolean isCreateKeyFrameOnlyPlaylist();
	public int getKeyFrameOnlyBitrate();
	public void setKeyFrameOnlyBitrate(int bitrate);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	/**
	 * The session passes itself here right after open; if this throws, the session closes the
	 * index and doesn't cache it.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);
}
