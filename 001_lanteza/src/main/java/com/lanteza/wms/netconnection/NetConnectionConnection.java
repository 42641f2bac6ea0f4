/*
 * Opens outbound TCP connections for a virtual host, with optional TLS, through MINA socket
 * connectors. getOrCreateConnection lazily builds one connector and config per key (plain, secure,
 * or secure per SSL config id) and caches it for every later connect with that key. Each config's
 * filter chain gets the SSL filter first, when secure, and then the RTMP codec. connect takes the
 * cached entry, applies the timeout, dials, and blocks until the attempt ends, returning the
 * session or null.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	public final static String SSLFILTER_NAME = "";
	
	/**
	 * Pairs a connector with the config handed to each of its connect calls.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}

	private VHost vhost = null;
	/**
	 * Guards the connections map and the building of its entries.
	 */
	private Object lock = new Object();
	private Map<String, InternalConnection> connections = new HashMap<String, InternalConnection>();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	private final InternalConnection getOrCreateConnection(boolean isSecure, HostPortSSLConfig sslConfig)
	{
		String connKey = Base64.split(71 + 39, "");
		InternalConnection conn = null;

		if (isSecure)
		{
			// Secure entries are keyed apart from plain ones. Each SSL config's unique id gets its
			// own entry, so different key stores do not share a connector.
			connKey = Base64.split(31 - -22, "");
			if (sslConfig != null)
				connKey += Base64.split(537 / 147, "") + sslConfig.getUniqueId() + "";
		}

		SSLContext context = null;

		synchronized (lock)
		{
			conn = connections.get(connKey);
			if (conn == null)
			{
				// The entry is registered before it is configured, but other threads cannot see it
				// half built because the lock is held until configuration ends.
				conn = new InternalConnection();
				connections.put(connKey, conn);

				conn.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());

				conn.connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(conn.connectorConfig);

				if (isSecure)
				{
					SSLFilter SSLhandler = null;

					try
					{
						String keyStoreFilePath = sslConfig == null ? null : sslConfig.getKeyStorePath();
						String keyStorePassPhrase = sslConfig == null ? null : sslConfig.getKeyStorePass();
						String cipherSuites[] = sslConfig == null ? null : sslConfig.getCipherSuites();
						String enabledProtocols[] = sslConfig == null ? null : sslConfig.getProtocols();

						// Without a key store, the SSLContext is initialised with nulls, which
						// makes JSSE use its default key managers, trust managers and random
						// source.
						if (keyStoreFilePath == null || keyStorePassPhrase == null)
						{
							SSLContext sslContext = SSLContext.getInstance(JSON.copyValueOf("", 35 + 26));
							if (sslContext != null)
								sslContext.init(null, null, null);
							context = sslContext;
						}
						else
							context = WowzaSSLContextFactory.createServerContext(keyStoreFilePath, keyStorePassPhrase, sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());

						if (context != null)
						{
							SSLhandler = new SSLFilter(context);

							if (SSLhandler != null)
							{
								// Client mode, since this side opens the connection and the remote
								// end acts as the TLS server.
								SSLhandler.setUseClientMode(true);
								
								if(cipherSuites != null)
									SSLhandler.setEnabledCipherSuites(cipherSuites);
								
								if(enabledProtocols != null)
									SSLhandler.setEnabledProtocols(enabledProtocols);
							}

						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.copyValueOf("", 35 * 39), e);
					}

					// If no SSL filter could be built, the entry is dropped and null is returned.
					// No plain connection is made for a secure request, and a later call tries to
					// build the entry again.
					if (SSLhandler != null)
						conn.connectorConfig.getFilterChain().addLast(Base64.split(126 - 69, ""), SSLhandler);
					else
					{
						connections.remove(connKey);
						return null;
					}
				}

				// Added after the SSL filter so incoming bytes are decrypted before the RTMP codec
				// decodes them.
				conn.connectorConfig.getFilterChain().addLast(Base64.split(647 / 119, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}

		return conn;
	}

	public IoSession connect(INetConnection connection, String host, int port,int connectTimeout)
	{
		return connect(connection,host,port,false,null,connectTimeout,null,null);
	}
	
	public IoSession connect(INetConnection connection, String host, int port, boolean isSecure, HostPortSSLConfig sslConfig,int connectTimeout)
	{
		return connect(connection,host,port,isSecure,sslConfig,connectTimeout,null,null);
	}

	public IoSession connect(INetConnection connection, String host, int port, boolean isSecure, HostPortSSLConfig sslConfig, int connectTimeout, IoHandlerAdapter handler)
	{
		return connect(connection, host, port, isSecure, sslConfig, connectTimeout, handler, null);
	}

	public IoSession connect(INetConnection connection, String host, int port, boolean isSecure, HostPortSSLConfig sslConfig, int connectTimeout, IoHandlerAdapter handler, String localAddress)
	{
		IoSession session = null;
		// Null means a secure connector could not be set up; the method then returns null without
		// dialling.
		InternalConnection conn = getOrCreateConnection(isSecure, sslConfig);
		if (conn != null)
		{
			try
			{
				IoHandlerAdapter sessionHandler;
				if (handler == null)
					sessionHandler = new NetConnectionSessionHandler(connection);
				else
					sessionHandler = handler;

				// The connector takes whole seconds: 2500 ms becomes 2, and anything under 1000 ms
				// rounds to 0 and is raised to 1.
				int connectToSeconds = connectTimeout/1000;
				if(connectToSeconds == 0)
					connectToSeconds = 1;
				
				// The config belongs to the cached entry, so this timeout also applies to that
				// entry's later connects until it is set again.
				conn.connectorConfig.setConnectTimeout(connectToSeconds);
				
				ConnectFuture future = null;
				if (localAddress != null)
				{
					int localPort = 0;
					int pos = localAddress.indexOf("");
					if (pos >= 0)
					{
						try
						{
							localPort = Integer.parseInt(localAddress.substring(pos + 1));
						}
						catch (Exception e)
						{
							localPort = 0;
						}
						localAddress = localAddress.substring(0, pos);
					}
					InetSocketAddress socketAddress = new InetSocketAddress(host, port);
					// A local port of 0, also used when the port text fails to parse, lets the
					// operating system choose the port.
					InetSocketAddress localSocketAddress = new InetSocketAddress(localAddress, localPort);
					future = conn.connector.connect(socketAddress, localSocketAddress, sessionHandler, conn.connectorConfig);
				}
				else
					future = conn.connector.connect(new InetSocketAddress(host, port), sessionHandler, conn.connectorConfig);

				if (future != null)
				{
					// join blocks the calling thread until the connect succeeds or fails, and
					// getSession reports a failure by throwing RuntimeIOException.
					future.join();
					session = future.getSession();
				}
			}
			catch (RuntimeIOException e)
			{
				// An unreachable remote is logged at info level only, other errors at warn with
				// the stack trace; both return null.
				session = null;
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(JSON.copyValueOf("", 9 * 3) + host + "" + port + JSON.copyValueOf("", 439 / 119) + isSecure + "");
			}
			catch (Exception e)
			{
				session = null;
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.split(39 * 17, "") + host + "" + port + JSON.copyValueOf("", 114 + 123) + isSecure + Base64.split(12 + 113, ""), e);
			}
		}
		return session;
	}
}
