package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

/**
 * Drives a RTP session that has no RTSP connection of its own (a RTP pull): on each idle
 * round its stream sends what is pending.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.idle(null, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPIdleHandler.class).error("", e);
		}
	}
}
