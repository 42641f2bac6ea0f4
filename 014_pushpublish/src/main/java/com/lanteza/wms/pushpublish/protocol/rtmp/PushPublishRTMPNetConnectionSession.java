package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * PushPublishRTMPNetConnectionSession - one outgoing RTMP connection of a PushPublishRTMP: its
 * net connection, socket session and the stream(s) published over it.
 */
public class PushPublishRTMPNetConnectionSession
{
	protected INetConnection netConnection = null;
	protected IoSession session = null;
	protected IMediaStream publishStream = null;
	protected List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setSession(IoSession session)
	{
		this.session = session;
	}
}
