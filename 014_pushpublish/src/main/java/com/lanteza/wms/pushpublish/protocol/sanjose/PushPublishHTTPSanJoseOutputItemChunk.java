/*
 * San Jose chunk to push; adds nothing to the base chunk's fields.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

public class PushPublishHTTPSanJoseOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
}
