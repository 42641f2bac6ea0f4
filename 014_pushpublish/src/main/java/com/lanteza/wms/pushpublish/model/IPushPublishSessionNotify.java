/*
 * Listener told when a push session is created or destroyed for a named stream.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSessionNotify
{
	void onPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession);
	void onPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession);
}
