/*
 * Builds the Akamai ingress and playback addresses for HTTP pushing and holds the per-target
 * settings they depend on. load() reads the stream id, backup and redundancy flags, host id, event
 * name and config name from the parameter map after the HTTP base class has read its own keys.
 * init() then reads one application property and warns when the stream id or destination stream
 * name is missing. Each URL getter joins a prefix, a domain from getIngressDomain() or
 * getAkamaiPlaybackDomain(), and a path made from the protocol name, the resolved stream id, the
 * optional event name and a stream or playlist name. sendToBackupServer changes both the default
 * ingress domain and the resolved stream id, so it must be settled before URLs are built.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * PushPublishHTTPAkamaiBase - This is the base class to publish HTTP to Akamai.
 * 
 */
public abstract class PushPublishHTTPAkamaiBase extends PushPublishHTTPBase
{
	public static final Class<PushPublishHTTPAkamaiBase> CLASS = PushPublishHTTPAkamaiBase.class;
	public static final String CLASSNAME = "";
	public static final String AKAMAI_DEFAULT_HOSTID = "";
	
	/**
	 * When true, getResolvedAkamaiStreamId appends a suffix and the default ingress domain gains
	 * an extra piece; load can set it from either of two keys.
	 */
	protected boolean sendToBackupServer = false;
	/**
	 * Only reported through isRedundant and isInRedundancyPair; in load, a redundancy value that
	 * does not mark the target redundant is used to choose the backup server instead.
	 */
	protected boolean redundant = false;
	
	/**
	 * Appended after the host id when no ingress domain override is set.
	 */
	protected String httpIngressDomainSuffix = Base64.split(13 - -48,  "");	
	/**
	 * When non-null it replaces the built ingress domain, with two placeholder tokens swapped for
	 * the host id and the stream id.
	 */
	protected String httpIngressDomainOverride = null;
	
	protected String httpPlaybackDomainSuffix = Base64.split(-8 - 51,  "");	
	/**
	 * Plays the same role for the playback domain, but only the host id is substituted.
	 */
	protected String httpPlaybackDomainOverride = null;
	
	/**
	 * Null until load or setAkamaiStreamId assigns it; string concatenation would then put the
	 * text "null" into domains and paths.
	 */
	protected String akamaiStreamId = null;
	/**
	 * Default host id; load replaces it only with a non-blank trimmed value.
	 */
	protected String akamaiHostId = JSON.copyValueOf("", 1039 / 189);
	/**
	 * Its leading text alone decides getIngressPort.
	 */
	protected String akamaiIngressURLPrefix = JSON.copyValueOf("", 357);	
	protected String akamaiPlaybackURLPrefix = JSON.copyValueOf("", 126 - 91);	
	
	protected String akamaiEventName = null;
	protected String akamaiConfigName = null;
	protected String akamaiProtocolName = null;
	/**
	 * Read in init from an application property with false as the default, and returned unboxed by
	 * supportsRedundancyPlaylists.
	 */
	protected Boolean supportRedundancyManifests = false;

	@Override
	public void init(IApplicationInstance appInstance, String module, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> overrideParams, boolean onConnect)
	{
		// The superclass runs first so its settings and context string exist before the warnings
		// below use getContextStr.
		super.init(appInstance, module, stream, params, overrideParams, onConnect);

		WMSProperties props = appInstance.getProperties();
		
		String streamId = getAkamaiStreamId();
		// Warns on an empty stream id and on one equal to a fixed placeholder; init carries on in
		// both cases.
		if (StringUtils.isEmpty(streamId) || StringUtils.equals(streamId, JSON.copyValueOf("", 42 - 25)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -34 - -60) + getContextStr() + JSON.copyValueOf("", 58 - -25));
		}
		
