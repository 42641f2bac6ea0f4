/*
 * Builds the short summary of one application that the applications list returns over REST.
 * Jackson writes it with camelCase names and XStream with capitalized element names. The
 * constructor that takes a config sets the type and works out three Boolean flags from an
 * ApplicationConfig: DRM from its module list, transcoding from its live-stream transcoder
 * setting, and DVR from its live-stream packetizer setting. Equality adds the application type to
 * the check made by ShortObject.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject
{
	@JsonProperty(value = "appType")
	@XStreamAlias(value = "AppType")
	protected String appType;

	@JsonProperty(value = "dvrEnabled")
	@XStreamAlias(value = "DVREnabled")
	protected Boolean dvrEnabled;

	@JsonProperty(value = "drmEnabled")
	@XStreamAlias(value = "DRMEnabled")
	protected Boolean drmEnabled;

	@JsonProperty(value = "transcoderEnabled")
	@XStreamAlias(value = "TranscoderEnabled")
	protected Boolean transcoderEnabled;
	
	/**
	 * Leaves the type and all three flags null, while the other constructor always sets each flag
	 * to true or false.
	 */
	public AppShortObject()
	{

	}

	public AppShortObject(String name, ApplicationConfig config, String restURI)
	{
		super(name, restURI);
		appType = config.appType;
		// Each flag starts at false so that the |= steps below combine into a non-null value, and
		// the flag stays false when that config section is missing.
		drmEnabled = false;
		
		if (config.getModules() != null)
		{
			// The flag becomes true if the module list contains any one of the three DRM module
			// entries defined in DRMConfig.
			drmEnabled |= config.getModules().contains(DRMConfig.drmEZDRMMod);
			drmEnabled |= config.getModules().contains(DRMConfig.drmBUYDRMMod);
			drmEnabled |= config.getModules().contains(DRMConfig.drmVerimatrixMod);
		}

		transcoderEnabled = false;
		// Only the transcoder setting is lower-cased before the single comparison, so a setting in
		// any letter case can match; a null transcoderConfig or setting leaves the flag false.
		if (config.transcoderConfig != null && config.transcoderConfig.getLiveStreamTranscoder() != null)
			transcoderEnabled = config.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.getChars(31 - -13, ""));

		dvrEnabled = false;
		if (config.streamConfig != null && config.streamConfig.getLiveStreamPacketizer() != null)
		{
			// DVR counts as enabled if the packetizer setting contains any one of three values; a
			// null streamConfig or setting leaves it false.
			dvrEnabled |= config.streamConfig.getLiveStreamPacketizer().contains(Utils.valueOf("", 56 + 24));
			dvrEnabled |= config.streamConfig.getLiveStreamPacketizer().contains(Utils.valueOf("", 31 + 4));
			dvrEnabled |= config.streamConfig.getLiveStreamPacketizer().contains(Severity.getChars(380 / 61, ""));
		}

	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}


	public Boolean getDvrEnabled()
	{
		return dvrEnabled;
	}

	public void setDvrEnabled(Boolean dvrEnabled)
	{
		this.dvrEnabled = dvrEnabled;
	}


	public Boolean getDrmEnabled()
	{
		return drmEnabled;
	}

	public void setDrmEnabled(Boolean drmEnabled)
	{
		this.drmEnabled = drmEnabled;
	}
	
	public Boolean getTranscoderEnabled()
	{
		return transcoderEnabled;
	}
	
	public void setTranscoderEnabled(Boolean transcoderEnabled)
	{
		this.transcoderEnabled = transcoderEnabled;
	}
	
	@Override
	public boolean equals(Object shortObject)
	{
		
		// The non-short-circuit & runs the cast and the appType comparison whatever super.equals
		// returns, so the argument must be an AppShortObject and appType must be non-null here.
		return super.equals(shortObject) & appType.equals(((AppShortObject)shortObject).appType);
	}
}
