package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written to the connection's response message.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	// the connection is closed once the responses are sent
	public void setIsDidClose(boolean isDidClose)
	{
		responseMessage.setDidClose(isDidClose);
	}

	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
