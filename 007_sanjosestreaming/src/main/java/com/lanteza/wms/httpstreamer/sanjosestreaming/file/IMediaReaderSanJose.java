package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/**
 * A media reader that can serve a file over HDS: it indexes a rendition into fragments and fills a fragment.
 */
public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem iIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int videoBandwidth);
	public void close();
}
