/*
 * Authentication plug-in of an RTMP push publisher: init binds it to its publisher, it adds its
 * parameters to the connect query string, and it reacts to the server's connect response.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublishRTMPAuthProvider
{
	void init(PushPublishRTMP publisher);
	PushPublishRTMP getPublisher();
	
	String getUserName();
	void setUserName(String userName);
	String getPassword();
	void setPassword(String password);
	
	String addAuthQueryString(String queryString);
	void handleConnectResponse(RequestFunction function, AMFDataList params);
}
