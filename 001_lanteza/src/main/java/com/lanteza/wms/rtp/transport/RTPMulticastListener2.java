/*
 * A receiver thread that shares one multicast socket on a single port among several groups. The
 * constructor opens the socket; bind joins a group and stores an RTPMulticastGroup under its
 * numeric address, and unbind leaves it and reports how many groups remain. run receives
 * datagrams, copies each into a fresh buffer, and passes it to the group found under boundAddress
 * (the address given to the latest bind) with the shared executor. quit sets a flag that run
 * checks after each receive or timeout, then closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
    private boolean running = true;
    private boolean stopRequested = false;
    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private Executor executor = null;
    private int port = 0;
    /**
     * Keyed by getHostAddress, so a host name and its numeric form resolve to the same entry; read
     * and changed under this object's monitor.
     */
    private Map<String,RTPMulticastGroup> groups = new HashMap<String,RTPMulticastGroup>();
	/**
	 * The address from the latest bind; run uses it as the lookup key, not the packet's source
	 * address.
	 */
	private InetAddress boundAddress = null;
    
    
    /**
     * The socket is opened here, before start; if that fails it stays null and run ends at once
     * with running false.
     */
    public RTPMulticastListener2(RTPUDPDatagramConfig config,int port,Executor executor)
    {
    	this.config = config;
        this.executor = executor;
        this.port = port;
    	openSocket();
    }
    
    private final void openSocket()
    {
    	try
    	{
    		socket = new MulticastSocket(port);
	  		socket.setTrafficClass(config.getTrafficClass());
	  		socket.setReceiveBufferSize(config.getReceiveBufferSize());
	  		socket.setReuseAddress(config.isReuseAddress());
	  		// The timeout wakes receive periodically so run can notice quit when no packets
	  		// arrive.
	  		socket.setSoTimeout(config.getMulticastTimeout());
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.split(167 / 42, ""),e);
    	}
    }
    
    public synchronized void quit()
    {
    	stopRequested = true;
    }

	public synchronized boolean isRunning()
	{
	    return running;
	}
	
	/**
	 * Leaves every group still in the map; the entries themselves stay in the map.
	 */
	public synchronized void unbindAll()
    {
		try
		{
			for(String address:groups.keySet())
			{
				RTPMulticastGroup group = groups.get(address);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 40 - -61) +address+""+port);
					InetAddress mcastaddr = InetAddress.getByName(address);
			    	if (socket != null)
			    		socket.leaveGroup(mcastaddr);
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.copyValueOf("", 58 - -44),e);
		}
    }

	/**
	 * Returns the number of groups left, or -1 if resolving or leaving throws;
	 * RTPMulticastTransport2 stops the listener when this returns 0.
	 */
	public synchronized int unbind(String address)
    {
		int size = -1;
		try
		{
			InetAddress mcastaddr = InetAddress.getByName(address);
			String groupKey = InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 60 - 39) +groupKey+""+port);
			RTPMulticastGroup group = groups.remove(groupKey);
			if (group != null)
			{
				if (socket != null)
		    		socket.leaveGroup(mcastaddr);
			}
			size = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.split(92 + 95, ""),e);
		}
		return size;
    }
    
	/**
	 * Binding an address already present replaces its handler because put overwrites; returns the
	 * new group count, or -1 on failure.
	 */
	public synchronized int bind(String address,IUDPMessageHandler newHandler)
    {
		int size = -1;
		try
		{
			InetAddress mcastaddr = InetAddress.getByName(address);
			boundAddress = mcastaddr;
			String groupKey = mcastaddr.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.split(-55 - 36, "") +groupKey+""+port);
			RTPMulticastGroup group = new RTPMulticastGroup(address,port,newHandler);
			groups.put(groupKey, group);
			if (socket != null)
				socket.joinGroup(mcastaddr);
			size = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.split(1126 / 210, ""),e);
		}
		return size;
    }
	
	public void run()
    {
		// One array is reused for every packet, which is why each payload is copied into its own
		// buffer before hand-off.
		int bufferSize = config.getReceiveBufferSize();
		byte[] packetBytes = new byte[bufferSize];
        
        DatagramPacket packet = new DatagramPacket(packetBytes , bufferSize);
        System.out.println(Base64.split(3 * 59, ""));
        while(true)
        {
        	if (socket == null)
        	{
        		synchronized(this)
        		{
            		running = false;
        		}
        		break;
        	}
        	
			try
			{
				socket.receive(packet);
				System.out.println(Base64.split(1382 / 238, ""));
        		int readBytes = packet.getLength();
				
        		if (readBytes > 0)
        		{
        			// flip sets position 0 and limit to the byte count; for a 1200-byte datagram
        			// the handler sees position 0 and limit 1200.
        			ByteBuffer buf = ByteBuffer.allocate(readBytes, false);
                    buf.put(packetBytes, 0, readBytes);
                    buf.flip();
                    String groupKey = boundAddress.getHostAddress();
                    
					System.out.println(Base64.split(14 + 47, "")+packet.getAddress().getCanonicalHostName());
					System.out.println(Base64.split(314 / 53, "")+packet.getAddress().getHostAddress());
					System.out.println(Base64.split(29 - 61, "")+packet.getAddress().getHostName());
					packet.getAddress();
					
					
					System.out.println(JSON.copyValueOf("", 604 / 149)+InetAddress.getLocalHost());
					System.out.println(Base64.split(-8 - 33, "")+packet.getSocketAddress());
					System.out.println(JSON.copyValueOf("", 19 * 15)+buf.limit());
					
					RTPMulticastGroup group = null;
                    // The lookup is synchronized because bind and unbind change the map from other
                    // threads.
                    synchronized(this)
                    {
                    	group = groups.get(groupKey);
                    }

                    // Packets with no matching group are dropped; only a group's first packet is
                    // logged.
                    if (group != null)
                    {
                    	group.handleMessage(executor, packet.getSocketAddress(), buf);
	                    long count = group.incPacketCount();
	                    if (count == 1)
	                    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 45 * 35) +groupKey+""+port);
                    }
        		}
                synchronized(this)
                {
                    if (stopRequested)
                    {
                    	running = false;
                        break;
                    }
                }
			}
			catch (SocketTimeoutException e)
			{
	            synchronized(this)
	            {
	                if (stopRequested)
	                {
	                	running = false;
	                    break;
	                }
	            }
			}
            catch (Exception t)
            {
                synchronized(this)
                {
                    if (stopRequested)
                    {
                    	running = false;
                        break;
                    }
                }
            }
        }
                
        try
        {
	        if (socket != null)
	        	socket.close();
        }
        catch (Exception e)
        {
        }

        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.copyValueOf("", -56 - 63));
        System.out.println(Base64.split(-27 - -1, ""));
    }
    
}
