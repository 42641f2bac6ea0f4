/*
 * Opens outbound TCP connections for RTSP through one lazily built MINA SocketConnector per
 * instance, and getInstance hands out a shared instance. The constructor sets reuse-address and
 * keep-alive on a HostPortConfig. getConnector copies those options into the connector config the
 * first time it is needed. connect then sets the timeout, starts the attempt, waits for it and
 * returns the session, and a failed attempt is logged and returned as null instead of being
 * thrown.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * This field and connectorConfig stay null until getConnector runs, so connect must call
	 * getConnector before it touches connectorConfig.
	 */
	private SocketConnector 	connector = null;
	private SocketConnectorConfig 	connectorConfig = null;
	private HostPortConfig			hostPortConfig = null;
	
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	/**
	 * Guards creation of the shared instance; the constructor is still public, so other instances
	 * with their own connector can be made.
	 */
	private static Object lock = new Object();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
			{
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			}
			
			return instance;
		}		
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig = new HostPortConfig();

		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}

		return connector;
	}

	public IoSession connect(IoHandlerAdapter connectorHandler, String rtspHost, int rtspPort, int connectTimeout, String rtspBindIpAddress)
	{
		IoSession connectorSession = null;
		try
		{
			SocketConnector connector = this.getConnector();
			
			connectorConfig.setConnectTimeout(connectTimeout);
			
			// With a bind address the local port is 0, so the OS picks a free port and only the
			// local IP is fixed.
			ConnectFuture connectorFuture = null;
			// bind to a local address only when one is configured
			if (rtspBindIpAddress != null)
				connectorFuture = connector.connect(new InetSocketAddress(rtspHost, rtspPort),new InetSocketAddress(rtspBindIpAddress,0),connectorHandler, connectorConfig);
			else
				connectorFuture = connector.connect(new InetSocketAddress(rtspHost, rtspPort),connectorHandler, connectorConfig);
			
			// Blocks the caller until the attempt ends; getSession then throws RuntimeIOException
			// if it failed, and the catch below logs it.
			connectorFuture.join();
			
			connectorSession = connectorFuture.getSession();
		}
		catch(RuntimeIOException e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.copyValueOf("",51-(-58))+rtspHost+""+rtspPort+Base64.split(19*57,""),e);
		}

		// Null means the connection failed, so callers must check before using the session.
		return connectorSession;
	}
}
