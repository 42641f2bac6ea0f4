/*
 * A thread that owns one multicast socket, sending queued datagrams to the group or receiving
 * datagrams and passing them to a handler through a runner, depending on mode. bind only records
 * the config, handler, group address, port, mode and executor, and run later opens the socket,
 * opens a session with the handler, loops, and closes the session and socket at the end. write may
 * be called from any thread; it appends to sendQueue, and the loop drains it. unbind leaves the
 * group and sets stopRequested, which the loop checks after each receive, timeout or wait. Receive
 * mode also flushes the send queue after every packet and timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
    /**
     * Stays true until the run loop ends or the socket fails to open; read and written under this
     * object's monitor.
     */
    private boolean running = true;
    /**
     * Set by unbind and polled by run under this object's monitor, so a stop takes effect only at
     * the loop's next check.
     */
    private boolean stopRequested = false;
    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private IUDPMessageHandler handler = null;
    private String address = null;
	private int port = 0;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	/**
	 * Applied only in openSocket, so setTimeToLive must be called before start to take effect.
	 */
	private int timeToLive = 63;
	/**
	 * Guarded by its own monitor, which is also the wait/notify object between write and the
	 * send-only loop.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner runner = new UDPRunner();
	// mode 2 sends only, any other mode receives
	private int mode = 1;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";

    /**
     * One queued datagram; destination is stored, but flushSendQueue addresses every packet to
     * groupAddress and port.
     */
    class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
		
	}
    
    public RTPMulticastListener()
    {
    }
    
	public synchronized boolean isRunning()
	{
	    return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPackets.get();	
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();	
	}
    
	/**
	 * Sets stopRequested in finally, so the thread is asked to stop even if leaving the group
	 * throws; the socket itself is closed by run after its loop ends.
	 */
	public synchronized void unbind()
    {
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			long rPackets = receivedPackets.get();
			long sPackets = sentPackets.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 111 + 15) +loggingContextStr+Base64.split(1251 / 236, "")+address+""+port+Base64.split(676 / 177, "")+sPackets+Base64.split(1218 / 176, "")+rPackets);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.split(-7 - -62, ""),e);
		}
		finally
		{
			stopRequested = true;
		}
    }
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	/**
	 * Opens nothing; it must be called before start because run reads config and handler straight
	 * away.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config,Executor executor,IUDPMessageHandler handler,String address,int port,int mode)
    {
	    try
	    {
			this.config = config;
	        this.handler = handler;
	        this.address = address;
			this.port = port;
			this.mode = mode;
	        runner.setExecutor(executor);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.split(39 - 7, ""),e);
	    }
    }

    /**
     * In mode 2 the socket is unbound to any group port; otherwise it binds to group address and
     * port when the config asks, falling back to the wildcard on the port. Creation failures are
     * swallowed, so socket can stay null; the option setters then throw, the outer catch logs it,
     * and run sees null and ends.
     */
    private final void openSocket()
    {
    	try
    	{
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.split(19 - -24, "") +loggingContextStr+ Base64.split(38 + 89, "")+address+""+port);
    		groupAddress = InetAddress.getByName(address);
    		// Reset so that the null checks below decide which constructor is tried next.
    		socket = null;
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				if (config.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
						}
						catch (Exception e)
						{
						}					
					}
				}
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}					
				}
			}
			
	  		socket.setTrafficClass(config.getTrafficClass());
	  		socket.setReceiveBufferSize(config.getReceiveBufferSize());
	  		socket.setReuseAddress(config.isReuseAddress());
	  		// The timeout makes receive return periodically with SocketTimeoutException, so the
	  		// loop can check stopRequested when no traffic arrives.
	  		socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 21 - -50) + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			// With a configured interface address, the group is joined on the network interface
			// owning that address; otherwise the default interface is used.
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			if(multicastInterfaceAddress != null){
				NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress mcastaddr = new InetSocketAddress(groupAddress, port);
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.split(-33 - 26,"") + mcastaddr.toString()+""+ni.toString());
				socket.joinGroup(mcastaddr, ni);
			}
			else{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.split(11 * 59,"") + groupAddress.toString());
				socket.joinGroup(groupAddress);	
			}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.copyValueOf("", 59 + 43),e);
    	}
    }

    /**
     * The buffer is stored by reference, not copied, so its bytes must stay unchanged until the
     * loop sends it; notify wakes a send loop waiting on the queue.
     */
    public void write(byte[] buffer, int offset, int len, SocketAddress destination)
    {
    	SendMessage message = new SendMessage();
    	message.buffer = buffer;
    	message.offset = offset;
    	message.len = len;
    	message.destination = destination;
    	synchronized(sendQueue)
    	{
    		sendQueue.add(message);
    		sendQueue.notify();
    	}
    }

    /**
     * Takes a snapshot and clears the queue under the lock, then sends outside it so writers never
     * block on socket I/O; sentPackets is incremented before each send, so failed sends are
     * counted too.
     */
    private final void flushSendQueue()
    {
    	List<SendMessage> tempList = null;
    	synchronized(sendQueue)
    	{
    		if (sendQueue.size() > 0)
    		{
    			tempList = new ArrayList<SendMessage>();
    			tempList.addAll(sendQueue);
    			sendQueue.clear();
    		}
    	}
    	
    	if (tempList == null)
    		return;
    	
    	for(SendMessage message:tempList)
    	{
    		try
    		{
    			sentPackets.incrementAndGet();
    			DatagramPacket sendPacket = new DatagramPacket(message.buffer, message.offset, message.len, groupAddress, port);	
    			socket.send(sendPacket);
    		}
    		catch (Exception e)
    		{
    		}
    	}
    }
    
	public void run()
    {
    	openSocket();
        // The session is opened before the null-socket check, so the handler gets sessionOpened
        // and sessionClosed even when the socket could not be opened.
        RTPMulticastTransportSession session = new RTPMulticastTransportSession();
        session.init(this);
        handler.sessionOpened(session);
        boolean closed = false;
        
    	if (socket == null)
    	{
    		synchronized(this)
    		{
    			running = false;
    		}
    	}
        else
    	{
    		if (mode == 2)
    		{
                while (!closed)
                {
                    try
                    {
                    	synchronized(sendQueue)
                    	{
                    		// The one-second bound means stopRequested is checked at least every
                    		// second even when nothing is written.
                    		if (sendQueue.size() <= 0)
                    			sendQueue.wait(1000);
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
                    flushSendQueue();
                    synchronized(this)
                    {
                        if (stopRequested)
                        {
                        	running = false;
                            closed = true;
                        }
                    }
                }
    		}
    		else
    		{
	    		// A new array is made per packet because ByteBuffer.wrap shares the array with the
	    		// buffer handed to the runner; reusing one would overwrite data still being
	    		// handled.
	    		int bufferSize = config.getDatagramMaximumPacketSize();
	            while (!closed)
	            {
					try
					{
						byte[] packetBytes = new byte[bufferSize];
		                DatagramPacket packet = new DatagramPacket(packetBytes , bufferSize);
						socket.receive(packet);
	            		int readBytes = packet.getLength();
						if (readBytes > 0)
						{
		                    ByteBuffer buf = ByteBuffer.wrap(packetBytes,0,readBytes);
							runner.handleMessage(packet.getSocketAddress(),handler, buf);
		                	long count = receivedPackets.incrementAndGet();
		                	// Only the first received packet is logged.
		                	if (count == 1)
		                		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 63 * 21) +address+""+port);
						}
						flushSendQueue();

			            synchronized(this)
			            {
			                if (stopRequested)
			                {
			                	running = false;
			                    closed = true;
			                }
			            }
					}
					catch (SocketTimeoutException e)
					{
	                    flushSendQueue();
			            synchronized(this)
			            {
			                if (stopRequested)
			                {
			                	running = false;
			                    closed = true;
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
	                            closed = true;
	                        }
	                    }
	                }
	            }
    		}       
    	}
	            
        try
        {
            if (session != null)
                handler.sessionClosed(session);
	        session = null;
	        if (socket != null)
	        	socket.close();
        }
        catch (Exception e)
        {
        }
        
        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.copyValueOf("", 45 * 23));
    }

	public InetAddress getInterfaceAddress() {
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr() {
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr) {
		this.loggingContextStr = loggingContextStr;
	}

}
