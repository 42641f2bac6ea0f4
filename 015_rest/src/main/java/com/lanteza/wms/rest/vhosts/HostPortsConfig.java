/*
 * Lists the host ports of one vhost by reading their names directly from the vhost's XML file and
 * returns them as name and URL pairs for a read-only REST resource. The names are loaded once per
 * instance into hostportNames by loadHostportNames, called from the constructor or from doInit.
 * loadObject then rebuilds hostports from those names. If the file is absent or parsing fails, the
 * name list is left empty or partial rather than raising an error.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost HostPorts", get = "Retrieves the list of server HostPorts for the specified vhost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase
{
    @XStreamOmitField
    protected String vhostName;
    
    /**
     * Serialised listing; loadObject clears and rebuilds it on each call.
     */
    @JsonProperty("hostports")
    @XStreamImplicit(itemFieldName = "Hostport")
    private List<ShortObject> hostports = new ArrayList<ShortObject>();

    /**
     * null means not loaded yet; loadHostportNames replaces it with a new list.
     */
    @XStreamOmitField
    private List<String> hostportNames = null;

    public HostPortsConfig()
    {
        super();
    }
    
    public HostPortsConfig(String vhostName)
    {
        super();
        this.vhostName = vhostName;
        this.addToStringKeyMap(Utils.valueOf("", 10 - -25),vhostName);
        // Built from HostPortConfig's location rather than this class's; loadObject appends each
        // port name to it with no separator added.
        this.restURI = getUrl(this.stringKeyMap, HostPortConfig.class);
        // Always true in a fresh instance, so names are read at construction.
        if (hostportNames == null)
        	loadHostportNames();
    }

    public List<ShortObject> getHostports2()
    {
        return this.hostports;
    }

    public void setHostports2(List<ShortObject> hostports)
    {
        this.hostports = hostports;
    }
    
    /**
     * Returns the raw names, which are still null if neither the two-arg constructor nor doInit
     * has run.
     */
    public List<String> getHostports()
    {
        return this.hostportNames;
    }

    public void setHostports(List<String> hostports)
    {
        this.hostportNames = hostports;
    }
    
    protected void doInit() throws ResourceException
    {
        super.doInit();
        // Copies the vhost key from the request before loading, so instances the framework creates
        // have names before loadObject.
        this.addToStringKeyMapFromRequest(com.lanteza.wms.rest.Utils.valueOf("", 530 / 140));
    	if (this.hostportNames == null)
    		loadHostportNames();
    }
    
    public boolean loadObject()
    {
        boolean result = true;
        // Clearing first keeps a repeated load from duplicating entries.
        this.hostports.clear();
    	if (this.hostportNames == null)
    		loadHostportNames();
    	for (String name : this.hostportNames)
        {
        	ShortObject shortObject = new ShortObject(name, restURI+""+name);
            this.hostports.add(shortObject);
        }
        return result;
    }
    
    private final void loadHostportNames() 
    {
    	// Falls back to the request variables when no vhost name was passed in.
    	if (this.vhostName == null)
    		this.vhostName = (String) getStringVariable(Severity.getChars(61 * 37, ""));
    	
    	hostportNames = new ArrayList<String>();

    	try
    	{
    		// External entities are switched off and entity references left unexpanded while the
    		// file is parsed.
    		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		dbFactory.setExpandEntityReferences(false);
    		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    		Document doc = null;

    		String vhostDir = VHostsConfig.getVHostDir(this.vhostName);
    		String strFilename = vhostDir+Severity.getChars(11 - -15, "")+Severity.getChars(167/36, "");

    		File fileXML = new File(strFilename);
    		// A missing file leaves the list empty without logging anything.
    		if (fileXML.exists())
    		{
    			doc = dBuilder.parse(strFilename);
    			if (doc != null)
    			{
    				XPath xpath = XPathFactory.newInstance().newXPath();

    				Element xpathContext = doc.getDocumentElement();
    				NodeList nodes = (NodeList)xpath.compile(Severity.getChars(51 * 23, "")).evaluate(xpathContext,XPathConstants.NODESET);
    				
    				for (int i = 0; i < nodes.getLength(); i ++)
    				{
    					// The inner expression is evaluated relative to each matched node; nodes
    					// where it finds nothing are skipped.
    					Node node = (Node)xpath.compile(Utils.valueOf("", 362/58)).evaluate(nodes.item(i),XPathConstants.NODE);
    					if (node != null)
    					{
    						String value = node.getNodeValue();
    						hostportNames.add(value);
    					}
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		// Any exception is logged and swallowed; names added before the failure stay in the
    		// list.
    		ConfigBase.log.warn(Utils.valueOf("", 372 / 115), e);
    	}
    }
}
