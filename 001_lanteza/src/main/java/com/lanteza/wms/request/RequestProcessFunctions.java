/*
 * Runs through a client's message list, skipping messages still being filled, and picks a handler
 * by message type. Commands are read as AMF values, and their first value, a string, names the
 * call. Data messages go to the stream whose id is the message's src. Shared object payloads are
 * parsed by hand with a ByteBuffer into events, and each event goes to SharedObjectActions with
 * one deserialize context shared by all events of the message.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Hands the complete messages a client sent to what handles them: commands (types 20 and 17) to
 * connect, to the results of the server's own calls or to the application's module functions,
 * data messages (18 and 15) to their stream, shared object messages (19 and 16) to the shared objects.
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator iter = functions.iterator(); iter.hasNext();)
		{
			RequestFunction function = (RequestFunction)iter.next();
			// A partial message stays in the list untouched, so a later call can handle it once
			// its data is complete.
			if (function.isPartial())
				continue;
			// A failure in one message is logged and the loop goes on to the next message.
			try
			{
				switch (function.getType())
				{
				case 20:
				case 17:
					processCommand(vhost, client, function);
					break;
				case 18:
				case 15:
					processData(client, function);
					break;
				case 19:
				case 16:
					processSharedObject(client, function);
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: type " + function.getType(), e);
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		// Commands whose first value is not a string are dropped without a log entry.
		if (message == null || message.size() == 0 || message.getType(0) != AMFData.DATA_TYPE_STRING)
			return;
		String name = message.getString(0);
		if (name.equals("connect"))
			ModuleConnect.connect(vhost, client, function, message);
		else if (name.equals("_result") || name.equals("_error"))
			client.getCallResults().handleResult(client, function, message);
		else
		{
			IApplicationInstance appInstance = client.getAppInstance();
			// A warning is logged both when the client has no application instance and when no
			// module function took the name.
			if (appInstance == null || !appInstance.getModFunctions().invoke(name, client, function, message))
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions: no handler for " + name);
		}
	}

	private static void processData(Client client, RequestFunction function)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// A src of 0 or below names no stream, so the data message is dropped.
		if (appInstance == null || function.getSrc() <= 0)
			return;
		IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
		if (stream != null)
			stream.handleCallback(function);
	}

	private static String readName(ByteBuffer buf)
	{
		// The name is a 2 byte unsigned length, big-endian by ByteBuffer's default, followed by
		// that many UTF-8 bytes.
		byte[] bytes = new byte[buf.getShort() & 0xffff];
		buf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Shared object message: name, version (4 bytes), flags (8 bytes, persistent when the first four hold 2),
	 * then events, each a type byte, a 4 byte length and its data.
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		byte[] data = function.getData();
		// An AMF3 shared object message (type 16) may start with a zero format byte, which is
		// skipped.
		int start = (function.getType() == 16 && data.length > 0 && data[0] == 0) ? 1 : 0;
		ByteBuffer buf = ByteBuffer.wrap(data, start, data.length - start);
		String soName = readName(buf);
		// The version is read only to move past it.
		buf.getInt();
		boolean persistent = buf.getInt() == 2;
		buf.getInt();
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		if (function.getType() == 16)
			context.setObjectEncoding(3);
		// Five bytes is the smallest event header (a type byte and a 4 byte length), so trailing
		// bytes fewer than that are ignored.
		while (buf.remaining() >= 5)
		{
			int eventType = buf.get() & 0xff;
			int len = buf.getInt();
			// end is fixed before the event is read, so the next event always starts after len
			// bytes, however much the handler used; for example, a header ending at 25 with len 10
			// gives end 35.
			int end = buf.position() + len;
			switch (eventType)
			{
			case 1:
				SharedObjectActions.connect(client, soName, persistent, context);
				break;
			case 2:
				SharedObjectActions.disconnect(client, soName, persistent, context);
				break;
			case 3:
			{
				String slotName = readName(buf);
				// The value is whatever follows the slot name up to end, left serialized.
				byte[] value = new byte[end - buf.position()];
				buf.get(value);
				SharedObjectActions.setValue(client, soName, persistent, slotName, value, context);
				break;
			}
			case 6:
			{
				AMFData handler = AMFData.deserializeInnerObject(buf, context);
				byte[] args = new byte[end - buf.position()];
				buf.get(args);
				if (handler != null)
					SharedObjectActions.send(client, soName, persistent, handler.toString(), args, context);
				break;
			}
			case 10:
				SharedObjectActions.delete(client, soName, persistent, readName(buf), context);
				break;
			}
			// Unknown event types also land here, so they are skipped by their length.
			buf.position(end);
		}
	}
}
