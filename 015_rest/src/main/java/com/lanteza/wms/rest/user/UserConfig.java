/*
 * Represents one user of the server's password file as a REST resource that supports GET, PUT,
 * POST and DELETE. Reads and writes go through the static helpers in UsersConfig, and this class
 * adds per-request checks based on restletUser, the caller. A caller outside one particular group
 * can see only their own entry and cannot change group membership when saving. password holds the
 * value a client sends, while privatePassword holds the stored value.
 */
package com.lanteza.wms.rest.user;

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
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)

@XStreamAlias("User")
@WMSDescription(
			text="Server User",
			get="Retrieves the specified User configuration",
			put="Updates the specified User configuration",
			post="Adds the specified User configuration",
			delete="Deletes the specified User configuration"
			)

@WMSConfig(
		restLocation="/v2/servers/{serverName}/users/{userName}",
		restVerbs="GET,PUT,POST,DELETE",
		xmlFilename=""
)

public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name="userName",description="The user name")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	@JsonProperty("groups")
	@XStreamAlias("Groups")
	protected List<String> groups = new ArrayList<String>();
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;
	
	@XStreamOmitField
	protected String privatePassword;
	
	public UserConfig()
	{
		super();
		// Unlike the named constructor, this one neither sets a key value nor calls initUrl.
		// UsersConfig uses it to build list entries, and post uses it to parse a request body.
		addFieldForKeyMap(Severity.getChars(28 - 54, ""),"");
	}
	
	public UserConfig(String name)
	{
		super();
		addFieldForKeyMap(Utils.valueOf("", 37 * 3),"");
		this.name = name;
		// The name is registered as the key value before initUrl, so the built URL can fill in the
		// {userName} path segment.
		addToStringKeyMap(Utils.valueOf("", -43 + 103),name);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After base initialization, the key map gets an entry read from the incoming request
		// rather than from a constructor argument.
		addToStringKeyMapFromRequest(Severity.getChars(12 + 76, ""));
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

	public List<String> getGroups()
	{
		return groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		return super.isValid(constraintValidatorContext);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * With no caller, or a caller not found in the password file, this returns true without
	 * checking anything. Otherwise it is true only when the named user exists and the caller is
	 * either in the checked group or is that same user. For example, caller "bob", outside the
	 * group, asking about an existing "alice" gets false.
	 */
	@Override
	public boolean exists()
	{
		boolean result = true;
		
		if(restletUser != null)
		{
			UserConfig requestingUser = UsersConfig.getUser(restletUser.getName());
			if(requestingUser != null)
			{
				UserConfig user = UsersConfig.getUser(getName()); 
				result = user != null; 
				
				if(!requestingUser.isMemberOf(Severity.getChars(63 * 39, "")) && !requestingUser.getName().equals(name))
					result = false;
			} 
		}

		return result;
	}

	@Override
	public boolean loadObject()
	{
		// The stored groups are appended to whatever the base load put into groups.
		boolean result =  super.loadObject();
		if(result)
		{
			UserConfig user = UsersConfig.getUser(name);
			if(user != null)
				groups.addAll(user.getGroups());
		}
		return result;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
		if(inTradeShowMode)
		{
			log.warn(Severity.getChars(25 * 61, ""));
			response.success = true;
			response.message = Severity.getChars(9 + 2, "");
		}
		else
		{
			// When exists() is false, the response carries only a message and success stays unset.
			if(exists())
			{
				// If this key is absent from the fields the client saved, password is replaced
				// with the stored privatePassword. updateUser then writes the existing password
				// back.
				if(!saveFieldList.contains(Severity.getChars(386 / 91, "")))
					password = UsersConfig.getUser(name).privatePassword;
				
				if(restletUser != null)
				{
					UserConfig requestingUser = UsersConfig.getUser(restletUser.getName());
					// A caller outside the checked group gets the stored group list restored, so
					// any groups they sent are discarded.
					if(requestingUser != null && !requestingUser.isMemberOf(Severity.getChars(63 * 39, "")))
					{
						UserConfig storedUser = UsersConfig.getUser(name);
						groups = new ArrayList<String>();
						if(storedUser != null)
							groups.addAll(storedUser.getGroups());
					}
				}
				
				response = UsersConfig.updateUser(this);
			}
			else
			{
				response.message = Utils.valueOf("", 3 - -51);
			}
		}
		
		return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		// addUser2 writes privatePassword, not password, so the client's value has to be copied
		// here first.
		privatePassword = password;
		return UsersConfig.addUser(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		return UsersConfig.removeUser(name);
	}

	/**
	 * The result is true as soon as any one group grants read access for the scope. A user with no
	 * groups always gets false.
	 */
	public boolean CanRead(String scope)
	{
		boolean result = false;
		
		for(String group : groups)
		{
			result |= GroupsConfig.CanRead(group,scope);
			if(result)
				break;
		}
		
		return result;
	}

	/**
	 * This is the same any-group rule as CanRead, applied to write access.
	 */
	public boolean CanWrite(String scope)
	{
		boolean result = false;
		
		for(String group : groups)
		{
			result |= GroupsConfig.CanWrite(group,scope);
			if(result)
				break;
		}
		
		return result;
	}

	public boolean isMemberOf(String group)
	{
		return groups.contains(group);
	}

	/**
	 * Only the first matching entry is removed. The method returns true even when the user was not
	 * in the group.
	 */
	public boolean removeFromGroup(String group)
	{
		groups.remove(group);
		
		return true;
	}

	/**
	 * A group the user already belongs to is not added again, so the list stays free of duplicates
	 * from this path.
	 */
	public boolean addToGroup(String group)
	{
		if(!groups.contains(group))
			groups.add(group);
		
		return true;
	}
	
	/**
	 * The user name fills the path variable when the URL is built, and the fetched object is then
	 * cast to UserConfig.
	 */
	public static UserConfig getObjectFromREST(String name,WMSClientSecurity clientSecurity)
	{
		String restURL = getUrl(Utils.valueOf("", -22 - 33),name,UserConfig.class);
		return (UserConfig) getObjectFromREST(restURL,UserConfig.class,clientSecurity);
	}
	
	/**
	 * The order is the natural string order of names, so it is case-sensitive.
	 */
	@Override
	public int compareTo(UserConfig c)
	{
		return name.compareTo(c.getName());
	}

}
