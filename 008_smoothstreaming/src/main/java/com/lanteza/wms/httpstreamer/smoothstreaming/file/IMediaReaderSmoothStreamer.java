/*
 * Extends a media reader so a file can be indexed and its fragments read on demand. indexEntry is
 * handed an index entry, and the audio and video fragment getters take that same entry with a
 * requested timecode and a stream code. The version numbers and the smooth audio and video flags
 * are plain paired properties.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that indexes a file into fragments and builds those fragments on request.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long reqTimecode, int streamCode);

	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long reqTimecode, int streamCode);

	public int getSmoothStreamingMediaMajorVersion();

	public void setSmoothStreamingMediaMajorVersion(int major);

	public int getSmoothStreamingMediaMinorVersion();

	public void setSmoothStreamingMediaMinorVersion(int minor);

	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean smooth);

	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean smooth);

	public IHTTPStreamerSession getHttpStreamerSession();

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
