/*
 * Holds the advanced server settings served at the adv REST location and stored in Server.xml. JMX
 * remote and license proxy fields are hidden from XStream and are described instead by
 * WMSXMLAdvSetting section and name, each tied to an xpath or to a named property under
 * /Root/Server. The server listener list is the only field exposed to JSON, mapped as an XML list
 * keyed by each listener's BaseClass. subConstructor installs the paths for undocumented
 * properties, and the static methods fetch the object over REST, optionally with a URL suffix.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Jackson auto-detection is off, so only serverListeners reaches JSON.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerAdv")
@WMSDescription(text = "Advanced Server configuration", get = "Retrieves the advanced Server configuration", put = "Updates the advanced Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/adv", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfigAdv extends ConfigBaseAdv
{
	/**
	 * XStreamOmitField keeps the JMX settings out of XStream output, leaving only their
	 * advanced-setting and xpath annotations to describe them.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "enable")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiServerHostName")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiConnectionPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
	protected int rmiConnectionPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "authenticate")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiRegistryPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "passwordFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "accessFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "sslSecure")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
	protected boolean jmxSLLSecure;

	/**
	 * License proxy values are stored as properties under /Root/Server rather than as xpath text,
	 * and this one declares an empty-string default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyAddress", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyAddress")
	protected String licenseServerProxyAddress;

	/**
	 * Declares a default of 8080.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPort", hasDefault = true, defaultInt = 8080)
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPort")
	protected int licenseServerProxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyUsername", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyUsername")
	protected String licenseServerProxyUsername;

	/**
	 * Declares an empty-string default, like the address and username.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPassword", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPassword")
	protected String licenseServerProxyPassword;

	/**
	 * Entries are matched by the BaseClass text under each ServerListener, reported under the key
	 * name baseclass.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners;

	/**
	 * Constructor
	 */
	public ServerConfigAdv()
	{
		// Unlike ServerConfig, this constructor does not create the listener list.
		initUrl();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.ConfigBaseAdv#subConstructor(boolean)
	 */
	@Override
	protected void subConstructor(boolean isServer)
	{
		// The base setup runs first, then its pathsForUndocumentedProperties is replaced by a
		// fresh list, so any entries the base added are dropped.
		super.subConstructor(isServer);
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		// Three paths are registered, each named by Utils.valueOf.
		super.pathsForUndocumentedProperties.add(Utils.valueOf("", 60 - -10));
		super.pathsForUndocumentedProperties.add(Utils.valueOf("", 1646 / 245));
		super.pathsForUndocumentedProperties.add(Utils.valueOf("", 9 * 61));
	}

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.ConfigBaseAdv#hasWarnings()
	 */
	@Override
	public boolean hasWarnings()
	{
		// Adds nothing to the base warning check.
		return super.hasWarnings();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.ConfigBaseAdv#isValid(javax.validation.ConstraintValidatorContext)
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Adds nothing to the base validation.
		return super.isValid(context);
	}

	/**
	 * Retrieves a ServerConfigAdv from the Rest
	 * @param clientSecurity
	 * @return ServerConfigAdv object
	 */
	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// Fetches from the class URL with no suffix.
		return (ServerConfigAdv) getObjectFromREST(getUrl(ServerConfigAdv.class), ServerConfigAdv.class, clientSecurity);
	}

	/**
	 * Retrieves a ServerConfigAdv from the Rest
	 * @param sextension - The extension to the ServerConfigAdv REST call
	 * @param clientSecurity
	 * @return ServerConfigAdv object
	 */
	public static ServerConfigAdv getObjectFromREST(String sextension, WMSClientSecurity clientSecurity)
	{
		String surl = getUrl(ServerConfigAdv.class);
		// A null or empty extension leaves the URL unchanged; otherwise it is appended with no
		// separator added, so a caller passing "/x" gets the base URL followed directly by "/x".
		if (sextension != null && !sextension.isEmpty())
			surl += sextension;
		return (ServerConfigAdv) getObjectFromREST(surl, ServerConfigAdv.class, clientSecurity);
	}
}
