/*
 * Describes one listening host and port: its bind address, port, processor count, SSL settings,
 * socket options in a HostPortConfig, and an ordered list of HTTP providers. The address comes
 * from either setDomainName or setIpAddress, which both resolve through InetAddress and share the
 * address field, so the later call wins. The text getters and toString prefer the domain name,
 * then the IP string, and use a fixed string when no address is resolved. configureSocketAcceptor
 * hands MINA acceptor setup to the HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";

	/**
	 * Zero until setPort is called.
	 */
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	/**
	 * Created with the object and never reassigned, so getConfiguation returns this same instance
	 * every time.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first addHTTPStreamerAdapterID call, so getHTTPStreamerAdapterIDs can
	 * return null.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private String typeStr = JSON.copyValueOf("", -18 - 62);

	private String name = JSON.copyValueOf("", -58 - -15);

	/**
	 * Stores the name, then resolves it, which may perform a DNS lookup; an empty name clears the
	 * address. If resolution throws, the error is logged and address keeps its previous value
	 * while domainName already holds the new one. A null argument throws from equals inside the
	 * try and is logged the same way.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.copyValueOf("", 62 - 7), e);
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	/**
	 * Returns a fixed string when nothing is resolved, otherwise the domain name if set, else the
	 * IP string, else the empty string.
	 */
	public String getAddressStr()
	{
		String retVal = "";
		if (address == null)
			retVal = JSON.copyValueOf("", 101 + 50);
		else if (domainName != null)
			retVal = domainName;
		else if (ipAddress != null)
			retVal = ipAddress;
		return retVal;
	}

	public String getAddressRawStr()
	{
		String retVal = "";
		if (address == null)
			retVal = Base64.split(366 / 85, "");
		else if (domainName != null)
			retVal = domainName;
		else if (ipAddress != null)
			retVal = ipAddress;
		return retVal;
	}

	/**
	 * Follows the same pattern as setDomainName and writes the same address field, so whichever
	 * setter runs last decides the resolved address. domainName still takes precedence in the text
	 * getters when both are set.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.split(53 * 43, ""), e);
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches pick the address text with the same precedence as getAddressStr and append the
	 * port.
	 */
	public String toString(boolean ip)
	{
		String retVal;
		if (ip)
		{
			String ipStr = "";
			if (address == null)
				ipStr = Base64.split(34 + 3, "");
			else if (domainName != null)
				ipStr = domainName;
			else if (ipAddress != null)
				ipStr = ipAddress;
			retVal = ipStr + "" + port;
		}
		else
		{
			String address1 = "";
			if (address == null)
				address1 = JSON.copyValueOf("", 592 / 90);
			else if (domainName != null)
				address1 = domainName;
			else if (ipAddress != null)
				address1 = ipAddress;
			retVal = address1 + "" + port;
		}
		return retVal;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig socketAcceptorConfig)
	{
		configuration.configureSocketAcceptor(socketAcceptorConfig);
	}

	/**
	 * Returns the live list, so callers can change the providers directly.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	/**
	 * Inserts at the given index and shifts later providers along; List.add throws
	 * IndexOutOfBoundsException when order is negative or greater than the current count.
	 */
	public void addHttpProvider(int order, IHTTPProvider2 httpProvider)
	{
		httpProviders.add(order, httpProvider);
	}

	public int size(int timeout, IHTTPProvider2 httpProvider)
	{
		return httpProviders.size();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String adapterID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();

		httpStreamerAdapterIDs.add(adapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Compares typeStr with a fixed string; a null typeStr gives false because equals returns
	 * false for null.
	 */
	public boolean isAdmin() {
		return Base64.split(-2 - -26, "").equals(typeStr);
	}
	
	public boolean isStreaming() {
		return Base64.split(43 + 57, "").equals(typeStr);
	}
}
