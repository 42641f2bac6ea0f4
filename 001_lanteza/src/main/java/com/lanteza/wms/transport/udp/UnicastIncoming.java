/*
 * Binds unicast UDP listening ports onto a fixed-size pool of Mina DatagramAcceptors that all use
 * the vhost's transport executor. init sizes the pool, and bind picks an acceptor. It then binds
 * an RTPUDPHandler wrapping the caller's handler, and if that fails it tries again on the wildcard
 * address. bind records a UnicastIncomingConnection and raises the per-acceptor and total counts,
 * while unbind lowers them and unbinds that connection's address. All bookkeeping is done under
 * one lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Number of bindings an acceptor takes before selection starts comparing loads; public and
	 * mutable, so it is read on every selection.
	 */
	public static int MINCONNECTIONS = 20;

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;

		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	private IVHost vhost = null;
	private int connectorCount = -1;
	/**
	 * Slots are filled lazily by selectConnectorIndex; the length set in init is the pool size.
	 */
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();

	private Executor executor = null;
	/**
	 * Total live connections, kept under lock alongside connections and each holder's count.
	 */
	private long connectionTotal = 0;

	public UnicastIncoming()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	// Picks the first unused or not yet filled connector, else the least loaded one
	private final int selectConnectorIndex()
	{
		// Example with MINCONNECTIONS 20 and counts [20, 25, empty]: slot 0 is full, so min
		// becomes 20 at index 0. Slot 1 has 25, which is not below min. Slot 2 is empty, so an
		// acceptor is created there and 2 is returned. With counts [30, 22, 25] and no empty slot,
		// index 1 is returned.
		int selectedIndex = 0;
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				selectedIndex = i;
				break;
			}
			if (connectors[i].count < MINCONNECTIONS)
			{
				selectedIndex = i;
				break;
			}
			else
			{
				if (connectors[i].count < min)
				{
					min = connectors[i].count;
					selectedIndex = i;
				}
			}
		}
		return selectedIndex;
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig ioConfig, IUDPMessageHandler handler, String hostname, int port)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized (lock)
			{
				int selectedIndex = selectConnectorIndex();

				
				ConnectorHolder selectedConnector = connectors[selectedIndex];
				InetSocketAddress address = null;
				if (hostname == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(hostname, port);
				ExecutorFilter executorFilter = null;

				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				// MANUAL stops Mina from adding its own executor, so handler work runs through the
				// ExecutorFilter added next on the vhost's executor.
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.split(45 - 55, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				// ioConfig is optional and is applied only when Mina's session config is a
				// DatagramSessionConfig.
				if (ioConfig != null && sessionConfig instanceof DatagramSessionConfig)
				{
					ioConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}

				RTPUDPHandler mHandlerAdapter = new RTPUDPHandler(handler, address, vhost.getRTPContext());
				boolean sucessfulBind = false;
				// Holds the text of the last bind failure, used in the warning below.
				String bindErrr = JSON.copyValueOf("", 57 - 17);
				try
				{
					selectedConnector.acceptor.bind(address, mHandlerAdapter, acceptorConfig);
					sucessfulBind = true;
				}
				catch (Exception e)
				{
					bindErrr = e.toString();
				}

				// The retry uses the same port on the wildcard address, skipped when the address
				// is unresolved. A new RTPUDPHandler is built so that its address matches the one
				// actually bound.
				if (!sucessfulBind && address.getAddress() != null)
				{
					address = new InetSocketAddress(address.getPort());
					// try unassigened address
					mHandlerAdapter = new RTPUDPHandler(handler, address, vhost.getRTPContext());
					try
					{
						selectedConnector.acceptor.bind(address, mHandlerAdapter, acceptorConfig);
						sucessfulBind = true;
					}
					catch (Exception e)
					{
						bindErrr = e.toString();
					}
				}
				if (sucessfulBind)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 821 / 240) + address.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.copyValueOf("", 63 * 43) + address.toString() + Base64.split(45 - 29, "") + bindErrr);

				// A connection is created and counted even when both bind attempts failed; only
				// the warning above records that case.
				connection = new UnicastIncomingConnection(this, selectedConnector.acceptor, selectedIndex, mHandlerAdapter);
				this.connections.add(connection);
				selectedConnector.count++;
				this.connectionTotal++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.copyValueOf("", 45 * 53), e);
		}
		return connection;
	}

	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection socketConnection = null;

		try
		{
			synchronized (lock)
			{
				// Only connections made by this instance and still tracked are handled, so a
				// second unbind of the same connection does nothing.
				if (connection instanceof UnicastIncomingConnection && this.connections.contains(connection))
				{
					socketConnection = (UnicastIncomingConnection) connection;
					int selectedIndex = socketConnection.connectorIndex;
					ConnectorHolder selectedConnector = connectors[selectedIndex];
					selectedConnector.count--;
					this.connectionTotal--;
					this.connections.remove(socketConnection);
				}
			}
			if (socketConnection != null)
			{
				// The handler and acceptor are unbound outside the main lock, under the
				// connection's own monitor, so other binds are not held up.
				synchronized (socketConnection)
				{
					socketConnection.handlerAdapter.unbind();
					socketConnection.acceptor.unbind(socketConnection.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.split(81 - 1, ""), e);
		}
	}

	@Override
	public long getConnectionCount()
	{
		// Reads the total under the same lock that bind and unbind update it with.
		synchronized(lock)
		{
			return this.connectionTotal;
		}
	}

}
