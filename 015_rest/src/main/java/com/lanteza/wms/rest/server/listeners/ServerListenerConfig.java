/*
 * Holds one server listener entry, identified by its base class name and positioned by an integer
 * order. equals looks only at baseClass, so list lookups such as contains and remove match entries
 * by class name. compareTo sorts by order alone, so two entries can be equal yet compare non-zero,
 * or the reverse.
 */
package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig (  
			xmlFilename="Server.xml"
			)
@XStreamAlias(value="ServerListener")
/**
 * 
 * The data for an individual ServerListener
 *
 */
public class ServerListenerConfig extends ConfigBase implements Comparable<ServerListenerConfig>
{
	// Has no JSON property and is omitted from XML, so this flag exists only in memory.
	@XStreamOmitField
	protected boolean removed;
	
	@JsonProperty ("order")
	@XStreamAlias (value="Order")
	protected int order;
	
	// The {baseclass} placeholder in the xpath lets each entry address its own BaseClass node by
	// its value.
	@JsonProperty ("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	public String baseClass;

	
	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}


	public String getBaseClass()
	{
		return baseClass;
	}


	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean equals = false;
		ServerListenerConfig config = (ServerListenerConfig) obj;
		// The result is false whenever either baseClass is null, even when an object is compared
		// with itself.
		if (baseClass != null && config.baseClass != null)
			equals = baseClass.equals(config.baseClass);
		
		return equals;
	}

	@Override
	public int compareTo(ServerListenerConfig config)
	{
		// Compares explicitly instead of subtracting, so extreme order values cannot overflow. For
		// example, order 2 against 5 returns -1.
		if (order > config.order) 
			return 1;
		
		if (order < config.order) 
			return -1;
		
		return 0;
	}
}
