/*
 * Lists the push-publish profiles of one virtual host for GET and adds to the list on POST.
 * profiles2 is filled from the XML list at /Root/PushPublishProfiles, one entry per profile keyed
 * by its Name. loadObject turns each of those into a short id/link pair in profiles, and only that
 * list is written to JSON and XML. The profile config above uses this class in its exists check.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishProfiles")
@WMSDescription(text = "VHost PushPublish Profiles", get = "Retrieves the list of PushPublish Profiles for the specified VHost", post = "Adds a PushPublish Profile to list of PushPublish Profiles for the specified VHost")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/profiles",restVerbs = "GET,POST", xmlFilename = "PushPublishProfiles.xml")
public class PushPublishProfilesConfig extends ConfigBase
{
	@XStreamOmitField
	private String vhostName;
	
	/**
	 * Starts as an empty list, so serialization and getProfiles see an empty list rather than null
	 * before any load.
	 */
	@JsonProperty("profiles")
	@XStreamImplicit(itemFieldName = "Profiles")
	private List<ShortObject> profiles = new ArrayList<ShortObject>();
	
	/**
	 * Each list item is identified by its Name element, which is exposed under the key name
	 * profileName.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath = "/Root/PushPublishProfiles", keyxpath = "/PushPublishProfile/Name", keyName = "profileName")
	protected List<PushPublishProfileConfig> profiles2;
	
	public PushPublishProfilesConfig()
	{
		super();
		addFieldForKeyMap(Severity.getChars(11 + 123, ""), Severity.getChars(11 + 123, ""));
		useLocalResourceIfAvailable=true;
	}
	
	public PushPublishProfilesConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.valueOf("", 47 * 45), vhostName);
		initUrl();
		// Unlike the no-argument constructor, no field key is registered here.
		useLocalResourceIfAvailable=true;
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public List<ShortObject> getProfiles()
	{
		return profiles;
	}

	public void setProfiles(List<ShortObject> profiles)
	{
		this.profiles = profiles;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.getChars(1140 / 219, ""));
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();
		
		// vhostName is refreshed from the resolved variable after the base load.
		vhostName = getStringVariable(Severity.getChars(45 - 14, ""));
		
		// Entries are appended, never cleared, so a second load on the same object duplicates
		// them. The link is restURI followed directly by the name; for example, a restURI ending
		// in /profiles/ with profile p1 gives .../profiles/p1.
		for(PushPublishProfileConfig profile: this.profiles2)
		{
			profiles.add(new ShortObject(profile.getProfileName(),restURI+""+profile.getProfileName()));
		}

		// Returns true regardless of what super.loadObject reported.
		return true;
	}
	
	public static PushPublishProfilesConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// The URL is built from a single token, the vhost name, applied to this class's annotated
		// restLocation.
		return (PushPublishProfilesConfig) getObjectFromREST(getUrl(Utils.valueOf("", -4 - -6), vhostName, PushPublishProfilesConfig.class), PushPublishProfilesConfig.class, wmsClientSecurity);
	}	
}
