/*
 * Describes the advanced DRM settings of one application as a REST resource bound to
 * Application.xml and served for GET and PUT under the drm/adv path. Each field pairs a property
 * under /Root/Application with an advanced-setting entry that names its DRM section and declares a
 * default. Validation and warnings come entirely from ApplicationConfigAdvBase. The static
 * getObjectFromREST methods build the request URL from the vhost and application names and fetch a
 * populated instance through the base class.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * Jackson auto-detection is off and every field below is marked XStreamOmitField, so no field here
 * is serialized directly; the WMS annotations are what describe each setting.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DRMAdv")
@WMSDescription(text = "Application Advanced DRM", get = "Retrieves the advanced DRM configuration for the specified Application", put = "Updates the advanced DRM configuration for the specified Application")
@WMSConfig(xmlFilename = "Application.xml",
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv",
	restVerbs = "GET,PUT")
public class DRMConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Holds the application name given to the two-argument constructor and is never serialized by
	 * XStream.
	 */
	@XStreamOmitField
	protected String name;

	@WMSXMLProperty(root = "/Root/Application", name = "")
	@WMSXMLAdvSetting(sectionName="DRM-EZDRM", name = "", hasDefault=true, defaultBoolean=false)
	@XStreamOmitField
	protected boolean drmEZDRMDebugLog;
	
	/**
	 * The BuyDRM settings all default to off or to an empty map file name, so a new application
	 * has neither debug nor action logging.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMDebugLog")
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name = "drmBuyDRMDebugLog", hasDefault=true, defaultBoolean = false)
	@XStreamOmitField
	protected boolean drmBuyDRMDebugLog;
	
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMActionLog")
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name = "drmBuyDRMActionLog", hasDefault=true, defaultBoolean = false)
	@XStreamOmitField
	protected boolean drmBuyDRMActionLog;

	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile")
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name = "drmBuyDRMStreamNameMapFile", hasDefault=true, defaultString = "")
	@XStreamOmitField
	protected String drmBuyDRMStreamNameMapFile;
	
	/**
	 * Verimatrix settings shared by every delivery format start here; the AppleHLS and Smooth
	 * groups further down hold the per-format ones.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixDebugLog")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name = "drmVerimatrixDebugLog", hasDefault=true, defaultBoolean = false)
	@XStreamOmitField
	protected boolean drmVerimatrixDebugLog;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixUseBackdoorURL")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name = "drmVerimatrixUseBackdoorURL", hasDefault=true, defaultBoolean = false)
	@XStreamOmitField
	protected boolean drmVerimatrixUseBackdoorURL;
	
	/**
	 * The interval and the timeout below both default to 4000; the unit is whatever the consumer
	 * of the setting applies.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingInterval")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name = "drmVerimatrixPingInterval", hasDefault=true, defaultInt=4000)
	@XStreamOmitField
	protected int drmVerimatrixPingInterval;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingTimeout")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name = "drmVerimatrixPingTimeout", hasDefault=true, defaultInt=4000)
	@XStreamOmitField
	protected int drmVerimatrixPingTimeout;	

	/**
	 * VerimatrixStreamMapsConfig reads the same property and expands placeholders like the one in
	 * this default with SystemUtils.expandEnvironmentVariables before it opens the file.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name = "drmVerimatrixStreamToResourceMapperPath", hasDefault=true, defaultString = "${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
	@XStreamOmitField
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoCallCreate")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoCallCreate", hasDefault=true, defaultBoolean=false)
	@XStreamOmitField
	protected boolean drmVerimatrixCupertinoCallCreate;

	/**
	 * A default of 0 is paired with a default position count of 1 on the next setting.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyRotateInterval")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyRotateInterval", hasDefault=true, defaultInt=0)
	@XStreamOmitField
	protected int drmVerimatrixCupertinoKeyRotateInterval;
	
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoDefaultPositionCount")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoDefaultPositionCount", hasDefault=true, defaultInt=1)
	@XStreamOmitField
	protected int drmVerimatrixCupertinoDefaultPositionCount;
	
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoLiveStreamPacketizer")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoLiveStreamPacketizer", hasDefault=true, defaultString = "cupertinostreamingpacketizer")
	@XStreamOmitField
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;	
	
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerSecure")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyServerSecure", hasDefault=true, defaultBoolean=false)
	@XStreamOmitField
	protected boolean drmVerimatrixCupertinoKeyServerSecure;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoRequestTimeout")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoRequestTimeout", hasDefault=true, defaultInt=5000)
	@XStreamOmitField
	protected int drmVerimatrixCupertinoRequestTimeout;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoIfFailFakeKey")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoIfFailFakeKey", hasDefault=true, defaultBoolean=false)
	@XStreamOmitField
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoFailLicenseURL")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoFailLicenseURL", hasDefault=true, defaultString = "http://localhost")
	@XStreamOmitField
	protected String drmVerimatrixCupertinoFailLicenseURL;

	/**
	 * The Smooth settings mirror the AppleHLS request settings: secure flag off, request timeout
	 * 5000, fake key off, and the same fallback URL.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerSecure")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothKeyServerSecure", hasDefault=true, defaultBoolean=false)
	@XStreamOmitField
	protected boolean drmVerimatrixSmoothKeyServerSecure;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothRequestTimeout")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothRequestTimeout", hasDefault=true, defaultInt=5000)
	@XStreamOmitField
	protected int drmVerimatrixSmoothRequestTimeout;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothIfFailFakeKey")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothIfFailFakeKey", hasDefault=true, defaultBoolean=false)
	@XStreamOmitField
	protected boolean drmVerimatrixSmoothIfFailFakeKey;

	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothFailLicenseURL")
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothFailLicenseURL", hasDefault=true, defaultString = "http://localhost")
	@XStreamOmitField
	protected String drmVerimatrixSmoothFailLicenseURL;

	/**
	 * Leaves every field at its Java default until something loads it.
	 */
	public DRMConfigAdv()
	{
	}
	
	public DRMConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
		// Keeps a copy of the application name apart from whatever the base constructor stores.
		this.name = appName;
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds no warning checks of its own, so any warning comes from the base class.
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		// Applies no constraints beyond the base class, so none of the DRM values is range-checked
		// here.
		return super.isValid(cvc);
	}

	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// Passes an empty media cache id, which makes the longer overload skip its URL suffix.
		return(getObjectFromREST(vhostName, appName, "", security));
	}
	
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, String mediaCacheId, WMSClientSecurity security)
	{
		// The two keys come from Utils.valueOf, and getUrl combines this map with the class's
		// WMSConfig to produce the base URL.
		HashMap<String, String> pathPropMap = new HashMap<String, String>();
		pathPropMap.put(Utils.valueOf("", 17 * 5), vhostName);
		pathPropMap.put(Utils.valueOf("", 80 - 64), appName);
		String url = getUrl(pathPropMap, DRMConfigAdv.class);
		// A null or empty id leaves the URL unchanged; any other id is appended directly, without
		// encoding.
		if (mediaCacheId != null && !mediaCacheId.isEmpty())
			url += "" + mediaCacheId;
		// The base fetch is generic, so the cast depends on the class argument matching this type.
		return (DRMConfigAdv) getObjectFromREST(url, DRMConfigAdv.class, security);
	}
	
}
