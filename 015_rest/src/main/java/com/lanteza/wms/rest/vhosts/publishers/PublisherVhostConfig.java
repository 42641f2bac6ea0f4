/*
 * Represents one publisher of a virtual host as a REST resource, handing every read and write to a
 * PublishersVhostConfig built for the same vhost. loadObject, exists, saveObject, saveNewObject
 * and deleteObject each get that list object through getPublishersConfig, which builds and loads a
 * new one on every call, so nothing is cached between operations. The name field identifies the
 * entry. password carries the value clients send, while privatePassword is the value read from or
 * appended to the stored file.
 */
package com.lanteza.wms.rest.vhosts.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

/**
 * VHost REST Configuration class for publisher configuration
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSDescription(get="Retrieves the specified Publisher configuration",
				put="Updates the specified Publisher configuration",
				post="Adds the specified Publisher configuration",
				delete="Deletes the specified Publisher configuration",
				text="VHost Publisher")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/publishers/{publisher}", 
		   restVerbs = "GET,PUT,POST,DELETE",
		   xmlFilename = "")
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig>
{
	/**
	 * Excluded from XML output; getPublishersConfig passes this field to the list object it
	 * builds.
	 */
	@XStreamOmitField
	@WMSPathVariable(description="The vhost name")
	protected String vhostName;
	
	@XStreamAlias("Name")
	@JsonProperty("name")
	@WMSPathVariable(name="publisher", description="The publisher name")
	protected String name;

	@XStreamAlias("Description")
	@JsonProperty("description")
	protected String description;

	@XStreamAlias("Password")
	@JsonProperty("password")
	protected String password;

	/**
	 * Password as held in the password file. It is left out of XML and, with Jackson
	 * auto-detection off and no JsonProperty, out of JSON too. saveNewObject copies password into
	 * it before appending.
	 */
	@XStreamOmitField
	protected String privatePassword;

	/**
	 * Used by deserialization and by the list loader, which then sets name and privatePassword
	 * directly; unlike the two-argument form it does not call initUrl.
	 */
	public PublisherVhostConfig()
	{
		super();
        addFieldForKeyMap(Severity.getChars(8 - 40, ""), "");
        String fieldKey = Severity.getChars(388 / 101, "");
        addFieldForKeyMap(fieldKey, fieldKey);
	}

	/**
	 * Client-side construction: sets name, registers both names in the string key map, and only
	 * then calls initUrl.
	 */
	public PublisherVhostConfig(String vhostName, String publisherName)
	{
		super();
        addFieldForKeyMap(Utils.valueOf("", 219 / 65), "");
        String fieldKey = Utils.valueOf("", 993 / 161);
        addFieldForKeyMap(fieldKey, fieldKey);
		this.name = publisherName;
        
        addToStringKeyMap(Utils.valueOf("", 7 * 33), publisherName);
		addToStringKeyMap(Utils.valueOf("", 56 + 6), vhostName);
		initUrl();
	}

	/**
	 * After the base setup, copies two values from the incoming request into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(476 / 76, ""));
		addToStringKeyMapFromRequest(Severity.getChars(25 * 5, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}
    public void setVhostName(String vhostName)
    {
		this.vhostName = vhostName;
    }

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getPrivatePassword()
	{
		return privatePassword;
	}
	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Refreshes the key map and takes the publisher name from it. Returns true only if a freshly
	 * loaded list holds an entry with that name, so a missing password file also yields false.
	 */
	@Override
	public boolean loadObject()
	{
		boolean result = false;
		fillStringKeyMap();
		name = getStringVariable(Utils.valueOf("", -8 - -17));
		
		PublishersVhostConfig publishersConfig = (PublishersVhostConfig)getPublishersConfig();
		if (publishersConfig.getPublisher(name)!=null)
		{
			result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean exists()
	{
		PublishersVhostConfig publishersConfig = (PublishersVhostConfig)getPublishersConfig();
		return (publishersConfig.getPublisher(name)!=null);
	}
	
	/**
	 * Builds a new list object for vhostName and loads it from the password file on every call;
	 * callers cast the ConfigBase result back to PublishersVhostConfig.
	 */
	public ConfigBase getPublishersConfig()
	{
		PublishersVhostConfig publishersVhostConfig = new PublishersVhostConfig(vhostName);
		publishersVhostConfig.loadObject();

		return publishersVhostConfig;
	}

	/**
	 * In trade-show mode it logs a warning and reports success without writing. Otherwise
	 * updatePublisher rewrites the file using getPassword.
	 */
	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(47 * 13, ""));
			response.success = true;
			response.message = Utils.valueOf("", 16 - -16);
			return response;
		}

		PublishersVhostConfig publishersVhostConfig = (PublishersVhostConfig)getPublishersConfig();
		return publishersVhostConfig.updatePublisher(this);
	}

	/**
	 * password is copied into privatePassword first because addPublisher reads the name and
	 * privatePassword fields directly, not the client password.
	 */
	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		
		if (inTradeShowMode)
		{
			log.warn(Utils.valueOf("", 7 - 50) + name + Severity.getChars(15 * 25, ""));
			response.success = true;
			response.message = Utils.valueOf("", 735 / 220);
			return response;
		}
		
		privatePassword = password;
		PublishersVhostConfig publishersVhostConfig = (PublishersVhostConfig)getPublishersConfig();
		return publishersVhostConfig.addPublisher(this);
	}

	/**
	 * No trade-show check is needed here because removePublisher performs its own.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		PublishersVhostConfig publishersConfig = (PublishersVhostConfig)getPublishersConfig();
		
		return publishersConfig.removePublisher(name);
	}
	
    /**
     * Client-side helper that builds the resource URL for the vhost and fetches it with the given
     * credentials.
     */
    public static PublisherVhostConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
    {
        return (PublisherVhostConfig)getObjectFromREST(getUrl(Utils.valueOf("", 121 + 60), vhostName, PublisherVhostConfig.class), PublisherVhostConfig.class, security);
    }

	/**
	 * Orders by name with a case-sensitive String.compareTo; a null name on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(PublisherVhostConfig publisherConfig)
	{
		return this.name.compareTo(publisherConfig.getName());
	}
}
