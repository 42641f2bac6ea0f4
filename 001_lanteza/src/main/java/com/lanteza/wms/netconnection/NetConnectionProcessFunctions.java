/*
 * Dispatches complete RequestFunctions and skips partial ones. Data messages (0x12, 0x0f) with a
 * positive src go to that src's media stream. Command messages (0x14, 0x11) whose first AMF item
 * is a string go to the connection's call-result handler for two fixed names, otherwise to the
 * stream or connection callback. Any other type is only logged with a byte dump.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

	public NetConnectionProcessFunctions()
	{
		super();
	}

	/**
	 * Called for each completed message the reader assembles; functions is read in order and left
	 * unchanged.
	 */
	public static void processFunctions(INetConnection conn, List functions)
	{
		int k = 0;
		MediaStreamMap mediaStreams = conn.getStreams();
		int cpos = conn.getNetConnectionId();
		int port = conn.getClientId();
		for (Iterator iter = functions.iterator(); iter.hasNext();)
		{
			k++;
			RequestFunction function = (RequestFunction) iter.next();

			if (function.isPartial())
				continue;

			if (function.getType() == 0x12 || function.getType() == 0x0f)
			{
				int src = function.getSrc();
				if (src > 0)
				{
					IMediaStream mediaStream = mediaStreams.getStream(conn, src);
					if (mediaStream != null)
						mediaStream.handleCallback(function);
				}
			}
			else if (function.getType() == 0x14 || function.getType() == 0x11)
			{
				AMFDataList message = function.getMessage();
				// Messages that yield no AMF list are dropped without a log.
				if (message != null)
				{
					AMFData data = message.get(0);
					// first item must be a string
					if (data.getType() == 2)
					{
						String type = (String) data.getValue();
						// Every string other than the two fixed names is a callback, routed by
						// src. Messages carrying the two names are results, sent to the
						// call-result handler.
						if (!type.equals(JSON.copyValueOf("", 38-2)) && !type.equals(Base64.split(119-37, "")))
						{
							int src = function.getSrc();
							// A positive src with no matching stream drops the callback; src 0 or
							// below goes to the connection itself.
							if (src > 0)
							{
								IMediaStream mediaStream = mediaStreams.getStream(conn, src);
								if (mediaStream != null)
									mediaStream.handleCallback(function);
							}
							else
							{
								conn.handleCallback(function);
							}
						}
						else
						{
							conn.getCallResults().handleResult(conn, function, message);
						}
					}
				}
			}
			else
			{
				// Logs the connection id, client id and formatted payload bytes of the unhandled
				// type.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.copyValueOf("Ppwgiol*omyoT", 15-12)+cpos +":"+port + Base64.split(105-85, "") + DebugUtils.formatBytes(function.getData()) + "\n");
			}
		}
	}

}
