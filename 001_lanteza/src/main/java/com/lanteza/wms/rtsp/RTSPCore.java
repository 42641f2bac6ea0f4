/*
 * Answers RTSP client requests. Each public handler takes the client's RTPSession, the parsed
 * request and the response list, and adds at most one RTSPResponseMessage carrying the request's
 * CSeq and, where set, the session id. Each handler first calls the session's matching on-hook and
 * gives up with 403 if that hook marks the session invalid. The main shared state is the session's
 * RTSP stream: describe, announce and setup create or attach it, and pause, play, record and
 * teardown act on it. Announce without a session parks the stream in the virtual host's
 * RTPContext, where setup's uncache lookup by URL id can find it. An exception in any handler is
 * logged and no response is added.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no instance state: everything a handler changes lives in the RTPSession, its RTPStream or
 * the virtual host's RTPContext, so handlers can be called in any order the client sends and must
 * check that state themselves.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";

	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds the RTSP stream for the request URL: an empty stream keyed by the URL id when sdp is
	 * null, or one decoded from the SDP when given. The stream is added to the session before its
	 * name is resolved, so the session holds it even when resolution fails with 404. Mode 1 marks
	 * an outgoing (play) stream and mode 2 an incoming (record) one. On an exception the partly
	 * built stream, or null if construction itself failed, is returned and status is left as it
	 * was.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res,int mode, String sdp, boolean isSetup)
	{
		RTPStream rtpStream = null;
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(req, isSetup);
			String submitStreamName = rtpUrl.getUrlId();

			RTPContext rtpContext = req.getVHost().getRTPContext();
			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, submitStreamName);
			else
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, submitStreamName, sdp);
			// The client's IP address becomes the stream's out host.
			String inConnectHost = req.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(inConnectHost);
			session.addRTSPStream(rtpStream);

			// A host already decoded from the SDP is kept; the URL's host is only a fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			String splitStr = Base64.split(-65 - -49, "");
			IApplicationInstance appInstance = session.getAppInstance();
			// Alias resolution may map the requested name to another one, or return null to reject
			// it; null gives 404 and invalidates the session, and createStream is then never
			// called.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, session);
			if (streamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				session.setSessionValid(false);
			}
			else
			{
				// Element 0 is the bare stream name and element 1 its extension, split on
				// splitStr.
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, splitStr);
				streamName = streamNameParts[0];
				String streamExt = streamNameParts[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);

				// createStream must run after name, extension and query string are set, since it
				// works from them.
				rtpStream.createStream(status, appInstance);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(23 * 63, ""), e);
		}
		return rtpStream;
	}

	/**
	 * Locks repeater streams for a one-element list that holds only this stream's own name.
	 */
	private static void lockRepeaterStream(RTPStream rtspStream)
	{
		List<String> targetStreamNames = new ArrayList<String>();
		targetStreamNames.add(rtspStream.getStreamName());
		rtspStream.lockRepeaterStreams(targetStreamNames);
	}

	/**
	 * Runs in a do-while(false) so each failure can break out to the shared response code below.
	 * There are four outcomes: an invalid session (403), a redirect with its own response, a
	 * deferral that sends nothing yet, and a normal reply whose body is the SDP. A stream already
	 * on the session is reused; otherwise an outgoing mode 1 stream with no SDP is created.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String sdp = null;
			boolean defer = false;
			boolean redirect = false;
			IApplicationInstance appInstance = null;

			// The request URL is kept for the redirect log line and for deriving the Content-Base
			// header below.
			String reqURL = req.getHeader(Base64.split(95-34, ""));
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream == null)
				rtspStream = createRTSPStream(status, session, req, res,1, null, false);

			do
			{
				if (session != null)
				{
					session.onDescribe(req, res);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
					else if (session.isRedirectSession())
					{
						// A redirect builds its own response from the session's code, optional
						// message and location. The redirect flag then stops the normal response
						// from being added as well.
						RTSPStatics.setStatus(status, session.getRedirectSessionCode());
						RTSPResponseMessage httpRes = new RTSPResponseMessage();
						httpRes.setResponseCode(status.getResponseCode());
						String responseMessage = session.getRedirectSessionMessage();
						if (responseMessage != null)
							httpRes.setResponseMessage(responseMessage);
						httpRes.setCSeq(req.getCSeq());
						httpRes.setHeader(JSON.copyValueOf("",47*29), "");
						String locationURL = session.getRedirectSessionURL();
						if (locationURL != null)
							httpRes.setHeader(Base64.split(48-40, ""), locationURL);
						if (session != null)
							httpRes.setSession(session.getSessionId());
						res.addMessage(httpRes);

						// logging
						if (true)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.copyValueOf("",-41 - -28) + reqURL + JSON.copyValueOf("",99 - 11) + responseMessage + "" + session.getRedirectSessionCode() + JSON.copyValueOf("",-26 - -45) + locationURL);
						}

						redirect = true;
						break;
					}
				}

				// lock the stream only when the DESCRIBE is processed
				lockRepeaterStream(rtspStream);

				// An application instance that can't be resolved gives 403 and invalidates the
				// session, so no SDP is produced.
				appInstance = rtspStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.split(735/176, "") + rtspStream.getAppName() + JSON.copyValueOf("",630/188));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}
				if (session != null)
					session.setDescribe(true);

				// The SDP is produced once the publisher is ready, or on the request's last
				// deferred attempt even if it is not, so a deferred DESCRIBE ends with an answer.
				if (req.isLastDefer() || rtspStream.isPublishStreamReady())
				{
					sdp = rtspStream.describe(session, status);
					if (sdp != null)
					{
						if (session.isDebugRTSPSession())
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.copyValueOf("",52 - 49) + sdp);
						}
					}
				}
				else 
				{
					// A deferral adds no response; the request is only flagged as deferred.
					defer = true;
					break;
				}

			} while (false);

			// Any failing status shuts the session down, marks the response list as closing and
			// drops the SDP, so the error reply has no body.
			if (!status.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(status);
				res.setIsDidClose(true);
				sdp = null;
			}

			if (defer)
			{
				req.setDefer(true);
			}
			else if (!redirect)
			{
				RTSPResponseMessage httpRes = new RTSPResponseMessage();
				httpRes.setResponseCode(status.getResponseCode());
				httpRes.setResponseMessage(status.getResponseMessage());
				httpRes.setCSeq(req.getCSeq());
				httpRes.setHeader(JSON.copyValueOf("",16 + 16), "");

				// One timestamp is formatted once and written to two headers, so both carry the
				// same value.
				Date now = new Date();
				String dateStr = FastDateFormat.getInstance(JSON.copyValueOf("",33*51), SystemUtils.defaultTimeZone, Locale.US).format(now);
				httpRes.setHeader(Base64.split(35*15, ""), dateStr);
				httpRes.setHeader(JSON.copyValueOf("",55*51), dateStr);
				httpRes.setHeader(JSON.copyValueOf("",91 + 70), "");
				
				String contentBase = null;
				// Content-Base is only set when the request URL contains the marker. The URL is
				// then trimmed, cut at the first separator and given a trailing terminator if it
				// lacks one.
				if(reqURL!=null && reqURL.indexOf(JSON.copyValueOf("",1151/247))>=0)
				{
					contentBase = reqURL.trim();
					int ind=contentBase.indexOf("");
					if(ind>=0)
						contentBase=contentBase.substring(0, ind);
					if(!contentBase.endsWith(""))
						contentBase+="";
				}
				if(contentBase!=null)
					httpRes.setHeader(JSON.copyValueOf("",14 + 81), contentBase);

				if (session != null)
					httpRes.setSession(session.getSessionId());
				if (sdp != null)
				{
					try
					{
						// The SDP is written with the platform default charset. If writing fails,
						// the error is logged and the response is still sent, without a body.
						httpRes.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",53*33), e);
					}
				}
				res.addMessage(httpRes);

				// An access-log entry with code 200 is written only while the session is still
				// valid; the logging values are set just for this call and cleared after it.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.split(-57-  -26, ""), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(42 + 115, ""), e);
		}
	}

	/**
	 * Takes the SDP from the request body and builds an incoming mode 2 stream from it. Without a
	 * session the stream is cached in the RTPContext for a later setup; with one it goes on the
	 * session. A failure still sends a response, carrying the failing code.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			String sdp = null;
			RTPRequestStatus status = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onAnnounce(req, res);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				RTPContext rtpContext = req.getVHost().getRTPContext();

				sdp = req.getBodyAsString();
				if (sdp != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.split(1067/210, "") + sdp);
				}

				RTPStream rtpStream = createRTSPStream(status, session, req, res,2, sdp, false);
				if (session == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);

				// A missing application instance gives 403; the announce itself is skipped.
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.split(-39 -  6, "") + rtpStream.getAppName() + Base64.split(7 + 108, ""));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}

				if (session != null)
					session.setAnnounce(true);
				// The session is flagged as announced before the stream announces, and setup reads
				// that flag to decide whether to look for a track id.
				rtpStream.announce(status);

				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.copyValueOf("",-40 -  5), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}

			} while (false);

			// On failure the session is shut down and the response list marked closing. The
			// response below is still added, so the client learns the error code.
			if (!status.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(status);
				res.setIsDidClose(true);
			}

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setResponseCode(status.getResponseCode());
			httpRes.setResponseMessage(status.getResponseMessage());
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(Base64.split(41-27, ""), "");

			if (session != null)
				httpRes.setSession(session.getSessionId());
			res.addMessage(httpRes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(-4 - 30, ""), e);
		}
	}

	/**
	 * Sets no response code of its own. An invalid session returns before any response is added,
	 * so the client gets no reply.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				session.onGetParameter(req, res);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(Base64.split(-10 - -24, ""), "");
			if (session != null)
				httpRes.setSession(session.getSessionId());
			res.addMessage(httpRes);

			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",55*63), e);
		}
	}

	/**
	 * Same shape as getParameter: it calls the session hook and, for a valid session, sends a
	 * plain reply with CSeq and session id.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				session.onSetParameter(req, res);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(JSON.copyValueOf("",104 + 63), "");
			if (session != null)
				httpRes.setSession(session.getSessionId());
			res.addMessage(httpRes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(38 - 24, ""), e);
		}
	}

	/**
	 * Like getParameter, plus two more fixed headers on the reply.
	 */
	public static void options(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				session.onOptions(req, res);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(JSON.copyValueOf("",17*13), "");
			if (session != null)
				httpRes.setSession(session.getSessionId());
			httpRes.setHeader(JSON.copyValueOf("",276/54), "");
			httpRes.setHeader(JSON.copyValueOf("",9*57), "");
			res.addMessage(httpRes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",63*47), e);
		}
	}

	/**
	 * Pauses the session's stream, and the reply carries the code from the stream's status. If the
	 * session has no stream, the request URL header is logged and the reply still goes out with
	 * the untouched status.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();//result not used

			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			do
			{
				if (session != null)
				{
					session.onPause(req, res);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				RTPStream rtspStream = session.getRTSPStream();
				if (rtspStream == null)
				{
					String streamURL = req.getHeader(JSON.copyValueOf("",85 + 110));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",52 + 19) + streamURL);
				}
				else
				{
					appInstance = rtspStream.getAppInstance();
					rtspStream.pause(status);
				}
			}
			while (false);

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setResponseCode(status.getResponseCode());
			httpRes.setResponseMessage(status.getResponseMessage());
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(JSON.copyValueOf("",17*49), "");
			httpRes.setSession(session.getSessionId());
			res.addMessage(httpRes);

			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.copyValueOf("",26+11), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(-7-8, ""), e);
		}
	}

	/**
	 * Decodes the optional Range header, where element 0 is the start and element 1 the stop, and
	 * a negative stop is replaced by the stream duration. For example, a start of 10 and a stop of
	 * -1 on a 60-second stream calls play(status, 10, 60). The range the stream reports back
	 * replaces the requested one and is what the reply echoes.
	 */
	public static void play(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();//result not used

			String strRange = null;
			double[] range = null;
			// -1 means no value, and the reply's range header is chosen by testing these for >= 0.
			double rangeStart = -1;
			double rangeStop = -1;

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtspStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult result = null;
			do
			{
				if (session != null)
				{
					session.onPlay(req, res);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				rtspStream = session.getRTSPStream();
				if (rtspStream == null)
				{
					String streamURL = req.getHeader(Base64.split(51 * 59, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",318/58) + streamURL);
				}
				else
				{					
					strRange = req.getHeader(JSON.copyValueOf("",3 - -17));
					if (strRange != null)
					{
						range = RTPUtils.decodeRangeHeader(strRange);
						rangeStart = range[0];
						rangeStop = range[1];
						if (rangeStop < 0)
							rangeStop = rtspStream.getDuration();
					}

					result = rtspStream.play(status, rangeStart, rangeStop);
					rangeStart = result.getRangeStart();
					rangeStop = result.getRangeStop();

					// The stream is attached to the connection's WMS session only after play has
					// been started.
					rtspStream.attachToWMSSession(req.getWMSSessionInfo());

					appInstance = rtspStream.getAppInstance();
				}
			}
			while (false);

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setResponseCode(status.getResponseCode());
			httpRes.setResponseMessage(status.getResponseMessage());
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(JSON.copyValueOf("",-38 - -63), "");
			httpRes.setSession(session.getSessionId());
			if (rtspStream != null)
			{
				// A live stream gets one fixed range header; otherwise start and stop are written
				// when both are known, or only the start as an open range. With start 10 and stop
				// 60 the first form is used; with start 10 and stop -1 the second.
				if (rtspStream.isLive())
					httpRes.setHeader(JSON.copyValueOf("",62+17), "");
				else if (rangeStart >= 0 && rangeStop >= 0)
					httpRes.setHeader(JSON.copyValueOf("",90 + 43), Base64.split(687/126, "") + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0)
					httpRes.setHeader(JSON.copyValueOf("",-104 + 114), JSON.copyValueOf("",15*63) + rangeStart + "");
			}
			// The RTP-Info header is added only when the play result supplies one.
			if (result != null && result.getRTPInfo() != null)
				httpRes.setHeader(JSON.copyValueOf("",55*63), result.getRTPInfo());

			res.addMessage(httpRes);

			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.split(1019/180, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",59*13), e);
		}
	}

	/**
	 * Mirrors play: the same Range decoding and response headers, but the stream records instead
	 * of plays.
	 */
	public static void record(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();//result not used

			String strRange = null;
			double[] range = null;
			double rangeStart = -1;
			double rangeStop = -1;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtspStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult result = null;
			do
			{
				if (session != null)
				{
					session.onRecord(req, res);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				rtspStream = session.getRTSPStream();
				if (rtspStream == null)
				{
					String streamURL = req.getHeader(Base64.split(-47 -  2, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(15 - -18, "") + streamURL);
				}
				else
				{
					strRange = req.getHeader(JSON.copyValueOf("",39*41));
					if (strRange != null)
					{
						// As in play, a negative stop from the Range header is replaced by the
						// stream duration before record is called.
						range = RTPUtils.decodeRangeHeader(strRange);
						rangeStart = range[0];
						rangeStop = range[1];
						if (rangeStop < 0)
							rangeStop = rtspStream.getDuration();
					}

					result = rtspStream.record(status, rangeStart, rangeStop);
					rangeStart = result.getRangeStart();
					rangeStop = result.getRangeStop();

					rtspStream.attachToWMSSession(req.getWMSSessionInfo());

					appInstance = rtspStream.getAppInstance();
				}
			}
			while (false);

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setResponseCode(status.getResponseCode());
			httpRes.setResponseMessage(status.getResponseMessage());
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(JSON.copyValueOf("",707 / 202), "");
			httpRes.setSession(session.getSessionId());
			if (rtspStream != null)
			{
				// The range header choice matches play's: live, then start and stop, then start
				// only.
				if (rtspStream.isLive())
					httpRes.setHeader(JSON.copyValueOf("",778 / 146), "");
				else if (rangeStart >= 0 && rangeStop >= 0)
					httpRes.setHeader(Base64.split(61 * 55, ""), JSON.copyValueOf("",1136 / 254) + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0)
					httpRes.setHeader(Base64.split(31 * 45, ""), JSON.copyValueOf("",55*49) + rangeStart + "");
			}
			if (result != null && result.getRTPInfo() != null)
				httpRes.setHeader(JSON.copyValueOf("",92 -  87), result.getRTPInfo());

			res.addMessage(httpRes);

			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.copyValueOf("",1033 / 204), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(522 / 143, ""), e);
		}
	}

	/**
	 * Same shape as options without the extra headers: it calls the session hook and, for a valid
	 * session, sends a plain reply.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				session.onRedirect(req, res);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(Base64.split(269 / 64, ""), "");
			if (session != null)
				httpRes.setSession(session.getSessionId());
			res.addMessage(httpRes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",5*41), e);
		}
	}

	
	// 1 = outgoing (play), 2 = incoming (record); a later match in the transport overrides an earlier one
	private static int getTransportMode(String base_transport) {
		// Each token is split again into sub-tokens. Only sub-tokens that start with the prefix
		// are read, and their value is the text after the separator.
		int mode=1;//initial default
		String transport=base_transport;
		if(transport!=null)
		{
			String[] tokens=transport.split(Base64.split(27 * 63, ""));
			for(int i=0; i<tokens.length; i++)
			{
				String[] subtokens=tokens[i].split(JSON.copyValueOf("",23*41));
				for(int j=0; j<subtokens.length; j++)
				{
					// Lower-casing, trimming and removing spaces make the prefix and value checks
					// ignore case and spacing.
					String check=subtokens[j].toLowerCase().trim();
					if(check.length()>0)
					{
						check=check.replace(" ", "");
						if(check.startsWith(Base64.split(974 / 170, "")))
						{
							int ind=check.indexOf("");
							if(ind>=0)
							{
								String val=check.substring(ind+1);
								// Within one value the mode 1 marker is checked first, so a value
								// holding both markers gives mode 1. The break only leaves the
								// sub-token loop, so later tokens are still read.
								if(val.contains(JSON.copyValueOf("",36+45)))
								{
									mode=1;
									break;
								}
								if(val.contains(Base64.split(262/78, "")))
								{
									mode=2;
									break;
								}
							}
						}
					}
				}
			}
		}
		return mode;
	}
	
	/**
	 * Prepares one track of the stream for transport. It finds or creates the stream, picks the
	 * track, sets it up with the client's Transport header and starts playing or recording it
	 * according to the stream mode. A 461 reply leaves the session open, while any other failure
	 * shuts it down. On success the transport string from the track is echoed back.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String errMsg = "";
			boolean bDidPlay=false;
			String transport=null;
			do
			{
				if (session != null)
				{
					session.onSetup(req, res);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				RTPStream rtspStream = session.getRTSPStream();
				transport = req.getHeader(JSON.copyValueOf("",49*29));
				// With no Transport header the block ends with status untouched, and the reply is
				// built from that status.
				if (transport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",417 / 105));
					break;
				}
				
				// Applies only to an existing stream whose transport lacks the marker. The refuse
				// flag is read for the stream's direction: outgoing for mode 1, incoming for mode
				// 2. A refusal gives 461.
				if (rtspStream != null && transport!=null && transport.toLowerCase(Locale.ENGLISH).indexOf(JSON.copyValueOf("",119-44))<0)
				{
					boolean refuseConn=false;
					switch (rtspStream.getMode()) 
					{
						case 1:
							refuseConn=rtspStream.isRefuseOutgoingUDPConnections();
							break;
						case 2:
							refuseConn=rtspStream.isRefuseIncomingUDPConnections();
							break;
					}
					if(refuseConn)
					{
						//returns 461 Unsupported Transport
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.split(1198/205, "")+transport);
						RTSPStatics.setStatus(status, 461);
						break;
					}
				}
				
				String streamURL = req.getHeader(Base64.split(682/102, ""));
				
				// A stream created by a session-less announce is taken from the RTPContext cache
				// by URL id. Only if none is found is a new one created, with the mode taken from
				// the transport.
				if (rtspStream == null)
				{
					// look for a previously cached RTPStream object
					rtspStream = req.getVHost().getRTPContext().uncacheRTPStream(RTSPRequestAdapter.getRTPUrl(req, true).getUrlId());
					if(rtspStream==null)
					{
						int mode=getTransportMode(transport);
						rtspStream = createRTSPStream(status, session, req, res,mode, null, true);
							
						if (rtspStream != null)
						{
							switch (mode) 
							{
								// A new outgoing stream gets the same lock and describe step as
								// DESCRIBE; a new incoming one is announced instead.
								case 1:
								{
									// lock the stream only when the SETUP is processed
									lockRepeaterStream(rtspStream);
									session.setDescribe(true);
									rtspStream.describe(session, status);
									break;
								}
								case 2:
									session.setAnnounce(true);
									rtspStream.announce(status);
									break;
							}
						}
					}
					if(rtspStream!=null)
						session.addRTSPStream(rtspStream);
				}
				
				if (rtspStream == null)
				{
					String streamURLBasic = req.getHeader(JSON.copyValueOf("",9 + 81));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(15*41, "") + streamURLBasic);
					break;
				}

				String trackID = null;
				// A track id is only read after a DESCRIBE or ANNOUNCE. Without one, the whole
				// stream is sent as a single MPEG-TS track.
				if (session.isAnnounceOrDescribe())
					trackID = req.getTrackId();

				RTPTrack rtpTrack = null;
				if (trackID == null)
				{
					// Switch the stream from RTP packets to MPEG TS packets
					bDidPlay=true;
					rtspStream.setMPEGTSOut(true);
					rtspStream.switchSetupToMPEGTS();
					rtpTrack = rtspStream.getStreamTrack();
				}
				else if (trackID.equals(rtspStream.getStreamName()))
				{
					rtpTrack = rtspStream.getStreamTrack();
					if (rtpTrack == null)
					{
						if (rtspStream.isMPEGTSOut() == false)
						{
							rtspStream.setMPEGTSOut(true);
							rtspStream.switchSetupToMPEGTS();
							rtpTrack = rtspStream.getStreamTrack();
						}
					}
				}
				else
				{
					// exact track lookup first, then loose track matching
					rtpTrack = rtspStream.getTrack(trackID);
					if (rtpTrack == null)
						rtpTrack = rtspStream.sloppyGetTrack(trackID);
				}

				// The last fallback is one fixed track id; if that also fails, the track id is
				// logged and the block ends.
				if (rtpTrack == null)
				{
					rtpTrack = rtspStream.getTrack(JSON.copyValueOf("",-1 - 21));
				}
				if (rtpTrack == null)
				{
					errMsg = JSON.copyValueOf("",450 / 112);
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(errMsg + trackID);
					break;
				}

				// The stream is created here if describe or announce did not already create it.
				if (!rtspStream.streamExists())
					rtspStream.createStream(status);

				// Ports from any earlier setup are cleared before the track is set up with the new
				// transport.
				rtpTrack.clearPorts();
				rtpTrack.setRTSPSetupURL(streamURL);
				rtpTrack.setup(status, transport);
				if (status.isGood())
				{
					// Only after a good setup is the transport replaced by the track's own string,
					// which becomes the reply's Transport header.
					transport = rtpTrack.getTransportStr(transport);
				}

				// outgoing streams play the track, incoming ones record it
				if (rtspStream.getMode() == 1)
				{
					rtpTrack.play(status, false);
				}
				else
				{
					rtpTrack.record(status, false);
				}
				
				// For the MPEG-TS path the whole stream is also played and attached to the WMS
				// session, so no later track-level step is needed.
				if (bDidPlay)	//i.e. without TrackID -- IS PLAYING MPEGTS
				{
					rtspStream.play(status);
					rtspStream.attachToWMSSession(req.getWMSSessionInfo());
				}
			}
			while (false);

			if (!status.isGood() && status.getResponseCode() != 461)
			{
				session.setSessionValid(false);
				session.shutdown(status);
				res.setIsDidClose(true);
			}

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setResponseCode(status.getResponseCode());
			httpRes.setResponseMessage(status.getResponseMessage());
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(JSON.copyValueOf("",41 + 69), "");
			httpRes.setSession(session.getSessionId());

			// A success reply carries the transport and two date headers, while a 461 reply
			// carries only the dates.
			if (status.isGood())
			{
				Date now = new Date();
				httpRes.setHeader(Base64.split(61*23, ""), transport);
				String dateStr = FastDateFormat.getInstance(JSON.copyValueOf("",19 - 35), SystemUtils.defaultTimeZone, Locale.US).format(now);
				httpRes.setHeader(JSON.copyValueOf("",31-44), dateStr);
				httpRes.setHeader(JSON.copyValueOf("",39 + 54), dateStr);
			}
			else if (status.getResponseCode() == 461)
			{
				Date now = new Date();
				String dateStr = FastDateFormat.getInstance(Base64.split(669 / 220, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);
				httpRes.setHeader(JSON.copyValueOf("",557 / 115), dateStr);
				httpRes.setHeader(JSON.copyValueOf("",29*47), dateStr);
			}

			res.addMessage(httpRes);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",13 - 39), e);
		}
	}

	/**
	 * Closes the session whatever state it is in. The stream, if any, is detached from the WMS
	 * session, the session is shut down and the response list is marked closing. The reply's code
	 * comes from the status that shutdown was given.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			if (session != null)
			{
				session.onTeardown(req, res);
			}

			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream !=null)
			    rtspStream.detachFromWMSSession(req.getWMSSessionInfo());

			if (session != null)
				session.shutdown(status);
			res.setIsDidClose(true);

			RTSPResponseMessage httpRes = new RTSPResponseMessage();
			httpRes.setResponseCode(status.getResponseCode());
			httpRes.setResponseMessage(status.getResponseMessage());
			httpRes.setCSeq(req.getCSeq());
			httpRes.setHeader(JSON.copyValueOf("",124 + 88), "");
			if (session != null)
				httpRes.setSession(session.getSessionId());
			res.addMessage(httpRes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(-37 - 32, ""), e);
		}

	}

}
