/*
 * Handles incoming SIP requests, one static method per request method, each adding its reply to
 * the given response list. Because ENABLED is a final true, every handler calls
 * buildForbiddenResponse, so each request gets a 403 reply. That reply repeats the request's CSeq,
 * copies up to four request headers that are present, and states a fixed list of methods.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * A boxed Boolean, unboxed in each handler's check; its value is fixed at true.
	 */
	private static final Boolean ENABLED = true;

	// Header fields
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		// build error response
		SIPResponseMessage response = new SIPResponseMessage();
		// 403 is the SIP status for a refused request.
		response.setResponseCode(403);
		response.setResponseMessage(JSON.copyValueOf("", 1186 / 213));
		// Repeating the request's sequence number and method lets the client match this reply to
		// its request.
		response.setCSeq(request.getCSeq(), request.getMethodString());
		// Each header is copied only when the request carries it, so absent headers are left out
		// of the reply instead of being set to null.
		String firstHeader = request.getHeader(JSON.copyValueOf("", 5 * 27));
		if (firstHeader != null)
			response.setHeader(JSON.copyValueOf("\t) ", 27 * 13), firstHeader);
		String secondHeader = request.getHeader(JSON.copyValueOf("", 58 - 60));
		if (secondHeader != null)
			response.setHeader(Base64.split(-51 - 45, ""), secondHeader);
		String thirdHeader = request.getHeader(JSON.copyValueOf(")1", 19 * 47));
		if (thirdHeader != null)
			response.setHeader(Base64.split(64 + 124, ""), thirdHeader);
		String fourthHeader = request.getHeader(JSON.copyValueOf("", 68 + 126));
		if (fourthHeader != null)
			response.setHeader(Base64.split(-45 - 50, ""), fourthHeader);
		// This header is set on every reply, whatever the request held, and lists the same fixed
		// methods each time.
		response.setHeader(Base64.split(25 * 11, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

		// send response
		responseList.addMessage(response);
	}

	// INVITE request processing
	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		// Always true, so an INVITE gets the same 403 reply as every other method.
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// ACK request processing
	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// CANCEL request processing
	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// OPTIONS request processing
	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// REFER request processing
	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// NOTIFY request processing
	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// MESSAGE request processing
	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// SUBSCRIBE request processing
	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// INFO request processing
	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// REGISTER request processing
	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}

	// BYE request processing
	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseList)
	{
		// The same as every other handler: a BYE gets the 403 reply, and the session argument is
		// passed through to the builder.
		if (ENABLED)
			buildForbiddenResponse(rtpSession, request, responseList);
	}
}
