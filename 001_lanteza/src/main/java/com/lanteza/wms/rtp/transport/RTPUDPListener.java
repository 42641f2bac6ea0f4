/*
 * Runs one UDP endpoint on its own thread with a plain DatagramSocket. run opens the socket, opens
 * a transport session with the handler, then loops: it receives a datagram, hands it to the
 * UDPRunner, sends the queued writes and checks for a quit request. write only queues a datagram,
 * so the listener thread does all the sending after each receive or receive timeout. The loop ends
 * when quit is seen or when the socket is null, and the handler's sessionClosed is called before
 * the socket is closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Set false only when run leaves its loop; read and written under this object's monitor.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	
	private DatagramSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedCount = new AtomicLong();

	private UDPRunner runner = null;
	
	private IUDPMessageHandler handler = null;
	
	class SendMessage
	{
	    /**
	     * The caller's array is stored by reference, not copied, so it must stay unchanged until
	     * it is sent.
	     */
	    public byte[] buffer = null;
	    public int offset = 0;
	    public int len = 0;
	    public SocketAddress destination = null;
	}
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Address of the last sender; it is written only by the run thread and used as the default
	 * destination.
	 */
	private SocketAddress remoteAddress = null;

	public RTPUDPListener(RTPUDPDatagramConfig config,InetSocketAddress bindAddress,IUDPMessageHandler handler,UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.handler = handler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String error = JSON.copyValueOf("",5 - 63);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch(Exception e)
			{
				error = e.toString();
			}

			// fall back to binding on all interfaces
			if (socket == null)
			{
				if (localAddress.getAddress() != null)
				{
					localAddress = new InetSocketAddress(localAddress.getPort());
					try
					{
						socket = new DatagramSocket(localAddress);
					}
					catch(Exception e)
					{
						error = e.toString();
					}
				}
			}
			
			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.split(57*47, "") + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.copyValueOf("",408 / 136) + bindAddress.toString() + "" + localAddress.toString() + JSON.copyValueOf("",75 + 48) + error);

			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());				
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The timeout is how long receive blocks, and so how long queued writes and a quit
				// request can wait. With 0, receive blocks until a datagram arrives.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			// If setting an option fails, the socket stays assigned and run still uses it.
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.split(1374 / 231, ""), e);
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing makes a pending receive throw; the loop then ends on the quit check or on the next
	 * pass that sees a null socket.
	 */
	public synchronized int unbind()
	{
		int ret = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.copyValueOf("",5*11), e);
		}
		return ret;
	}

	/**
	 * A null netDest means the datagram is sent to the last sender.
	 */
	public void write(byte[] data, int offset, int len, SocketAddress netDest)
	{
		SendMessage message = new SendMessage();
		message.buffer = data;
		message.offset = offset;
		message.len = len;
		message.destination = netDest;
		
		synchronized(pendingMessages)
		{
			pendingMessages.add(message);
		}
	}
	
	private final void sendPendingMessages()
	{
		List<SendMessage> msgList = null;
		
		// The queue is swapped out under the lock so sending does not block threads calling write.
		synchronized(pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				msgList = new ArrayList<SendMessage>();
				msgList.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (msgList == null)
			return;
		
		for(SendMessage message : msgList)
		{
			// For example, a queued write with no destination before any datagram has arrived has
			// no address at all and is dropped.
			if (message.destination == null)
				message.destination = remoteAddress;
			
			if (message.destination == null)
				continue;
			
			try
			{
				DatagramPacket sendPacket = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(sendPacket);
			}
			catch(Exception e)
			{
				// A send that fails is dropped, and the remaining messages are still attempted.
				continue;
			}
		}
	
	}
	
	public void run()
	{
		openSocket();
		
        int maxRTPDatagramPacketSize = config.getDatagramMaximumPacketSize();

    	RTPUDPTransportSession session = null;
        
    	session = new RTPUDPTransportSession();
    	session.init(this);
    	// The session is opened even when the socket failed, so the handler always gets a matching
    	// sessionClosed.
    	handler.sessionOpened(session);
    	
    	while (true)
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
				// A fresh array per datagram is needed because the wrapped ByteBuffer passed to
				// the runner shares it; datagrams longer than the maximum are truncated.
				byte[] msgBytes = new byte[maxRTPDatagramPacketSize];
				DatagramPacket receivePacket = new DatagramPacket(msgBytes, maxRTPDatagramPacketSize);
				socket.receive(receivePacket);

				int packetLen = receivePacket.getLength();
				// Empty datagrams are not counted and do not change remoteAddress.
				if (packetLen > 0)
				{
					ByteBuffer message = ByteBuffer.wrap(msgBytes, 0, packetLen);

					remoteAddress = receivePacket.getSocketAddress();
					runner.handleMessage(remoteAddress,handler,message);
					
					if (receivedCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("",387 / 118) + this.localAddress.toString());
					}
				}

				sendPendingMessages();
				
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			} 
			catch(SocketTimeoutException se) 
			{
				// On a timeout the queued writes are still sent, so while no traffic arrives they
				// go out once per timeout period.
				sendPendingMessages();

				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			} 
			catch(Exception e)
			{
				// Other errors, such as a socket closed by unbind, keep the loop going unless quit
				// was requested.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
    	}
    	
		try
		{
			if (session != null)
				handler.sessionClosed(session);
			synchronized(this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
		}
    	
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.split(21*53, "") + ((this.bindAddress == null) ? "" : this.bindAddress.toString()));
	}
}
