/*
 * Serves the list of servers as a REST resource. loadObject creates one ServerConfig, loads it and
 * appends it to the shared list. Each call adds one more entry and never clears the list, so
 * calling it twice yields two entries. post hands the request body to a fresh ServerConfig and
 * relays that object's status and any recorded error to this resource's response.
 * getObjectFromREST fetches the same resource remotely, using the URL registered for this class.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Server")
@WMSDescription(text="Servers Configuration", 
		get="Retrieves the list of Servers")
@WMSConfig(restLocation="/v2/servers", 
		restVerbs="GET", 
		xmlFilename="Server.xml")
public class ServersConfig extends ConfigBase
{
	/**
	 * Implicit XStream items are written straight into the parent element with no wrapper. The
	 * list starts non-null so loadObject can append without a check.
	 */
	@JsonProperty("servers")
	@XStreamImplicit(itemFieldName="Servers")
	private List<ServerConfig> servers = new ArrayList<ServerConfig>();
	
	public ServersConfig()
	{
		super();
		initUrl();
	}
	
	public List<ServerConfig> getServers()
	{
		return servers;
	}

	public void setServers(List<ServerConfig> servers)
	{
		this.servers = servers;
	}

	@Override
	public boolean loadObject()
	{
		// The child's own load result is ignored, and this method reports true regardless.
		ServerConfig server = new ServerConfig();
		server.loadObject();
		
		servers.add(server);
		
		return true;
	}

	@Override
	public Representation post(Representation rep)
	{
		ServerConfig serverConfig = new ServerConfig();
		// The new ServerConfig does the real work with this resource's request. The status is
		// always copied back, but an error XML body is set only when the child recorded an
		// exception.
		Representation retRep = serverConfig.post(rep, getRequest());
		setStatus(serverConfig.getStatus());
		if (serverConfig.currentException != null)
			getResponse().setEntity(serverConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return retRep;
	}
	
	/**
	 * Retrieve the Server configurations from a remote REST interface
	 * 
	 * @param security
	 *            the credentials to use for accessing a secure interface or null to not use
	 * @return list of servers found on the remote server
	 */
	public static ServersConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServersConfig)ConfigBase.getObjectFromREST(getUrl(ServersConfig.class), ServersConfig.class, security);
	}
}
