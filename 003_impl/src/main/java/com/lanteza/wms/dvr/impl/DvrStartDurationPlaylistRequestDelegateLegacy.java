/*
 * Turns start and duration query parameters into a DVR playlist window, for one stream or a list
 * of streams. Each entry point fetches a default request from the base class. applyQueryParameters
 * copies the default start and end into a new request, then replaces each bound only with a parsed
 * query value that falls inside the default window. Values that are out of range or malformed are
 * dropped, not clamped. The end is the adjusted start plus the duration.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * applyQueryParameters resets this from the properties on each call and reads it later in that
	 * call, so its value is shared by all requests handled by this instance.
	 */
	private boolean logRequests = false;
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate#getDvrPlaylistRequest(com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext, com.lanteza.wms.dvr.IDvrStreamStore, java.util.Map)
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore stream, Map<String, String> queryParams) 
	{
		// use the DVR time scale
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
		
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(timeScale, stream);
		playlistRequest = applyQueryParameters(appContext, queryParams, playlistRequest);
		
		return playlistRequest;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate#getDvrPlaylistRequest(com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext, java.util.List, java.util.Map)
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streams, Map<String, String> queryParams)
	{
		// these request parameters always use the DVR time scale
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
		
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(timeScale, streams);
		playlistRequest = applyQueryParameters(appContext, queryParams, playlistRequest);
		return playlistRequest;
	}

	private final DvrPlaylistRequest applyQueryParameters(IHTTPStreamerApplicationContext appContext, Map<String, String> queryParams, DvrPlaylistRequest defaultPlaylistRequest)
	{
		// Starting from a copy of the default bounds means that any query value rejected below
		// leaves the default in place.
		DvrPlaylistRequest adjustedPlaylistRequest = new DvrPlaylistRequest();

		if(defaultPlaylistRequest != null)
		{
			adjustedPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			adjustedPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}
		
		// The parameter names and the logging switch are read from the DVR properties again on
		// every request.
		WMSProperties props = getDvrProperties(appContext);
		String startQueryParam = props.getPropertyStr(Base64.split(958/159,""), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryParam = props.getPropertyStr(JSON.copyValueOf("", 58+18), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.split(-28 - -23,""), logRequests);
		
		String playlistStartStr = queryParams.get(startQueryParam);
		String playlistDurationStr = queryParams.get(durationQueryParam);

		if (logRequests) 
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 1485), Base64.split(637/196, ""), startQueryParam, playlistStartStr, durationQueryParam, playlistDurationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 69 + 33), JSON.copyValueOf("", 53+85), defaultPlaylistRequest));
		}
		
		// With no default there is nothing to check the values against, so the query values are
		// ignored and the request from the no-argument constructor is returned.
		if(defaultPlaylistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(-28-55,""), JSON.copyValueOf("", 100+10)));
			return adjustedPlaylistRequest;
		}

		// start
		if(playlistStartStr != null)
		{
			try
			{
				long requestStart = Long.parseLong(playlistStartStr);
				// A start before the default start or after the default end is ignored and the
				// default start is kept. With a default of 1000 to 5000, a start of 500 or 6000
				// leaves 1000.
				if(requestStart < defaultPlaylistRequest.getPlaylistStart())
				{
					if (logRequests && requestStart != -1)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -64 - -7),  JSON.copyValueOf("", 1125), requestStart, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && requestStart > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 59 * 55), JSON.copyValueOf("", 37 * 53), requestStart, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					adjustedPlaylistRequest.setPlaylistStart(requestStart);
				}
			}
			catch(Exception ex)
			{
				// do nothing so it remains defaulted with request start time
			}
		}
		
		//duration
		if(playlistDurationStr != null)
		{
			try
			{
				long playlistDuration = Long.parseLong(playlistDurationStr);
				// The duration counts from the start chosen above, so a missing or rejected start
				// is measured from the default start. With a default of 1000 to 5000, a duration
				// of 2000 gives an end of 3000.
				long requestEnd = adjustedPlaylistRequest.getPlaylistStart() + playlistDuration;
				// An end at or before the content start, or past the default end, is dropped and
				// the default end stays. For example, a start of 4000 plus a duration of 3000
				// gives 7000, which is above 5000, so the window stays 4000 to 5000. A sum that
				// overflows wraps to a negative number and is dropped by the first check.
				if(requestEnd <= defaultPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 898 / 200),  JSON.copyValueOf("", -36 - -24), requestEnd, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && requestEnd > defaultPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(44-36,""), Base64.split(-52 - -57, ""), requestEnd, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					adjustedPlaylistRequest.setPlaylistEnd(requestEnd);
				}
			}
			catch(Exception ex)
			{
				// do nothing so it remains default of end
			}

		}
		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(28 - -29,""), JSON.copyValueOf("", 360/90), adjustedPlaylistRequest));
		return adjustedPlaylistRequest;
	}
}
