package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * Context shared by the IUDPTransport implementations: the RTP context (port bookkeeping
 * and transport thread pool), the logging context and the multicast settings.
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	private final Object localLock = new Object();

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public void copyContext(UDPTransportBase source)
	{
		this.rtpContext = source.rtpContext;
		this.loggingContextStr = source.loggingContextStr;
		this.timeToLive = source.timeToLive;
		this.multicastInterfaceAddress = source.multicastInterfaceAddress;
	}

	// the transport threads of the vhost; null (messages handled on the receiving thread) without a context
	protected Executor getExecutor()
	{
		if (rtpContext == null || rtpContext.getVHost() == null || rtpContext.getVHost().getTransportThreadPool() == null)
			return null;
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		return rtpContext == null ? localLock : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(socketAddress);
	}

	protected boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(socketAddress);
	}

	// transports that do not count their packets report none
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}
}
