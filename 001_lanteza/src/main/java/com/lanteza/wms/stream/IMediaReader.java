/*
 * Declares a media file reader that is opened by base path and media name. It reports duration,
 * length, metadata and extension, and it keeps a stream position that can be read and restored. It
 * seeks to a timecode and writes packets either to an output stream or to a packet list, sharing a
 * playlist cursor, a write control, a results object, a long[] of counters and per-type AMFObj
 * state for audio, video and data.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition position);
	public long getLength();
	public String getMediaExtension();
	public List getMetadata();
	public String getPath();
	public void rewind();
	/**
	 * The PlaylistSeekResult starts with its result timecode equal to the search timecode and its
	 * video timecode at -1, and keeps those values until the reader sets them.
	 */
	public PlaylistSeekResult seek(long startTimecode, int seekOption);
	public void startPlayback();
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings settings, boolean forceZeroTC);
	public int sendZeroLengthPacket(int packetType, int pos, boolean forceTC, IMediaStream stream, OutputStream out, AMFObj instanceState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, boolean forceZeroTC);
	/**
	 * FastPlaySettings carries the rate, the direction and the start timecode; the overload
	 * without it takes the same arguments otherwise.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings settings, boolean forceZeroTC);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, boolean forceZeroTC);
	public int writePackets(List<AMFPacket> buffers, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings settings);
}
