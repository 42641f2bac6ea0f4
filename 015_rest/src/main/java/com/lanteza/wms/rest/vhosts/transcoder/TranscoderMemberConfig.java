package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "", restVerbs = "GET", xmlFilename = "{templateName}.xml")
public class TranscoderMemberConfig extends ConfigBase implements Comparable<TranscoderMemberConfig>
{
	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;
	
	@XStreamOmitField
	public String groupName;

	@JsonProperty("memberName")
	@XStreamAlias("MemberName")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MemberName/text()"
					)
	public String memberName;
	
	@JsonProperty("encodeName")
	@XStreamAlias("EncodeName")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/EncodeName/text()"
					)
	public String encodeName;
	
	@JsonProperty("wowzaVideoOnly")
	@XStreamAlias("WowzaVideoOnly")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaVideoOnly/text()"
					)
	public boolean wowzaVideoOnly;
	
	@JsonProperty("wowzaAudioOnly")
	@XStreamAlias("WowzaAudioOnly")
	@WMSXMLVariable(
			xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaAudioOnly/text()"
					)
	public boolean wowzaAudioOnly;

	// constructor for REST
	public TranscoderMemberConfig()
	{
		super();
		String key1 = Severity.getChars(393/62, "aug|zEm`k");
		addFieldForKeyMap(key1, key1);
		String key2 = Utils.valueOf("i`kem{Djah", 795 / 183);
		addFieldForKeyMap(key2, key2);
		
	}

	public TranscoderMemberConfig(String vhostName, String templateName, String groupName, String memberName)
	{
		super();
		String key1 = Utils.valueOf("1 &9?\u0002,#*", 231);
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.getChars(1388 / 206, "rbeyfjxh@n}t");
		addFieldForKeyMap(key2, key2);
		String key3 = Utils.valueOf("bth}yDjah", 908 / 175);
		addFieldForKeyMap(key3, key3);
		String key4 = Severity.getChars(77 + 14, "690<:2\u000f#.!");
		addFieldForKeyMap(key4, key4);
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;
		this.memberName = memberName;
		addToStringKeyMap(Severity.getChars(25 + 116, "{f`ce\\ryp"), vhostName);
		addToStringKeyMap(Utils.valueOf("8(#?<0&6\u001a4;2", -18 - 1 - 1), templateName);
		addToStringKeyMap(Severity.getChars(68 - 59, "nxdy}@n}t"), groupName);
		addToStringKeyMap(Utils.valueOf("nahdbzGkfi", 305/91), memberName);
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("7*,71\b&%,", 11 - 42));
		addToStringKeyMapFromRequest(Severity.getChars(90 - 29, "i{r0-#7!\u000b'*-"));
		addToStringKeyMapFromRequest(Utils.valueOf("%1+06\t)$/", 32 - (-66)));
		addToStringKeyMapFromRequest(Severity.getChars(35 * 25, "&) ,*\"\u001f3>1"));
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

	public String getGroupName()
	{
		return groupName;
	}
	
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	public boolean isWowzaAudioOnly()
	{
		return wowzaAudioOnly;
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		this.wowzaAudioOnly = wowzaAudioOnly;
	}

	public boolean isWowzaVideoOnly()
	{
		return wowzaVideoOnly;
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		this.wowzaVideoOnly = wowzaVideoOnly;
	}

	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	public String getMemberName()
	{
		return memberName;
	}
	
	public void setMemberName(String memberName)
	{
		this.memberName = memberName;
	}
	
	public boolean isValid(ConstraintValidatorContext paramConstraintValidatorContext)
	{
		return super.isValid(paramConstraintValidatorContext);
	}

	public boolean hasWarnings()
	{
		return false;
	}
	
	public int compareTo(TranscoderMemberConfig config)
	{
		return encodeName.compareTo(config.encodeName);
	}
	
	public String getVersion()
	{
		return null;
	}
	
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.getChars(17 * 23, "q`fy\u007fBlcj"));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.valueOf(",pwgi{jeoi\u007f!{u|b\u007fuasd", 129 / 39);
	}

	public String getFilename()
	{
		return getBaseDir() + "/" + getXMLFilename();
	}

	public boolean loadObject()
	{
		vhostName = super.stringKeyMap.get(Severity.getChars(57 + 110, "q`fy\u007fBlcj"));
		templateName = super.stringKeyMap.get(Severity.getChars(21 * 27, "c}tjw}i{Q!,'"));
		groupName = super.stringKeyMap.get(Utils.valueOf(" :&?;\u0002,#*", 21 * 11));
		encodeName = super.stringKeyMap.get(Severity.getChars(1177/203, "`hdgmoEm`k"));
		return super.loadObject();
	}


	
}
