/*
 * Sends multicast UDP by giving each outgoing connection its own connected MulticastSocket and a
 * UDPSender shared with other connections. The connectors array holds up to connectorLimit senders
 * with a count of connections on each; connect picks one, builds and joins the socket and
 * registers the connection, and disconnect reverses the bookkeeping and closes the socket. The
 * array, list and counter are guarded by lock. init must run before connect because it sizes the
 * array and takes the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * The number of connections a sender takes before selectConnector moves on to the next slot.
	 */
	public static int MINCONNECTIONS = 20;
	
	class ConnectorHolder
	{
		/**
		 * The number of open connections currently assigned to this sender.
		 */
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}

    private int connectorLimit = -1;
    private IVHost vhost = null;
    private Executor executor = null;
    private ConnectorHolder[] connectors = null;
    private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();

    private Object lock = new Object();
    private long connectionCount = 0;

    public MulticastOutgoing()
    {
    }

    public void init(int connectorLimit,IVHost vhost)
    {
        this.connectorLimit = connectorLimit;
        connectors = new ConnectorHolder[connectorLimit];
        this.vhost = vhost;
        executor = vhost.getTransportThreadPool().getExecutor(); 
    }
    
    /**
     * Scans the slots in order: the first empty slot gets a new sender, and the first sender under
     * MINCONNECTIONS is taken. If every slot is full the least loaded one wins, the earliest on
     * ties. For example counts [20, 7] return 1, and with a limit of 2 and counts [23, 21] it
     * returns 1. With a limit of 0 it returns 0 for an empty array, and connect then fails on the
     * array access and returns null.
     */
    private final int selectConnector()
    {
    	int ret = 0;
    	int min = Integer.MAX_VALUE;
    	for(int i=0;i<connectors.length;i++)
    	{
    		if (connectors[i] == null)
    		{
    			// A sender created here stays in its slot even if the socket setup in connect
    			// later fails, with its count left at 0.
    			connectors[i] = new ConnectorHolder(new UDPSender(executor));
    			ret = i;
    			break;
    		}
    		else
    		{
    			if (connectors[i].count < MINCONNECTIONS)
    			{
    				ret = i;
    				break;
    			}
    			else if (connectors[i].count < min)
    			{
    				min = connectors[i].count;
    				ret = i;
    			}
    		}
    		
    	}
    	
    	return ret;
    }

    public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config,String address, int port)
    {
    	MulticastOutgoingConnection conn = null;
        MulticastSocket socket = null;
        try
        {
            synchronized(lock)
            {
                int connectorIndex = selectConnector();
                
                ConnectorHolder ch = connectors[connectorIndex];

                InetAddress inetAddress = InetAddress.getByName(address);

                // The socket binds to the same port it sends to, and joins the group before being
                // connected to it.
                socket = new MulticastSocket(port);
                socket.setTrafficClass(config.getTrafficClass());
                socket.setReceiveBufferSize(config.getReceiveBufferSize());
                socket.setSendBufferSize(config.getSendBufferSize());
                socket.setReuseAddress(config.isReuseAddress());
                socket.setSoTimeout(config.getMulticastTimeout());
                socket.joinGroup(inetAddress);
                // Connecting fixes the destination, which lets handleSendMessage build packets
                // with no address.
                socket.connect(inetAddress, port);
                
                conn = new MulticastOutgoingConnection(this,socket,ch.sender,connectorIndex);
                connections.add(conn);
                // Counts rise only after every socket step succeeded, so a failed connect leaves
                // the counts unchanged.
                ch.count++;
                connectionCount++;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(com.lanteza.util.JSON.copyValueOf("", 482/81),e); //$NON-NLS-1$
        }
        
        // On any failure the half-built socket is closed and null is returned.
        if (conn == null)
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch(Exception se)
                {
                }
            }
            socket = null;
        }

        return conn;
    }

    public void disconnect(IUDPTransportOutgoingConnection connection)
    {
        MulticastOutgoingConnection conn = null;
        MulticastSocket socket = null;
        try
        {
            synchronized(lock)
            {
                if (connection instanceof MulticastOutgoingConnection)
                {
                    // Connections not in the list are ignored, so a second disconnect does not
                    // decrement the counts again.
                    if (connections.contains(connection))
                    {
                    	conn = (MulticastOutgoingConnection)connection;
                        
                        int connectorIndex = conn.connectorIndex;
                        ConnectorHolder ch = connectors[connectorIndex];
                        
                        ch.count--;
                        connectionCount--;
                        socket = conn.socket;
                        connections.remove(conn);
                    }
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(com.lanteza.util.JSON.copyValueOf("", 55*45),e); //$NON-NLS-1$
        }
    	
        if (conn != null)
        {
            // The connection's monitor is the one its synchronized send methods hold, so a send in
            // progress finishes before the socket closes and later sends see isOpen false.
            synchronized(conn)
            {
                conn.isOpen = false;
	            if (socket != null)
	            {
	                try
	                {
	                    socket.close();
	                }
	                catch(Exception e)
	                {
	                }
	            }
                socket = null;
            }
        }
    }
    
	public long getConnectionCount()
	{
		long _connectionCount = 0;
		synchronized(lock)
		{
			_connectionCount = connectionCount;
		}
		return _connectionCount;
	}
}
