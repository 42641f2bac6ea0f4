/*
 * Lists the transcoder templates of one application and passes creation of a new template on to
 * another object. getBaseDir resolves the directory the templates are read from: a templateDir
 * already set wins over the application's default template directory, and placeholders are then
 * expanded. POST is handed to a fresh TranscoderTemplateAppConfig with this request, and its
 * status and any error XML are copied onto this response.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text="Application Transcoder Templates", 
		get="Retrieves the list of Transcoder Template Configurations for the specified Application",
		post="Adds a Transcoder Templates Configuration to the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates", 
		restVerbs="GET,POST", 
		xmlFilename="")
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{
	@XStreamOmitField
	protected String appName;
	
	/**
	 * Optional directory override, left out of XStream output. When it is unset, getBaseDir fills
	 * it with the application's default, and that value is reused on later calls.
	 */
	@XStreamOmitField
	protected String templateDir;

	public TranscoderTemplatesAppConfig()
	{
		super();
	}
	
	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		addToStringKeyMap(Utils.valueOf("", -65-(-51)),appName);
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
	
	public String getTemplateDir()
	{
		return templateDir;
	}
	
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	protected void doInit() throws ResourceException
    {
        super.doInit();
  	    String varName = Utils.valueOf("", 80-28);
        addToStringKeyMapFromRequest(varName);
    }	

	public Representation post(Representation entity)
	{
		// The new template handles parsing and storing using this resource's request. Its status
		// is mirrored here, and any exception XML it recorded becomes the response body.
		TranscoderTemplateAppConfig Template = new TranscoderTemplateAppConfig();
		
		Representation rep = Template.post(entity, this.getRequest());
		this.setStatus(Template.getStatus());
		if (Template.currentException!=null)
			this.getResponse().setEntity(Template.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return rep;
	}

	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.valueOf("", 5*37));
		appName = getStringVariable(Severity.getChars(107-53, ""));
		
		// The default is computed only while the field is null. After the first call, the stored
		// path is reused even if vhostName or appName later change.
		if (templateDir ==null)
			templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.valueOf("", -9-(-42)), vhostName);
		map.put(Utils.valueOf("", 50-(-23)), VHostsConfig.getVHostDir(vhostName));
		map.put(Utils.valueOf("", -4-(-27)), appName);
		
		// Expansion runs on every call and its result is not stored, so templateDir keeps its
		// unexpanded form.
		return SystemUtils.expandEnvironmentVariables(templateDir, map);
	}

	public static TranscoderTemplatesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> hmValues = new HashMap<String, String>();
		// Only the vhost and application are needed to build the list URL, which is then fetched
		// and cast.
		hmValues.put(Utils.valueOf("", 724/199), vhostName);
		hmValues.put(Severity.getChars(55-54, ""), appName);

		return (TranscoderTemplatesAppConfig)getObjectFromREST(getUrl(hmValues, TranscoderTemplatesAppConfig.class), TranscoderTemplatesAppConfig.class, security);
	}
}
