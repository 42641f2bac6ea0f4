/*
 * Represents one UDP port pair of an RTP track: incoming and outgoing addresses and ports, plus
 * the transport session that serves them. bind obtains the stream's unicast or multicast
 * transport, configures it from the track's virtual host and application properties and registers
 * this object for traffic; received datagrams are handed to the current handler, and replies are
 * written through the session chosen when the transport opens it. setTrack must be called before
 * bind, getUDPTransport or any response, because those dereference the track without a null check.
 * Session, handler and the response decision share the object's monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track;

	/**
	 * Defaults are only placeholders; the constructor always overwrites both addresses and ports.
	 */
	private String inIpAddress = JSON.copyValueOf("", 41 * 25);
	private String outIpAddress = JSON.copyValueOf("", -6 - 49);
	private int inPort = -1;
	private int outPort = -1;

	private IRTPMessageHandler handler = null;

	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;

	/**
	 * Applied to the transport at bind time, so changing it later only takes effect on the next
	 * bind.
	 */
	private int ttl = 63;

	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	
	/**
	 * Decided once by the first sendResponse after construction and never reset, even when the
	 * session closes and reopens.
	 */
	private int responseState = 0;
	
	/**
	 * Copied from the stream in bind, so a later change on the stream is not seen until the port
	 * is bound again.
	 */
	private boolean blockUdpOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		super();
		this.track = null;
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		// Multicast flags describe the addresses themselves, while the multicast constructor
		// argument alone decides which transport getUDPTransport returns.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * Rebinding first releases the previous address. Any failure is logged and leaves boundAddress
	 * null.
	 */
	public void bind(int transportMode)
	{
		try
		{
			if(boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();

			IVHost vhost = track.getVHost();

			udpTransport.setRTPContext(vhost.getRTPContext());

			udpTransport.setTimeToLive(ttl);
			InetAddress outNIC = null;
			
			// A bad or unresolvable interface property only logs a warning; the transport then
			// gets a null interface address.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if(appInstance != null)
				{
					String mifs = appInstance.getRTPProperties().getPropertyStr(JSON.copyValueOf("", 1225 / 214), null);
					if(mifs != null)
						outNIC = InetAddress.getByName(mifs);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.copyValueOf("", 49 * 45), e);
			}
			udpTransport.setMulticastInterfaceAddress(outNIC);

			
			RTPUDPDatagramConfig udpConfig = null;
			// Mode 1 uses the virtual host's incoming datagram settings; every other mode uses the
			// outgoing ones.
			if (transportMode == 1)
				udpConfig = vhost.getRTPDatagramConfigIncoming();
			else
				udpConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream stream = track.getRTPStream();
			if(stream != null)
				blockUdpOut = stream.isBlockUDPOut();
			
			boundAddress = udpTransport.bind(udpConfig, this, inIpAddress, inPort, outIpAddress, outPort, transportMode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.split(58 - -19, ""), e);
		}
	}

	public void unbind()
	{
		try
		{
			if(boundAddress != null)
			{
				IUDPTransport udpTransport = getUDPTransport();
				udpTransport.unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.copyValueOf("", 33 * 51), e);
		}
		finally
		{
			// Cleared even when the transport's unbind throws, so a later bind or unbind never
			// retries releasing the old address.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void sendMessage(byte[] data, int length, int port)
	{
		try
		{
			// Failures are swallowed without logging, and nothing is sent while no outgoing
			// connection is set.
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(data, length, port);
		}
		catch (Exception e)
		{
		}
	}

	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] data, int length, int port)
	{
		sendResponse(data, length, port, null);
	}

	public void sendResponse(byte[] data, int length, int port, SocketAddress address)
	{
		// Holding the same monitor as sessionOpened and sessionClosed keeps the session from being
		// cleared during a write.
		synchronized(this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.split(27 * 45, ""));
				return;
			}
			
			// responseState: 0 = undecided, 1 = forced RTSP interleaved (nothing sent here), -1 = UDP
			boolean isBlocked = false;
			if(responseState < 0)
			{
				isBlocked = true;
			}
			else if(responseState == 0)
			{
				RTPStream stream = track.getRTPStream();
				if(stream.isModePlay() && stream.isForceRTSPInterleaved())
				{
					responseState = 1;
					return;
				}
				else
				{
					responseState = -1;
					isBlocked = true;
					
					if(blockUdpOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.split(-25 - 37, ""));
				}
			}
			else
			{
				return;
			}
			
			try
			{
				// isBlocked is true on every path that reaches this line, so a write happens
				// exactly when blockUdpOut is false; for example, in publish mode with blockUdpOut
				// true the first call sets state -1, logs once, and no call ever writes.
				if(!blockUdpOut || !isBlocked)
				{
					session.write(data, length, port, address);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.copyValueOf("", 3 * 19), e);
			}
		}
	}

	@Override
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				int managedDeliveryDelay = stream.getUDPManagedDeliveryDelay();
				int managedDeliveryCount = stream.getUDPManagedDeliveryCount();
				// Managed delivery is configured only when both values are positive, the session
				// is the MINA-based type and the stream has an application instance; otherwise the
				// session is kept without these attributes.
				if (managedDeliveryDelay > 0 && managedDeliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = stream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.split(39 * 55, "") + appInstance.getContextStr() + "" + stream.getStreamName() + Base64.split(12 - 7, "") + managedDeliveryCount + Base64.split(487 / 82, "")
									+ managedDeliveryDelay);

							RTPUDPTransportMinaSession rtpUdpTransportMinaSession = (RTPUDPTransportMinaSession) session;
							// Stored as Integer attributes on the underlying MINA session under
							// two keys, one for delay and one for count.
							rtpUdpTransportMinaSession.session.setAttribute(JSON.copyValueOf("", 21 + 54), new Integer(managedDeliveryDelay));
							rtpUdpTransportMinaSession.session.setAttribute(Base64.split(61 * 25, ""), new Integer(managedDeliveryCount));
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// After close, sendResponse only logs at debug level and returns until a new session is
		// opened.
		this.session = null;
	}
	
	@Override
	public void handleMessage(SocketAddress remoteAddress, Object message)
	{
		try
		{
			// Any message that is not a MINA ByteBuffer fails the cast and is only logged; with no
			// handler the datagram is dropped.
			ByteBuffer buffer = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] data = buffer.array();
				// The handler receives the buffer's backing array from offset 0 up to limit().
				handler.handleMessage(remoteAddress, data, 0, buffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.split(-14 - 33, ""), e);
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}
	
	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUdpOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUdpOut = blockUDPOut;
	}


}
