/*
 * Reads a vhost's startup stream XML file and builds one StartupStreamConfig for each entry that
 * has a stream name and a two-part application value; that list is returned for GET, and POST is
 * handed to a new StartupStreamConfig. The vhost name comes from the constructor or, for requests,
 * from doInit copying it from the request. getBaseDir reads it back and stores it in vhostName,
 * and loadXMLNode passes that field to each child. Each child loads from the same XML node using
 * its own key values, and its URI is prefixed with the server part of this object's restURI.
 */
package com.lanteza.wms.rest.vhosts.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)

@XStreamAlias("StartupStreams")

@WMSDescription( text="VHost Startup Streams", get = "Retrieves the list of Startup Streams for the specified VHost", post = "Adds a Startup Stream to the list of Startup Streams for the specified VHost")

@WMSConfig(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/startupstreams",
	restVerbs = "GET,POST",
	xmlFilename = "StartupStreams.xml"
)

public class StartupStreamsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Stays null until loadXMLNode finds its first valid entry, so readers must allow for null, as
	 * StartupStreamConfig.exists does.
	 */
	@JsonProperty("Streams")
	@XStreamAlias("Streams")
	protected List<StartupStreamConfig> streams;

	/**
	 * No-argument form used for requests; it only registers the vhost field mapping.
	 */
	public StartupStreamsConfig()
	{
		String vhostNameField = Utils.valueOf("", -39 - (-7));
		this.addFieldForKeyMap(vhostNameField, vhostNameField);
	}
	
	/**
	 * Stores the vhost name in the key map before initUrl, then registers the field mapping.
	 */
	public StartupStreamsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.valueOf("", -63 - 15), vhostName);
		String vhostNameField = Utils.valueOf("", 35 - -28);
		addFieldForKeyMap(vhostNameField, vhostNameField);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialization and copies one request value into the key map.
		addToStringKeyMapFromRequest(Severity.getChars(21 * 23, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public List<StartupStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<StartupStreamConfig> streams)
	{
		this.streams = streams;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	protected String getBaseDir() {
		// Reassigns vhostName from the key map on every call.
		vhostName = getStringVariable(Utils.valueOf("", 127 + 100));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
        return baseDir + Severity.getChars(29 * 35, "");
	}
	
	@Override
	public String getFilename() {
		return getBaseDir()+""+getXMLFilename();
	}
	
	@Override
	public boolean loadXMLNode(Node xmlNode, String filename)
	{		
		// The method returns this base result; XPath failures below are only logged and do not
		// change it.
		boolean loaded = super.loadXMLNode(xmlNode, filename);
		
		try
		{			
			XPath xpath = XPathFactory.newInstance().newXPath();
			// The path to the entry nodes has its key-map placeholders resolved before it is
			// compiled.
			String streamNodesPath = resolveVariables(Severity.getChars(7 + 61, ""));
			XPathExpression streamNodesPathExpression;
			streamNodesPathExpression = xpath.compile(streamNodesPath);
			Object result = streamNodesPathExpression.evaluate(xmlNode, XPathConstants.NODESET);
			NodeList streamNodes = (NodeList) result;
			
			for (int i = 0; i < streamNodes.getLength(); i++) {
				String streamName = null;
				String applicationInstance = null;
				Node n = streamNodes.item(i);
				
				XPathExpression streamNamePathExpression;
				// Both per-entry expressions are compiled again on each pass of the loop and
				// evaluated relative to the current entry node.
				streamNamePathExpression = xpath.compile(Severity.getChars(367/97, ""));
				Node streamNameNode = (Node) streamNamePathExpression.evaluate(n, XPathConstants.NODE);
				if (streamNameNode != null)
					streamName = streamNameNode.getNodeValue();
				
				XPathExpression applicationInstancePathExpression;
				applicationInstancePathExpression = xpath.compile(Utils.valueOf("", 3 * 33));
				Node applicationInstanceNode = (Node) applicationInstancePathExpression.evaluate(n, XPathConstants.NODE);
				if (applicationInstanceNode != null)
					applicationInstance = applicationInstanceNode.getNodeValue();
				
				// Entries lacking either value, or whose combined value does not split into
				// exactly two parts, are skipped without any message.
				if (streamName != null && applicationInstance != null)
				{
					String[] parts = applicationInstance.split("");
					if (parts.length == 2)
					{
						StartupStreamConfig startupStream = new StartupStreamConfig(vhostName, parts[0], parts[1], streamName);
						// The child loads from the whole document node rather than the entry n;
						// its own XPath expressions pick out its entry by stream name and
						// application.
						startupStream.loadXMLNode(xmlNode, filename);
						// Prepends the server part of this object's restURI to the child's own
						// URI.
						startupStream.setRestURI(getServerFromUri(restURI)+startupStream.getRestURI());
						
						// The list is created lazily, so with no valid entries streams stays null;
						// calling load again appends to any existing list.
						if (streams == null)
							streams = new ArrayList<StartupStreamConfig>();
		
						streams.add(startupStream);
					}
				}
			}
		} catch (XPathExpressionException e) {
			// A bad expression is logged together with the file name, and the entries collected so
			// far are kept.
			log.warn(Utils.valueOf("", 396/125) + filename, e);
		}

		return loaded;
	}
	
	@Override
	public Representation post(Representation entity) {

		// A fresh StartupStreamConfig handles the POST, and its status, plus its XML error body
		// when one is set, are copied onto this response.
		StartupStreamConfig createObject = new StartupStreamConfig();
		Representation rtn = createObject.post(entity, getRequest());
		setStatus(createObject.getStatus());
		if (createObject.currentException != null)
			getResponse().setEntity(createObject.currentException.getXML(), MediaType.APPLICATION_XML);

		
		return rtn;
	}
	
	static public StartupStreamsConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// Client-side helper that builds the URL from one key and the vhost name, then fetches the
		// list over REST.
		return (StartupStreamsConfig)getObjectFromREST(getUrl(Utils.valueOf("", 37 - 29), vhostName, StartupStreamsConfig.class), StartupStreamsConfig.class, security);
	}
	

}
