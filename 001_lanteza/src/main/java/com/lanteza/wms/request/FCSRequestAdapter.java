package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/*
 * Answers the FCS requests of a tunnelled (RTMPT) connection that come before a client is opened:
 * the server keeps no identity to hand out for any FCS command, so each is answered "not found".
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		response.setResponseCode(404);
	}
}
