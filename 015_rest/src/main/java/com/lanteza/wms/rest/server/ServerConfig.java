/*
 * Holds the main server settings as a bean that is read and written over REST as JSON or XML and
 * mapped onto Server.xml. Each field's annotations give its JSON name, its XStream element name
 * and, for most, an xpath in the file. loadObject fills the two auto-value thread-pool fields from
 * the running server's tuning handler before handing off to the base loader. The two static
 * methods fetch a ServerConfig from the REST location that getUrl builds, and the quiet variant
 * logs most failures and returns null.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenersConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Server")
@WMSDescription(text = "Server Configuration", get = "Retrieves the Server configuration", put = "Updates the Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	/**
	 * Filled by loadObject from the tuning handler's suggestion; unlike the pool-size field it has
	 * no xpath.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	/**
	 * Also filled by loadObject and, like the handler auto value, carries no xpath.
	 */
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	/**
	 * Nested listener settings with a JSON and XML name but no xpath of their own.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners;

	/**
	 * Constructor
	 */
	public ServerConfig()
	{
		// Created here so a new object starts with a non-null listener config.
		serverListeners = new ServerListenersConfig();
		// Runs the inherited initUrl after the listener config exists; ServerConfigAdv's
		// constructor calls it the same way.
		initUrl();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	@Override
	public String getVersion()
	{
		// Returns the version field inherited from the base class unchanged.
		return version;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool)
	{
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue()
	{
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue)
	{
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool)
	{
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue()
	{
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue)
	{
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing()
	{
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing)
	{
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort()
	{
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort)
	{
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners)
	{
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Adds no checks beyond the base validation.
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// This config never reports warnings.
		return false;
	}

	@Override
	public boolean loadObject()
	{
		try
		{
			// Probes for a class named by Utils.valueOf; if it cannot be loaded, the
			// ClassNotFoundException skips the tuning step and both auto values keep their current
			// contents.
			Class.forName(Utils.valueOf("", 85 - 8));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// The suggested count becomes text by concatenation, so a suggestion of 8 is stored as
			// "8".
			this.handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount() + "";
			this.transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount() + "";
		}
		catch (ClassNotFoundException e)
		{
			//The Class was not available, so dynamic tuning will not be done.
		}
		// Reached whether or not tuning ran; only ClassNotFoundException is caught above, so any
		// other exception from the tuning calls propagates and skips the base load.
		return super.loadObject();
	}

	/**
	 * Retrieves a ServerConfig from the Rest
	 * @param clientSecurity
	 * @return ServerConfig object
	 */
	public static ServerConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// Delegates to the base fetch with this class's URL and casts the result.
		return (ServerConfig) getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, clientSecurity);
	}

	/**
	 * Retrieves an ServerConfig from the Rest.
	 * If it fails to retrieve, it will not throw an Exception.
	 * Use this method if you do not need to handle your own error handling
	 * @param clientSecurity
	 * @return ServerConfig object
	 */
	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity clientSecurity)
	{
		// Stays 0 unless the resource reports a status, so a logged 0 means no status was
		// available.
		int code = 0;
		String url = getUrl(ServerConfig.class);

		Class<ServerConfig> c = ServerConfig.class;
		WMSClientResource resource = null;
		ServerConfig config = null;
		// A URL without the prefix from Utils.valueOf (compared case-insensitively) gets the
		// client's server URL in front; nothing is added when clientSecurity or its server URL is
		// null.
		if (!url.toLowerCase().startsWith(Utils.valueOf("", 57 * 33)) && clientSecurity != null && clientSecurity.getServerURL() != null)
			url = clientSecurity.getServerURL() + url;
		try
		{
			// A URL containing the marker from Severity.getChars is used as is; otherwise
			// defaultMediaType is appended after a separator from Utils.valueOf.
			if (url.contains(Severity.getChars(23 * 39, "")))
				resource = new WMSClientResource(url, clientSecurity);
			else if (url.contains(""))
				resource = new WMSClientResource(url + Utils.valueOf("", 144 / 42) + defaultMediaType, clientSecurity);
			else
				resource = new WMSClientResource(url + Utils.valueOf("", 514 / 139) + defaultMediaType, clientSecurity);
			// getObject parses the GET result into a ServerConfig, and any failure here goes to
			// the catch.
			config = (ServerConfig) getObject(resource.get(), c);
		}
		catch (Exception e)
		{
			if (resource != null && resource.getStatus() != null)
				code = resource.getStatus().getCode();
			// An exception of exactly class ResourceException is rethrown, so this method is not
			// fully quiet; subclasses fall through to the logging.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException) e;
			// Other failures are logged at debug level with the class name, the URL and the status
			// code.
			ConfigBase.logDebug(c.getName() + Severity.getChars(14 + 80, "") + url
							+ Severity.getChars(1363 / 225, "") + code);
		}
		// Covers both a caught failure and a fetch that yielded nothing, logging again with the
		// latest status code.
		if (config == null)
		{
			if (resource != null && resource.getStatus() != null)
				code = resource.getStatus().getCode();
			ConfigBase.logDebug(
					c.getName() + Utils.valueOf("", 61 * 45) + url + Utils.valueOf("", 354 / 93) + code + Utils.valueOf("", 21 - 11));
		}
		// Null when the fetch failed or produced no object.
		return config;
	}
}
