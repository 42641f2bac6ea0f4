/*
 * Serves the list of stream files for one application in a virtual host and adds new ones. Listing
 * comes from StreamFilesConfig; this class changes only where files are looked for. getBaseDir
 * loads the application's stream configuration and returns its storage directory, with environment
 * variables and path-map entries expanded. POST is handed to a fresh StreamFileAppConfig, and its
 * status and any error XML are copied onto this resource's response. Names come from the
 * two-argument constructor or, for a request, from doInit; either way they go into the string key
 * map before the URL or path map is built.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(text = "Application Stream Files", get = "Retrieves the list of Stream Files for the specified Application", post = "Adds a Stream File to the list of Stream Files for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesAppConfig extends StreamFilesConfig {

	/**
	 * Kept out of XStream output; it is set only by the two-argument constructor, and doInit
	 * stores the request's value in the key map instead.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFilesAppConfig() {
		super();
	}

	public StreamFilesAppConfig(String vhostName, String appName) {
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		// Both names are added to the key map before initUrl runs at the end of the constructor.
		this.addToStringKeyMap(Severity.getChars(94 - 36, ""), appName);
		this.addToStringKeyMap(Severity.getChars(-43 - 56, ""), vhostName);
		
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Request-driven instances take both names from the request before setPathMap runs, so the
		// path map sees them.
		addToStringKeyMapFromRequest(Utils.valueOf("", -36 + 39));
		addToStringKeyMapFromRequest(Utils.valueOf("", 31 * 15));
		
		setPathMap();
	}

	@Override
	protected String getBaseDir() {
		// The path map is rebuilt on every call, so pathMap is current for the expansion below
		// even on an instance that never went through doInit.
		setPathMap();
		String vhostName = getStringVariable(Utils.valueOf("", 66 - 31));
		String appName = getStringVariable(Utils.valueOf("", -60 - 48));

		// A new stream configuration is loaded on each call and nothing is cached, so a change to
		// the storage directory shows up on the next listing.
		StreamConfigurationConfig appStreamConfig = new StreamConfigurationConfig(vhostName, appName);
		appStreamConfig.loadObject();
		String baseDir = appStreamConfig.getStorageDir();
		
		// Expansion runs in two passes: environment variables first, then placeholders filled from
		// pathMap.
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir);
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);

		return baseDir;
	}

	
	@Override
	public Representation post(Representation entity) 
	{
		// The single-file resource does the parsing and saving; this resource only forwards its
		// status and any error.
		StreamFileAppConfig streamFile = new StreamFileAppConfig();

		Representation rep = streamFile.post(entity, getRequest());
		setStatus(streamFile.getStatus());
		// Only when the delegate recorded an exception is its XML set as the response entity, as
		// application/xml.
		if (streamFile.currentException != null)
		{
			getResponse().setEntity(streamFile.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}
	
	/**
	 * Fills the vhost and application placeholders of this class's REST location, fetches that URL
	 * with the given credentials and casts the result.
	 */
	public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) 
	{
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Severity.getChars(48 + 61, ""), vhostName);
		replaceMap.put(Severity.getChars(11 + 42, ""), appName);

		return (StreamFilesAppConfig) getObjectFromREST(getUrl(replaceMap, StreamFilesAppConfig.class), StreamFilesAppConfig.class, clientSecurity);
	}
}
