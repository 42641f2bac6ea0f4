/*
 * Advanced name/value transcoder settings for one application, read from and written to
 * Application.xml by ApplicationConfigAdvBase. Two integer settings are declared in the Transcoder
 * section, each with a default of 1 and mapped to properties under the MediaCaster root.
 * subConstructor registers one path for undocumented properties. The static getObjectFromREST
 * overloads build this resource's URL from vhost and application names, optionally adding a file
 * name, and fetch it.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderAdv")
@WMSDescription(text = "Application Advanced Transcoder", get = "Retrieves the Advanced Transcoder configuration for the specified Application", put = "Updates the Advanced Transcoder configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase {
	@XStreamOmitField
	protected String name;
	/**
	 * Both count fields are kept out of XStream output and exist only through the advanced-setting
	 * and property annotations.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "", hasDefault = true, defaultInt = 1)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "")
	protected int shoutcastMP3GroupCount;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "shoutcastAACGroupCount", hasDefault = true, defaultInt = 1)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "shoutcastAACGroupCount")
	protected int shoutcastAACGroupCount;

	public TranscoderAppConfigAdv() {
		super();
	}

	public TranscoderAppConfigAdv(String vHostName, String appName) {
		super(vHostName, appName);
	}

	@Override
	protected void subConstructor(boolean isRoot) {
		super.subConstructor(isRoot);

		// A new list is assigned after the base subConstructor, replacing any list it set, so
		// exactly one path is registered.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.valueOf("", 116 + 15));

	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}

	public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
		// An empty file name adds nothing to the URL.
		return getObjectFromREST(vhostName, appName, "", clientSecurity);
	}

	public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, String filename, WMSClientSecurity clientSecurity) {
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Severity.getChars(33 * 5, ""), vhostName);
		replaceMap.put(Severity.getChars(114 + 93, ""), appName);

		String url = getUrl(replaceMap, TranscoderAppConfigAdv.class);
		// The file name is appended as-is, with no separator added; ".../transcoder/adv" plus "x"
		// gives ".../transcoder/advx", so callers supply any leading slash.
		if (filename != null && !filename.isEmpty())
			url += filename;

		return (TranscoderAppConfigAdv) getObjectFromREST(url, TranscoderAppConfigAdv.class, clientSecurity);
	}
}
