/*
 * Lets several UDP transports share one bound socket per address. bind keys a SharedPort by
 * NetworkUtils.socketAddressToUniqueStr of the address. The first bind on a key creates and binds
 * a real transport: RTPMulticastTransport or RTPUDPTransportMina. Every bind then registers the
 * caller's handler, and each message the real transport delivers is passed to every registered
 * handler through that handler's own UDPRunner. unbind removes the handler, and when the port has
 * none left it drops the port from the map and unbinds the transport. init must run before
 * isPortAutoAssigned, because it fetches the port manager from the server.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Pairs a caller's handler with a UDPRunner that dispatches to it on the executor given at
	 * bind time.
	 */
	class SharedHandler
	{
		UDPTransportShared shared = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			this.shared = shared;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
	
	/**
	 * One per shared address; it is the single handler passed to the real transport's bind and
	 * fans each message out to all registered handlers. Entries are keyed by the
	 * UDPTransportShared, so adding the same shared twice replaces the earlier handler.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Snapshot of handlers.values(), rebuilt under lock on every add and remove so
		 * handleMessage can read it without locking.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		/**
		 * Guards the handlers map and the rebuild of handlerArray, keeping the map and snapshot in
		 * step.
		 */
		private Object lock = new Object();

		@Override
		public void handleMessage(SocketAddress fromSocektAddress, Object message)
		{
			// The snapshot is read once, so a handler added or removed while this loop runs is
			// seen only from the next message.
			SharedHandler[] handlers = handlerArray.get();
			if(handlers != null)
			{
				for(int i = 0; i < handlers.length; i++)
					handlers[i].runner.handleMessage(fromSocektAddress, handlers[i].handler, message);
			}
		}
		
		@Override
		public void write(byte[] buf, int offset, int totalLength, SocketAddress address)
		{
			
		}
		
		private final void updateHandlerArray()
		{
			SharedHandler[] handlers = (SharedHandler[])this.handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(handlers);
		}

		public void addHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				this.handlers.put(shared, new SharedHandler(shared, handler, executor));
				
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return this.handlers.isEmpty();
			}
		}

		/**
		 * Returns the removed entry, or null if shared was not registered; the snapshot is rebuilt
		 * in both cases.
		 */
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler sharedHandler = null;
			synchronized(lock)
			{
				sharedHandler = this.handlers.remove(shared);
				
				updateHandlerArray();
			}
			return sharedHandler;
		}

		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
		}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	/**
	 * Maps the unique address string to its SharedPort; read and changed only while holding lock.
	 */
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object lock = new Object();
	
	private UDPPortManager portManager = null;
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean isMulticast)
	{
		// Each call makes a new UDPTransportShared initialised with this manager and the multicast
		// flag; instances are not reused.
		UDPTransportShared shared = new UDPTransportShared();
		shared.init(this, isMulticast);
		return shared;
	}

	public void bind(UDPTransportShared shared, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig ioConfig)
	{
		SharedPort sharedPort = null;
		
		String key = NetworkUtils.socketAddressToUniqueStr(address);
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(key);
			// Only the first bind on an address creates the port and binds a real transport; later
			// binds just add their handler.
			if(sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					if(shared.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					// Context is copied only from the shared transport of the first caller on this
					// address.
					sharedPort.transport.copyContext(shared);
					sharedPort.transport.bind(ioConfig, sharedPort, address.getHostName(), address.getPort(), null, -1, 1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.copyValueOf("", 477 / 92)+shared.getLoggingContextStr()+""+(sharedPort != null)+Base64.split(101 + 55, "")+address.toString()+" ", e);
				}
				// The port is stored even if creating or binding the transport threw, so later
				// binds on this address reuse it.
				this.sharedPorts.put(key, sharedPort);
			}
			sharedPort.addHandler(shared, handler, executor);
		}
		// Called outside lock on every bind, with the SharedPort as the session, not only when the
		// port was created.
		handler.sessionOpened(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.split(55 - 54, "")+shared.getLoggingContextStr()+""+(sharedPort != null)+Base64.split(1068 / 154, "")+address.toString());
	}
	
	public void unbind(UDPTransportShared shared, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;

		String key = NetworkUtils.socketAddressToUniqueStr(address);

		synchronized(lock)
		{
			sharedPort = this.sharedPorts.get(key);
			if(sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(shared);
				// The transport is unbound only after the last handler for this address is gone;
				// until then it keeps serving the others.
				if(sharedPort.isEmpty())
				{
					this.sharedPorts.remove(key);
					try
					{
						sharedPort.transport.unbind(address);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.split(19 * 45, "")+shared.getLoggingContextStr()+""+(sharedPort != null)+JSON.copyValueOf("", 71 + 53)+address.toString()+" ", e);
					}
				}
			}
		}
		// sessionClosed runs outside lock and only when this shared actually had a handler
		// registered on the address.
		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.split(-42 - 47, "")+shared.getLoggingContextStr()+""+(sharedPort != null)+JSON.copyValueOf("", 62 + 96)+address.toString());
	}
}
