/*
 * Sends each bind either to UDPPortSharingManager (direction 1) or to one inner transport created
 * on first need, and remembers which path each address took so unbind goes the same way. Entries
 * are keyed by NetworkUtils.socketAddressToUniqueStr of the bind address. The inner transport is a
 * multicast or MINA transport, depending on the multicast flag at the moment it is created.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implementation of IUDPTransport that binds incoming ports through a UDPPortSharingManager.
 */
public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Remembers the address and whether it was bound through port sharing, which picks the unbind
	 * path.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean usesPortSharing = false;
		
		AddressHolder(InetSocketAddress address, boolean usesPortSharing)
		{
			this.address = address;
			this.usesPortSharing = usesPortSharing;
		}
	}
	
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	/**
	 * Keyed by the unique string form of the bind address; guarded by lock.
	 */
	private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager portSharing, boolean multicast)
	{
		this.portSharingManager = portSharing;
		this.multicast = multicast;
	}

	/**
	 * Creates the transport once and copies this object's context into it via copyContext. Because
	 * it locks the same monitor, calling it from inside synchronized(lock) works, since Java
	 * monitors are reentrant.
	 */
	private final IUDPTransport getTransport()
	{
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			return transport;
		}
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String bindIPAddress, int bindPort, String remoteIPAddress, int remotePort, int direction)
    {
		InetSocketAddress bindAddress = bindIPAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindIPAddress, bindPort);
		// Only direction 1 uses port sharing; every other direction goes to the inner transport.
		boolean usesPortSharing = direction == 1;

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.copyValueOf("", 43 + 80) + getLoggingContextStr() + JSON.copyValueOf("", 23 * 35) + bindPort + Base64.split(678 / 143, "") + (direction == 1) + JSON.copyValueOf("", 27 * 55) + portSharingManager.isPortAutoAssigned(bindPort) + Base64.split(114 - 98, "") + usesPortSharing);

		IUDPTransport transportInstance = null;
		String addressKey = NetworkUtils.socketAddressToUniqueStr(bindAddress);
		synchronized(lock)
		{
			if (!usesPortSharing)
				transportInstance = getTransport();
			// A second bind of the same address replaces the earlier holder, so only the newer
			// path is remembered for unbind.
			addressHolders.put(addressKey, new AddressHolder(bindAddress, usesPortSharing));
		}

		Executor executor = getExecutor();
			
		if (transportInstance != null)
		{
			transportInstance.bind(datagramConfig, messageHandler, bindIPAddress, bindPort, remoteIPAddress, remotePort, direction);
		}
		else
		{
            // On the port-sharing path the executor from getExecutor is passed on, and this object
            // is the owner that unbind later passes back.
            portSharingManager.bind(this, bindAddress, messageHandler, executor, datagramConfig);
		}
		
		return bindAddress;
    }

	/**
	 * transport may be null only for holders that use port sharing, since callers fetch it only
	 * when a holder does not.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport transport)
	{
		if (addressHolder != null)
		{
			if (!addressHolder.usesPortSharing)
			{
				transport.unbind(addressHolder.address);
			}
			else
			{
				portSharingManager.unbind(this, addressHolder.address);
			}
		}
	}
	
	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		IUDPTransport transportInstance = null;
		String addressKey = NetworkUtils.socketAddressToUniqueStr(bindAddress);
		AddressHolder addressHolder = null;
		synchronized(lock)
		{
			// An unknown address gives a null holder, and the unbind that follows does nothing.
			addressHolder = addressHolders.remove(addressKey);
			if (addressHolder != null && !addressHolder.usesPortSharing)
				transportInstance = getTransport();
		}

		unbind(addressHolder, transportInstance);
	}

	@Override
	public void unbindAll()
	{
		// Collects the holders and clears the map under the lock, then unbinds outside it; the
		// inner transport is fetched only if some holder needs it.
		List<AddressHolder> addressHolderList = new ArrayList<AddressHolder>();
		IUDPTransport transportInstance = null;
		synchronized(lock)
		{
			for (AddressHolder addressHolder : addressHolders.values())
			{
				if (addressHolder != null)
				{
					if (!addressHolder.usesPortSharing)
						transportInstance = getTransport();
					addressHolderList.add(addressHolder);
				}
			}
			addressHolders.clear();
		}
		
		for(AddressHolder addressHolder : addressHolderList)
		{
			unbind(addressHolder, transportInstance);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Takes effect only before the inner transport is first created; after that getTransport keeps
	 * returning the existing one.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
