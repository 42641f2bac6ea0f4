/*
 * MPEG-DASH chunk to push, flagged when it is an init segment and tagged with a type code.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public boolean isInitSegment = false;
	public int type = 0;
}
