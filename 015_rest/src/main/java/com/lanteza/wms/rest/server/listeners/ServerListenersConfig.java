package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListeners")
@WMSDescription(text = "Server Listeners", 
		get = "Retrieves the list of server Listeners", 
		put = "Updates the server Listeners list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/listeners", 
		restVerbs = "GET,PUT", xmlFilename = "Server.xml")
/**
 * 
 * Maps to the REST /v2/servers/{serverName}/listeners path to show and save the server listeners list 
 * 
 *
 */
public class ServerListenersConfig extends ConfigBase
{
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath="/Root/Server/ServerListeners", keyxpath="/ServerListener/BaseClass", keyName="baseclass")
	protected List<ServerListenerConfig> listenersList = new ArrayList<ServerListenerConfig>();

	/**
	 * @return the list of ServerListeners
	 */
	public List<ServerListenerConfig> getListenersList()
	{
		return listenersList;
	}

	/**
	 * sets the list of ServerListeners for this object
	 * 
	 * @param listenersList
	 *            the list to use for the listeners list
	 */
	public void setListenersList(List<ServerListenerConfig> listenersList)
	{
		this.listenersList = listenersList;
	}

	/**
	 * checks to see if the listener baseClass is contained in the current listener list
	 * @param listener the listener to check against
	 * @return true if the listener exists in the list, false if otherwise
	 */
	public boolean contains(ServerListenerConfig listener)
	{
		return listenersList.contains(listener);
	}

	/**
	 * Removes the specified listener from the current listener list
	 * @param listener the listener to remove
	 * @return true if the listener was found and removed
	 */
	public boolean remove(ServerListenerConfig listener)
	{
		return listenersList.remove(listener);
	}

	/**
	 * Adds a ServerListener object to the current list if the baseClass hasn't otherwise been specified
	 * @param listener to attempt to add to the list
	 * @return true if the listener was added or already existed in the list
	 */
	public boolean add(ServerListenerConfig listener)
	{
		if (listenersList.contains(listener))
			return true;
		else
			return listenersList.add(listener);
	}
	
	@Override 
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		return isValid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	/**
	 * Loads the list of Listeners defined in the contained file and orders them by position
	 * @return true if the loading was successful, false if otherwise
	 */
	public boolean loadObject()
	{
		boolean retVal = super.loadObject();
		
		int count = 0;
		for(ServerListenerConfig listener : listenersList)
			listener.setOrder(count++);
		
		Collections.sort(listenersList);
			
		return retVal;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// make sure the listeners are sorted so they are saved in order
		Collections.sort(listenersList);
		
		return super.saveObject();
	}

	/**
	 * Retrieve the ServerListeners ordered list from the REST interface
	 * 
	 * @param security
	 *            the credentials to use for on the REST interface
	 * @return the populated ServerListenersConfig object, or null if not loadable
	 */
	public static ServerListenersConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerListenersConfig) ConfigBase.getObjectFromREST(getUrl(ServerListenersConfig.class), ServerListenersConfig.class, security);
	}
}
