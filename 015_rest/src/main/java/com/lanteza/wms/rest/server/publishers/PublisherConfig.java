/*
 * Exposes one entry of the server's publisher password file as a REST resource that can be read,
 * updated, created and deleted. Each write first checks inTradeShowMode and then group membership,
 * and only then hands itself to the static helpers of PublishersConfig, which own the file and its
 * cached entries. The name comes from the request variables when the object loads. Lookups by that
 * name go through PublishersConfig.getPublisher, which reloads the cache whenever the file's
 * modification time changes.
 */
package com.lanteza.wms.rest.server.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSDescription(text = "Server Publisher", 
				get = "Retrieves the specified Publisher configuration", 
				put = "Updates the specified Publisher configuration",
				post = "Adds the specified Publisher configuration",
				delete = "Deletes the specified Publisher configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;

	@XStreamOmitField
	protected String privatePassword; 			// password as stored in the publisher file; not exposed over REST

	/**
	 * Registers one key-map field with an empty value; loadPublishPassword builds one of these per
	 * file entry, and PublishersConfig.post builds one per POST.
	 */
	public PublisherConfig()
	{
		super();
		addFieldForKeyMap(Severity.getChars(8+90,""), "");
	}
	
	/**
	 * Stores the name and records it in the string key map before initUrl runs.
	 */
	public PublisherConfig(String name)
	{
		super();
		addFieldForKeyMap(Severity.getChars(474/82,""), "");
		this.name = name;
		addToStringKeyMap(Utils.valueOf("",54-(-7)), name);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds a key-map entry read from the incoming request, after the base class has finished
		// its own initialisation.
		addToStringKeyMapFromRequest(Severity.getChars(-20-42,""));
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

	@Override
	public boolean loadObject()
	{
		// The base load must succeed first; the name is then re-read from the request variables,
		// replacing any earlier name, and the getPublisher lookup also refreshes the shared cache
		// if the file changed.
		boolean rc = super.loadObject();
		if (rc)
		{
			fillStringKeyMap();
			// re-read the name from the request variables
			name = getStringVariable(Severity.getChars(257/62,""));
			// check for existence
			PublisherConfig publisherConfig = PublishersConfig.getPublisher(name);
			if (publisherConfig!=null)
			{
				rc = true;
			}
		}
		return rc;
	}


	@Override
	public boolean exists()
	{
		// check to see if this publisher already exists
		PublisherConfig publisherConfig = PublishersConfig.getPublisher(name);
		return publisherConfig!=null;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse r = new WMSResponse();
		// With inTradeShowMode set, nothing is written, yet the caller still gets success and a
		// fixed message.
		if (inTradeShowMode)
		{
			log.warn(Utils.valueOf("",15*47));
			r.success = true;
			r.message = Utils.valueOf("",56-19);
			return r;
		}

		if (outsideRequiredGroup())
		{
			r.message = Severity.getChars(23+120,"");
		}
		else
		{
			// updatePublisher builds the replacement line from password, not privatePassword.
			r = PublishersConfig.updatePublisher(this);
		}

		return r;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse r = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(1141/224,"") + this.name + Severity.getChars(877/195,""));
			r.success = true;
			r.message = Severity.getChars(71+33,"");
			return r;
		}
		
		// addPublisher writes privatePassword to the file, so the REST password is copied into it
		// here; without this copy, a freshly built object would be written with null.
		privatePassword = password;
		if (outsideRequiredGroup())
		{
			r.message = Severity.getChars(23+120,"");
		}
		else
		{
			r = PublishersConfig.addPublisher(this);
		}
		return r;
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse r = new WMSResponse();
		if (outsideRequiredGroup())
		{
			r.message = Severity.getChars(23+120,"");
		}
		else
		{
			// inTradeShowMode is checked inside removePublisher rather than here.
			r = PublishersConfig.removePublisher(name);
		}
		return r;
	}
	
	// with authentication on, only members of the required group can change the publisher password file
	private boolean outsideRequiredGroup()
	{
		// With no restletUser there is no group check, so this returns false and the change goes
		// ahead.
		return restletUser != null && !UsersConfig.isMemberOf(restletUser.getName(), Utils.valueOf("",49+120));
	}
	
	public static PublisherConfig getObjectFromREST(String publisherName, WMSClientSecurity clientSecurity)
	{
		// Builds the resource URL from the publisher name, then fetches and casts it through the
		// base REST client using the given client security.
		String localUrl = getUrl(Severity.getChars(58+43,""),publisherName,PublisherConfig.class);
		PublisherConfig config = (PublisherConfig)getObjectFromREST(localUrl, PublisherConfig.class, clientSecurity);
		return config;
	}
	
	@Override
	public int compareTo(PublisherConfig p)
	{
		// Orders by name, case-sensitively; a null name on either side throws
		// NullPointerException.
		return this.name.compareTo(p.getName());
	}
}
