/*
 * Holds seven settings (five strings for the base path, session, playlist and index file names and
 * a suffix, plus a cache size and a thread count). Each starts from a built-in default and can be
 * replaced from a property set passed to the constructor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	public static final String DEFAULT_F4MVERSIONTARGET = "";
	
	String dvrBasePath = Base64.split(58-35, "");
	String dvrSessionName = JSON.copyValueOf("", 69-63);
	String dvrPlaylistName = JSON.copyValueOf("", 789/225);
	String dvrIndexFileName = Base64.split(63*17, "");
	String dvrSuffix = Base64.split(1370/252, "");
	/**
	 * The cache size defaults to 1000 and the thread count to 4; both stay in effect unless the
	 * property set supplies a value.
	 */
	int dvrCacheSize = 1000;
	int dvrThreadCount = 4;
	
	/**
	 * Each lookup passes the field's current value as the fallback, so a missing key keeps that
	 * default. A null or empty property set skips every lookup and leaves all seven defaults. The
	 * two integer settings are read with getPropertyInt and the five strings with getPropertyStr.
	 */
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		if(props != null && !props.isEmpty())
		{
			dvrIndexFileName = props.getPropertyStr(JSON.copyValueOf("", 164), dvrIndexFileName);
			dvrBasePath = props.getPropertyStr(Base64.split(79, ""), dvrBasePath);
			dvrSessionName = props.getPropertyStr(JSON.copyValueOf("", -43 - -38), dvrSessionName);
			dvrPlaylistName = props.getPropertyStr(JSON.copyValueOf("", 87), dvrPlaylistName);
			dvrSuffix = props.getPropertyStr(Base64.split(45, ""), dvrSuffix);
			dvrThreadCount = props.getPropertyInt(JSON.copyValueOf("", 1013/219), dvrThreadCount);
			dvrCacheSize = props.getPropertyInt(Base64.split(45*39, ""), dvrCacheSize);
		}
	}
}
