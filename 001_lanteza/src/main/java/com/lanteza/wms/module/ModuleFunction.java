/*
 * Binds a reflected Method to the object it should run on, and offers one invoke overload for each
 * call shape that module events use: client requests, HTTP streamer sessions of several protocols,
 * key and DRM callbacks, push publishing and a single-argument form. Each overload packs its
 * parameters into an Object array in the order received and passes it to Method.invoke. The
 * reflected method's parameter list must therefore match that order and those types. Any exception
 * is caught and logged with functionName, whether the call has the wrong shape or the target
 * method throws, and the caller gets no sign of failure.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class<?> targetClass = null;
	/**
	 * Reflected method called by every invoke overload; it is set once at construction and nothing
	 * here replaces it.
	 */
	Method method = null;
	/**
	 * Used only to build error log lines, so a failure can be traced back to the module function
	 * that raised it.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the one that takes an explicit instance; for a static
	 * method Method.invoke ignores the receiver, so it may then be null.
	 */
	Object target = null;

	/**
	 * Stores the four values as given with no checks; a null method shows up only later, as a
	 * NullPointerException that the first invoke called catches and logs.
	 */
	public ModuleFunction(Class<?> targetClass, Method method, String functionName, Object target)
	{
		super();
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * Client-request shape with the stream name first: the target method must take (String,
	 * IClient, RequestFunction, AMFDataList) in that order.
	 */
	public void invoke(String streamName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// If the argument count or types do not fit the reflected method, Method.invoke throws
			// IllegalArgumentException, which lands in the catch below like any other failure.
			method.invoke(target, new Object[] { streamName, client, function, params });
		}
		catch (Exception e)
		{
			// The message is a prefix built by a helper call, then functionName and a closing
			// parenthesis; the exception goes in as a separate argument so its stack trace is
			// kept.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("-+0(#,b", 102+126) + functionName + ")", e);
		}
	}
	
	// invokes the method on the given instance instead of the stored target
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object instance)
	{
		try
		{
			// The stored target is bypassed, so one ModuleFunction can serve many objects,
			// provided each instance belongs to the class that declares method; otherwise the call
			// fails and is logged.
			method.invoke(instance, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("?9.61>t", 86+32) + functionName + ")", e);
		}
	}
	
	/**
	 * Generic streamer hook: the session and context are forwarded unchanged, so the reflected
	 * method's declared parameter types decide which concrete sessions it accepts.
	 */
	public void invoke(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext requestContext)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSession, requestContext });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(22+126, "}{`xs|2") + functionName + ")", e);
		}
	}

	
	/**
	 * Cupertino session with the raw HTTP request and response, forwarded as three arguments.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino,
			IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		try
		{
			method.invoke(target, new Object[] { httpSessionCupertino, httpRequest, httpResponse });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(961/253, "jjsilm!") + functionName + ")", e);
		}
		
	}

	/**
	 * Cupertino session with its typed request context.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino,
			HTTPStreamerCupertinoRequestContext cupertinoRequestContext) {
		try
		{
			method.invoke(target, new Object[] { httpSessionCupertino, cupertinoRequestContext });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("lhqgbo#", 980/166) + functionName + ")", e);
		}
		
	}

	/**
	 * Same as the three-argument Cupertino form with encData appended fourth; the array reference
	 * itself reaches the target.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino,
			IHTTPRequest httpRequest, IHTTPResponse httpResponse,
			byte[] encData) {
		try
		{
			method.invoke(target, new Object[] { httpSessionCupertino, httpRequest, httpResponse, encData });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(11 - -36, "f~g}xq=") + functionName + ")", e);
		}
	}
	
	/**
	 * San Jose session with the raw request and response.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSessionSJ, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSessionSJ, req, resp });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(1248/188, "oi~fan$") + functionName + ")", e);
		}
	}
	
	/**
	 * San Jose counterpart of the Cupertino request-context overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSessionSJ, HTTPStreamerSanJoseRequestContext cupertinoRequestContext)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSessionSJ, cupertinoRequestContext });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("oi~fan$", 134) + functionName + ")", e);
		}
	}
	
	/**
	 * The keyBytes array is passed by reference, so any change the target makes to its contents is
	 * visible to the caller afterwards.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSessionCupertino, byte[] keyBytes)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSessionCupertino, keyBytes });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("mkphcl\"", 4) + functionName + ")", e);
		}
	}
	
	/**
	 * The primitives p1 and p2 are boxed to Long and Integer when the array is built, and
	 * Method.invoke unboxes them again, so the target may declare long and int; for example p1 =
	 * 5000L arrives as long 5000.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo encInfo, long p1, int p2)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSessionCupertino, chunkIndex, encInfo, p1, p2 });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("oi~fan$", 690/101) + functionName + ")", e);
		}
	}
	
	/**
	 * San Jose session with key bytes, shaped like the Cupertino key overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSessionSanJose, byte[] keyBytes)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSessionSanJose, keyBytes });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(945, "x|e{~s?") + functionName + ")", e);
		}
	}
	
	/**
	 * Application-level key callback taking the instance, a key path and the key bytes.
	 */
	public void invoke(IApplicationInstance appInstance, String keyPath, byte[] keyBytes)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, keyPath, keyBytes });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(144, "y\u007fd|\u007fp>") + functionName + ")", e);
		}
	}
	
	/**
	 * Live packetizer form; p1 and p2 are boxed and unboxed in the same way as in the Cupertino
	 * chunk overload.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long p1, int p2)
	{
		try
		{
			method.invoke(target, new Object[] { liveStreamPacketizer, streamName, encInfo, p1, p2 });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("ushp+$j", -68) + functionName + ")", e);
		}
	}
	
	/**
	 * Smooth Streaming session with PlayReady key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer sessionSmoothStreamer, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { sessionSmoothStreamer, keyInfo });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("53(0kd*", 124) + functionName + ")", e);
		}
	}
	
	/**
	 * Smooth Streaming session with its typed request context.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer sessionSmoothStreamer, HTTPStreamerSmoothStreamingRequestContext cupertinoRequestContext)
	{
		try
		{
			method.invoke(target, new Object[] { sessionSmoothStreamer, cupertinoRequestContext });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(26+63, "04-36;w") + functionName + ")", e);
		}
	}
	
	/**
	 * MPEG-DASH index with CENC info and a single long, so the target takes four parameters with a
	 * long or Long last.
	 */
	public void invoke(HTTPStreamerSessionMPEGDash sessionMPEG, IHTTPStreamerMPEGDashIndex mpdIndex, CencInfo cencInfo, long p1)
	{
		try
		{
			method.invoke(target, new Object[] { sessionMPEG, mpdIndex, cencInfo, p1 });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(9+11, "}{`xs|2") + functionName + ")", e);
		}
	}

	/**
	 * MPEG-DASH session with its typed request context.
	 */
	public void invoke(
			HTTPStreamerSessionMPEGDash sessionMPEG,
			HTTPStreamerMPEGDashRequestContext httpStreamerMPEGDashRequestContext) {
		try
		{
			method.invoke(target, new Object[] { sessionMPEG, httpStreamerMPEGDashRequestContext });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(90+110, "!'<$'(f") + functionName + ")", e);
		}
		
	}
	
	/**
	 * The param is wrapped in a one-element array, so an array passed here stays one argument
	 * rather than being spread over several parameters.
	 */
	public void invoke(Object param)
	{
		try
		{
			method.invoke(target, new Object[] { param });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(39*47, "`d}cfk'") + functionName + ")", e);
		}
	}

	/**
	 * Live packetizer form for CENC, with an index file name and one long.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer,
			String indexFilename, CencInfo encInfo, long p1) {
		try
		{
			method.invoke(target, new Object[] { liveStreamPacketizer, indexFilename, encInfo, p1 });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(-10-39, "&>'=81}") + functionName + ")", e);
		}
		
	}

	/**
	 * Push-publish callback taking the stream name, the media stream and the push session.
	 */
	public void invoke(String streamName, IMediaStream stream, IPushPublishSession pushStream) {
		try
		{
			method.invoke(target, new Object[] { streamName, stream, pushStream });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(695/128, "lhqgbo#") + functionName + ")", e);
		}
	}

	/**
	 * Application-level PlayReady key callback.
	 */
	public void invoke(IApplicationInstance appInstance, String key, PlayReadyKeyInfo keyBytes) {
		try
		{
			method.invoke(target, new Object[] { appInstance, key, keyBytes });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(12+30, "cezbej8") + functionName + ")", e);
		}
	}

	/**
	 * Same argument list as the explicit-instance overload, but it runs on the stored target.
	 */
	public void invoke(IClient client, RequestFunction function,
			AMFDataList params) {
		try
		{
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("hluknc/", 161) + functionName + ")", e);
		}
		
	}
}
