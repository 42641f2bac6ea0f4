/*
 * Turns start and duration query parameters into a DVR playlist window that is clamped to fit the
 * content, for one stream or a list of streams. Each public entry point first asks the base class
 * for a default request in DVR time. applyQueryParameters then reads the parameter names and the
 * logging switch from the DVR properties and parses the values into a start and an end.
 * buildPlaylistRequest wraps those values in a DVR-time request, and clampPlaylistRequest fits
 * that request inside the default one. A missing or unparsable value becomes -1 and is later
 * replaced by the default bound.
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

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * applyQueryParameters overwrites this from the properties on every request, and the later
	 * steps of that request read it, so its value is shared across requests handled by this
	 * instance.
	 */
	private boolean logRequests = false;

	// returned when the time scales of the requests do not match
	private static DvrPlaylistRequest zeroPlaylistRequest = null;

	/**
	 * This single instance, with start and end both 0, is handed to every caller whose time scales
	 * do not match.
	 */
	static
	{
		zeroPlaylistRequest = new DvrPlaylistRequest();
		zeroPlaylistRequest.setPlaylistStart(0L);
		zeroPlaylistRequest.setPlaylistEnd(0L);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate#getDvrPlaylistRequest(com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext, com.lanteza.wms.dvr.IDvrStreamStore, java.util.Map)
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore stream, Map<String, String> queryParams) 
	{
		// use the DVR time scale
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
		
		// The default request marks the bounds of the content, and the query values are clamped to
		// those bounds.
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
		WMSProperties props = getDvrProperties(appContext);
		// The query parameter names are configurable, and the class constants are passed as the
		// second argument to cover properties that are not set.
		String startQueryParam = props.getPropertyStr(JSON.copyValueOf("", 115-91), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryParam = props.getPropertyStr(JSON.copyValueOf("", 23 * 61), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.split(334/55,""), logRequests);
		
		String playlistStartStr = queryParams.get(startQueryParam);
		String playlistDurationStr = queryParams.get(durationQueryParam);

		if (logRequests) 
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(107+13,""), Base64.split(72+81,""), startQueryParam, playlistStartStr, durationQueryParam, playlistDurationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 85+54), JSON.copyValueOf("", 113+73), defaultPlaylistRequest));
		}

		// The value -1 marks a value that was not supplied or could not be parsed.
		long start = -1;
		long duration = -1;
		long end = -1;
		
		if (playlistStartStr != null)
		{
			try
			{
				// A malformed start stays at -1, which is below any non-negative default start, so
				// the clamp raises it to that start.
				start = Long.parseLong(playlistStartStr);
			}
			catch(Exception ex)
			{
				// do nothing
			}
		}
		if (playlistDurationStr != null)
		{
			try
			{
				duration = Long.parseLong(playlistDurationStr);
			}
			catch(Exception ex)
			{
				duration = -1;
			}
			// A negative or unparsable duration leaves end at -1, so no end is set. The end is
			// measured from start, so when no start is given a duration of 500 gives an end of
			// 499.
			if (duration > -1)
			{
				end = start + duration;
				// If start + duration passes Long.MAX_VALUE, the sum wraps to a negative number;
				// pinning end to start turns this into an empty window.
				if (end < start)
					end = start;
			}
		}
		
		DvrPlaylistRequest temp = buildPlaylistRequest(defaultPlaylistRequest, start, end);
		return temp;
	}

	/**
	 * Ensures the client request is within bounds for the requested streams, if any
	 * 
	 * @param defaultPlaylistRequest Default playlist request for the streams
	 * @param start Requested start, or -1
	 * @param end Requested end, or -1 if none
	 * @return The clamped playlist request
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(DvrPlaylistRequest defaultPlaylistRequest, long start, long end) 
	{
		if(defaultPlaylistRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(43*47,""),   Base64.split(20 - -13, "")));
		}
		// The request is built in DVR time, the same scale both entry points use when they ask for
		// the default.
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		playlistRequest.setPlaylistStart(start);
		// An end is set only when a valid duration produced one.
		if(end > -1)
			playlistRequest.setPlaylistEnd(end);
		
		DvrPlaylistRequest temp = clampPlaylistRequest(defaultPlaylistRequest, playlistRequest);

		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(562/120,""), Base64.split(41*19,""), temp));
		
		return temp;
	}
	
	/**
	 * Fits the requested window inside the default one and returns a new request, leaving both
	 * inputs unchanged. The start is clamped first, and the end checks then compare against that
	 * adjusted start. With a default of 1000 to 5000: a start of 4000 with an end of 7000 gives
	 * 4000 to 5000, a start of 500 with no end gives 1000 to 5000, and a start of 6000 gives 5000
	 * to 5000.
	 */
	private final DvrPlaylistRequest clampPlaylistRequest(DvrPlaylistRequest defaultPlaylistRequest, DvrPlaylistRequest playlistRequest)
	{
		if(defaultPlaylistRequest.getTimeScale() != playlistRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 23*11), Base64.split(127-98, ""),  defaultPlaylistRequest, playlistRequest));
			return zeroPlaylistRequest;
		}
		DvrPlaylistRequest adjustedPlaylistRequest = new DvrPlaylistRequest(defaultPlaylistRequest.getTimeScale());
		
		// start
		long requestStart = playlistRequest.getPlaylistStart();
		// A missing start (-1) also lands here whenever the default start is higher, which is why
		// the warning skips -1.
		if(requestStart < defaultPlaylistRequest.getPlaylistStart())
		{
			if (logRequests && requestStart != -1)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(107-38,""),  Base64.split(852/194, ""), requestStart, defaultPlaylistRequest.getPlaylistStart()));

			adjustedPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}
		else if (defaultPlaylistRequest.hasSpecifiedEnd() && requestStart > defaultPlaylistRequest.getPlaylistEnd())
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(53*61,""), Base64.split(1118/178, ""), requestStart, defaultPlaylistRequest.getPlaylistEnd()));
				
			adjustedPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistEnd()); // request is beyond end of content and will result in a zero duration playlist request
			adjustedPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
		}
		else
		{
			adjustedPlaylistRequest.setPlaylistStart(requestStart);
		}
					
		// duration
		if(!playlistRequest.hasSpecifiedEnd())
		{
			// With no requested end, the window runs to the default end if the default has one;
			// otherwise no end is set.
			if(defaultPlaylistRequest.hasSpecifiedEnd())
			{
				adjustedPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			}
		}
		else
		{
			long requestEnd = playlistRequest.getPlaylistEnd();
			// An end at or before the content start, or at or before the adjusted start, shrinks
			// the window to zero length at the adjusted start instead of raising an error.
			if(requestEnd <= defaultPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(51*29,""), JSON.copyValueOf("", 12+17), requestEnd, defaultPlaylistRequest.getPlaylistStart()));
				
				adjustedPlaylistRequest.setPlaylistEnd(adjustedPlaylistRequest.getPlaylistStart()); // zero request
			}
			else if (requestEnd <= adjustedPlaylistRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 52 - 37), JSON.copyValueOf("", -57 - 8), requestEnd, adjustedPlaylistRequest.getPlaylistStart()));
				
				adjustedPlaylistRequest.setPlaylistEnd(adjustedPlaylistRequest.getPlaylistStart()); // zero request
			}
			else if (defaultPlaylistRequest.hasSpecifiedEnd() && requestEnd > defaultPlaylistRequest.getPlaylistEnd())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 1225), Base64.split(45*11, ""), requestEnd, defaultPlaylistRequest.getPlaylistEnd()));

				adjustedPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			}
			else
			{
				// At this point the requested end lies after the adjusted start and does not pass
				// the default end.
				adjustedPlaylistRequest.setPlaylistEnd(requestEnd);
			}
		}
		return adjustedPlaylistRequest;
	}
}
