/*
 * Declares the per-application view of a streamer, set up by init from an application instance and
 * a streamer item. Its getters cover properties, the repeater caster definition, the stream type,
 * domain protection and HTTP origin switches, and a query-string filter. Further settings cover
 * 4xx caching, incomplete chunks and sessions per TCP session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IVHost getVHost();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isStreamDomainProtectionActive();
	public boolean isHTTPOriginOn();
	public Map<String, String> filterQueryStr(Map<String, String> params);
	public String getCacheControlStatus4xx();
	public int getResponseOnIncompleteChunk();
	public int getMaxHTTPSessionsPerTCPSession();
}
