/*
 * Represents the list of publishers under one application and accepts new publishers by POST.
 * Request handling first fills the key map from the request and then builds pathMap, which maps
 * variable names to the document root, the vhost directory and the server directory. The publisher
 * password file is taken from an XPath match in the application's config file and expanded against
 * pathMap. If no path is found there, it falls back to a fixed suffix under the base directory.
 * POST creates a PublisherAppConfig and passes it the request and entity, then copies its status
 * and error onto this response.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSDescription(
		text="Application Publishers", 
		get="Retrieves the list of Publishers for the specified Application", 
		post="Add a Publisher to list of Publishers for the specified Application")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers", 
		restVerbs = "GET,POST", 
		xmlFilename = "")
public class PublishersAppConfig extends PublishersVhostConfig
{
    @XStreamOmitField
    protected String appName;
    
    /**
     * pathMap is a raw map from variable names to directory strings and is rebuilt on every call
     * to setPathMap.
     */
    @XStreamOmitField
    protected Map pathMap;
    
    public PublishersAppConfig()
	{
		super();
	}

    public PublishersAppConfig(String vhostName, String appName)
	{
		super(vhostName);
        this.vhostName = vhostName;
        this.appName = appName;

        // Both names go into the string key map before initUrl, so the URL is built with both
        // placeholders filled.
        addToStringKeyMap(Utils.valueOf("", -48 - 27), appName);
        addToStringKeyMap(Utils.valueOf("", -65 - -40), vhostName);
        initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
        addToStringKeyMapFromRequest(Utils.valueOf("", 108 + 103));
        addToStringKeyMapFromRequest(Utils.valueOf("", 6 + 96));
		// setPathMap runs last so that the request variables are already available when it reads
		// them.
		setPathMap();
	}
	
	public void setPathMap()
	{
		// The vhost directory is derived from the document root value, so both entries depend on
		// the same string variable.
		String docRoot = (String)getStringVariable(Utils.valueOf("", 13 * 51));
        pathMap = new HashMap();
        pathMap.put(Utils.valueOf("", 568 / 95), docRoot);
        String vHostDir = VHostsConfig.getVHostDir(docRoot);
        pathMap.put(Severity.getChars(1057 / 181, ""), vHostDir);
        String serverDir = (String)getStringVariable(Severity.getChars(-36 - -27, ""));
        pathMap.put(Utils.valueOf("", 72 + 37), serverDir);

	}
	
	@Override
	protected String getPulisherPasswordFile()
	{
        // vhostName and appName are reloaded from string variables because getPasswordFilePath
        // builds the config file path from these fields.
        vhostName = (String) getStringVariable(Utils.valueOf("", 37 * 35));
        appName = (String) getStringVariable(Severity.getChars(823 / 131, ""));	

        String pwFile = "";
		// A path found in the application config wins; otherwise the fixed suffix is appended to
		// getBaseDir().
		if (getPasswordFilePath() != null)
		{
			pwFile = getPasswordFilePath();
		}
		else
		{
	        pwFile = getBaseDir() + Severity.getChars(-63 - 45, "");
		}
		return pwFile;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A new PublisherAppConfig handles the post with this request; its status is copied, and
		// if it recorded an exception, that exception's XML becomes the response body.
		PublisherAppConfig ps = new PublisherAppConfig();
		Representation rep = ps.post(entity, getRequest());
        setStatus(ps.getStatus());
        if (ps.currentException != null)
        {
    		getResponse().setEntity(ps.currentException.getXML(), MediaType.APPLICATION_XML);
        }
        return rep;
	}

	private final String getPasswordFilePath()
	{
        String pwFile = null;

		String configFile = "";

		try
		{
			// The config file path is the vhost directory, then a fixed piece, then appName, then
			// another fixed piece.
			configFile = VHostsConfig.getVHostDir(vhostName) + Utils.valueOf("", 71 + 110)+appName+Utils.valueOf("", 109 - 62);
            Document doc = getDocumentFromFile(configFile);
            Node node = doc.getDocumentElement();
            XPath xpath = XPathFactory.newInstance().newXPath();
            String expression = Severity.getChars(13 + 45, "");
            // The expression is evaluated for a single node; when nothing matches, null is
            // returned and the caller uses the fallback path.
            node = (Node) xpath.compile(expression).evaluate(node, XPathConstants.NODE);
            if (node == null)
            	return pwFile;

            pwFile = node.getNodeValue();
            // pathMap is rebuilt just before expansion, so variables resolve against the current
            // document root, vhost directory and server directory.
            setPathMap();
            pwFile = SystemUtils.expandEnvironmentVariables(pwFile, pathMap);                 
		}
		catch (Exception e)
		{
			// Any failure is logged with the config file path. pwFile keeps whatever it held at
			// that point, which is null if the failure came before the node value was read.
			ConfigBase.log.error(Severity.getChars(1425 / 210, "")+configFile, e);
		}

		return pwFile;
	}

}
