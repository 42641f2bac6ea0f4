package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

/**
 * A media reader that can serve a file over MPEG-DASH: it indexes a rendition into chunks and fills a chunk.
 */
public interface IMediaReaderMPEGDash
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk dashChunk);
	public void close();
}
