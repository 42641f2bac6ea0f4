/*
 * Serves one decode overlay of an application-level transcoder template over GET, PUT and DELETE.
 * It extends TranscoderOverlayDecodeConfig with appName, which the full constructor and doInit
 * place in the string key map. getBaseDir rereads vhostName and appName from request variables and
 * resolves the template directory from them. A copy constructor lifts overlay settings out of an
 * existing TranscoderOverlayDecodeConfig, and getObjectFromREST fetches one overlay remotely by
 * its path values.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "TranscoderOverlayDecode")
@WMSDescription(text = "Application Trancoder Overlay Decode", get = "Retrieves the specified Trancoder Overlay Decode configuration", put = "Updates the specified Trancoder Overlay Decode configuration", delete = "Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayDecodeAppConfig()
	{
		super();
	}
	
	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String name)
	{
		super(vhostName, templateName, name);		
		this.appName = appName;
		// appName is registered in the key map before initUrl is called.
		addToStringKeyMap(Utils.valueOf("", 11+11), appName);
		initUrl();
	}
	
	/**
	 * Copies the twelve overlay settings one by one after the implicit no-argument super().
	 * appName and the key map are not set here, and initUrl is not called, so only the overlay's
	 * own values carry over.
	 */
	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig decodeOverlayConfig)
	{
		this.overlayName = decodeOverlayConfig.overlayName;
		this.description = decodeOverlayConfig.description;
		this.enable = decodeOverlayConfig.enable;
		this.imagePath = decodeOverlayConfig.imagePath;
		this.index = decodeOverlayConfig.index;
		this.checkForUpdates = decodeOverlayConfig.checkForUpdates;
		this.opacity = decodeOverlayConfig.opacity;
		this.xLocation = decodeOverlayConfig.xLocation;
		this.yLocation = decodeOverlayConfig.yLocation;
		this.width = decodeOverlayConfig.width;
		this.height = decodeOverlayConfig.height;
		this.align = decodeOverlayConfig.align;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The parent initialises first; then one more request value is added to the key map.
		addToStringKeyMapFromRequest(Severity.getChars(3 - -42, ""));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Returns only the fields declared two levels up from the runtime class. Neither appName
		// nor fields declared directly in TranscoderOverlayDecodeConfig are included.
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getBaseDir()
	{
		// These assignments replace the fields with the request's values, so getBaseDir changes
		// object state as well as returning a path.
		vhostName = getStringVariable(Utils.valueOf("", -37 - -9));
		appName = getStringVariable(Severity.getChars(15-5, ""));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		// vhostName, the vhost directory and appName are handed to expandEnvironmentVariables
		// together with templateDir.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.getChars(-51 - -14, ""), vhostName);
		vars.put(Utils.valueOf("", -56-40), VHostsConfig.getVHostDir(vhostName));
		vars.put(Utils.valueOf("", 483/137), appName);

		return SystemUtils.expandEnvironmentVariables(templateDir, vars);
	}
	
	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String serverName, String vhostName, String appName, String overlayName, WMSClientSecurity clientSecurity)
	{
		// Four entries (server, vhost, app, overlay) feed getUrl. The fetched object is cast to
		// this class.
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.getChars(734/143, ""), serverName);
		stringKeyMap.put(Severity.getChars(16-11, ""), vhostName);
		stringKeyMap.put(Severity.getChars(-32 - -45, ""), appName);
		stringKeyMap.put(Severity.getChars(1143/201, ""), overlayName);
		return (TranscoderOverlayDecodeAppConfig)getObjectFromREST(getUrl(stringKeyMap, TranscoderOverlayDecodeAppConfig.class), TranscoderOverlayDecodeAppConfig.class, clientSecurity);
	}
}
