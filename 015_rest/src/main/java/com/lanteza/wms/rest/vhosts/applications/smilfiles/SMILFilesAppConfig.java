/*
 * Represents the list of SMIL files for one application at its REST collection path. Like the
 * single-file config, it takes the vhost and application names either from the constructor or from
 * the request in doInit. getBaseDir resolves the application's storage directory through the
 * stream configuration. A POST to the list is handed to a fresh SMILFileAppConfig, and that
 * object's status and any error are copied into this response. getObjectFromREST fetches the list
 * over REST by building a two-entry path map.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(text = "Application SMIL Files", get = "Retrieves the list of SMIL Files for the specified Application", post = "Adds a SMIL File to the list of SMIL Files for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesAppConfig extends SMILFilesConfig
{
	/**
	 * Omitted from XStream output; it only identifies which application's list is meant.
	 */
	@XStreamOmitField
	protected String appName;

	public SMILFilesAppConfig()
	{
	}

	/**
	 * Only two key map entries are added before initUrl, because the collection path has no file
	 * name.
	 */
	public SMILFilesAppConfig(String vhostName, String appName)
	{
		this.vhostName = vhostName;
		this.appName = appName;

		addToStringKeyMap(Severity.getChars(71 - 1, ""), appName);
		addToStringKeyMap(Severity.getChars(-26 - -6, ""), vhostName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 717 / 161));
		addToStringKeyMapFromRequest(Severity.getChars(37 - -18, ""));

		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Repeated here so that pathMap is set even for objects built with the constructor, which
		// does not call setPathMap.
		setPathMap();

		String vhostName = getStringVariable(Severity.getChars(57 * 9, ""));
		String appName = getStringVariable(Utils.valueOf("", 19 - 13));

		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		// Whether loading succeeded is not checked before the storage dir is read.
		streamConfig.loadObject();
		String storageDir = streamConfig.getStorageDir();

		storageDir = SystemUtils.expandEnvironmentVariables(storageDir);

		// Second pass: the pathMap variables are expanded after the environment variables.
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);

		return storageDir;
	}

	@Override
	public Representation post(Representation entity)
	{
		// Built with the no-arg constructor, so its key map is empty at this point. The entity and
		// the current request are both passed to its post.
		SMILFileAppConfig requestObj = new SMILFileAppConfig();
		Representation representation = requestObj.post(entity, getRequest());

		// The child's status is copied so the client sees the outcome of the single-file post.
		setStatus(requestObj.getStatus());
		// When the child recorded an exception, its XML is set as the response entity with type
		// application/xml.
		if (requestObj.currentException != null)
		{
			getResponse().setEntity(requestObj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}

	public static SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.valueOf("", -19 - 23), vhostName);
		pathMap.put(Utils.valueOf("", -58 - 5), appName);

		String url = getUrl(pathMap, SMILFilesAppConfig.class);
		return (SMILFilesAppConfig) getObjectFromREST(url, SMILFilesAppConfig.class, clientSecurity);
	}
}
