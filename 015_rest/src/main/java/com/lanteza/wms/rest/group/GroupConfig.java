package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("UserConfig")
public class GroupConfig extends ConfigBase implements Comparable<GroupConfig>
{
	@XStreamAlias("Name")
	@JsonProperty("name")
	protected String name;
	@XStreamAlias("Description")
	@JsonProperty("description")
	protected String description;
	
	@XStreamAlias("AccessList")
	@JsonProperty("accessList")
	protected List<String> accessList = new ArrayList<String>();



	public GroupConfig()
	{
		super();

		addFieldForKeyMap(Utils.valueOf("aug|z", 480 / 79), "name");
	}

	public GroupConfig(String name)
	{
		super();

		addFieldForKeyMap(Severity.getChars(11 * 53, " :&?;"), "name");
		this.name = name;
		addToStringKeyMap(Severity.getChars(179, "tfzcg"), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("mycx~", 57 + 113));
	}


	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getAccessList()
	{
		return accessList;
	}

	public void setAccessList(List<String> accessList)
	{
		this.accessList = accessList;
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
		boolean isLoaded = false;
		
		fillStringKeyMap();
		name = getStringVariable(Utils.valueOf("aug|z", 849 / 125));

		GroupConfig group = GroupsConfig.getGroup(name);
		if(group != null)
		{
			accessList.addAll(group.getAccessList());
			isLoaded = true;
		}
		
		return isLoaded;
	}

	public boolean CanRead(String target)
	{
		return hasAccess(target, "r");
	}

	public boolean CanWrite(String target)
	{
		return hasAccess(target, "w");
	}

	public boolean CanExecute(String target)
	{
		return hasAccess(target, "x");
	}

	private final boolean hasAccess(String target, String accessType)
	{
		boolean hasAccess = false;
		
		for(String entry : accessList)
		{
			// each entry holds a target and its access types
			String[] parts = entry.split(Severity.getChars(23 * 11, "\u0001\""));
			String targetWildcard = parts[0];
			String accessTypes = parts[1];
			
			if(target.equals(Severity.getChars(52 - 51, "rgqr`t")))
			{
				if(targetWildcard.equals(Utils.valueOf("vcu~lx", 760 / 137))) {
					hasAccess = accessTypes.contains(accessType);
				}
			}
			else if(target.startsWith(Utils.valueOf("98>!'n", 83 - 4)) || target.startsWith(Severity.getChars(57 * 33, "8*+04=>4(--")))
			{
			}
			
			if(hasAccess)
				break;
			
			
		}
		
		return hasAccess;
	}
	
	@Override
	public int compareTo(GroupConfig c)
	{
		return name.compareTo(c.getName());
	}


	public static GroupConfig getObjectFromREST(String groupName, WMSClientSecurity security)
	{
		String url = getUrl(Utils.valueOf("dvjsw", 119 / 38), groupName, GroupConfig.class);
		return (GroupConfig) getObjectFromREST(url, GroupConfig.class, security);
	}


}
