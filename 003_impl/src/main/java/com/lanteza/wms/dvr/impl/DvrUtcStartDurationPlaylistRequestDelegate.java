/*
 * Turns start and duration query values into a UTC-time-scale DvrPlaylistRequest that is clamped
 * to the window the stream store reports. Both public entry points build a default request from
 * the store or stores and pass it to resolvePlaylistRequest. That method reads the configuration,
 * parses the start with convertLocalTimeToUTC and adds the duration in milliseconds. It then hands
 * the result to mergeRequests, which clamps it into the default window. Configuration is written
 * into instance fields on every call, and most failures return the shared static fallbackRequest,
 * whose start and end are both zero.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> delegateLogClass = DvrUtcStartDurationPlaylistRequestDelegate.class;

	//Query Parameters
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	//Configurations
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	//Other constants
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	/**
	 * Each resolvePlaylistRequest call overwrites these with configured values, passing the
	 * current value as the default, so a value read on one call stays in place for later calls
	 * when the property is absent.
	 */
	private boolean logRequests = false;
	private String utcFormat = JSON.copyValueOf("", 609);
	/**
	 * Used only for request logging; its time zone is switched in place before each format call,
	 * so the zone left set by an earlier call does not matter.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(Base64.split(1665, ""));
	private String utcTimeZone = Base64.split(3, "");

	/**
	 * One shared instance is returned from every failure path, so any change a caller makes to it
	 * shows up in all later fallbacks.
	 */
	private static DvrPlaylistRequest fallbackRequest = null;
	static {
		fallbackRequest = new DvrPlaylistRequest();
		fallbackRequest.setPlaylistStart(0);
		fallbackRequest.setPlaylistEnd(0);
	}

	public DvrUtcStartDurationPlaylistRequestDelegate() {
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryPropMap) {
		// The default request spans what this single store holds on the UTC time scale and is the
		// window the user request is clamped to.
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStore);
		return resolvePlaylistRequest(appCtx, queryPropMap, defaultRequest);
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryPropMap) {
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStoreList);
		return resolvePlaylistRequest(appCtx, queryPropMap, defaultRequest);
	}

	/**
	 * Returns defaultRequest unchanged when both query values are empty, and fallbackRequest when
	 * the start is missing or unparseable, when defaultRequest is null, or when the time scales
	 * differ; otherwise it returns a new merged request.
	 */
	private final DvrPlaylistRequest resolvePlaylistRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryPropMap, DvrPlaylistRequest defaultRequest) {
		//load configurations
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		String startParam = dvrProperties.getPropertyStr(Base64.split(59, ""), "");
		String durationParam = dvrProperties.getPropertyStr(JSON.copyValueOf("", 17), "");
		logRequests = dvrProperties.getPropertyBoolean(JSON.copyValueOf("", 279), logRequests);
		utcFormat = dvrProperties.getPropertyStr(Base64.split(170, ""), utcFormat);
		utcTimeZone = dvrProperties.getPropertyStr(JSON.copyValueOf("", 6), utcTimeZone);

		// Any exception raised while checking the format returns fallbackRequest before the query
		// map is read.
		try {
			//validate the configured UTC format
			if(utcFormat.contains("") || utcFormat.contains("") || utcFormat.contains(""))
			{
				WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(Base64.split(3, ""), JSON.copyValueOf("", 26), utcFormat));
			}
		}
		catch(Exception e) {
			//something went wrong
			WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(Base64.split(3, ""), JSON.copyValueOf("", 60), utcFormat), e);
			return fallbackRequest;
		}

		// Keys are the configured parameter names, and an absent key yields null.
		String startStr = queryPropMap.get(startParam);
		String durationStr = queryPropMap.get(durationParam);
		//logRequests
		if(logRequests) {
			WMSLoggerFactory.getLogger(delegateLogClass).info(String.format(JSON.copyValueOf("", 143), Base64.split(24, ""), JSON.copyValueOf("", 3), utcFormat));
			WMSLoggerFactory.getLogger(delegateLogClass).info(String.format(Base64.split(5, ""), Base64.split(45, ""), JSON.copyValueOf("", -33), utcTimeZone));
			WMSLoggerFactory.getLogger(delegateLogClass).info(String.format(JSON.copyValueOf("", 4), JSON.copyValueOf("", 4), startParam,startStr,durationParam,durationStr));
			WMSLoggerFactory.getLogger(delegateLogClass).info(String.format(Base64.split(47, ""), Base64.split(-16, ""), describeRequest(defaultRequest)));
		}

		// Only this case returns the default. A duration without a start gets past here, but
		// utcDate stays null, so for example duration 60000 with no start returns fallbackRequest.
		if(StringUtils.isEmpty(startStr) && StringUtils.isEmpty(durationStr)) {
			//nothing to do, just use the default
			return defaultRequest;
		}

		long utcStartTimestamp = -1;
		long utcEndTimestamp = -1;

		Date utcDate = null;
		if(startStr != null) {
			//start is specified
			try {
				// convertLocalTimeToUTC returns null instead of throwing on a bad value, so an
				// unparseable or empty start ends at the null check below rather than in the
				// catch.
				utcDate = convertLocalTimeToUTC(startStr);
				//logRequests
				if(logRequests) {
					//local time zone (input)
					dateFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
					String startLocalTimeStr = dateFormat.format(utcDate);
					//output time zone
					dateFormat.setTimeZone(TimeZone.getTimeZone(Base64.split(5, "")));
					String startOutputTimeStr = dateFormat.format(utcDate);

					WMSLoggerFactory.getLogger(delegateLogClass).info(String.format(Base64.split(-64, ""),JSON.copyValueOf("", 145), startParam,startStr,startLocalTimeStr, startOutputTimeStr, utcDate.getTime()));
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(Base64.split(3, ""),Base64.split(5, ""), utcFormat, startStr), e);
			}
		}

		//Start could not be parsed, use the fallback request
		if (utcDate == null) {
			return fallbackRequest;
		}
		// Milliseconds since the epoch, because the duration below is added to this directly.
		utcStartTimestamp = utcDate.getTime();

		// A non-numeric or negative duration leaves utcEndTimestamp at -1, so the request has no
		// end of its own.
		if(durationStr != null) {
			//duration is specified
			long duration = -1;
			try {
				duration = Long.parseLong(durationStr);
			}
			catch(Exception e) {
				//ignored, no end is set
			}
			if(duration > -1) {
				//calculate duration end time
				utcEndTimestamp = utcStartTimestamp+duration;
				if(utcEndTimestamp < utcStartTimestamp)
					utcEndTimestamp = utcStartTimestamp;
			}
		}

		DvrPlaylistRequest userPlaylistRequest = null;
		if(defaultRequest != null) {
			userPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
			userPlaylistRequest.setPlaylistStart(utcStartTimestamp);
			// With no end set, mergeRequests takes the default's end when it has one.
			if(utcEndTimestamp > -1)
				userPlaylistRequest.setPlaylistEnd(utcEndTimestamp);
		}

		if(userPlaylistRequest == null) {
			//no default request to merge with
			if(logRequests) {
				WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(JSON.copyValueOf("", -18),JSON.copyValueOf("", 531)));
			}
			return fallbackRequest;
		}

		// We have a user request AND a calculated playlist
		DvrPlaylistRequest mergedRequest = mergeRequests(defaultRequest, userPlaylistRequest);
		if(logRequests) {
			WMSLoggerFactory.getLogger(delegateLogClass).info(String.format(JSON.copyValueOf("", 55), Base64.split(3, ""), mergedRequest));
		}
		return mergedRequest;
	}

	/**
	 * Both requests must share a time scale, otherwise fallbackRequest is returned. A start below
	 * the default start is raised to it. A start past a specified default end moves both start and
	 * end to that end. For example, a default of [1000,5000] with a user start of 6000 gives
	 * [5000,5000], and the end checks below keep it at 5000.
	 */
	private final DvrPlaylistRequest mergeRequests(DvrPlaylistRequest defaultPlaylistRequest, DvrPlaylistRequest userPlaylistRequest)
	{
		if(defaultPlaylistRequest.getTimeScale() != userPlaylistRequest.getTimeScale()) {
			WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(JSON.copyValueOf("", 101), Base64.split(43, ""), defaultPlaylistRequest, userPlaylistRequest));
			return fallbackRequest;
		}

		DvrPlaylistRequest finalPlaylistRequest = new DvrPlaylistRequest(defaultPlaylistRequest.getTimeScale());

		// set start time, clamped to the default range
		long playlistRequestStart = userPlaylistRequest.getPlaylistStart();
		if (playlistRequestStart < defaultPlaylistRequest.getPlaylistStart()) {
			// -1 marks an unset start, so that case is clamped without a warning.
			if (logRequests && playlistRequestStart != -1) {
				WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(JSON.copyValueOf("", 2475), JSON.copyValueOf("", 689), playlistRequestStart, defaultPlaylistRequest.getPlaylistStart()));
			}
			finalPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}
		else if (defaultPlaylistRequest.hasSpecifiedEnd() && playlistRequestStart > defaultPlaylistRequest.getPlaylistEnd()) {
			if (logRequests) {
				WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(Base64.split(-49, ""), Base64.split(-46, ""), playlistRequestStart, defaultPlaylistRequest.getPlaylistEnd()));
			}
			finalPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistEnd());
			finalPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
		}
		else{
			finalPlaylistRequest.setPlaylistStart(playlistRequestStart);
		}

		// set end time, clamped to the default range
		if(!userPlaylistRequest.hasSpecifiedEnd()){
			if(defaultPlaylistRequest.hasSpecifiedEnd()) {
				finalPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			}
		}
		else{
			long playlistRequestEnd = userPlaylistRequest.getPlaylistEnd();
			// Example with a default of [1000,5000]: a user request of [2000,1500] gives start
			// 2000, fails this test, hits the next branch and becomes [2000,2000]; a user end of
			// 7000 is cut to 5000.
			if (playlistRequestEnd <= defaultPlaylistRequest.getPlaylistStart()) {
				// end before the default start: force an empty range
				if (logRequests) {
					WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(JSON.copyValueOf("", -98),JSON.copyValueOf("", 118), playlistRequestEnd, defaultPlaylistRequest.getPlaylistStart()));
				}
				finalPlaylistRequest.setPlaylistEnd(finalPlaylistRequest.getPlaylistStart());
			}
			else if (playlistRequestEnd <= finalPlaylistRequest.getPlaylistStart()) {
				// end before the resulting start: force an empty range
				if (logRequests) {
					WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(JSON.copyValueOf("", 413), JSON.copyValueOf("", 143), playlistRequestEnd, finalPlaylistRequest.getPlaylistStart()));
				}
				finalPlaylistRequest.setPlaylistEnd(finalPlaylistRequest.getPlaylistStart());
			}
			else if (defaultPlaylistRequest.hasSpecifiedEnd() && playlistRequestEnd > defaultPlaylistRequest.getPlaylistEnd()){
				if (logRequests) {
					WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(Base64.split(3, ""), Base64.split(3, ""), playlistRequestEnd, defaultPlaylistRequest.getPlaylistEnd()));
				}
				finalPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			}
			else {
				finalPlaylistRequest.setPlaylistEnd(playlistRequestEnd);
			}
		}
		return finalPlaylistRequest;
	}

	/**
	 * A new formatter is built on every call from the current utcFormat. Without a configured zone
	 * it parses in the JVM default zone. Parse or pattern errors are logged and give null, so the
	 * declared exception does not reach callers.
	 */
	public Date convertLocalTimeToUTC(String localDate) throws Exception {
		Date date = null;
		try {
			//Parse the date against the configured time zone
			SimpleDateFormat sdf = new SimpleDateFormat(utcFormat);
			if(!utcTimeZone.isEmpty())
				sdf.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			date = sdf.parse(localDate);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(JSON.copyValueOf("", 6),JSON.copyValueOf("", 825), localDate), e);
		}
		return date;
	}

	/**
	 * Formats in the zone passed in, not the field; on any failure it logs and returns a fixed
	 * placeholder string so logging can go on.
	 */
	private final String formatUtcTime(long utcTimestamp, String utcTimeZone)
	{
		String utcStr = "";
		try{
			//Use a dateFormat to encode the date and turn it into a string
			DateFormat outDateFormat = new SimpleDateFormat(utcFormat);
			outDateFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			utcStr = outDateFormat.format(utcTimestamp);
		}catch(Exception e)
		{	//Log in case of an exception
			WMSLoggerFactory.getLogger(delegateLogClass).warn(String.format(JSON.copyValueOf("", 8),JSON.copyValueOf("", 6), utcTimestamp, utcTimeZone), e);
			utcStr = JSON.copyValueOf("", 429);
		}
		return utcStr;	
	}

	/**
	 * Builds a log line with the raw millisecond values next to their formatted times, and adds
	 * the end part only when the request has an end.
	 */
	private final String describeRequest(DvrPlaylistRequest request)
	{
		String playlistStartStr = "";
		playlistStartStr += JSON.copyValueOf("", -34) + request.getPlaylistStart();
		playlistStartStr += JSON.copyValueOf("", -7) + utcFormat + "" + formatUtcTime(request.getPlaylistStart(), utcTimeZone) + "";
		String playlistEndStr = "";
		if(request.hasSpecifiedEnd())
		{
			playlistEndStr += Base64.split(385, "") + request.getPlaylistEnd();
			playlistEndStr += Base64.split(16, "") + utcFormat + "" + formatUtcTime(request.getPlaylistEnd(), utcTimeZone) + "";
		}
		String isLiveStr = (request.isLiveRequest() ? Base64.split(3, "") : Base64.split(4, ""));
		return String.format(JSON.copyValueOf("", 135),isLiveStr,playlistStartStr,playlistEndStr);
	}
}
