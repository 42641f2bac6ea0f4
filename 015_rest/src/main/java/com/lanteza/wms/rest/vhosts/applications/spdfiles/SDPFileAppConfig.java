/*
 * Represents one SDP file for an application. It is reachable through DELETE at its REST path and
 * named by the file name plus an .sdp suffix. Path values come from the constructor or, when
 * serving a request, from doInit, and both routes feed the string key map. getBaseDir loads the
 * application's stream configuration and expands its storage directory with environment and
 * pathMap variables. loadObject here only reports exists(), and getObjectFromREST fetches the
 * resource by building a three-entry path map.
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
import com.lanteza.wms.rest.vhosts.sdpfiles.SDPFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFile")
@WMSDescription(text = "Application SDP File", delete = "Deletes the specified SDP file")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}", restVerbs = "DELETE", xmlFilename = "{sdpfileName}.sdp")
public class SDPFileAppConfig extends SDPFileConfig
{
	/**
	 * Left out of XStream output; it is used only to resolve the path.
	 */
	@XStreamOmitField
	protected String appName;

	public SDPFileAppConfig()
	{
	}

	/**
	 * initUrl is called only after all three values are in the key map.
	 */
	public SDPFileAppConfig(String vhostName, String appName, String sdpfileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.sdpfileName = sdpfileName;

		addToStringKeyMap(Utils.valueOf("", 791 / 241), vhostName);
		addToStringKeyMap(Severity.getChars(1587 / 240, ""), appName);
		addToStringKeyMap(Severity.getChars(546 / 148, ""), sdpfileName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 374 / 63));
		addToStringKeyMapFromRequest(Severity.getChars(314 / 57, ""));
		addToStringKeyMapFromRequest(Severity.getChars(127 + 73, ""));

		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Called again so that pathMap is set also for objects built by the constructor, which
		// never calls setPathMap.
		setPathMap();

		String vhostName = getStringVariable(Utils.valueOf("", 89 + 44));
		String appName = getStringVariable(Utils.valueOf("", 118 - 61));

		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		// The boolean result is ignored, and the storage dir is read anyway.
		streamConfig.loadObject();

		String storageDir = SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());

		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);

		return (storageDir + "");
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Returns the parent's fields, so the appName declared here is left out. In a further
		// subclass it would return this class's fields.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		// The parent's loadObject is not called. The result is exists() alone, so true means only
		// that the file is present.
		if (!exists())
			return false;
		return true;
	}

	public static SDPFileAppConfig getObjectFromREST(String vhostName, String appName, String sdpfileName, WMSClientSecurity clientSecurity)
	{
		// The static method has no instance key map, so the three path values are gathered into a
		// fresh map for getUrl.
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.valueOf("", 51 * 53), vhostName);
		pathMap.put(Severity.getChars(2 + 2, ""), appName);
		pathMap.put(Severity.getChars(435 / 125, ""), sdpfileName);

		String url = getUrl(pathMap, SDPFileAppConfig.class);
		return (SDPFileAppConfig) getObjectFromREST(url, SDPFileAppConfig.class, clientSecurity);
	}
}
