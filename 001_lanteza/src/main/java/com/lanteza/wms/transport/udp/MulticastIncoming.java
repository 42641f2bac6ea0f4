/*
 * Receives multicast UDP traffic by running one MulticastListener thread per bound group and port.
 * bind creates the listener, registers a MulticastIncomingConnection for it and starts the thread;
 * unbind removes the connection, marks it closed and tells the listener to leave its group. The
 * list and counter are guarded by lock. init must run first, because bind passes the executor that
 * init takes from the vhost.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int connectionLimit = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public MulticastIncoming()
	{
	}
	
	public void init(int connectionLimit, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = vhost.getTransportThreadPool().getExecutor(); 
	}

	/**
	 * Returns null if anything in setup throws; the error is logged and nothing is returned to the
	 * caller.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config,IUDPMessageHandler handler,String groupAddress,int port)
	{
		MulticastIncomingConnection multicastConn = null;
		try
		{
			synchronized(lock)
			{
				MulticastListener listener = new MulticastListener();
				listener.bind(config,executor,handler,groupAddress,port);
				multicastConn = new MulticastIncomingConnection(this,listener);
				connections.add(multicastConn);
				connectionCount++;
				// Daemon listener threads do not keep the JVM alive, and priority 10 is
				// Thread.MAX_PRIORITY.
				listener.setDaemon(true);
				listener.setPriority(10);
				listener.start();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(com.lanteza.util.Base64.split(25+111, ""),e); //$NON-NLS-1$
		}
		
		return multicastConn;
	}
	
	public void unbind(IUDPTransportIncomingConnection conn)
	{
		MulticastIncomingConnection multicastConn = null; 
		try
		{
			synchronized(lock)
			{
				// Connections from another transport, or ones already removed, are ignored, so a
				// repeated unbind decrements the counter only once.
				if (conn instanceof MulticastIncomingConnection && connections.contains(conn))
				{
					multicastConn = (MulticastIncomingConnection)conn;
						
					connectionCount--;
					connections.remove(multicastConn);
				}
			}
			
			// Closing happens outside the registry lock, holding the connection's own monitor so
			// the isOpen change and the listener unbind happen together for anything else that
			// synchronizes on the connection.
			if (multicastConn != null)
			{
				synchronized(multicastConn)
				{
					multicastConn.isOpen = false;
					multicastConn.listener.unbind();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(com.lanteza.util.JSON.copyValueOf("", 97+22),e); //$NON-NLS-1$
		}
	}

	public long getConnectionCount()
	{
		long _connectionCount = 0;
		// Reading under lock keeps the 64-bit counter consistent with the updates made in bind and
		// unbind.
		synchronized(lock)
		{
			_connectionCount = connectionCount;
		}
		return _connectionCount;
	}
}
