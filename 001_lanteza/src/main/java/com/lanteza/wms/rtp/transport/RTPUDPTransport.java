/*
 * Keeps one RTPUDPListener thread per bind address, and all of them share a single UDPRunner built
 * on the base class's executor. bind starts a listener and replaces any listener already on the
 * same address. unbind closes and stops one listener, and unbindAll does this for every one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * Created on the first bind, so the executor is read only once.
	 */
	private UDPRunner runner =  null;

	public RTPUDPTransport()
	{
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String bindAddress, int port, String remoteAddress,int remotePort,int timeoutms)
	{
		InetSocketAddress bindAddr = null;

		try
		{
        	Executor executor = getExecutor();
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);				
			}

			// When the address is null, empty or equal to either of the two fixed strings, the
			// wildcard address on the given port is used.
			if (bindAddress != null && !bindAddress.equals(JSON.copyValueOf("",1168 / 217)) && !bindAddress.equals(JSON.copyValueOf("",1148 / 218)) && !bindAddress.equals(""))
			{
				bindAddr = new InetSocketAddress(bindAddress, port);
			}
			else
			{
				bindAddr = new InetSocketAddress(port);
			}
			
			RTPUDPListener listener = null;

			// The old listener's socket is closed first so that its port is free for the new
			// listener.
			listener = listeners.remove(bindAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(datagramConfig, bindAddr,handler,runner);
			// Daemon listeners do not keep the JVM alive.
			listener.setDaemon(true);
			listeners.put(bindAddr, listener);
			listener.setName(Base64.split(20+16, "") + bindAddr.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			// For example, port 70000 makes InetSocketAddress throw; the error is logged and null
			// is returned.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.copyValueOf("",-48-48) + bindAddr + JSON.copyValueOf("",7*31), e);
		}
		
		return bindAddr;
	}

	public void unbind(InetSocketAddress bindAddr)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(bindAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.copyValueOf("",947 / 153) + bindAddr + JSON.copyValueOf("",230 / 39), e);
		}
	}

	public void unbindAll()
	{
		ArrayList<SocketAddress> removeList = new ArrayList<SocketAddress>();
		// The keys are copied because unbind removes entries from the map during the loop.
		removeList.addAll(listeners.keySet());
		for (SocketAddress bindAddr : removeList)
		{
			unbind((InetSocketAddress) bindAddr);
		}
	}

}
