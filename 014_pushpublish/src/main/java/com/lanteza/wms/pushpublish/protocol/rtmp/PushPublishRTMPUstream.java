/*
 * Extends the profile handler with an optional reply to server-initiated ping calls on the
 * outgoing RTMP connection. load reads one extra flag that switches the reply on or off, and it is
 * on by default. On a connect, internalConnect registers a callback on the session's net
 * connection while the flag is set and no callback has been registered yet. callConnect clears
 * that marker so the next connection gets its own registration. The callback answers each ping by
 * calling back on the same connection with the destination stream name.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{
	@SuppressWarnings("hiding")
	public static final Class<PushPublishRTMPUstream> CLASS = PushPublishRTMPUstream.class;
    @SuppressWarnings("hiding")
	public static final String CLASSNAME = "";

	/**
	 * Defaults to true, so the ping reply is active unless the load key explicitly parses to
	 * false.
	 */
	boolean useUstreamPingPong = true;
	/**
	 * Guards against registering the callback more than once on the same connection; it is reset
	 * by callConnect.
	 */
	boolean callbackRegistered = false; 
	
	public boolean isUseUstreamPingPong() {
		return useUstreamPingPong;
	}

	public void setUseUstreamPingPong(boolean useUstreamPingPong) 
	{
		this.useUstreamPingPong = useUstreamPingPong;
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf(CLASSNAME, 57 - -35) + useUstreamPingPong + JSON.copyValueOf(CLASSNAME, -41 - 49) + appInstance.getContextStr());
	}

	/**
	 * @throws LicensingException
	 */
	public PushPublishRTMPUstream() throws LicensingException
	{
		super();
	}


	@Override
	public void init(IApplicationInstance appInstance, String paramString, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> properties, boolean rePublished)
	{
		super.init(appInstance, paramString, stream, params, properties, rePublished);
	}

	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);
		
		String value;

		// Removed after the base load has consumed its keys; a missing key leaves the default
		// true.
		value = PushPublishUtils.removeMapString(params, Base64.split(55 - -51, CLASSNAME));
		if (value != null)
			setUseUstreamPingPong(Boolean.parseBoolean(value));
	}
	

	@Override
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession rtmpSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf(CLASSNAME, -49 - 7) + useUstreamPingPong + Base64.split(-48 - 15, CLASSNAME) + appInstance.getContextStr());
		
		// Register the ping callback once per connect attempt.
		if (useUstreamPingPong && callbackRegistered == false)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf(CLASSNAME, 435 / 121) + appInstance.getContextStr());

			// Set before registering, so a later internalConnect on the same attempt skips
			// registration.
			callbackRegistered = true;
			rtmpSession.getNetConnection().registerCallback(JSON.copyValueOf(CLASSNAME, 1054 / 173), new UstreamPing(rtmpSession));
		}
		
		return super.internalConnect(rtmpSession);
	}

	@Override
	protected void callConnect(PushPublishRTMPNetConnectionSession rtmpSession, String rtmpApplicationPath)
	{
		// Clearing the marker here makes the next internalConnect register a fresh callback on the
		// new session's net connection.
		callbackRegistered = false;
		super.callConnect(rtmpSession, rtmpApplicationPath);
	}

	/**
	 * Inner callback bound to the enclosing publisher, so it reads dstStreamName at the moment the
	 * ping arrives rather than when it was registered.
	 */
	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public UstreamPing(PushPublishRTMPNetConnectionSession session) 
		{
			this.session = session;
		}

		public void onCallback(INetConnection inConn, RequestFunction function, AMFDataList reqParams)
		{
			if (PushPublishRTMPUstream.this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMPUstream.CLASS).info(Base64.split(93 + 3, PushPublishRTMPUstream.CLASSNAME) + PushPublishRTMPUstream.this.appInstance.getContextStr());
			
			// The request arguments are ignored, and the reply passes null as the result handler,
			// so no response to this call is processed.
			inConn.call(Base64.split(669 / 208, PushPublishRTMPUstream.CLASSNAME), null, new Object[] {PushPublishRTMPUstream.this.dstStreamName});
		}
	}

}
