/*
 * Serves one overlay of one encode in an application-level transcoder template, over GET, PUT and
 * DELETE. It adds appName to TranscoderOverlayEncodeConfig and puts it into the string key map in
 * the five-argument constructor and in doInit. getBaseDir refreshes vhostName and appName from
 * request variables before resolving the template directory. getObjectFromREST is the client-side
 * lookup by server, vhost, app, encode and overlay.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayEncodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "TranscoderOverlayEncode")
@WMSDescription(text = "Application Trancoder Overlay Encode", get = "Retrieves the specified Trancoder Overlay Encode configuration", put = "Updates the specified Trancoder Overlay Encode configuration", delete = "Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig
{
	/**
	 * Left out of XStream output and overwritten whenever getBaseDir runs.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayEncodeAppConfig()
	{
		super();
	}
	
	public TranscoderOverlayEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName, String overlayName)
	{
		super(vhostName, templateName, encodeName, overlayName);		
		this.appName = appName;
		// appName joins the key map only after the parent has handled vhost, template, encode and
		// overlay. initUrl follows.
		addToStringKeyMap(Utils.valueOf("", 5 - -6), appName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds one further request value to the key map after the parent's initialisation.
		addToStringKeyMapFromRequest(Utils.valueOf("", 793/219));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Takes declared fields from the runtime class's grandparent only. This class's appName
		// and fields declared directly in TranscoderOverlayEncodeConfig are left out.
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getBaseDir()
	{
		// Request variables replace the stored vhostName and appName before the template directory
		// is looked up.
		vhostName = getStringVariable(Severity.getChars(29-23, ""));
		appName = getStringVariable(Severity.getChars(-54-52, ""));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		// Supplies three values to expandEnvironmentVariables: vhostName, the vhost directory and
		// appName.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.valueOf("", 29-(-23)), vhostName);
		vars.put(Severity.getChars(63*45, ""), VHostsConfig.getVHostDir(vhostName));
		vars.put(Severity.getChars(57*39, ""), appName);

		return SystemUtils.expandEnvironmentVariables(templateDir, vars);
	}
	
	public static TranscoderOverlayEncodeAppConfig getObjectFromREST(String serverName, String vhostName, String appName, String encodeName, String overlayName, WMSClientSecurity clientSecurity)
	{
		// Five key-map entries from the arguments are turned into a URL. The fetched result is
		// cast to this class.
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.getChars(329/87, ""), serverName);
		stringKeyMap.put(Severity.getChars(13-(-25), ""), vhostName);
		stringKeyMap.put(Utils.valueOf("", 16-54), appName);
		stringKeyMap.put(Severity.getChars(97 + 54, ""), encodeName);
		stringKeyMap.put(Severity.getChars(996/165, ""), overlayName);
		return (TranscoderOverlayEncodeAppConfig)getObjectFromREST(getUrl(stringKeyMap, TranscoderOverlayEncodeAppConfig.class), TranscoderOverlayEncodeAppConfig.class, clientSecurity);
	}
}
