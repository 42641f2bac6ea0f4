/*
 * Cupertino playlist entry: the text pieces written for a chunk in its playlist (header,
 * description, key, discontinuity, map, byte range) plus the chunk's duration, which starts at 0.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistHeader = null;
	public String playlistChunkDescription = null;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public double playlistDuration = 0;
}
