/*
 * One chunk to push, with its rendition index and playlist entry.
 */
package com.lanteza.wms.pushpublish.model;

public class PushPublishHTTPOutputItemChunk
{
	public Object chunk = null;
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
}
