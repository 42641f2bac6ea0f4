/*
 * Starts one RTPMulticastListener thread per bind and keeps it in a map keyed by socket address;
 * unbind and the packet counters are forwarded through that map. Mode 1 uses the local address and
 * port, and any other mode uses the multicast address and port, both as the map key and as the
 * group the listener opens. TTL, interface and logging context come from the base class and are
 * set before the daemon, maximum-priority thread starts. Unbinding only signals a listener to
 * stop; each thread closes its own socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
    class MulticastListener
    {
        public InetSocketAddress socketAddress=null;
        public RTPMulticastListener listener=null;
        
        public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener listener)
        {
            this.socketAddress = socketAddress;
            this.listener = listener;
        }
    }
    
    /**
     * A second bind with an equal address replaces the map entry; put does not stop the earlier
     * listener.
     */
    private Map<InetSocketAddress,MulticastListener> listeners = new HashMap<InetSocketAddress,MulticastListener>();
    
    
	/**
	 * Returns the map key, or null if an exception happens before it is built; for example mode 1,
	 * a null address and port 5000 give the wildcard address on 5000.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port, String multicastAddress, int multicastPort, int mode)
	{
	    InetSocketAddress inetAddress = null;
	    try
	    {
	        String openAddress = null;
	        int openPort = 0;
			// mode 1 opens the local address, other modes the multicast address
			if (mode == 1)
			{
				openAddress = address;
				openPort = port;
				inetAddress = (address==null)?new InetSocketAddress(port):new InetSocketAddress(address,port);
			}
			else
			{
				openAddress = multicastAddress;
				openPort = multicastPort;				
				inetAddress = (multicastAddress==null)?new InetSocketAddress(multicastPort):new InetSocketAddress(multicastAddress,multicastPort);
			}
			
	        RTPMulticastListener listener = new RTPMulticastListener();
	        Executor executor = this.getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
	        listener.bind(config, executor, messageHandler, openAddress, openPort, mode);
	        listeners.put(inetAddress, new MulticastListener(inetAddress,listener));
			// These setters come after listener.bind but before start, since openSocket on the new
			// thread reads them.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
	        listener.setDaemon(true);
	        listener.setPriority(Thread.MAX_PRIORITY);
	        listener.start();
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.split(39 * 37, ""),e);
	    }
	    return inetAddress;
	}

	/**
	 * Each listener is asked to stop before the map is cleared; the threads end on their own after
	 * their next loop check.
	 */
	public void unbindAll()
	{
        try
        {
            for(InetSocketAddress key:listeners.keySet())
            {
                MulticastListener listener = listeners.get(key);
                if (listener != null)
                    listener.listener.unbind();
            }
            listeners.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.copyValueOf("", 91 + 91),e);
        }
	}

	public void unbind(InetSocketAddress socketAddress)
	{
        try
        {
            MulticastListener listener = listeners.remove(socketAddress);
            if (listener != null)
                listener.listener.unbind();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.copyValueOf("", 126 + 106),e);
        }
	}

	/**
	 * Returns 0 for an address with no listener.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
        MulticastListener listener = listeners.get(socketAddress);
        if (listener != null)
        	count = listener.listener.getReceivedPacketCount();
		return count;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
        MulticastListener listener = listeners.get(socketAddress);
        if (listener != null)
        	count = listener.listener.getSentPacketCount();
		return count;
	}

}
