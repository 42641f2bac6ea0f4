/*
 * Exposes one vhost host port's SSL settings as a REST resource at the annotated location, reading
 * and writing them in the vhost's XML file. Each field with a WMSXMLVariable is bound by its XPath
 * to the HostPort whose Name matches the portname path variable, and is serialized under its JSON
 * property and XStream alias. The constructor registers the names in the string key map, and
 * doInit takes them from the request instead. getFilename later reads one of those variables back
 * through getStringVariable to locate the vhost directory. Loading and saving defer to ConfigBase,
 * and loading also clears restURI.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias(value = "SSL")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost SSL", get = "Retrieves the SSL configuration for the specified vhost and port", put = "Updates the SSL configuration for the specified vhost and port")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/ssl", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class SSLConfig extends ConfigBase
{
    /**
     * Left out of XStream output; in the code shown it is set only by the two-argument
     * constructor.
     */
    @XStreamOmitField
    protected String vhostName;
    
    /**
     * Bound to the portname path variable and left out of XStream output; JsonAutoDetect NONE
     * limits JSON to fields marked JsonProperty, so this name is not serialized as JSON either.
     */
    @WMSPathVariable(name = "portname", description = "The port name")
    @XStreamOmitField
    public String name;

	/**
	 * Unlike the fields below it has no XPath mapping, and it starts as false.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias(value = "SSLEnable")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@XStreamAlias(value = "SSLKeyStorePath")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;

	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias(value = "SSLKeyStorePassword")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;

	@JsonProperty("sslKeyStoreType")
	@XStreamAlias(value = "SSLKeyStoreType")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;

	@JsonProperty("sslProtocol")
	@XStreamAlias(value = "SSLProtocol")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;

	@JsonProperty("sslAlgorithm")
	@XStreamAlias(value = "SSLAlgorithm")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;

	/**
	 * Holds the cipher suite list, which is sslCipherSuites in JSON and CipherSuites under the
	 * port's SSLConfig element in XML.
	 */
	@JsonProperty("sslCipherSuites")
	@XStreamAlias(value = "SSLCipherSuites")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;

	@JsonProperty("sslProtocols")
	@XStreamAlias(value = "SSLProtocols")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	/**
	 * Leaves both names and the key map unset; doInit later adds keys taken from the request.
	 */
	public SSLConfig()
	{
	}

	public SSLConfig(String vhostName, String name)
	{
	    this.vhostName = vhostName;
	    this.name = name;
	    // The port name and then the vhost name go into the string key map before initUrl runs.
	    this.addToStringKeyMap(Utils.valueOf("", 23 * 59), name);
	    this.addToStringKeyMap(Severity.getChars(1357 / 253, ""), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// Base initialisation runs first; then two values are copied from the incoming request
		// into the string key map.
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.getChars(424 / 92, ""));
		this.addToStringKeyMapFromRequest(Severity.getChars(1365 / 213, ""));	
	} 
	
	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl()
	{
		return ssl;
	}

	public void setSsl(List<String> ssl)
	{
		this.ssl = ssl;
	}

	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}

	@Override
    public String getFilename()
	{
		// The path is the directory that VHostsConfig.getVHostDir returns for a string variable
		// from the key map, then a fixed separator string, then the XML file name.
		String vhostConfigDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.getChars(27 * 33, "")));
		String filename = vhostConfigDir + Utils.valueOf("", -52 - -60) + getXMLFilename();
		return filename;
	}

	@Override
	public boolean loadObject()
	{
		boolean success = super.loadObject();
		// restURI is cleared after every load, whether or not the load succeeded; the base result
		// is returned unchanged.
		this.restURI = null;
		
		return success;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		WMSResponse response = super.saveObject();
		if (response.isSuccess())
		{
		}
		return response;
	}
}
