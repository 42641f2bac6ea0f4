/*
 * Exposes the advanced DVR settings of an application through REST. Each setting field declares
 * its advanced-setting section, name and default, plus the property it maps to under the DVR root
 * of Application.xml. All fields are left out of XStream output, so these values travel through
 * the advanced-settings mechanism rather than as plain elements. subConstructor registers one path
 * for undocumented properties. After a successful load, loadObject removes three settings that
 * DVRConfig already exposes. getObjectFromREST builds the URL from the names and can append a
 * namespace suffix.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVRAdv")
@WMSDescription(
        text = "Application Advanced DVR",
        get = "Retrieves the advanced DVR configuration for the specified Application",
        put = "Updates the advanced DVR configuration for the specified Application")
@WMSConfig(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr/adv",
        restVerbs = "GET,PUT",
        xmlFilename = "Application.xml"
)
public class DVRConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Starts as null and is excluded from XStream output; the stream timeout setting declared next
	 * defaults to 5 * 60 * 1000 = 300000.
	 */
	@XStreamOmitField
	protected String name = null;

	// DVR Section
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "streamTimeout", hasDefault = true, defaultInt = 5 * 60 * 1000)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "streamTimeout")
	protected int streamTimeout;

	/**
	 * Defaults to 3 when the property is absent from the XML.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMinimumAvailableChunks", hasDefault = true, defaultInt = 3)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMinimumAvailableChunks")
	protected int dvrMinimumAvailableChunks;

	/**
	 * Defaults to 600.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkGroupingSeconds", hasDefault = true, defaultInt = 600)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkGroupingSeconds")
	protected int dvrChunkGroupingSeconds;

	/**
	 * Defaults to 0.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAppendDiscontinuityDelta", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAppendDiscontinuityDelta")
	protected int dvrAppendDiscontinuityDelta;

	/**
	 * This cap defaults to 10, and the next one defaults to 30.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxChunkLogCount", hasDefault = true, defaultInt = 10)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxChunkLogCount")
	protected int dvrMaxChunkLogCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxRecountDurationLogCount", hasDefault = true, defaultInt = 30)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxRecountDurationLogCount")
	protected int dvrMaxRecountDurationLogCount;

	/**
	 * Defaults to 2000, which is larger than the 1500 default of the next setting.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAudioOnlyChunkTargetDuration", hasDefault = true, defaultInt = 2000)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAudioOnlyChunkTargetDuration")
	protected int dvrAudioOnlyChunkTargetDuration;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkDurationMinimum", hasDefault = true, defaultInt = 1500)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkDurationMinimum")
	protected int dvrChunkDurationMinimum;

	/**
	 * Defaults to 8000.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrWaitForCodecTime", hasDefault = true, defaultInt = 8000)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrWaitForCodecTime")
	protected int dvrWaitForCodecTime;

	/**
	 * The video, audio and data recording flags all default to true, so each track type is
	 * recorded unless it is turned off.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordVideo", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordVideo")
	protected boolean recordVideo;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordAudio", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordAudio")
	protected boolean recordAudio;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordData", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordData")
	protected boolean recordData;

	/**
	 * Defaults to 2000.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAllowableAVPacketDelta", hasDefault = true, defaultInt = 2000)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAllowableAVPacketDelta")
	protected int dvrAllowableAVPacketDelta;

	/**
	 * Defaults to 0.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPacketSortTime", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPacketSortTime")
	protected int dvrPacketSortTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPlaylistRequestDelegate", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPlaylistRequestDelegate")
	protected String dvrPlaylistRequestDelegate;

	/**
	 * Kept as a String with a default of "2.0", so the value is never parsed as a number here.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrSanJosePlaylistVersion", hasDefault = true, defaultString = "2.0")
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrSanJosePlaylistVersion")
	protected String dvrSanJosePlaylistVersion;


	public DVRConfigAdv()
	{

	}

	public DVRConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	/**
	 * Calls the base first, then replaces pathsForUndocumentedProperties with a new list rather
	 * than appending to it, so any list the base set up is discarded and exactly one path remains.
	 */
	@Override
	protected void subConstructor(boolean isNew)
	{
		super.subConstructor(isNew);

		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.valueOf("", 106 + 126));
	}

	/**
	 * Only delegates, so no extra warning rules apply.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Only delegates, so no extra validation applies.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean loadObject()
	{
		// The three settings are removed only when the base load returns true; a failed load
		// leaves the list untouched, and the result is returned unchanged.
		boolean result = super.loadObject();

		// These settings are exposed by DVRConfig, so they are dropped from the advanced list
		if (result)
		{
			// These three names match properties that DVRConfig maps, so removing them keeps each
			// value editable in only one place.
			removeAdvSetting(Utils.valueOf("", 19 * 45), "dvrEncryptionSharedSecret");
			removeAdvSetting(Utils.valueOf("", 258 / 62), "startRecordingOnStartup");
			removeAdvSetting(Utils.valueOf("", 1243 / 211), "dvrMediaCacheEnabled");
		}

		return result;
	}

	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// Passes an empty namespace, which the isEmpty check treats as no suffix.
		return getObjectFromREST(vhostName, appName, "", security);
	}

	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, String nameSpace, WMSClientSecurity security)
	{
		HashMap arrMap = new HashMap<>();
		// The keys come from Severity.getChars and are paired with the vhost and application names
		// for getUrl.
		arrMap.put(Severity.getChars(70 - 51, ""), vhostName);
		arrMap.put(Severity.getChars(21 * 21, ""), appName);

		String url = getUrl(arrMap, DVRConfigAdv.class);
		if (nameSpace != null && !nameSpace.isEmpty())
		{
			// The namespace is appended with no separator, so it must carry its own leading
			// separator; for example, "/x" turns ".../dvr/adv" into ".../dvr/adv/x".
			url += "" + nameSpace;
		}

		return (DVRConfigAdv) getObjectFromREST(url, DVRConfigAdv.class, security);
	}

}
