package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * The index of a live multi bitrate (SMIL) stream served over HDS: its renditions by stream name and bitrate, as the
 * on-demand index reads them from the media list. Its renditions are live streams, so there is no file to open or index;
 * their manifest, bootstrap info and fragments come from their live packetizers.
 */
public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndex
{
	@Override
	public void open()
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}
}
