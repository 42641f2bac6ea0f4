/*
 * Accessors of one push session: its type code (1 for RTMP, 2 for RTP here), publishing
 * implementation, media stream, profile and context string.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSession
{
	int getType();
	IPushPublish getPushPublishImpl();
	void setPushPublishImpl(IPushPublish impl);
	IMediaStream getStream();
	void setStream(IMediaStream stream);
	String getProfile();
	void setProfile(String profile);
	String getContextStr();
}
