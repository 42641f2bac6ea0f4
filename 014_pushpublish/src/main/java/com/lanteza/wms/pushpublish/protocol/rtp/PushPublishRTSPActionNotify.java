/*
 * Only onDescribe acts: it forwards every DESCRIBE to the module, and all other RTSP actions are
 * left empty. The module must be given at construction, since the forward calls it directly.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * PushPublishRTSPActionNotify - hands an RTSP DESCRIBE on to ModulePushPublish, which points a
 * multicast play request at the destination of the stream's RTP push session.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * Module that receives each DESCRIBE; set once in the constructor.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	@Override
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		// Passes the session, request and response on unchanged; whatever is written to the
		// response is up to the module.
		module.onRTPDescribe(rtpSession, req, resp);
	}

	/**
	 * This and every callback below have empty bodies, so this listener adds nothing to OPTIONS,
	 * ANNOUNCE, SETUP, PLAY, PAUSE, RECORD, TEARDOWN, GET_PARAMETER, SET_PARAMETER or REDIRECT
	 * requests.
	 */
	@Override
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	@Override
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}
}