		// dstStreamName is the last segment of every ingress and playback path, so an empty value
		// leaves those paths ending just before it.
		if (StringUtils.isEmpty(getDstStreamName()))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(1101 / 159,  "") + getContextStr() + JSON.copyValueOf("", 59 - -57));
		}
		
		// The field's current value is the default, so the property only overrides it when it is
		// present.
		supportRedundancyManifests = props.getPropertyBoolean(Base64.split(19 * 23, ""), supportRedundancyManifests);
	}

	protected String getResolvedAkamaiStreamId()
	{
		// Example: with stream id 12345 and sendToBackupServer true, the result is 12345 plus a
		// fixed suffix; with false it stays 12345.
		return akamaiStreamId + (sendToBackupServer?JSON.copyValueOf("", 41 * 13):"");
	}

	public String getIngressDomain()
	{
		String domain = null;
		// An override wins over the built form; String.replace throws NullPointerException if the
		// host id or stream id is null here.
		if (httpIngressDomainOverride != null)
		{
			domain = httpIngressDomainOverride;
			domain = domain.replace(Base64.split(101 + 74, ""), akamaiHostId);
			domain = domain.replace(JSON.copyValueOf("", 60 - 52), akamaiStreamId);
		}
		else
		{
			// Joins a fixed head, the optional backup marker, the stream id, the host id, a fixed
			// separator and the ingress suffix.
			domain = 
					Base64.split(-21 - -4, "")
					+ (this.sendToBackupServer?Base64.split(102 - 101,  ""):"")
					+ this.akamaiStreamId + "" + this.akamaiHostId + JSON.copyValueOf("", 16 - -16) + httpIngressDomainSuffix;
		}
		return domain;
	}

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean sendToBackupServer)
	{
		this.sendToBackupServer = sendToBackupServer;
	}
	
	/**
	 * Same answer as isRedundant.
	 */
	public boolean isInRedundancyPair()
	{
		return this.isRedundant();
	}
	
	public boolean isRedundant()
	{
		return this.redundant;
	}
	
	public void setRedundant(boolean r)
	{
		this.redundant = r;
	}
	
	public boolean supportsRedundancyPlaylists()
	{
		return this.supportRedundancyManifests;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}

	public void setAkamaiStreamId(String akamaiStreamId)
	{
		this.akamaiStreamId = akamaiStreamId;
	}
	
	/**
	 * Returns 443 when the ingress prefix starts with a fixed marker and 80 otherwise; this method
	 * reads no port setting.
	 */
	public int getIngressPort()
	{
		// 80 or 443 merely by looking at the URL Prefix!
		return akamaiIngressURLPrefix.startsWith(Base64.split(88 + 87,  ""))?443:80;
	}

	public String getAkamaiPlaybackDomain()
	{
		String domain = null;
		if (httpPlaybackDomainOverride != null)
		{
			domain = httpPlaybackDomainOverride;
			// Only the host id is substituted; the stream id is not part of the playback domain.
			domain = domain.replace(JSON.copyValueOf("", 188 / 53), akamaiHostId);
		}
		else
		{
			domain = akamaiHostId + "" + httpPlaybackDomainSuffix;
		}
		return domain;
	}

	/**
	 * Order: fixed text, protocol name, resolved stream id, event name when set, then
	 * dstStreamName.
	 */
	public String getIngressPath() {
		return 
			"" + akamaiProtocolName + "" + getResolvedAkamaiStreamId()
			+ (akamaiEventName == null?"":("" + akamaiEventName)) 
			+ "" 
			+ dstStreamName;
	}

	public String getAkamaiIngressURL() {
		// Each part is rebuilt on every call, so later changes to the backup flag or ids show up
		// at once.
		return this.akamaiIngressURLPrefix + getIngressDomain() + getIngressPath();
	}
	
	/**
	 * Same layout as getIngressPath, but the caller supplies the final segment instead of
	 * dstStreamName.
	 */
	public String getAkamaiIngressAdaptiveGroupPath(String streamAndPlaylistName) {
		return 
			"" + akamaiProtocolName + "" + getResolvedAkamaiStreamId()
			+ (akamaiEventName == null?"":("" + akamaiEventName)) 
			+ "" 
			+ streamAndPlaylistName;
	}

	
	public String getAkamaiPlaybackAdaptiveGroupURL(String streamName) {
		// Ends with the caller's stream name followed by the base class's playlistName.
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + "" + this.akamaiProtocolName + Base64.split(3 * 23,  "") + 
				"" + getResolvedAkamaiStreamId() + 
				(akamaiEventName == null?"":("" + akamaiEventName)) 
				+ "" 
				+ streamName
				+ "" 
				+ playlistName;
	}

	public String getAkamaiPlaybackURL() {
		// Same as getAkamaiPlaybackAdaptiveGroupURL but uses dstStreamName as the stream segment.
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + "" + this.akamaiProtocolName + Base64.split(317 / 65,  "") + 
				"" + getResolvedAkamaiStreamId() + 
				(akamaiEventName == null?"":("" + akamaiEventName)) 
				+ "" 
				+ this.dstStreamName
				+ "" 
				+ playlistName;
	}

	
	@Override
	public void resetConnection()
	{
		// Logs the host id, resolved stream id, event name or a fixed text when it is null, and
		// both URLs.
		WMSLoggerFactory.getLogger(CLASS).info(
				JSON.copyValueOf("", 37 * 25) + getContextStr() 
				+ JSON.copyValueOf("", 116 - 71) 
				+ akamaiHostId + JSON.copyValueOf("", 410/68) + getResolvedAkamaiStreamId() + Base64.split(17 + 78,  "") + (akamaiEventName == null?JSON.copyValueOf("", 10 + 99):akamaiEventName) + Base64.split(104 + 8,  "")
				+ getAkamaiIngressURL() + JSON.copyValueOf("", 541 / 134) + getAkamaiPlaybackURL());
	}

	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String akamaiHostId)
	{
		this.akamaiHostId = akamaiHostId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName)
	{
		this.akamaiEventName = akamaiEventName;
	}

	public String getAkamaiConfigName()
	{
		return akamaiConfigName;
	}

	public void setAkamaiConfigName(String akamaiConfigName)
	{
		this.akamaiConfigName = akamaiConfigName;
	}

	public String getAkamaiPlaybackURLPrefix()
	{
		return akamaiPlaybackURLPrefix;
	}
	
	public void setAkamaiPlaybackURLPrefix(String akamaiPlaybackURLPrefix)
	{
		this.akamaiPlaybackURLPrefix = akamaiPlaybackURLPrefix;
	}

	@Override
	public void load(HashMap<String, String> params)
    {	
		// Runs the superclass first so the HTTP base settings are read before the Akamai keys.
		super.load(params);
		
		String streamId = PushPublishUtils.removeMapString(params, JSON.copyValueOf("", 19 + 4));
		if (streamId != null)
			this.setAkamaiStreamId(streamId.trim());
		
		String sendBackupFlagStr = PushPublishUtils.removeMapString(params, Base64.split(6 - 2,  ""));
		if (sendBackupFlagStr != null)
    	{
			String sendBackupFlagLC = sendBackupFlagStr.toLowerCase(Locale.ENGLISH).trim();
			this.setSendToBackupServer(sendBackupFlagLC.startsWith("") || sendBackupFlagLC.startsWith(""));
    	}
		
		// An exact match with one value sets redundant; otherwise backup mode is set only on an
		// exact match with another value, and this replaces what the backup key set above.
		String redundantFlagStr = PushPublishUtils.removeMapString(params, Base64.split(182 / 35,  ""));
		if (redundantFlagStr != null)
    	{
			String redundantFlagLC = redundantFlagStr.toLowerCase(Locale.ENGLISH).trim();
			boolean isRedundant = redundantFlagLC.equals(JSON.copyValueOf("", -29 - 2));
			this.setRedundant(isRedundant);
			if (!isRedundant)
			{
				this.setSendToBackupServer(redundantFlagLC.equals(Base64.split(55 + 11,  "")));
			}
    	}
		
		// Tries a primary key, then a fallback key; a blank value keeps the default host id.
		String akamaiHostId = PushPublishUtils.removeMapString(params, JSON.copyValueOf("", 240 / 37));
		if (akamaiHostId == null)
		{
			akamaiHostId = PushPublishUtils.removeMapString(params, JSON.copyValueOf("", 6 + 114));
		}
		if (akamaiHostId != null)
		{
			String s = akamaiHostId.trim();
			if (s.length() > 0)
				this.setAkamaiHostId(s);
		}
		
		// A blank event name is ignored, so the field stays null and paths leave the event segment
		// out.
		String eventName = PushPublishUtils.removeMapString(params, JSON.copyValueOf("", 528 / 175));
		if (eventName != null)
		{
			String s = eventName.trim();
			if (s.length() > 0)
				this.setAkamaiEventName(s);
		}
		
		// Only stored for getAkamaiConfigName; no URL in this class uses it.
		String configName = PushPublishUtils.removeMapString(params, JSON.copyValueOf("", 0+37*35));
		if (configName != null)	
		{
			String s = configName.trim();
			if (s.length() > 0)
				this.setAkamaiConfigName(s);
		}			
    }

}
