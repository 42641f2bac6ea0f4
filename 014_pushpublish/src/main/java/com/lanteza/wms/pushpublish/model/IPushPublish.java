/*
 * Declares the calls for pushing a source stream of an application instance to a host and port
 * under a destination stream name. init receives the instance, the stream name, the source stream,
 * the source and details string maps and a debug flag, and connect, disconnect and resetConnection
 * then drive the link.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

public interface IPushPublish
{
	void init(IApplicationInstance appInstance, String streamName, IMediaStream srcStream, HashMap<String, String> source, HashMap<String, String> details, boolean debugLog);
	void connect();
	void disconnect();
	void resetConnection();
	
	int getPushPublishType();
	IPushPublishSession createPushPublishSession();
	String getContextStr();
	WMSProperties getProperties();
	
	String getSrcStreamName();
	void setSrcStreamName(String srcStreamName);
	String getDstStreamName();
	void setDstStreamName(String dstStreamName);
	void setStreamName(String streamName);
	IMediaStream getSrcStream();
	void setSrcStream(IMediaStream srcStream);
	
	String getHostname();
	void setHost(String host);
	void setHostname(String hostname);
	int getPort();
	void setPort(int port);
	/**
	 * The port can be given as text as well as a number.
	 */
	void setPort(String portStr);
	
	void setDebugLog(boolean debugLog);
	int getMapFileIndex();
	void setMapFileIndex(String mapIndex);
	int getReconnectWaitTime();
	void setReconnectWaitTime(int reconnectWaitTime);
}
