/*
 * Base for per-application config resources: it holds the vhost and application names, finds the
 * application's XML file under the vhost directory, and builds a pathMap of the vhost name, its
 * directory and one request variable. The no-argument constructor registers two key fields. The
 * two-argument constructor fills the string key map and URL directly. doInit reads the keys from
 * the request and then calls setPathMap.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigBase extends ConfigBase
{
	/**
	 * These fields are left out of XStream and set only by the two-argument constructor;
	 * getFilename and setPathMap read their names through getStringVariable instead.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String appName;
	@XStreamOmitField
	protected Map pathMap;

	public ApplicationConfigBase()
	{
		String firstField = Utils.valueOf("", 53 * 43);
		// Each field is registered with the same string as both key and field name.
		addFieldForKeyMap(firstField, firstField, true);
		String secondField = Severity.getChars(666 / 151, "");
		addFieldForKeyMap(secondField, secondField, true);
	}

	public ApplicationConfigBase(String vhostName, String appName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Severity.getChars(92 + 42, ""), appName);
		addToStringKeyMap(Utils.valueOf("", 18 - -35), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(57 * 35, ""));
		addToStringKeyMapFromRequest(Utils.valueOf("", 827 / 141));
		// Comes after the request keys are added, because setPathMap reads its values back through
		// getStringVariable.
		setPathMap();
	}

	@Override
	public String getFilename()
	{
		String vhostName = getStringVariable(Severity.getChars(38 + 96, ""));
		String appName = getStringVariable(Utils.valueOf("", 39 * 9));
		// A name matching this string puts the file directly under the vhost directory; any other
		// name adds its insideFolder path first.
		if (appName.trim().equals(Severity.getChars(20 - -51, "")))
		{
			return VHostsConfig.getVHostDir(vhostName) + Utils.valueOf("", 698 / 170) + this.getXMLFilename();
		}
		return VHostsConfig.getVHostDir(vhostName) + Utils.valueOf("", 60 - 14) + insideFolder(appName.trim()) + "" + this.getXMLFilename();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Passes straight through to ConfigBase.saveObject.
		return super.saveObject();
	}

	
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.valueOf("", 22 - -34));
		// A new map replaces the old one on each call, so a reference taken earlier keeps the old
		// entries.
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(551 / 129, ""), vhostName);
		pathMap.put(Severity.getChars(882 / 228, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.getChars(703 / 158, ""), getStringVariable(Utils.valueOf("", 1264 / 253)));
	}

}
