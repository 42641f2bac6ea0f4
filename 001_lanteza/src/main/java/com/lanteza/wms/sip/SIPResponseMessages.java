/*
 * Collects SIP response messages in the order they are added and writes all of them to the output
 * stream of one RTMP response.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		// Writes the messages in insertion order and fetches the output stream again for each one;
		// an empty list writes nothing.
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		// Joins the text of each message with no separator, so an empty list gives an empty
		// string.
		for (SIPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
