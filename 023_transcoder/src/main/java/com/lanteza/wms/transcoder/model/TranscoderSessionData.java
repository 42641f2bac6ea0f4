/*
 * Keeps a transcoder session's data encoders in a map keyed by destination name and guarded by its
 * own lock. addEncodeSession registers a new encoder under that name and getEncode looks it up,
 * returning null for an unknown name.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

// The data side of a transcoder session: one encode per destination, under one lock.
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSessionDataEncode addEncodeSession(String encodeName)
	{
		// The encoder is built before the lock is taken, so only the map update is serialized.
		TranscoderSessionDataEncode encodeSession = new TranscoderSessionDataEncode(encodeName);
		synchronized(lock)
		{
			// A second add with the same name replaces the earlier entry; the caller that got the
			// old object still holds it.
			encodeSessions.put(encodeName, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionDataEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeName);
		}
	}

	public Object getLock()
	{
		return lock;
	}
}
