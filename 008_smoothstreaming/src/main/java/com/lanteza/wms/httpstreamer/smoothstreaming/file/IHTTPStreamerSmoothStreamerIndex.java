/*
 * Declares the life of an on-demand index: init takes the session, application, stream name and
 * play range, while open and indexFile prepare the index. getFragment serves fragments by track
 * type, bitrate and client timecode, and close ends the index. The interface itself enforces no
 * call order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/**
 * The on-demand index of one stream or playlist: its manifest and its fragments.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext app, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);

	public void open();

	public void indexFile();

	public void close();

	public boolean isReloadMediaList();

	public List<String> getStreamNames();

	public String getPlaylistStr();

	public SmoothStreamerFileFragmentList getFragment(int trackType, int bitrate, long clientTimeCode, boolean isNew);

	public IHTTPStreamerSession getHttpStreamerSession();

	public IHTTPStreamerApplicationContext getAppContext();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();

	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	/**
	 * The video start timecode has a setter as well as a getter, so any holder of the index can
	 * change it after indexing.
	 */
	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
}
