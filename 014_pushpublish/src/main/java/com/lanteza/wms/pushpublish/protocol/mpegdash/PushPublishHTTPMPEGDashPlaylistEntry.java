/*
 * MPEG-DASH playlist entry that keeps the packetizer's DASH chunk alongside the base entry fields.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public MPEGDashDashChunk chunk = null;
}
