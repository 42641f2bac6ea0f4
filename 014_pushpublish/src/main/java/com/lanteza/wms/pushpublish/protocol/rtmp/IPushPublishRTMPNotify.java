/*
 * Listener of an outgoing RTMP push connection through its whole life: creation and destruction of
 * its session, the connect attempt and how it ends, each command reply from the server, each write
 * of media to the output stream, and idle, open, close and validation events. Every callback names
 * the connection it concerns, so one listener can serve many connections.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

public interface IPushPublishRTMPNotify
{
	/**
	 * Each callback receives the PushPublishRTMPNetConnectionSession, which holds that
	 * connection's net connection, socket session and the streams published over it.
	 */
	void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);
	void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
	
	/**
	 * Start, success and failure of the connect attempt; these carry no reply data.
	 */
	void onConnectStart(PushPublishRTMPNetConnectionSession session);
	void onConnectSuccess(PushPublishRTMPNetConnectionSession session);
	void onConnectFailure(PushPublishRTMPNetConnectionSession session);
	
	/**
	 * Reply callbacks get the RequestFunction and the AMF parameter list of the server's message
	 * as received.
	 */
	void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	
	void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream outs, long[] timecodes);
	
	void onSessionIdle(PushPublishRTMPNetConnectionSession session);
	void onSessionOpened(PushPublishRTMPNetConnectionSession session);
	void onSessionClosed(PushPublishRTMPNetConnectionSession session);
	void onValidateSession(PushPublishRTMPNetConnectionSession session);
	void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean isValid);
}
