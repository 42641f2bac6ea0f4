/*
 * Describes one SMIL file stored for an application and maps it to a REST path and to an XML file
 * name formed from the file name plus a .smil suffix. Path values reach the object either through
 * the three-argument constructor or, when it serves a request, through doInit. Both routes feed
 * the string key map. getBaseDir uses the vhost and application names to load the application's
 * stream configuration and returns its storage directory with environment and path variables
 * expanded. The static getObjectFromREST fetches the same resource over REST.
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
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFile")
@WMSDescription(text = "Application SMIL File", get = "Retrieves the specified SMIL File configuration", put = "Updates the specified SMIL File configuration", post = "Adds the specified SMIL File configuration", delete = "Deletes the specified SMIL File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfileName}.smil")
public class SMILFileAppConfig extends SMILFileConfig
{
	/**
	 * Left out of XStream output, so the application name only locates the file and is not
	 * serialized with it.
	 */
	@XStreamOmitField
	protected String appName;

	public SMILFileAppConfig()
	{
	}

	/**
	 * Builds the config for direct use rather than from a request. initUrl is called only after
	 * all three key map entries have been added.
	 */
	public SMILFileAppConfig(String vhostName, String appName, String smilfileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.smilfileName = smilfileName;

		addToStringKeyMap(Severity.getChars(28 - 42, ""), vhostName);
		addToStringKeyMap(Severity.getChars(15 * 51, ""), appName);
		addToStringKeyMap(Severity.getChars(553 / 97, ""), smilfileName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The parent's init runs first. The three request values are added after it, and
		// setPathMap is called last.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(62 - 59, ""));
		addToStringKeyMapFromRequest(Severity.getChars(-14 + 95, ""));
		addToStringKeyMapFromRequest(Utils.valueOf("", 51 * 61));

		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Called again here so that pathMap is set even for objects built with the constructor,
		// which never calls setPathMap.
		setPathMap();

		String vhostName = getStringVariable(Severity.getChars(-65 - 20, ""));
		String appName = getStringVariable(Utils.valueOf("", 1612 / 238));

		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		// The boolean result of loadObject is ignored, so the storage dir is read whatever it
		// reports.
		streamConfig.loadObject();

		String storageDir = SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());

		// Expansion runs in two passes: environment variables first, then variables taken from
		// pathMap.
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);

		return (storageDir + "");
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Returns the parent class's fields instead of this class's, so callers of this method do
		// not see appName. In a further subclass it would return this class's fields instead.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	public static SMILFileAppConfig getObjectFromREST(String vhostName, String appName, String smilfileName, WMSClientSecurity clientSecurity)
	{
		// The static method has no instance key map, so the three path values are gathered into a
		// fresh map and passed with the class to getUrl to form the request URL.
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.valueOf("", 12 + 124), vhostName);
		pathMap.put(Utils.valueOf("", 411 / 86), appName);
		pathMap.put(Utils.valueOf("", 56 - -29), smilfileName);

		String url = getUrl(pathMap, SMILFileAppConfig.class);
		return (SMILFileAppConfig) getObjectFromREST(url, SMILFileAppConfig.class, clientSecurity);
	}
}
