/*
 * Keeps one static list of groups that every GroupsConfig instance shares. loadGroups appends
 * three fixed groups with their access entries, and getGroup fills the list on demand when it is
 * empty and returns the first group whose name matches. The static CanRead and CanWrite resolve a
 * group name through getGroup and hand the target to that group's own check.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{

	/**
	 * Because the list is static, replacing it through setGroups or appending through loadGroups
	 * affects all instances at once.
	 */
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();

	public GroupsConfig()
	{
		super();
		
	}

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}

	@XStreamOmitField
	protected static long staticVersion;

	/**
	 * Delegates to loadGroups, so each call appends another copy of the fixed groups; getGroup
	 * still returns only the first match for a name.
	 */
	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}

	/**
	 * Always returns true. It appends instead of replacing, and the groups it builds carry only a
	 * name and access entries.
	 */
	public static boolean loadGroups()
	{
		boolean isLoaded = true;
		
		GroupConfig group = new GroupConfig();
		group.name = Utils.valueOf("-?/95\" *", 121 + 79);
		group.accessList.add(Utils.valueOf("}jbgwahg;:", 40 + 102));
		
		groups.add(group);
		
		GroupConfig group2 = new GroupConfig();
		group2.name = Utils.valueOf("~dlkm", 23 * 57);
		group2.accessList.add(Utils.valueOf("=*\"'7!('!/", 97 + 13));
		
		groups.add(group2);
		
		GroupConfig group3 = new GroupConfig();
		group3.name = Utils.valueOf("ptsv47+&3", -41 - 27);
		group3.accessList.add(Severity.getChars(19 + 103, ",33.*esdaljaPogz~w~ #"));
		group3.accessList.add(Severity.getChars(486 / 118, "euvkajk\u007feb`5ctq|zq@\u007fwjn!rxiIOE~q)("));
		group3.accessList.add(Utils.valueOf(",>?<812 <99b*?833:\t(.17~+#0---.0?cb", 59 * 23));

		groups.add(group3);
		
		
		return isLoaded;
	}

	public static GroupConfig getGroup(String groupName)
	{
		GroupConfig g = null;
		
		// The list is filled on the first lookup, so callers need not call loadGroups first; an
		// unknown name yields null after a full scan.
		if(groups == null || groups.size() == 0)
		{
			loadGroups();
		}
		for(GroupConfig group : groups)
		{
			if(group.getName().equals(groupName))
			{
				g = group;
				break;
			}
		}
		
		return g;
	}
	
	/**
	 * Returns false for a null group name or for one getGroup cannot find; otherwise the group's
	 * CanRead answers by asking for the "r" access type.
	 */
	public static boolean CanRead(String groupName, String target)
	{
		boolean ret = false;
		if(groupName != null) {
			GroupConfig ui = getGroup(groupName);
				if(ui != null)
					ret = ui.CanRead(target);
		}
		
		return ret;
	}
	
	/**
	 * Follows the same path as CanRead, but asks for the "w" access type.
	 */
	public static boolean CanWrite(String groupName, String target)
	{
		boolean ret = false;
		if(groupName != null) {
			GroupConfig ui = getGroup(groupName);
				if(ui != null)
					ret = ui.CanWrite(target);
		}
		
		return ret;
	}
	
	/**
	 * Passes a fixed key and the user name to getUrl, then casts the result of the inherited REST
	 * fetch to GroupsConfig.
	 */
	public static GroupsConfig getObjectFromREST(String userName, WMSClientSecurity security)
	{
		String url = getUrl(Severity.getChars(16 + 14, "hworvMehc"), userName, GroupsConfig.class);
		return (GroupsConfig) getObjectFromREST(url, GroupsConfig.class, security);
	}


}
