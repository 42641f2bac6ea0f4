/*
 * Represents the list of SDP files for one application at its REST collection path. The vhost and
 * application names reach it through the constructor or, when it serves a request, through doInit.
 * getBaseDir turns them into the application's storage directory via the stream configuration. A
 * POST is handed to a new SDPFileAppConfig, and that object's status and any error XML are copied
 * onto this response. getObjectFromREST fetches the list over REST from a two-entry path map.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.sdpfiles.SDPFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSDescription(text = "Application SDP Files", get = "Retrieves the list of SDP Files for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles", restVerbs = "GET", xmlFilename = "")
public class SDPFilesAppConfig extends SDPFilesConfig
{
	/**
	 * Omitted from XStream output; it only selects the application.
	 */
	@XStreamOmitField
	protected String appName;

	public SDPFilesAppConfig()
	{
	}

	/**
	 * No file name is involved, so only two key map entries are added before initUrl.
	 */
	public SDPFilesAppConfig(String vhostName, String appName)
	{
		this.vhostName = vhostName;
		this.appName = appName;

		addToStringKeyMap(Utils.valueOf("", 70 + 1), appName);
		addToStringKeyMap(Utils.valueOf("", 27 - -59), vhostName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 882 / 198));
		addToStringKeyMapFromRequest(Utils.valueOf("", 55 * 61));

		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Recomputed here because the constructor never calls setPathMap.
		setPathMap();

		String vhostName = getStringVariable(Severity.getChars(104 + 120, ""));
		String appName = getStringVariable(Severity.getChars(304 / 50, ""));

		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		// A failed load is not checked; getStorageDir is read regardless.
		streamConfig.loadObject();
		String storageDir = streamConfig.getStorageDir();

		storageDir = SystemUtils.expandEnvironmentVariables(storageDir);

		// Second pass: variables from pathMap are expanded after the environment variables.
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);

		return storageDir;
	}

	@Override
	public Representation post(Representation entity)
	{
		// The no-arg constructor leaves its key map empty; the entity and the current request are
		// passed to its post.
		SDPFileAppConfig requestObj = new SDPFileAppConfig();
		Representation representation = requestObj.post(entity, getRequest());

		setStatus(requestObj.getStatus());
		// Only when the child recorded an exception is its XML set as the response entity, with
		// type application/xml.
		if (requestObj.currentException != null)
		{
			getResponse().setEntity(requestObj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}

	public static SDPFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.valueOf("", -14 - 42), vhostName);
		pathMap.put(Severity.getChars(-16 - -45, ""), appName);

		String url = getUrl(pathMap, SDPFilesAppConfig.class);
		return (SDPFilesAppConfig) getObjectFromREST(url, SDPFilesAppConfig.class, clientSecurity);
	}
}
