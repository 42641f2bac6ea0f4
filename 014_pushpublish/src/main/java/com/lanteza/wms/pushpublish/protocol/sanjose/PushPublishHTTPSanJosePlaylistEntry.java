/*
 * San Jose playlist entry that keeps the packetizer's San Jose chunk alongside the base entry
 * fields.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public LiveStreamPacketizerSanJoseChunk chunk = null;
}
