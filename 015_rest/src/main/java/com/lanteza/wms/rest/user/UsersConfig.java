/*
 * Serves the list of server users (GET) and the creation of a new user (POST), backed by a
 * password file reached through AuthenticationPasswordFiles. loadAdminPassword rebuilds the shared
 * staticUsers list from the file's password and group maps. getUser calls it on every lookup, so
 * each lookup reflects the file's current content. updateUser, removeUser and addUser write to the
 * same file and return a WMSResponse whose success flag is set only when the file accepts the
 * change. When inTradeShowMode is set, nothing is written and success is reported along with a
 * message.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(
		text="Server Users",
		get="Retrieves the list of server Users",
		post = "Adds a new server User to the list"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/users",
		restVerbs = "GET,POST",
		xmlFilename = ""
)

@XStreamAlias("Users")

public class UsersConfig extends ConfigBase
{
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName="User")
	public List<UserConfig> users = new ArrayList<UserConfig>();

	/**
	 * This list is shared by every instance. It is null until loadAdminPassword first finds the
	 * password file, and each reload replaces it with a new list.
	 */
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	
	@XStreamOmitField
	protected static long staticVersion;
	
	public UsersConfig()
	{
		super();
	}

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}


	/**
	 * The list is refreshed first. With no caller, every known user is copied, or none if the file
	 * was never loaded. A caller in the checked group also gets every user; any other caller gets
	 * only their own entry. The method always returns true.
	 */
	@Override
	public boolean loadObject()
	{
		loadAdminPassword();
		
		users.clear();
		
		if(restletUser == null)
		{
			if(staticUsers != null)
				users.addAll(staticUsers);
		}
		else
		{
			UserConfig restletUserConfig = UsersConfig.getUser(restletUser.getName());
			if(restletUserConfig.isMemberOf(Severity.getChars(289 / 61, "")))
			{
				users.addAll(staticUsers);
			}
			else
			{
				users.add(restletUserConfig);
			}
		}
		
		return true;
	}
	
	public static String getUserPasswordFile()
	{
		// A fixed relative path is appended to the base path field, so the file location depends
		// on that field being set.
		String filePath = Severity.getChars(844 / 184, "");
		return ConfigBase.wowzaBasePath + filePath;
	}

	/**
	 * If either the file registry or the file is missing, staticUsers keeps its previous value.
	 * Each entry in the file becomes a UserConfig whose name, privatePassword and groups come from
	 * the password and group maps. The result is always true.
	 */
	public static boolean loadAdminPassword()
	{
		boolean result = true;
		
		String fileName = getUserPasswordFile();
		
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if(passwordFiles != null)
		{
			AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(fileName));
			if(passwordFile != null)
			{
				staticUsers = new ArrayList<UserConfig>();
				Map passwordVals = passwordFile.getPasswordVals();
				Map groupVals = passwordFile.getGroupVals();
				for(String name : (Set<String>) passwordVals.keySet())
				{
					UserConfig admin = new UserConfig();
					admin.setName(name);
					admin.setPrivatePassword((String) passwordVals.get(name));
					admin.groups.addAll((Collection) groupVals.get(name));
					staticUsers.add(admin);
				}
			}
		}
		
		return result;
	}

	/**
	 * The file is reloaded first, then names are matched exactly with equals, and the first match
	 * is returned. The result is null when no name matches.
	 */
	public static UserConfig getUser(String userName)
	{
		UserConfig result = null;
	
		loadAdminPassword();
		
		for(UserConfig user : staticUsers)
		{
			if(user.getName().equals(userName))
			{
				result = user;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * An unknown user gives false rather than an error.
	 */
	public static boolean isMemberOf(String userName, String groupName)
	{
		boolean result = false;
		
		UserConfig user = getUser(userName);
		if(user != null)
			result = user.isMemberOf(groupName);
		
		return result;
	}

	public static WMSResponse updateUser(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.valueOf("", 323 / 52));
			response.success = true;
			response.message = Utils.valueOf("", 393/101);
		}
		else
		{
			String fileName = getUserPasswordFile();
			
			AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
			if(passwordFiles != null)
			{
				AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(fileName));
				if(passwordFile != null)
				{
					// The password field is written, not privatePassword. saveObject fills
					// password with the stored value when the client did not send one.
					if(passwordFile.updateUser(user.getName(),user.getPassword(), user.getGroups()))
					{
						response.success = true;
					}
					else
						response.message = Severity.getChars(3 * 57, "");
				}
			}
		}
		
		return response;
	}
	
	public static WMSResponse removeUser(String userName)
	{
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Severity.getChars(112 + 100,""));
			response.success = true;
			response.message = Utils.valueOf("", 46 + 101);
		}
		else
		{
			String fileName = getUserPasswordFile();
			
			AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
			if(passwordFiles != null)
			{
				AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(fileName));
				if(passwordFile != null)
				{
					// The file reports whether the user was removed. A false result leaves success
					// unset and sets the message.
					if(passwordFile.deleteUser(userName))
					{
						response.success = true;
					}
					else
						response.message = Utils.valueOf("", -56 - 47);
				}
			}
		}
		
		return response;
		
	}

	public static WMSResponse addUser(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.valueOf("", 124 - 34));
			response.success = true;
			response.message = Severity.getChars(59 * 15, "");
		}
		else
		{
			// Outside inTradeShowMode, all the work is done by addUser2, which skips the mode
			// check.
			response = addUser2(user);
		}
		
		return response;
		
	}
	
	protected static WMSResponse addUser2(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		
		String fileName = getUserPasswordFile();
		
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if(passwordFiles != null)
		{
			AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(fileName));
			if(passwordFile != null)
			{
				// privatePassword is written here, and saveNewObject fills it from the client's
				// password.
				if(passwordFile.addUser(user.getName(),user.getPrivatePassword(),user.getGroups()))
					response.success = true;
				else
					response.message = Utils.valueOf("", 45 * 47);
			}
		}
		
		return response;
	}
	
	/**
	 * A fresh UserConfig parses and handles the request, and its status is copied onto this
	 * resource. If it recorded an exception, the response entity is replaced with that exception's
	 * XML, while the user's result is still returned.
	 */
	@Override
	public Representation post(Representation entity)
	{
		UserConfig user = new UserConfig();
		Representation result = user.post(entity, getRequest());
		setStatus(user.getStatus());

		if(((ConfigBase) user).currentException != null)
			getResponse().setEntity(((ConfigBase) user).currentException.getXML(),MediaType.APPLICATION_XML);		
		
		return result;
	}

	/**
	 * Client-side helper: it fetches the user list from this class's REST location with the given
	 * credentials.
	 */
	public static UsersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		String restURL = getUrl(UsersConfig.class);
		return (UsersConfig) getObjectFromREST(restURL,UsersConfig.class,clientSecurity);
	}
	

}
