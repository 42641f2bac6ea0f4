/*
 * Maps one named push-publish profile of a virtual host to the profile entry in
 * PushPublishProfiles.xml, located in the host's directory. Each data field is bound by an XPath
 * that picks the profile whose Name equals the profileName variable. exists asks the list resource
 * for all profile ids and looks for this name. deleteObject removes the XML node unless trade-show
 * mode is on. Ordering and equality use only profileName, and equality also accepts a plain
 * String.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishProfile")
@WMSDescription(text = "VHost PushPublish Profile", get = "Retrieves the specified PushPublish Profile configuration", put = "Updates the specified PushPublish Profile configuration", post = "Adds the specified PushPublish Profile configuration", delete = "Deletes the specified PushPublish Profile configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/profiles/{profileName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "PushPublishProfiles.xml")
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig>
{
	
	@XStreamOmitField
	private String vhostName;
	
	/**
	 * The XPath predicate uses {profileName}, so the same name selects which profile every bound
	 * field reads.
	 */
	@JsonProperty("profileName")
	@XStreamAlias("ProfileName")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;

	@JsonProperty("publishProtocol")
	@XStreamAlias("PublishProtocol")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;
	
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;
	
	public PushPublishProfileConfig()
	{
		super();
		addFieldForKeyMap(Utils.valueOf("", 103 / 32), Utils.valueOf("", 103 / 32));
		addFieldForKeyMap(Severity.getChars(992 / 218, ""), Severity.getChars(992 / 218, ""));
		// Only the no-argument constructor sets this flag; the two-argument constructor leaves it
		// at its default.
		useLocalResourceIfAvailable=true;
	}
	
	public PushPublishProfileConfig(String vhostName, String profileName)
	{
		super();
		this.vhostName = vhostName;
		this.profileName = profileName;
		addToStringKeyMap(Utils.valueOf("", 515 / 125), vhostName);
		addToStringKeyMap(Severity.getChars(-5 - 24, ""), profileName);
		initUrl();
		addFieldForKeyMap(Severity.getChars(48 - 17, ""), Severity.getChars(48 - 17, ""));
		addFieldForKeyMap(Utils.valueOf("", 15 * 19), Utils.valueOf("", 15 * 19));
	}
	
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getPublishProtocol() {
		return publishProtocol;
	}

	public void setPublishProtocol(String publishProtocol) {
		this.publishProtocol = publishProtocol;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.valueOf("", 26 - 12));
		addToStringKeyMapFromRequest(Severity.getChars(29 * 23, ""));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	protected String getBaseDir()
	{
		// Reading the base directory has a side effect: it overwrites the vhostName field with the
		// current variable value.
		vhostName = getStringVariable(Severity.getChars(25 * 11, ""));
		
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		baseDir += Utils.valueOf("", -37 - 12);
		return baseDir;
	}	

	@Override
	public String getFilename()
	{
		// The full path is the host directory plus its suffix, followed directly by the XML file
		// name, with no separator added here.
		return getBaseDir()+""+getXMLFilename();
	}  
	
	@Override
	protected boolean exists()
	{
		// Loads the whole list resource for this host. The result is false if that load fails or
		// the list is null. Otherwise it is true if any id matches. The |= visits every entry
		// rather than stopping at the first match.
		PushPublishProfilesConfig pushPublishProfilesConfig = new PushPublishProfilesConfig(this.vhostName);
		boolean ret = pushPublishProfilesConfig.loadObject();
		
		if(ret)
		{
			ret = false;
			if(pushPublishProfilesConfig.getProfiles() != null)
			{
				for(ShortObject profile : pushPublishProfilesConfig.getProfiles())
				{
					ret |= profile.getId().equals(this.profileName);					
				}					
			}
		}
		
		return ret;
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse ret = new WMSResponse();
		
		// In trade-show mode nothing is removed. A warning naming the profile is logged, and
		// success is reported anyway.
		if(inTradeShowMode)
		{
			log.warn(Utils.valueOf("", 880 / 193)+""+getStringVariable(Severity.getChars(86 - 41, ""))+""+Severity.getChars(61 * 13, ""));
			ret.success = true;
			ret.message = Severity.getChars(92 - 11, "");
			return ret;
		}
		else
		{
			// On failure the success flag is left untouched and only the message is set.
			if (removeNode(Severity.getChars(47 - -59, "")))
			{
				ret.success = true;
			}
			else
				ret.message = Utils.valueOf("", 74 + 80);
		}

		
		return ret;
	}
	
	/**
	 * Fills two REST tokens, resolves the class's annotated restLocation into a URI, and fetches
	 * and casts the remote object.
	 */
	public static PushPublishProfileConfig getObjectFromREST(String vhostName, String profileName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> restTokens = new HashMap<String, String>();		
		restTokens.put(Utils.valueOf("", 63 - -35), vhostName);
		restTokens.put(Severity.getChars(730 / 225, ""), profileName);
		
		String restURI = getUrl(restTokens, PushPublishProfileConfig.class);
		return (PushPublishProfileConfig) getObjectFromREST(restURI, PushPublishProfileConfig.class, wmsClientSecurity);
	}
	
	@Override
	public int compareTo(PushPublishProfileConfig o) {
		// Natural ordering is by profileName; a null name on either side throws
		// NullPointerException.
		return this.profileName.compareTo(o.profileName);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The exact class check means subclasses never compare equal. A String argument is matched
		// against profileName, and a null argument throws NullPointerException.
		if(obj.getClass() == PushPublishProfileConfig.class)
			return profileName.equals(((PushPublishProfileConfig)obj).profileName);
		else if(obj.getClass() == String.class)
			return profileName.equals((String)obj);
		
		return false;
	}
}
