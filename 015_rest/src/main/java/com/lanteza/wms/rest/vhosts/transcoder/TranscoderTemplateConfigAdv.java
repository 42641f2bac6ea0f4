/*
 * Advanced view of a transcoder template file, served through ConfigBaseAdv at the template's /adv
 * URL for GET and PUT. Like the basic template config, it is keyed by vhost and template name and
 * finds its file from the vhost directory plus a fixed suffix plus getXMLFilename. subConstructor
 * puts one path in pathsForUndocumentedProperties. Two static getObjectFromREST overloads build a
 * client URL from a URL constant and the vhost name; one also appends a template name when it is
 * not empty.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplateAdv")

@WMSDescription(
	text="VHost Advanced Transcoder Template", 
	get="Retrieves the Advanced Transcoder Template configuration", 
	put="Updates the Advanced Transcoder Template configuration")
	
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/adv",
	restVerbs="GET,PUT",
	xmlFilename="{templateName}.xml")

public class TranscoderTemplateConfigAdv extends ConfigBaseAdv
{

	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("name")
    @XStreamAlias("Name")
	public String templateName;

	public TranscoderTemplateConfigAdv()
	{
		super();
	}
    
	public TranscoderTemplateConfigAdv(
			String vhostName, 
			String templateName) 
	{
		super();
        this.vhostName = vhostName;
        this.templateName = templateName;
        
        this.addToStringKeyMap(Utils.valueOf("", 53 - 38), vhostName);
        this.addToStringKeyMap(Utils.valueOf("", 51 + 120), templateName);
        
        this.initUrl();
    }
	
	@Override
	protected void subConstructor(boolean init)
	{
		super.subConstructor(init);
		// The list is replaced after super.subConstructor, not added to, so it holds exactly one
		// path.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.getChars(-30 - -22, ""));
	}


	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// These keys make up for the empty key map left by the no-argument constructor.
		addToStringKeyMapFromRequest(Utils.valueOf("", 37 * 49));
		addToStringKeyMapFromRequest(Severity.getChars(403 / 76, ""));
	}
	
	protected String getBaseDir() {
		// vhostName is reread from the string variables on each call, as in
		// TranscoderTemplateConfig.
		vhostName = (String) getStringVariable(Utils.valueOf("", 17 * 9));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.getChars(588 / 99, "");
	}

	@Override
	public String getFilename() {
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc) {
		return super.isValid(cvc);
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		TranscoderTemplateConfigAdv config = null;
		String urlConst = Utils.valueOf("", -56 - 32);
        // getUrl here takes a URL constant and the vhost name, not the key map used by the other
        // configs.
        String url = ConfigBase.getUrl(urlConst, vhostName, TranscoderTemplateConfigAdv.class);
	    config = (TranscoderTemplateConfigAdv) ConfigBase.getObjectFromREST(url, TranscoderTemplateConfigAdv.class, security);
	    return config;
	}

	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName, String templateName, WMSClientSecurity security)
	{
		TranscoderTemplateConfigAdv config = null;
		String urlConst = Utils.valueOf("", 90 + 104);
        String url = ConfigBase.getUrl(urlConst, vhostName, TranscoderTemplateConfigAdv.class);
        // A null or empty name leaves the URL as built; otherwise the name is appended with no
        // separator inserted, so URL "U" and name "t" give "Ut".
        if (templateName != null && !templateName.isEmpty())
        	url += "" + templateName;
	    config = (TranscoderTemplateConfigAdv) ConfigBase.getObjectFromREST(url, TranscoderTemplateConfigAdv.class, security);
	    return config;
	}
	
}
