package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Output stream of a client connection. The protocol (RTMP, RTMPT, WOWZ, ...) and the WOWZ
 * session of a stream are kept beside it, so that writers can look them up from any output stream.
 */
public interface IFasterByteArrayOutputStream
{
	public static final Map<Object, Object[]> streamInfo = new WeakHashMap<Object, Object[]>();

	public void write(byte[] b) throws IOException;

	/**
	 * Writes len bytes of buf from off; offset, callbackOptions and callbackReason tell the stream where
	 * the bytes belong in what it sends. Returns the number of bytes written.
	 */
	public int write(byte[] buf, int off, int len, int offset, int callbackOptions, int callbackReason);

	/**
	 * Encrypts what the stream holds (past its first byte when skipFirst) with the given RC4 state.
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirst);

	public static int getProtocol(Object out)
	{
		synchronized (streamInfo)
		{
			Object[] info = streamInfo.get(out);
			return (info == null || info[0] == null) ? 0 : ((Integer)info[0]).intValue();
		}
	}

	public static void setProtocol(Object out, int protocol)
	{
		synchronized (streamInfo)
		{
			Object[] info = streamInfo.get(out);
			if (info == null)
				streamInfo.put(out, info = new Object[2]);
			info[0] = Integer.valueOf(protocol);
		}
	}

	public static WOWZSession getWOWZSession(Object out)
	{
		synchronized (streamInfo)
		{
			Object[] info = streamInfo.get(out);
			return info == null ? null : (WOWZSession)info[1];
		}
	}

	public static void setWOWZSession(Object out, WOWZSession wowzSession)
	{
		synchronized (streamInfo)
		{
			Object[] info = streamInfo.get(out);
			if (info == null)
				streamInfo.put(out, info = new Object[2]);
			info[1] = wowzSession;
		}
	}
}
