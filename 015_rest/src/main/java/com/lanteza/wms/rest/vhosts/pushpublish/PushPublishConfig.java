/*
 * Serves the push-publish settings of one virtual host over REST for GET and PUT: an enable flag
 * plus a nested streams configuration. An instance gets its host key in one of two ways. The
 * constructor that takes a vhost name records it directly, while the no-argument constructor
 * relies on doInit to pull the key from the incoming request. On load, a streams child that was
 * not filled in is built, pointed at its own REST location on the same server, and loaded in turn.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublish")
@WMSDescription(text = "VHost PushPublish", get = "Retrieves the specified PushPublish configuration", put = "Updates the specified PushPublish configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "")
public class PushPublishConfig extends ConfigBase
{
	/**
	 * Held only for building the child streams config; XStream skips it, and under JsonMethod.NONE
	 * Jackson only writes annotated members, so it is not in the JSON either.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	protected boolean enable;
	
	@JsonProperty("pushPublishStreams")
	@XStreamAlias("PushPublishStreams")
	protected PushPublishStreamsConfig pushPublishStreams;
	
	public PushPublishConfig()
	{
		super();
		addFieldForKeyMap(Severity.getChars(120 - 2, ""), Severity.getChars(120 - 2, ""));
	}
	
	/**
	 * The string key is added before initUrl is called; keep that order when adding keys.
	 */
	public PushPublishConfig(String vhostName)
	{
		super();

		this.vhostName = vhostName;
		addToStringKeyMap(Utils.valueOf("", -63 - -22), vhostName);
		initUrl();
		addFieldForKeyMap(Severity.getChars(1042 / 230, ""), Severity.getChars(1042 / 230, ""));
	}
	
	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public PushPublishStreamsConfig getPushPublishStreams()
	{
		return pushPublishStreams;
	}

	public void setPushPublishStreams(PushPublishStreamsConfig pushPublishStreams)
	{
		this.pushPublishStreams = pushPublishStreams;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Request-driven instances get their key here rather than from a constructor.
		addToStringKeyMapFromRequest(Utils.valueOf("", 23 - 26));
		String fieldKey = Utils.valueOf("", 464 / 114);
		addFieldForKeyMap(fieldKey, fieldKey);
	}
	
	@Override
	public boolean exists()
	{
		// The resource always reports itself as present, whatever is stored.
		return true;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();

		// Only a missing child is built. Its URI is the server part of this object's restURI
		// joined with the child's annotated restLocation, run through resolveVariables, and it is
		// then loaded on its own.
		if(pushPublishStreams == null)
		{
			pushPublishStreams = new PushPublishStreamsConfig(this.vhostName);
			WMSConfig wmsConfig = PushPublishStreamsConfig.class.getAnnotation(WMSConfig.class);
			String rest = resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation());
			pushPublishStreams.setRestURI(rest);
			pushPublishStreams.loadObject();
		}

		// Returns true even if the super or child load did not succeed.
		return true;
	}
	
}
