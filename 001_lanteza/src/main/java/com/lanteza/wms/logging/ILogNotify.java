/*
 * Listener contract receiving one log event: level, client id, stream, event, action, status and
 * message.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level category, String clientId, IMediaStream stream, String event, String action, int status, String message);
}
