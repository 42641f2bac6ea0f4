/*
 * Serves the advanced settings of one transcoder encode inside an application-level template, over
 * the GET and PUT verbs and REST location given in @WMSConfig. It reuses TranscoderEncodeConfigAdv
 * and adds appName, which the four-argument constructor and doInit put into the string key map.
 * getBaseDir rereads vhostName and appName from request variables to resolve the template
 * directory, and getNewTemplate builds an application template from those same fields.
 * getObjectFromREST fetches one such object from a remote server.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfigAdv;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "TranscoderEncodeAdv")
@WMSDescription(text = "Application Advanced Transcoder Encode", get = "Retrieves the Advanced Transcoder Encode configuration", put = "Updates the Advanced Transcoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
	/**
	 * Left out of XStream output. It is set by the constructor or setter, and getBaseDir
	 * overwrites it.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderEncodeAppConfigAdv()
	{
		super();
	}
	
	public TranscoderEncodeAppConfigAdv(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		// appName enters the key map before initUrl runs, after the parent constructor has handled
		// vhost, template and encode.
		addToStringKeyMap(Utils.valueOf("", 1076/222), appName);
		initUrl();
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	protected void doInit() throws ResourceException
	{
		// The parent initialises first; then one more request value is copied into the key map.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 549/131));
	}

	/**
	 * For an instance of exactly this class, this returns only the fields
	 * TranscoderEncodeConfigAdv declares, so appName is excluded. The list round trip yields a new
	 * array. If reflection throws, a warning including getQuery() is logged and null is returned.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try
		{
			List<Field> allFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields = allFields.toArray(new Field[allFields.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Severity.getChars(49*9, "")+getQuery(), e);
		}

		return fields;
	}

	@Override
	protected String getBaseDir()
	{
		// Both fields are overwritten from request variables, so later uses such as getNewTemplate
		// see the request's values.
		vhostName = getStringVariable(Severity.getChars(63*11, ""));
		appName = getStringVariable(Utils.valueOf("", 39*3));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		// Three entries are passed with templateDir to expandEnvironmentVariables: vhostName, the
		// vhost directory from VHostsConfig, and appName.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.valueOf("", 350/86), vhostName);
		vars.put(Severity.getChars(39*31, ""), VHostsConfig.getVHostDir(vhostName));
		vars.put(Severity.getChars(842/144, ""), appName);
		
		return SystemUtils.expandEnvironmentVariables(templateDir, vars);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Uses whatever vhostName and appName were last set by the constructor, setter or
		// getBaseDir.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	public static TranscoderEncodeAppConfigAdv getObjectFromREST(String serverName, String vhostName, String appName, String encodeName, WMSClientSecurity clientSecurity)
	{
		// Builds a four-entry key map from the arguments and turns it into this class's URL with
		// getUrl. It then fetches the object with clientSecurity and casts the result.
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.getChars(8 - -16, ""), serverName);
		stringKeyMap.put(Utils.valueOf("", 824/174), vhostName);
		stringKeyMap.put(Severity.getChars(41*53, ""), appName);
		stringKeyMap.put(Utils.valueOf("", 49-40), encodeName);
		return (TranscoderEncodeAppConfigAdv)getObjectFromREST(getUrl(stringKeyMap, TranscoderEncodeAppConfigAdv.class), TranscoderEncodeAppConfigAdv.class, clientSecurity);
	}
}
