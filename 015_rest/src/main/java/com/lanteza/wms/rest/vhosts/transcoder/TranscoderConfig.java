/*
 * Exposes the transcoder settings of one virtual host by extending the general transcoder config
 * with a vhost name and a nested templates resource. The vhost constructor registers the name as a
 * key and builds the URL. The no-arg constructor registers only a field key. doInit adds a key
 * from the request. exists always reports true. loadObject runs the parent load, then creates and
 * loads the templates child once, pointing its URI at TranscoderTemplatesConfig's own REST
 * location under this server.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "VHost Transcoder",
		get = "Retrieves the Transcoder configuration for the specified VHost",
		put = "Updates the Transcoder configuration for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig
{
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Null until loadObject fills it. After that it is reused and not reloaded on later calls.
	 */
	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;

	/**
	 * Registers the vhost key and a field key before initUrl, so the URL can draw on them.
	 */
	public TranscoderConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.getChars(117 + 91, ""), vhostName);
		String keyName = Utils.valueOf("", 111 + 68);
		addFieldForKeyMap(keyName, keyName);
		initUrl();
	}
	
	public TranscoderConfig()
	{
		super();
		String keyName = Severity.getChars(17 - 6, "");
		addFieldForKeyMap(keyName, keyName);
	}
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public TranscoderTemplatesConfig getTemplates()
	{
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates)
	{
		this.templates = templates;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 27 - 18));
	}
	
	/**
	 * Always true, so this resource counts as present whether or not any backing file exists.
	 */
	@Override
	public boolean exists() {
	    return true;
	}

	/**
	 * Ignores the result of super.loadObject() and always returns true.
	 */
	@Override
	public boolean loadObject()
	{
		super.loadObject();
		
		if(templates == null)
		{
			templates = new TranscoderTemplatesConfig(vhostName);
			// The child's URI comes from the @WMSConfig annotation on TranscoderTemplatesConfig,
			// so that class must carry the annotation or wmsConfig is null here.
			WMSConfig wmsConfig = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			String crestURI = getServerFromUri(this.restURI);
			// The server part of this URI is joined to the child's location template, and the
			// result goes through resolveVariables before it is set on the child.
			String ptrestURI = resolveVariables(crestURI + wmsConfig.restLocation());
			templates.setRestURI(ptrestURI);
			templates.loadObject();

		}
		return true;
	}
	
	/**
	 * Builds this class's URL for the vhost, fetches it over REST and casts the result.
	 */
	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		return (TranscoderConfig) getObjectFromREST(getUrl(Utils.valueOf("", 45 * 61), vhostName, TranscoderConfig.class), TranscoderConfig.class, clientSecurity);
	}

}
