/*
 * Represents one host port of a virtual host as a REST resource whose fields are read from and
 * written to a vhost XML file through XPath paths keyed by a portname placeholder. The
 * constructors and doInit fill the key map used to resolve URLs and placeholders, and
 * getObjectFromREST builds that URL and fetches a populated instance. After loading, sslEnable is
 * derived from the keystore path. On write, updateXML runs the base update and then may remove a
 * node when SSL is off, or rebuild a missing host port from a default template node before running
 * the update again.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(
		text = "VHost HostPort",
		get = "Retrieves the HostPort for the specifed vhost and port"
	)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}",
		restVerbs = "GET",
		xmlFilename = "VHost.xml"
	)
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase
{
	/**
	 * Kept out of XStream output; only the two-argument constructor sets it.
	 */
	@XStreamOmitField
	protected String vhostName;	
	/**
	 * Kept out of XStream output and only reached through its accessors in this class.
	 */
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Bound both to the portname path variable and to the Name text of the matching HostPort, so
	 * the URL segment selects which XML entry every other field reads.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	@WMSPathVariable(name = "portname", description="The port name")
	protected String name;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String ipAddress;

	/**
	 * Has no XPath binding: loadXMLNode derives it, and updateXML reads it to decide whether to
	 * remove a node.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	
	/**
	 * The JSON name ("ssl") differs from the XStream alias (SSLCipherSuites), so clients and XML
	 * output use different keys for this list.
	 */
	@JsonProperty("ssl")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	
	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;
	
	/**
	 * Gives type a preset value and registers one key-map field before any data is loaded.
	 */
	public HostPortConfig()
	{
		type = Severity.getChars(12 - -22, "");
		addFieldForKeyMap(Utils.valueOf("", 453 / 151), "");
	}

	/**
	 * Stores both names, puts them in the string key map, and calls initUrl only once both entries
	 * are present.
	 */
	public HostPortConfig(String vhostName, String portName)
	{
		type = Utils.valueOf("", 108 - 25);
		addFieldForKeyMap(Severity.getChars(741 / 161, ""), "");
		this.vhostName = vhostName;
		this.name = portName;
		addToStringKeyMap(Utils.valueOf("", 5 * 43), name);
		addToStringKeyMap(Utils.valueOf("", 114 + 113), vhostName);
		initUrl();
	}

	/**
	 * The base init runs first; after it, two request values are copied into the string key map
	 * for later placeholder resolution.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 39 - -31));
		addToStringKeyMapFromRequest(Severity.getChars(77 - 32, ""));
	}
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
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

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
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

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}


	public String getFilename()
	{
		// Finds the vhost directory from a resolved string variable, then joins it, a separator
		// and the configured XML filename.
		String prefix = VHostsConfig.getVHostDir(getStringVariable(Utils.valueOf("", 595 / 164)));		
		return prefix + Severity.getChars(11 * 47, "") + getXMLFilename();
	}

	public static HostPortConfig getObjectFromREST(String vhostName, String portName, WMSClientSecurity security)
	{
		// The keys map supplies the placeholder values that getUrl substitutes into the class's
		// REST location.
		Map<String, String> keys = new HashMap<String, String>();
		keys.put(Utils.valueOf("", 1214 / 218), vhostName);
		keys.put(Utils.valueOf("", 4 - -21), portName);
		String url = getUrl(keys, HostPortConfig.class);
		HostPortConfig item = (HostPortConfig) getObjectFromREST(url, HostPortConfig.class, security);
		return item;
	}

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean loadXMLNode(Node sourceNode, String filename)
	{
		// sslEnable is only recomputed when the base load succeeds; a failed load leaves the
		// previous value and returns false.
		boolean rc = super.loadXMLNode(sourceNode, filename);
		// Example: a keystore path of "" or null gives false, and "conf/ks.jks" gives true.
		if (rc)
			setSslEnable(sslKeyStorePath != null && !sslKeyStorePath.isEmpty());

		return rc;
	}

	@Override
	protected boolean updateXML(Document document)
	{
		// Every extra step depends on the base update succeeding, and the returned value is always
		// the base result.
		boolean rc = super.updateXML(document);
		
		if (rc)
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			Element ele = document.getDocumentElement();

			// With SSL off, the node found by a name-based expression is removed from the
			// document, if such a node exists.
			if (!sslEnable)
			{
				try {
					XPathExpression expr = xPath.compile(resolveVariables(Utils.valueOf("", 35 * 39) + name + Severity.getChars(123 + 34, "")));
					Node node = (Node)expr.evaluate(ele, XPathConstants.NODE);
					if (node != null)
					{
						Node parentNode = node.getParentNode();
						// A whitespace-only text node just before the removed element is also
						// removed, so no blank indentation line is left behind.
						Node prevNode = node.getPreviousSibling();
						if (prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE && prevNode.getNodeValue().trim().length() == 0)
							parentNode.removeChild(prevNode);
						parentNode.removeChild(node);
					}
				} catch (XPathExpressionException e) {
					// An invalid expression is logged and skipped, and the host port check below
					// still runs.
					logException(Severity.getChars(898 / 136, ""), e);
				}
			}
			
			try {
				XPathExpression expr = xPath.compile(resolveVariables(Utils.valueOf("", 59 - 37) + name + Utils.valueOf("", -4 - -64)));
				Node hostPortNode = (Node)expr.evaluate(ele, XPathConstants.NODE);
				// Only when the lookup finds nothing is a default template used to rebuild the
				// entry.
				if (hostPortNode == null)
				{
					Node node = loadDefaultHostPortNode(type);
					if (node != null)
					{
						// Replacement happens only if this second lookup finds an existing node;
						// otherwise the document is left as the base update wrote it.
						expr = xPath.compile(resolveVariables(Utils.valueOf("", 3 * 23) + name + Severity.getChars(37 * 43, "")));
						Node oldNode = (Node)expr.evaluate(ele, XPathConstants.NODE);
						if (oldNode != null)
						{
							Node parentNode = oldNode.getParentNode();
							parentNode.removeChild(oldNode);
							
							// The template belongs to another Document, so it is deep-cloned and
							// adopted first; inserting a foreign node raises WRONG_DOCUMENT_ERR,
							// and cloning leaves the template untouched.
							node = document.adoptNode(node.cloneNode(true));
							
							Node nameNode = document.createElement(Severity.getChars(-52 - -20, ""));
							nameNode.appendChild(document.createTextNode(name));
							
							Node ipAddressNode = document.createElement(Severity.getChars(-11 - 51, ""));
							ipAddressNode.appendChild(document.createTextNode(ipAddress));

							Node portNode = document.createElement(Severity.getChars(741 / 154, ""));
							portNode.appendChild(document.createTextNode(port));

							// Each insert goes before the current first child, so the final order
							// is nameNode, portNode, ipAddressNode, then the template's own
							// children.
							node.insertBefore(ipAddressNode, node.getFirstChild());
							node.insertBefore(portNode, node.getFirstChild());
							node.insertBefore(nameNode, node.getFirstChild());
							// The rebuilt node is appended at the end of the parent, not at the
							// removed node's old position.
							parentNode.appendChild(node);
							
							// Runs the whole update again on the changed document so the annotated
							// fields are written into the new node; its return value is ignored.
							updateXML(document);
						}
					}					
				}
			} catch (XPathExpressionException e) {
				logException(Severity.getChars(25 * 27, ""), e);
			}
		}
		
		return rc;
	}

	// Loads the default HostPort node for the given type, without its SSL configuration
	private final Node loadDefaultHostPortNode(String type)
	{
		Node defaultNode = null;
		// The path is built from an inherited base-path field, so a file on disk takes precedence
		// over the bundled resource.
		String filePath = wowzaBasePath + Severity.getChars(124 - 67, "") + Utils.valueOf("", 45 + 55);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// Turns off external general and parameter entities; if the parser rejects a feature,
			// the error is dropped and parsing goes ahead with the default settings.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {}

		try
		{
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = null;
			
			boolean xmlFound = false;
			
			File xmlFile = new File(filePath);
			if (!xmlFound && xmlFile.exists()) 
			{
				try 
				{
					// A parse failure is swallowed, leaving xmlFound false so the bundled resource
					// is tried next.
					doc = builder.parse(filePath);
					xmlFound = true;
				}
				catch(Exception e) {}

				if (xmlFound)
					log.info(Severity.getChars(48 - 50, ""));
			}

			if (!xmlFound)
			{
				try 
				{
					// Fallback used when the file is missing or fails to parse.
					doc = getDocumentFromResouce(Utils.valueOf("", 334 / 67));
					xmlFound = true;
				}
				catch (Exception e) {
					logException(Severity.getChars(57 - -8, ""), e);
				}
			}

			// When neither source loads, only a warning is logged and the method returns null.
			if (!xmlFound)
			{
				log.warn(Utils.valueOf("", 724 / 129));
			}
			else
			{
				
				XPath xPath = XPathFactory.newInstance().newXPath();
				Element ele = doc.getDocumentElement();

				XPathExpression expr = xPath.compile(resolveVariables(Severity.getChars(122 - 84, "") + type + Utils.valueOf("", 5 + 22)));
				// Selects the template node matching the requested type; a type with no match
				// yields null.
				defaultNode = (Node)expr.evaluate(ele, XPathConstants.NODE);

				// This removal changes the loaded document, so if the removed node lies under
				// defaultNode, the node returned no longer contains it.
				expr = xPath.compile(resolveVariables(Severity.getChars(31 * 31, "") + type + Severity.getChars(-24 - -32, "")));
				Node n = (Node)expr.evaluate(ele, XPathConstants.NODE);
				if (n != null)
				{
					Node parentNode = n.getParentNode();
					parentNode.removeChild(n);
				}

			}
		}
		catch (ParserConfigurationException e)
		{
			logException(Severity.getChars(101 - 67, ""), e);
		}
		catch (XPathExpressionException e)
		{
			logException(Utils.valueOf("", 461 / 102), e);
		}

		// Null on every failure path, including parser or XPath errors, which updateXML treats as
		// having no template.
		return defaultNode;
	}

	
}
