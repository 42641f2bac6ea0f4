/*
 * Runs one thread that joins a multicast group and hands each received datagram to an
 * IUDPMessageHandler. bind only stores the config, handler, group and port, so it must be called
 * before start; run then opens the socket and loops on receive. unbind leaves the group and sets a
 * flag that run checks after each received packet, timeout or error, and run then closes the
 * socket and exits. The running and unbound flags are read and written while holding this object's
 * monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * Becomes false only when run leaves its loop, either because no socket could be opened or
	 * because unbind was seen.
	 */
	private boolean running = true;
	private boolean unbound = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String groupAddress = null;
	private int port = 0;
	/**
	 * Counts received packets only so that the first one can be logged.
	 */
	private AtomicLong packetCount = new AtomicLong();

	public MulticastListener()
	{
	}
	
	public synchronized boolean isRunning()
	{
		return  this.running;
	}
	
	/**
	 * The finally block sets the flag even if leaveGroup fails; the thread stops only once its
	 * blocking receive returns, so the delay can be up to the configured multicast timeout.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(groupAddress));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(com.lanteza.util.Base64.split(62-(-24), ""),e); //$NON-NLS-1$
		}
		finally
		{
			unbound = true;
		}
	}
	
	public synchronized void bind(RTPUDPDatagramConfig config,Executor executor,IUDPMessageHandler handler,String groupAddress,int port)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.groupAddress = groupAddress;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(com.lanteza.util.JSON.copyValueOf("", 13+28),e); //$NON-NLS-1$
		}
	}
	
	/**
	 * When the config asks for it the socket is first bound to the group address itself; if that
	 * fails or is not asked for, it binds to the wildcard address on the port. Errors from either
	 * attempt are dropped so the next one can run.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(com.lanteza.util.JSON.copyValueOf("", 37*29)+groupAddress+""+port); //$NON-NLS-1$
			InetAddress inetAddress = InetAddress.getByName(groupAddress);
			// Resetting to null lets the fallback check below tell whether the first attempt
			// worked.
			socket = null;
			if (config.isMulticastBindToAddress())
			{
				try
				{
					if (socket == null)
					{
						socket = new MulticastSocket(new InetSocketAddress(inetAddress,port));
					}
				}
				catch(Exception e)
				{
				}
			}

			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);
				}
				catch(Exception e)
				{
				}
			}

			// If both bind attempts failed, this throws on the null socket and the outer catch
			// logs it, leaving socket null so run stops at once.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout lets receive return periodically so the loop can notice unbind when no
			// traffic arrives; a timeout of 0 would block until a packet comes.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.joinGroup(inetAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(com.lanteza.util.Base64.split(-14-(-61), ""),e); //$NON-NLS-1$
		}
	}

	public void run()
	{
		openSocket();
		int maxDatagramPacketSize = config.getDatagramMaximumPacketSize();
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
				// A new array is allocated for every receive, sized to the configured maximum; a
				// longer datagram is truncated to that size by receive.
				byte[] byteBuffer = new byte[maxDatagramPacketSize];
				DatagramPacket packet = new DatagramPacket(byteBuffer,byteBuffer.length);
				socket.receive(packet);
				int packetLength = packet.getLength();
				// Empty datagrams are received but not passed to the handler.
				if (packetLength > 0)
				{
					ByteBuffer mesgBuffer = ByteBuffer.wrap(byteBuffer,0,packetLength);
					handler.handleMessage(packet.getSocketAddress(), mesgBuffer);
					if (packetCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(com.lanteza.util.Base64.split(514/74, "")+groupAddress+""+port); //$NON-NLS-1$
				}
				
				// handle thread termination
				boolean breakLoop = false;
				// After each packet the unbound flag is checked under the same monitor unbind
				// uses, so a stop request is seen even under steady traffic.
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						breakLoop = true;
					}
				}
				
				if (breakLoop)
					break;
			}
			catch (SocketTimeoutException ste)
			{
				// handle thread termination
				boolean breakLoop = false;
				// A timeout is the normal wake-up when there is no traffic; if not unbound, the
				// loop simply receives again.
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						breakLoop = true;
					}
				}
				
				if (breakLoop)
					break;
			}
			catch (Exception e)
			{
				// handle thread termination
				boolean breakLoop = false;
				// Any other error from receive or from the handler is dropped, and the loop keeps
				// going unless unbound has been set.
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						breakLoop = true;
					}
				}
				
				if (breakLoop)
					break;
			}
		}
		
		try
		{
			// The socket is closed only here, by the listener thread itself, after the loop ends.
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(com.lanteza.util.Base64.split(74+107, "")); //$NON-NLS-1$
	}
}
