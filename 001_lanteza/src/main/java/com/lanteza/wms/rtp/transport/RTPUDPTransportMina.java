/*
 * Binds UDP endpoints through Apache MINA and keeps each live binding so it can later be unbound
 * or asked for packet counts. bind first calls the base class's acquireSocketAddress under
 * getSocketLock and returns null if that refuses the address. It then connects a DatagramConnector
 * (direction 2) or binds a DatagramAcceptor (any other direction), each taken from the UDP
 * transport manager, and records an AcceptorHolder keyed by the requested address. When the MINA
 * call fails, the address is passed to releaseSocketAddress and null is returned. unbind and
 * unbindAll take holders out of the map first, then release the address, unbind the acceptor and
 * close the handler's sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Mina based implementation of IUDPTransport.
 */
public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
    /**
     * Per-binding record: the handler that counts packets and holds sessions, the acceptor (null
     * for connector bindings), the direction, and the address actually bound, which can differ
     * from the map key.
     */
    class AcceptorHolder
    {
        public RTPUDPHandler handlerAdapter = null;
        public DatagramAcceptor acceptor = null;
        public int direction = 0;
        public InetSocketAddress bindAddress = null;

        public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
        {
            this.acceptor = acceptor;
            this.handlerAdapter = handlerAdapter;
            this.direction = direction;
            this.bindAddress = bindAddress;
        }
    }

    /**
     * Keyed by the address the caller requested, not the one actually bound; writes synchronize on
     * the map itself.
     */
    Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
    
    /**
     * Tests whether the local address can be bound right now by opening a DatagramSocket on it and
     * closing it at once. Any exception, such as the port being in use or the IP not being local,
     * gives false; errors on close are ignored.
     */
    private final boolean isAddressAvailable(InetSocketAddress socketAddress)
    {
    	boolean ret = false;
    	DatagramSocket socket = null;
    	try
    	{
    		socket = new DatagramSocket(socketAddress);
    		ret = true;
    	}
    	catch(Exception e)
    	{}
    	try
    	{
    		if (socket != null)
    			socket.close();
    		socket = null;
    	}
    	catch(Exception e)
    	{}
    	return ret;
    }

    @Override
    public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String bindIPAddress, int bindPort, String remoteIPAddress, int remotePort, int direction)
    {
    	InetSocketAddress bindAddress = null;
    	
        if (bindIPAddress == null)
        	bindAddress = new InetSocketAddress(bindPort);
        else
        	bindAddress = new InetSocketAddress(bindIPAddress, bindPort);
        
       	// Starts equal to the requested address and may be replaced below by the wildcard address
       	// on the same port.
       	InetSocketAddress actualBindAddress = bindAddress;

        boolean isAddressAcquired = false;
		synchronized (getSocketLock())  
		{
			// The check and any fallback run under the shared socket lock, so two binds to the
			// same address cannot both pass it.
			if (!acquireSocketAddress(bindAddress))
			{
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.split(56 - -41, "") + loggingContextStr + JSON.copyValueOf("", 467 / 82) + bindAddress.toString());
				return null;
			}
			
	       	if (bindIPAddress != null)
	       	{
		       	if (!isAddressAvailable(actualBindAddress))
		       		actualBindAddress = new InetSocketAddress(bindPort);
	       	}

	       	isAddressAcquired = true;
		}
		
    	if (!isAddressAcquired)
    		return null;

        Executor executor = getExecutor();
        boolean isAddressUsed = false;

        try
        {
            // Direction 2 opens an outgoing connection from the local address; every other value
            // binds a listening acceptor.
            if (direction == 2)
            {
            	InetSocketAddress remoteAddress = null;
       			// With remotePort 0 or less, remoteAddress stays null and that null is what
       			// connect receives.
       			if (remotePort > 0)
           			remoteAddress = remoteIPAddress == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteIPAddress, remotePort);
           			
                DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
            	UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();

                // MANUAL keeps MINA from adding its own thread pool, so session events run on the
                // executor from getExecutor through the ExecutorFilter added next.
                connectorConfig.setThreadModel(ThreadModel.MANUAL);
                connectorConfig.getFilterChain().addLast(JSON.copyValueOf("", 123 + 85), new ExecutorFilter(new ExecutorExecutor(executor)));
                // Uses the shared connector's recycler, so the sessions this binding creates are
                // tracked by that connector.
                connectorConfig.setSessionRecycler(connector.getRecycler());

                // Set session properties for this instance
                IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
                // datagramConfig is optional and is applied only when MINA hands back a datagram
                // session config.
                if (datagramConfig != null && (sessionConfig instanceof DatagramSessionConfig))
                    datagramConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);

            	RTPUDPHandler handlerApdapter = new RTPUDPHandler(messageHandler, actualBindAddress, rtpContext);
            	DatagramConnector udpConnector = connector.getConnector();

            	boolean isConnected = false;
            	String failureMessage = Base64.split(985 / 143, "");
                try
            	{
                	// A synchronous failure is caught and its text kept for the warning below; the
                	// outcome decides whether the address stays reserved.
                	udpConnector.connect(remoteAddress, actualBindAddress, handlerApdapter, connectorConfig);
                	isConnected = true;
            	}
            	catch(Exception e)
            	{
            		failureMessage = e.toString();
            	}

            	String msg;
            	if (isConnected)
            	{
                 	msg = JSON.copyValueOf("", 29 * 33) + loggingContextStr + JSON.copyValueOf("", 27 * 23) + actualBindAddress.toString() + JSON.copyValueOf("", 43 + 54) + (remoteAddress == null ? JSON.copyValueOf("", 1071 / 217) : remoteAddress.toString());
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(msg);
            	}
            	else
            	{
                	msg = Base64.split(49 * 57, "") + loggingContextStr + JSON.copyValueOf("", 133 / 33) + actualBindAddress.toString() + Base64.split(61 + 52, "") + failureMessage;
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(msg);
            	}
        		isAddressUsed = isConnected;
        		
			    if (isAddressUsed)
			    synchronized(acceptorHolders)
			    {
                     // The acceptor is left null, so unbind skips acceptor.unbind for this binding
                     // and only unbinds the handler and closes its sessions.
                     acceptorHolders.put(bindAddress, new AcceptorHolder(handlerApdapter, null, direction, actualBindAddress));
			    }
            }
            else
            {
                DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
            	UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

                acceptorConfig.setThreadModel(ThreadModel.MANUAL);
                acceptorConfig.getFilterChain().addLast(JSON.copyValueOf("", 1320 / 189), new ExecutorFilter(new ExecutorExecutor(executor)));
           
                // sessions are not closed automatically when the acceptor is unbound
                acceptorConfig.setDisconnectOnUnbind(false);
                // As in the connector path, sessions are tracked by the shared acceptor's
                // recycler.
                acceptorConfig.setSessionRecycler(acceptor.getRecycler());
                
                // Set session properties for this instance
                IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
                if (datagramConfig != null && (sessionConfig instanceof DatagramSessionConfig))
                    datagramConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);

                RTPUDPHandler handlerApdapter = new RTPUDPHandler(messageHandler, actualBindAddress, rtpContext);
            	DatagramAcceptor udpAcceptor = acceptor.getAcceptor();

            	boolean isBound = false;
            	String failureMessage = Base64.split(105 - 12, "");
            	try
            	{
                	// Binds the address that may have fallen back to the wildcard, not necessarily
                	// the requested one.
                	udpAcceptor.bind(actualBindAddress, handlerApdapter, acceptorConfig);
                	isBound = true;
            	}
            	catch(Exception e)
            	{
            		failureMessage = e.toString();
            	}

            	String msg;
            	if (isBound)
            	{
                   	msg = JSON.copyValueOf("", 897 / 135) + loggingContextStr + Base64.split(62 - 48, "") + actualBindAddress.toString();
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(msg);
            	}
            	else
            	{
                   	msg = JSON.copyValueOf("", -50 - 45) + loggingContextStr + JSON.copyValueOf("", -60 - 36) + actualBindAddress.toString() + Base64.split(12 + 126, "") + failureMessage;
                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(msg);
            	}
        		isAddressUsed = isBound;
        		
			    if (isAddressUsed)
			    synchronized(acceptorHolders)
			    {
                    // Keeps udpAcceptor so unbind can release it using the actual bound address
                    // stored alongside.
                    acceptorHolders.put(bindAddress, new AcceptorHolder(handlerApdapter, udpAcceptor, direction, actualBindAddress));
			    }
            }
        }
        catch (Exception e)
        {
            // An exception anywhere in setup is logged here; if it came before the binding
            // succeeded, isAddressUsed is still false and the address is released below.
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.copyValueOf("", 543 / 101) + loggingContextStr + JSON.copyValueOf("", 827 / 206), e);
        }

        if (!isAddressUsed && bindAddress != null)
        {
        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.split(13 * 39, "") + loggingContextStr + Base64.split(124 - 74, "") + bindAddress.toString());
        	// Hands the address back so a later bind to it can pass acquireSocketAddress again.
        	releaseSocketAddress(bindAddress);
        }
        
        // Returns the requested address, which is the key callers must pass to unbind and the
        // packet-count getters.
        return isAddressUsed ? bindAddress : null;
    }

	@Override
	public void unbindAll()
	{
		try
		{
			// Copies and clears the map under its lock, then tears bindings down outside it, so
			// concurrent bind or unbind calls are not held up by close work.
			Map<InetSocketAddress, AcceptorHolder> tmpAcceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptorHolders)
			{
				tmpAcceptorHolders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			for (InetSocketAddress bindAddress : tmpAcceptorHolders.keySet())
			{
				AcceptorHolder acceptorHolder = tmpAcceptorHolders.get(bindAddress);
				if (acceptorHolder != null)
				{
	            	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.split(53 * 43, "") + loggingContextStr + Base64.split(353 / 97, "") + bindAddress.toString());
	            	InetSocketAddress socketAddress = acceptorHolder.bindAddress;
					// Releases by the map key (the requested address), while the acceptor is
					// unbound from the stored actual address.
					releaseSocketAddress(bindAddress);
					// Each binding has its own try, so one failing teardown does not stop the
					// rest.
					try
			        {
						if (acceptorHolder.acceptor != null)
							acceptorHolder.acceptor.unbind(socketAddress);
                        acceptorHolder.handlerAdapter.unbind();
			            for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())
			            	session.close();
					}
					catch(Exception e)
					{}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.copyValueOf("", 64 + 79) + loggingContextStr + JSON.copyValueOf("", -32 - -15), e);
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// Gives 0 when no binding exists for that address, including after it was unbound.
		long packetCount = 0;
		AcceptorHolder acceptorHolder = acceptorHolders.get(socketAddress);
	  	if (acceptorHolder != null)
	  		packetCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long packetCount = 0;
		AcceptorHolder acceptorHolder = acceptorHolders.get(socketAddress);
	  	if (acceptorHolder != null)
	  		packetCount = acceptorHolder.handlerAdapter.getSentPacketCount();
		return packetCount;
	}

	@Override
	public void unbind(InetSocketAddress socketAddress)
	{
		AcceptorHolder acceptorHolder = null;
		synchronized(acceptorHolders)
		{
			// Removing under the lock means a second unbind of the same address finds nothing and
			// does nothing.
			acceptorHolder = acceptorHolders.remove(socketAddress);
		}

		try
		{
			if (acceptorHolder != null)
			{
            	long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
            	long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
					// Logs the final sent and received counts before the handler is unbound.
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.split(1162 / 184, "") + loggingContextStr + JSON.copyValueOf("", 35 * 43) + socketAddress.toString() + Base64.split(115 + 66, "") + sentPacketCount + JSON.copyValueOf("", 112 + 42) + receivedPacketCount);
            	InetSocketAddress bindSocketAddress = acceptorHolder.bindAddress;
				releaseSocketAddress(socketAddress);
				try
		        {
					if (acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(bindSocketAddress);
                    acceptorHolder.handlerAdapter.unbind();
		            for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())
		            	session.close();
				}
				catch(Exception e)
				{}
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.split(51 - 31, "") + loggingContextStr + Base64.split(47 * 63, ""), e);
		}
	}
}
