package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Received data of a client queued for processing, with the chunk stream state it is read against.
 */
public class RequestData
{
	public ByteBuffer buffer = null;
	public int cid = 0;
	public int state = 0;
	public List inboundAmfObjs = null;

	public RequestData(ByteBuffer buffer, int cid, int state, List inboundAmfObjs)
	{
		this.buffer = buffer;
		this.cid = cid;
		this.state = state;
		this.inboundAmfObjs = inboundAmfObjs;
	}
}
