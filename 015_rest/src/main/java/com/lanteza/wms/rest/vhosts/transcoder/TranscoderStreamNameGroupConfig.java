/*
 * Maps a named stream name group in a transcoder template file to REST, with GET, PUT, POST and
 * DELETE. Its fields are bound to absolute XPaths that select the StreamNameGroup element by
 * {groupName}, and its members are bound as a keyed list. Key handling follows one pattern: the
 * constructors fill the string key map, doInit reads it from the request, and loadObject copies it
 * into the fields before the base load. exists checks both the file and the template's group list.
 * deleteObject removes the group's node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(
		text = "VHost Trancoder Stream Name Group",
		get = "Retrieves the specified Trancoder StreamNameGroup configuration",
		put = "Updates the specified Trancoder StreamNameGroup configuration",
		post = "Adds the specified Trancoder StreamNameGroup configuration",
		delete = "Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}",
		restVerbs = "GET,PUT,POST,DELETE",
		xmlFilename = "{templateName}.xml")
public class TranscoderStreamNameGroupConfig extends ConfigBase implements Comparable<TranscoderStreamNameGroupConfig>
{
	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;

	@XStreamOmitField
	protected boolean removed;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Name/text()")
	public String groupName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Description/text()")
	public String description;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/StreamName/text()")
	public String streamName;

	/**
	 * List binding: each Member is matched by its MemberName text under the key name memberName.
	 */
	@JsonProperty("Members")
	@XStreamAlias("Members")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members", keyxpath = "/Member/MemberName", keyName = "memberName")
	protected List<TranscoderMemberConfig> members;

	/**
	 * Registers three key fields. The three-argument constructor registers only one.
	 */
	public TranscoderStreamNameGroupConfig()
	{
		super();
		String firstKeyName = Utils.valueOf("", 53 - 11);
		addFieldForKeyMap(firstKeyName, firstKeyName);
		String secondKeyName = Severity.getChars(9 + 19, "");
		addFieldForKeyMap(secondKeyName, secondKeyName);
		String thirdKeyName = Severity.getChars(49 * 53, "");
		addFieldForKeyMap(thirdKeyName, thirdKeyName);
	}

	/**
	 * The fields and the three key map entries are set before initUrl, so the URL sees vhost,
	 * template and group.
	 */
	public TranscoderStreamNameGroupConfig(String vhostName, String templateName, String groupName)
	{
		super();
		String keyName = Utils.valueOf("", 7 * 27);
		addFieldForKeyMap(keyName, keyName);

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;

		addToStringKeyMap(Utils.valueOf("", 38 - -36), vhostName);
		addToStringKeyMap(Severity.getChars(127 - 105, ""), templateName);
		addToStringKeyMap(Severity.getChars(41 * 61, ""), groupName);

		initUrl();
	}

	/**
	 * After the base init, copies the three key values from the request into the string key map.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(192 / 32, ""));
		addToStringKeyMapFromRequest(Severity.getChars(5 - 25, ""));
		addToStringKeyMapFromRequest(Severity.getChars(49 * 23, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public List<TranscoderMemberConfig> getMembers()
	{
		return members;
	}

	public void setMembers(List<TranscoderMemberConfig> members)
	{
		this.members = members;
	}

	/**
	 * Adds no checks of its own. The result is whatever ConfigBase.isValid returns.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);

		return isValid;
	}

	/**
	 * This config never reports warnings.
	 */
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Builds a three-entry key map, resolves this class's URL and casts the fetched object to this
	 * type.
	 */
	public static TranscoderStreamNameGroupConfig getObjectFromREST(String vhostName, String templateName, String groupName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keymap = new HashMap<String, String>();
		keymap.put(Utils.valueOf("", 39 * 31), vhostName);
		keymap.put(Utils.valueOf("", 43 * 39), templateName);
		keymap.put(Utils.valueOf("", 323 / 96), groupName);
		return (TranscoderStreamNameGroupConfig) getObjectFromREST(getUrl(keymap, TranscoderStreamNameGroupConfig.class), TranscoderStreamNameGroupConfig.class, clientSecurity);
	}

	/**
	 * Orders groups by name. A null groupName on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(TranscoderStreamNameGroupConfig other)
	{
		return this.groupName.compareTo(other.groupName);
	}

	/**
	 * Also reassigns vhostName from a string variable, so getFilename and exists refresh it as a
	 * side effect.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.valueOf("", 27 * 47));
		return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(565 / 163, "");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	/**
	 * Uses two checks: the template file must exist, and the loaded template must list a group
	 * with this name. Any exception while building the filename or checking the file leaves the
	 * result false. For example, with the file present and groups named "a" and "b", groupName "b"
	 * gives true and "c" gives false.
	 */
	protected boolean exists()
	{
		boolean exists = false;

		try
		{
			exists = new File(getFilename()).exists();
		}
		catch (Exception e)
		{
		}

		// Stops early when there is no file, so the template is not loaded.
		if (!exists)
			return exists;

		// check if groupName is a member of the template
		TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
		// A template that fails to load counts as the group not existing.
		if (!templateConfig.loadObject())
			return false;
		List<TranscoderStreamNameGroupConfig> groups = templateConfig.getStreamNameGroups();
		// Reset here, because the file check left this true and only a matching name may set it
		// again.
		exists = false;
		for (TranscoderStreamNameGroupConfig group : groups)
		{
			if (group.groupName.equals(this.groupName))
			{
				exists = true;
				break;
			}
		}

		return exists;
	}

	/**
	 * Factory method that subclasses can override. It uses the current vhostName, which the
	 * earlier getFilename call refreshed inside exists.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	/**
	 * Copies the key values into the fields first, so the {groupName} XPaths and getBaseDir use
	 * the key values.
	 */
	public boolean loadObject()
	{
		vhostName = (String) super.stringKeyMap.get(Severity.getChars(44 + 74, ""));
		templateName = (String) super.stringKeyMap.get(Severity.getChars(5 * 53, ""));
		groupName = (String) super.stringKeyMap.get(Severity.getChars(29 + 34, ""));

		return super.loadObject();
	}

	/**
	 * In trade-show mode, logs a warning that includes a string variable and reports success
	 * without changing the file. Otherwise the outcome depends on removeNode.
	 */
	public WMSResponse deleteObject()
	{
		WMSResponse delResponse = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(47 * 27, "") + getStringVariable(Severity.getChars(52 + 109, "")) + Utils.valueOf("", 5 * 29));
			delResponse.success = true;
			delResponse.message = Utils.valueOf("", 65 + 11);
			return delResponse;
		}

		// Only a successful removeNode sets success. On failure, success is left unset and a
		// message is supplied.
		if (removeNode(Utils.valueOf("", 85 + 39)))
			delResponse.success = true;
		else
			delResponse.message = Utils.valueOf("", 684 / 149);
		
		return delResponse;
	}
}
