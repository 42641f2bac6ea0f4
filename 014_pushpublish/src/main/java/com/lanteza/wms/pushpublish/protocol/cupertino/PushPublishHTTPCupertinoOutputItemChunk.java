/*
 * Cupertino chunk to push; the constructor sets its rendition index and always gives it a fresh
 * Cupertino playlist entry, so that entry is never null on a new object.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
		this.playlistEntry = new PushPublishHTTPCupertinoPlaylistEntry();
	}
}
