/*
 * Opens outbound TCP connections for media casters through one MINA socket connector per instance,
 * built on first use. The connector's processor count, configuration and thread pool come from the
 * virtual host's media caster settings. connect optionally binds to a local interface and port,
 * blocks until the attempt finishes and returns the session. If the attempt raises a runtime I/O
 * error, the error is logged and the result is null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vHost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Not synchronized; the connector and its config are created together on the first call and
	 * reused afterwards.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), vHost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter iohandler, String hostname, int port, int connectionTimeout)
	{
		// Connects without binding a local address.
		return connect(iohandler, hostname, port, connectionTimeout, null);
	}
	
	public IoSession connect(IoHandlerAdapter iohandler, String hostname, int port, int connectionTimeout, String outputInterface) 
	{
		SocketConnector connector = getConnector();
		ConnectFuture future = null;
		IoSession session = null;
	    try
	    {
	    	if (outputInterface != null)
	    	{
	    		// Port 0 in the local address lets the operating system choose any free port.
	    		int localPort = 0;
	    		int colonPos = outputInterface.indexOf("");
	    		if (colonPos >= 0)
	    		{
	    			try
	    			{
	    				localPort = Integer.parseInt(outputInterface.substring(colonPos+1));
	    			}
	    			catch(Exception e){localPort=0;}
	    			outputInterface = outputInterface.substring(0,colonPos);
	    		}
	    		future = connector.connect(new InetSocketAddress(hostname, port), new InetSocketAddress(outputInterface, localPort), iohandler, connectorConfig);
	    	}
	    	else
	    	{
	    		future = connector.connect(new InetSocketAddress(hostname, port), iohandler, connectorConfig); // start the connection attempt.
			}
	        // Blocks the calling thread until the attempt completes or fails.
	        future.join(); // wait for the connection attempt to be finished.
	        session = future.getSession();
	    }
	    catch(RuntimeIOException ioe)
	    {
	    	WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.copyValueOf("", 36 - 12) + hostname + "" + port + JSON.copyValueOf("", 25 * 7), ioe);
	    }
	    // Null when the attempt threw a runtime I/O error, so callers must check before use.
	    return session;
	}

}
