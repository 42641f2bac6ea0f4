/*
 * Serves the list of stream name groups of one application-level transcoder template over REST and
 * passes creation of a new group on to another object. A GET goes through loadObject, which loads
 * the full TranscoderTemplateAppConfig for the vhost, application and template. It then rebuilds
 * streamNameGroups as short name-plus-URL entries. A POST is handed to a fresh
 * TranscoderStreamNameGroupAppConfig, whose status and any error XML are copied onto this
 * response. appName is set either by the three-argument constructor or from the request in doInit.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text="Application Transcoder Stream Name Groups", 
		get="Retrieves the list of Transcoder Stream Name Groups for the specified Template",
		post="Adds a Transcoder Stream Name Groups Configuration to the specified Template")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs="GET,POST", xmlFilename="")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	/**
	 * Left out of XStream output; the value only locates the application when URLs and key maps
	 * are built.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
		String fieldKey = Utils.valueOf("", 49*19);
		addFieldForKeyMap(fieldKey,fieldKey);
	}
	
	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String Template)
	{
		super(vhostName, Template);
		this.appName = appName;
		// appName goes into the string key map before initUrl runs, so the application value is
		// already there when the URL is set up.
		addToStringKeyMap(Utils.valueOf("", -2-(-43)),appName);
		initUrl();
		String fieldKey = Severity.getChars(55+114, "");
		addFieldForKeyMap(fieldKey,fieldKey);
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
		// The superclass is initialised first; only then is the application name from the request
		// added to the key map.
		super.doInit();
		String varName = Severity.getChars(36-(-56), "");
		addToStringKeyMapFromRequest(varName);
	}

	public boolean loadObject()
	{
		TranscoderTemplateAppConfig transcoderTemplate = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		// The template load's result is not checked, so loadObject returns true in every case and
		// lists whatever groups the template object holds.
		transcoderTemplate.loadObject();
		
		// The list is cleared before refilling so that repeated loads do not duplicate entries.
		// Each URL is restURI with the group name appended directly: if restURI ends in
		// "/streamnamegroups/" and the group is "hd", the entry points to
		// ".../streamnamegroups/hd".
		streamNameGroups.clear();

		for (TranscoderStreamNameGroupConfig streamNameGroup : transcoderTemplate.getStreamNameGroups())
		{
			streamNameGroups.add(new ShortObject(streamNameGroup.groupName, restURI+""+streamNameGroup.groupName));
		}

		return true;
	}

	public Representation post(Representation entity)
	{
		TranscoderStreamNameGroupAppConfig streamNameGroup = new TranscoderStreamNameGroupAppConfig();
		
		// The group object parses and stores the entity using this resource's request. Its status
		// is mirrored here, and if it recorded an exception, that exception's XML replaces the
		// response body.
		Representation rep = streamNameGroup.post(entity, this.getRequest());
		this.setStatus(streamNameGroup.getStatus());
		if (streamNameGroup.currentException!=null)
			this.getResponse().setEntity(streamNameGroup.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return rep;
	}

	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		// Puts the vhost, application and template values under their placeholder keys, builds the
		// resource URL from them, then fetches and casts the remote object, passing security
		// through to the fetch.
		HashMap<String, String> hmValues = new HashMap<String, String>();
		hmValues.put(Utils.valueOf("", 39*53), vhostName);
		hmValues.put(Severity.getChars(13*41, ""), appName);
		hmValues.put(Utils.valueOf("", -12-42), templateName);
		
		return (TranscoderStreamNameGroupsAppConfig)getObjectFromREST(getUrl(hmValues, TranscoderStreamNameGroupsAppConfig.class), TranscoderStreamNameGroupsAppConfig.class, security);
	}
}
