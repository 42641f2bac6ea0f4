/*
 * Base playlist entry of a pushed chunk: list id, media name, delete flag.
 */
package com.lanteza.wms.pushpublish.model;

public class PushPublishHTTPPlaylistEntry
{
	public long chunkListId = -1;
	public String playlistChunkMediaName = null;
	public boolean delete = false;
}
