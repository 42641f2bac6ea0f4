/*
 * Base for advanced per-application config resources kept as XML files under a virtual host's
 * directory. The two-argument constructor puts the application and vhost names into the string key
 * map and builds the URL. doInit instead reads the same keys from the request, then fills pathMap
 * with the vhost name, its directory and another request variable. getFilename joins the vhost
 * directory, an optional application folder and the subclass's XML file name.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
	/**
	 * Left out of XStream output; only doInit fills it, so it stays empty on objects built through
	 * the constructors alone.
	 */
	@XStreamOmitField
	protected Map pathMap = new HashMap();
	
	public ApplicationConfigAdvBase()
	{

	}


	public ApplicationConfigAdvBase(String vhostName, String appName)
	{
		addToStringKeyMap(Utils.valueOf("", 125 - 13), appName);
		addToStringKeyMap(Utils.valueOf("", 10 + 90), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", -65 - -14));
		addToStringKeyMapFromRequest(Severity.getChars(51 + 110, ""));
		
		String vhostName = getStringVariable(Utils.valueOf("", 35 * 37));
		pathMap.put(Severity.getChars(17 * 61, ""), vhostName);
		pathMap.put(Utils.valueOf("", 45 * 47), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.getChars(57 * 21, ""), getStringVariable(Utils.valueOf("", 29 - -2)));
	}
	
	@Override
	public String getFilename()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 75 + 71));
		String appName = getStringVariable(Utils.valueOf("", 339 / 112));
		// When the trimmed application name equals this one string, the file sits directly under
		// the vhost directory; otherwise the folder returned by insideFolder is placed between
		// them.
		if (appName.trim().equals(Utils.valueOf("", 31 + 63)))
		{
			return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(17 * 49, "") + this.getXMLFilename();
		}
		return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(86 + 50, "") + insideFolder(appName.trim()) + "" + this.getXMLFilename();
		
	}
}
