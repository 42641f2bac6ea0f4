/*
 * Keeps the per-application settings of an HTTP streamer, read once in init and then served
 * through getters and setters. init merges the streamer item's properties and then the application
 * instance's HTTP streamer properties into one set. From that set it derives the stream type, the
 * session limit, extra response headers, domain protection, the 4xx cache-control value, the
 * incomplete-chunk response, query names to strip and the origin mode. A license check can turn
 * origin mode off again. The repeater media caster definition is resolved last, from the final
 * stream type.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	@SuppressWarnings("unused")
	private static final Class<HTTPStreamerApplicationContextBase> thisClass = HTTPStreamerApplicationContextBase.class;

	/**
	 * An empty value here skips the origin-mode parsing in init, so httpOriginMode keeps its
	 * current value.
	 */
	public static final String DEFAULT_ORIGINMODE = "";
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	/**
	 * 0 is off and 2 is on, the only value isHTTPOriginOn accepts. 1 is set when the third prefix
	 * matches in init.
	 */
	protected int httpOriginMode = 0; // off
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected Set<String> queryStrRemoveList = new HashSet<String>();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected int maxHTTPSessionsPerTCPSession = 0;
	
	public HTTPStreamerApplicationContextBase()
	{
		super();
	}

    /**
     * Both arguments must be non-null because their properties are read at once; the getters give
     * defaults until this runs.
     */
    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
    {
    	this.appInstance = appInstance;
    	this.httpStreamerItem = httpStreamerItem;
    	properties.putAll(httpStreamerItem.getProperties());
    	// Merged second, so an application-level value replaces an item-level one with the same
    	// key.
    	properties.putAll(appInstance.getHTTPStreamerProperties());
    	streamTypeStr = properties.getPropertyStr(JSON.copyValueOf("", 33 - 53));
    	// The second lookup uses the first result as its default. The second key wins when both
    	// are set; otherwise the first key's value is kept, and if neither is set the value is
    	// whatever the first lookup returned.
    	streamTypeStr = properties.getPropertyStr(Base64.split(88 + 58, ""), streamTypeStr);
    	
    	maxHTTPSessionsPerTCPSession = properties.getPropertyInt(JSON.copyValueOf("", 52 - 29), maxHTTPSessionsPerTCPSession);
    	
    	// Set the default HTTP headers for this application
		String httpHeaders = properties.getPropertyStr(JSON.copyValueOf("", 33 * 17), null);
		// Parsed headers are added to any already set through setUserHTTPHeader. Entries with the
		// same name are overwritten.
		if (httpHeaders != null)
		{
			Map<String, String> propHeaders = expandHTTPHeadersStr(httpHeaders);
			userHTTPHeaders.putAll(propHeaders);
		}
		
		// allow turning off of streamDomainProtection
    	streamDomainProtectionActive = properties.getPropertyBoolean(JSON.copyValueOf("",-25-20), streamDomainProtectionActive);
    	
    	cacheControlStatus4xx = properties.getPropertyStr(JSON.copyValueOf("", 63 * 25), cacheControlStatus4xx);
    	
    	responseOnIncompleteChunk = properties.getPropertyInt(Base64.split(9 * 45, ""), responseOnIncompleteChunk);
    	
    	String queryStrStriplist = properties.getPropertyStr(Base64.split(63 * 25, ""), null);
    	// When the property is absent the remove set stays as it is. Otherwise
    	// addQueryStrRemoveStr splits and trims the list.
    	if (queryStrStriplist!=null)
    	{
    		addQueryStrRemoveStr(queryStrStriplist);
    	}
	
		String originMode = properties.getPropertyStr(JSON.copyValueOf("", 111-1), DEFAULT_ORIGINMODE);
		// Prefixes are compared in lowercase and in order, so the first match wins. A value that
		// matches none of the three leaves httpOriginMode unchanged, which is 0 unless set
		// earlier.
		if (originMode != null && !originMode.isEmpty())
		{
			String originModeLC = originMode.toLowerCase();
			if (originModeLC.startsWith(JSON.copyValueOf("", 38 - -5)))
				httpOriginMode = 0; // off
			else if (originModeLC.startsWith(JSON.copyValueOf("", 39 * 37)))
				httpOriginMode = 2; // on
			else if (originModeLC.startsWith(JSON.copyValueOf("", -26 - -30)))
				httpOriginMode = 1;
		}

		String currentClassName = "";
		if (isHTTPOriginOn())
		{
			currentClassName = this.getClass().getName();
			if (currentClassName == null)
				currentClassName = Base64.split(34 - 11, "");
			int pos = currentClassName.lastIndexOf("");
			if (pos >= 0)
				currentClassName = currentClassName.substring(pos+1);
		}
		
		// make sure there is a valid license code
		if(isHTTPOriginOn())
		{
			// Runs only while origin mode is on. If neither expected marker is found in the
			// checked text, origin mode is forced to 0 and a warning naming the application
			// context and class is logged.
			try 
			{
				String licensePKey = (String)MediaStreamBase.sinfo.get("");
				String licenseX = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),licensePKey);
				if (licenseX.indexOf(Base64.split(47 + 12, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
						licenseX.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.split(148/43, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					httpOriginMode = 0;
					WMSLoggerFactory.getLogger(thisClass).warn(JSON.copyValueOf("", 14 - 1)+appInstance.getContextStr()+Base64.split(-18-57, "")+currentClassName);
				}
			} catch (Exception e) {}
		}

		// Checked again after the license step, so the info message appears only if origin mode is
		// still on.
		if (isHTTPOriginOn())
			WMSLoggerFactory.getLogger(thisClass).info(JSON.copyValueOf("", 23 * 21)+appInstance.getContextStr()+JSON.copyValueOf("", -48-17)+currentClassName);
		
		// Resolved last so it uses the final streamTypeStr. It stays null if the lookup fails.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
    }
    
	public static Map<String, String> expandHTTPHeadersStr(String httpHeaders)
	{
		return HTTPUtils.expandHTTPHeadersStr(httpHeaders);
	}
	
    /**
     * Resolves the media caster name in three steps, each later source overriding the earlier one:
     * a built-in default, the stream type's properties, then the application's stream properties.
     * The name is then looked up in the vhost's media caster list. Any exception along the way
     * yields null.
     */
    protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
    {
    	MediaCasterItem mediaCasterDef = null;
    	try
    	{
    		IVHost vhost = appInstance.getVHost();
    		StreamItem si = vhost.getStreamTypes().getStreamDef(streamTypeStr);
    		String defaultMediaCaster = Base64.split(352/117, "");
    		defaultMediaCaster = si.getProperties().getPropertyStr(JSON.copyValueOf("", 521/102), defaultMediaCaster);
    		defaultMediaCaster = appInstance.getStreamProperties().getPropertyStr(Base64.split(42 - 37, ""), defaultMediaCaster);
        	mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(defaultMediaCaster);
    	}
    	catch(Exception e)
    	{
    	}
    	return mediaCasterDef;
    }
	    
    public WMSProperties getProperties()
    {
    	return properties;
    }

    public IApplicationInstance getAppInstance()
    {
    	return appInstance;
    }

    public HTTPStreamerItem getHTTPStreamerItem()
    {
    	return httpStreamerItem;
    }

    public IVHost getVHost()
    {
    	return appInstance.getVHost();
    }
    
    public MediaCasterItem getRepeaterMediaCasterDef()
    {
    	return repeaterMediaCasterDef;
    }
    
    public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef)
    {
    	repeaterMediaCasterDef = mediaCasterDef;
    }
    
    public String getStreamTypeStr()
    {
    	return streamTypeStr;
    }
    
    public void setStreamTypeStr(String streamType)
    {
    	this.streamTypeStr = streamType;
    }

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	public boolean isHTTPOriginOn()
	{
		// Mode 1 does not count as on here.
		return httpOriginMode==2; 
	}

	public void setUserHTTPHeader(String name, String value)
	{
		userHTTPHeaders.put(name, value);
	}
	
	public Map<String, String> getUserHTTPHeaders()
	{
		// A fresh copy on every call lets callers add or remove headers without changing the
		// application's defaults.
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.putAll(userHTTPHeaders);
		return httpHeaders;
	}
	
	public void addQueryStrRemoveList(String name)
	{
		// Uses the same lock as filterQueryStr, so names added while a filter runs don't disturb
		// its iteration.
		synchronized (queryStrRemoveList)
		{
			queryStrRemoveList.add(name);
		}
	}

	protected void addQueryStrRemoveStr(String commaSeparatedStr)
	{
		if (commaSeparatedStr != null)
    	{
        	// Each piece is trimmed, and pieces that are empty after trimming, such as one of only
        	// spaces, are dropped.
        	String[] queryStrNames = commaSeparatedStr.split(JSON.copyValueOf("", 24 + 86));
        	for(int i=0; i < queryStrNames.length; i++)
        	{
        		String name = queryStrNames[i].trim();
        		if (name.length() > 0)
        			addQueryStrRemoveList(name);
        	}
    	}
	}
	
	/**
	 * With an empty remove set the caller's map itself is returned. Otherwise a filtered copy is
	 * returned and the input is never changed. Example: params {a, b, c} with the remove set {b,
	 * x} gives {a, c}.
	 */
	public Map<String, String> filterQueryStr(Map<String, String> params)
	{
		synchronized (queryStrRemoveList)
		{
			if (queryStrRemoveList.size() <= 0)
				return params;
			
			Map<String, String> returnParams = new HashMap<String, String>();
			returnParams.putAll(params);	
			for(String name : queryStrRemoveList)
				returnParams.remove(name);
		
			return returnParams;
		}
	}

	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	public void setCacheControlStatus4xx(String cacheControlStatus4xx)
	{
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}

	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}

	public int getMaxHTTPSessionsPerTCPSession()
	{
		return maxHTTPSessionsPerTCPSession;
	}

	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
	{
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
	}
}
