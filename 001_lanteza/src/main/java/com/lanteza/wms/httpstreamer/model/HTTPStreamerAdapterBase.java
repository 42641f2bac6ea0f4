/*
 * Shared base for HTTP streaming adapters, covering request filtering, session setup and
 * validation, stream creation and response writing. init copies settings from the HTTPStreamerItem
 * and module properties into fields, builds the QuickFilter list that canHandle checks, and caches
 * the vhost session lock. getOrCreateSession and markSessionValid both synchronize on that cached
 * lock, so init must run before either is called. markSessionValid ties the connection-counter key
 * methods to stream creation and to the choice between live and DVR packetizers. The other helpers
 * resolve application contexts, stream names and DVR stores, parse query values, and write
 * byte-range bodies into HTTPStreamerResponse objects.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER =  "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER =  "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER =  "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER =  "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER =  "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER =  "";

	public static final String QUERYSTR_SESSIONID =  "";
	public static final String QUERYSTR_AUDIOONLY =  "";
	public static final String QUERYSTR_VIDEOONLY =  "";
	public static final String QUERYSTR_KEYFRAMEONLY =  "";
	public static final String QUERYSTR_PLAYSTART =  "";
	public static final String QUERYSTR_PLAYSEEK =  "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION =  "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION =  "";
	public static final String QUERYSTR_NGRP =  "";

	
	public static final String DATEFORMAT =  "";

	// logged properties
	protected WMSProperties properties = new WMSProperties();						// Module properties set in the conf file
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;

	// internal properties
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();				// list of filters to prescan incoming requests
	/**
	 * Packetizer and repeater names copied from the HTTPStreamerItem in init. isLive, isRepeater
	 * and markSessionValid compare them against what the application instance has configured.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * The DVR packetizer and repeater names are fixed when the object is built, not read from
	 * configuration. A session uses them instead of the live pair whenever isDvr selects DVR mode.
	 */
	protected String dvrPacketizer = JSON.copyValueOf("", 39 * 57);
	protected String dvrRepeater = JSON.copyValueOf("", 114 + 59);
	/**
	 * Session timeouts, in whatever units setSessionTimeout expects. newSessionTimeout (3000)
	 * applies to a session until it is validated. markSessionValid then raises it to
	 * validSessionTimeout (12 * 1000 = 12000). init lets module properties override both defaults.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12 * 1000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";

	/**
	 * Formats dates in the GMT time zone with US locale for getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.split(44 - 4, ""), SystemUtils.gmtTimeZone, Locale.US);
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called. getOrCreateSession turns this value into a
	 * protocol name when it builds an origin id.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1L;
	/**
	 * Assigned in init from the vhost's session registry and used as the monitor in
	 * getOrCreateSession and markSessionValid. Synchronizing on it before init throws a
	 * NullPointerException.
	 */
	protected Object httpSessionLock = null;
	/**
	 * Stream type strings passed to createStream in place of a stream name. The repeater variant
	 * is used when the application instance has a repeater configured.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	public HTTPStreamerAdapterBase()
	{
	}

	/**
	 * Return the properties for this loaded instance
	 */
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	
	/**
	 * Set the properties for this loaded instance
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing map instead of replacing it, so keys from an earlier call stay
		// unless the new map overwrites them.
		this.properties.putAll(properties);
	}
	
	
	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem item)
	{
		httpStreamerItem = item;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void init()
	{
		// Builds one QuickFilter per non-blank entry of the item's request filter string, split on
		// a separator. With no filter string, filters stays empty and canHandle rejects every
		// path.
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String[] requestFilters = requestFilter.split(JSON.copyValueOf("", 83 + 118));
				for (int i = 0; i < requestFilters.length; i++)
				{
					String filterStr = requestFilters[i].trim();
					if (filterStr.length() > 0)
						filters.add(new QuickFilter(filterStr));
				}
			}
		}

		// The item is dereferenced here without a null check, so setHTTPStreamerItem and setVHost
		// must both be called before init.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();

		// Cached once here. getHTTPSessionLock fetches the same object again from the vhost on
		// every call.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = getProperties();


		// Each property read falls back to the current field value, so a missing property keeps
		// the default set in the field declaration.
		newSessionTimeout = props.getPropertyInt(Base64.split(812 / 201, ""),
														newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(JSON.copyValueOf("", 19 - -12),
														validSessionTimeout);
		streamTypeBaseStr = props.getPropertyStr(JSON.copyValueOf("", 1032 / 150),
														streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.split(1219 / 224, ""),
														streamTypeRepeaterStr);
	}
	
	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}
	
	/**
	 * Returns the ID associated with this object
	 */
	@Override
	public String getID()
	{
		return ID;
	}
	
	
	/**
	 * Sets the ID associated with this object
	 */
	@Override
	public void setID(String id)
	{
		ID = id;
	}

	/**
	 * Returns the DVR packetizer name when DVR is in use, otherwise null
	 */
	protected String determineDvrId(boolean isDvr, boolean isLive)
	{
		// isLive is not consulted. A non-DVR request always gets null, whether it is live or VOD.
		if (isDvr)
			return dvrPacketizer;

		return null;
	}
	
	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		int sessionType;
		// DVR takes priority over live: isDvr gives 3, otherwise live gives 1 and VOD gives 2.
		// markSessionValid stores this code on the session.
		if (isDvr)
			sessionType = 3;
		else
			sessionType = isLive ? 1 : 2;
		
		return sessionType;
	}
	
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> query)
	{
		if (appInstance == null)
			return false;

		// Two conditions are both needed: the instance must contain the DVR packetizer or the DVR
		// repeater, and some query key must match the looked-up name. A null instance yields false
		// before the query map is touched.
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean isDvr = false;
		for(String key : query.keySet())
		{
			// Only the local copy of the key is uppercased, so the comparison ignores the case of
			// the query key and the map itself is left unchanged.
			key = key.toUpperCase(); 
			if(key.equals(Base64.split(80 - 51, "")) && (hasPacketizer || hasRepeater))
			{
				isDvr = true;
				break;
			}
		}
		
		return isDvr;
	}
	
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> query)
	{
		// Builds a new HashMap holding every entry whose uppercased key differs from the looked-up
		// name. The caller's map is not modified.
		Map<String, String> m = new HashMap<String, String>();
		for(String key : query.keySet()) {
			if (!key.toUpperCase().equals(Base64.split(-39 - -8, "")))
				m.put(key, query.get(key));
		}
		return m;
	}

	
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		// Prefers the version already mapped in the session's DvrSessionInfo. It asks the DVR
		// player adapter only on a miss, then caches the answer so later lookups for the same
		// stream name skip the adapter.
		String streamVersion = null;

		DvrSessionInfo dvrSessionInfo = null;
		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo != null)
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);

		if (streamVersion == null)
		{
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (streamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}

		return streamVersion;
	}

	protected String determineDvrStreamVersion(Map<String, String> query, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersion = null;

		try
		{
			// dvrPlayerAdapter is not assigned anywhere in this class. When a query map is given,
			// the result is also stored there under the stream name. Any exception is logged and
			// the method returns null.
			streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && streamVersion != null && query != null)
				query.put(streamName, streamVersion);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(
					JSON.copyValueOf("", 655 / 94), 
					JSON.copyValueOf("", 39 - -16), 
					dvrStreamManager.getContextStr(), 
					streamName), e);
			
		}
		
		return streamVersion;
	}
	
	public boolean isLive(IApplicationInstance appInstance)
	{
		// Despite the local variable's name, this is true when the instance contains either the
		// live packetizer or the live repeater.
		boolean isLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean isDvr = isLive || isRepeater;
		
		return isDvr;
	}
	
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		// True when either the live repeater or the DVR repeater is configured on the instance.
		// markSessionValid uses this to pick the stream type and to allow a player reset.
		boolean isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		return isRepeater;
	}
	
	
	
	/**
	 * Preprocess incoming requests to see if we can handle them
	 */
	@Override
	public boolean canHandle(String pathInfo)
	{
		// Filters are tried in list order and the first match wins. An empty list means no path is
		// handled.
		for (QuickFilter filter : filters)
		{
			if (filter.matches(pathInfo))
				return true;
		}

		return false;
	}

	/**
	 * see if we want to repeat the stream
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String repeaterName)
	{
		try
		{
			// Does nothing when the context has no repeater media caster definition. Otherwise it
			// acquires and releases the repeater stream with the live packetizer and repeater
			// pair. Exceptions are logged, not thrown.
			MediaCasterItem mediaCasterDef = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterDef != null)
			{
				IApplicationInstance appInstance = appContext.getAppInstance();

				// acquire and release the repeater media caster stream
				appInstance.getMediaCasterStreams().acquireAndRelease(repeaterName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 658 / 189), e);
		}
	}

	
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String repeaterName)
	{
		try
		{
			// Same as startLiveStreamRepeat, except that the DVR packetizer and repeater pair is
			// passed to acquireAndRelease.
			MediaCasterItem mediaCasterDef = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterDef != null)
			{
				IApplicationInstance appInstance = appContext.getAppInstance();

				// acquire and release the repeater media caster stream
				appInstance.getMediaCasterStreams().acquireAndRelease(repeaterName, dvrPacketizer, dvrRepeater, mediaCasterDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.copyValueOf("", -61 - 53), e);
		}
	}
	
	/**
	 * Create a stream object of the appropriate type for this application
	 * @param appInstance The IApplicationInstance whose stream map provides the new stream
	 * @return stream A new streamBase object
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		// Reserves the next index from the instance's stream map and asks for a clientless stream
		// at that index. markSessionValid passes a configured stream type string here, not the
		// requested stream name.
		MediaStreamMap streamStorage = appInstance.getStreams();
		int nextStream = streamStorage.getNextStreamIndex();

		// get a stream based on the type and Get the streamId
		IMediaStream mediaStream = streamStorage.getStreamClientless(nextStream, streamName);
		return mediaStream;
	}

	/**
	 * Finish initializing the media stream and reset it before we reuse it for another play request
	 * @see IMediaStream
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream mediaStream, String uri, String extraPath, boolean allowReset)
	{
		String prefix = null;
		
		// Splits an extension prefix off the uri. When the first looked-up marker is absent and
		// the second one is found, the uri is cut at that second index.
		String[] parts = ModuleUtils.decodeStreamExtension(uri, JSON.copyValueOf("", 307 / 72));
		uri = parts[0];
		String streamExt = parts[1];

		boolean isExtInFileName = uri.indexOf(JSON.copyValueOf("", 1229 / 185)) >= 0;
		int nExtStart = uri.indexOf("");
		if(!isExtInFileName && nExtStart >= 0)
			uri = uri.substring(0, nExtStart);
		
		// play/set name
		mediaStream.setOpen(true);
		mediaStream.setPlay(true);
		mediaStream.setName(uri, prefix, streamExt, extraPath, 0.0, -1.0, 1);
		mediaStream.setIsPlaying(true);

		IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
		// A reset happens only when the caller allows it and a player exists. It reinitializes the
		// player, interrupts any current play and restarts it, in that order.
		if (allowReset && mediaStreamPlay != null)
		{
			// reset - initializes the stream for play
			mediaStreamPlay.reset(true);

			mediaStreamPlay.interruptPlay();
			mediaStreamPlay.startPlay();
		}
	}

	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for (String headerName : httpRequest.getHeaderNames())
		{
			String value = httpRequest.getHeader(headerName);
			// Writes each header name and value to standard output, not to the logger.
			System.out.println(headerName + "" + value);
		}
	}

	
	protected String parseSessionId(String cookie)
	{
		String sessionId = null;
		if (cookie != null && cookie.length() > 0)
		{
			// Splits the cookie header into entries and trims each. The value is taken from the
			// first entry that starts with the looked-up name, as the text after the index the
			// inner indexOf returns. A null or empty cookie gives null.
			String[] cookieList = cookie.split(Base64.split(109 - 79, ""));
			for (int i = 0; i < cookieList.length; i++)
			{
				String nameValue = cookieList[i].trim();
				if (nameValue.length() > 0)
				{
					if (nameValue.startsWith(Base64.split(-37 - 40, "")))
					{
						int eqIdx = nameValue.indexOf("");
						if (eqIdx >= 0)
						{
							sessionId = nameValue.substring(eqIdx + 1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}

	
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// build an array that we process to get our value
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		// Derives the key by XOR-ing each byte i of the copied array with byte (i + 11) mod n of
		// the BigInteger's bytes. For example, with n = 4, byte 0 uses index 3 and byte 1 uses
		// index 0.
		byte[] biba = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(282 / 47, ""))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= biba[(i + 11) % biba.length];

		// do the processing within the application lock
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		// The vhost application write lock is held around the counter call and released in
		// finally, even when the call throws.
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.split(11 - 38, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		// The derived key is returned even when acceptConnection threw. markSessionValid passes it
		// straight to verifyConnectionKeys.
		return key;
	}
	
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
	{
		// build an array that we process to get our value
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		// Derives the key the same way as acceptNewConnection, with offset 11. The rejection
		// reason goes to the counter along with the key.
		byte[] biba = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 6 + 17))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= biba[(i + 11) % biba.length];

		// do the processing within the application lock
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.split(51 * 17, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return key;
	}
	
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// build an array that we process to get our value
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		// Same derivation as acceptNewConnection. shutdownSession checks the returned array with
		// verifyDisconnectKey.
		byte[] biba = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 270 / 46))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= biba[(i + 11) % biba.length];

		// do the processing within the application lock
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.copyValueOf("", 221 / 55), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return key;
	}

	
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean ok = false;
		byte[] connectionKey = null;
		Object obj = null;

		// build an array that we process to get our value
		byte[] key = new byte[ModuleConnect.lc.length];
		// Unlike the accept, reject and disconnect helpers, this passes an unmodified copy of
		// ModuleConnect.lc to the counter.
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		// do the processing within the application lock
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			ok = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.split(55 * 11, ""), e);
			ok = false;
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		// Returns the same array that was passed to the counter, but only on success. A refusal or
		// an exception gives null, which markSessionValid treats as a rejected connection.
		if (ok)
		{
			connectionKey = key;
		}
		
		return connectionKey;
	}


	/**
	 * Returns the idle frequency configured for this HTTP streamer
	 */
	@Override
	public int getIdleFrequency()
	{
		// Throws if the HTTPStreamerItem has not been set.
		return httpStreamerItem.getIdleFrequency();
	}

	
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		// Delegates name mapping to MediaStreamMediaCasterUtils, passing null as the second
		// argument.
		String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		return repeaterName;
	}

	
	public String extractResolvedName(IApplicationInstance appInstance, String mediaCasterName)
	{
		String resolvedName = mediaCasterName;

		try
		{
			// Parses the media caster id and takes its name. If the name contains the looked-up
			// marker, it is decoded as a live stream URL and the decoded name is used when not
			// null. Otherwise the bare name is used.
			MediaCasterStreamId item = MediaCasterItem.parseIdString(mediaCasterName);
			String name = item.getName();
			if (name.indexOf(JSON.copyValueOf("", 379 / 81)) >= 0) // this is a media caster url
			{
				name = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (name != null)
					resolvedName = name;
			}
			else
				resolvedName = name;
		}
		catch (Exception e)
		{
			// On a parse failure the error is logged and the input name is returned unchanged.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(441 / 112, ""), e);
		}

		return resolvedName;
	}

	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String streamName)
	{
		// Delegates with forceLoad false, so nothing is returned unless the application and
		// instance are already loaded.
		return getHTTPStreamerAppContext(vhost, appName, appInstName, streamName, false);
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String streamName, boolean forceLoad)
	{
		Object obj = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;
		// Everything runs under the vhost application write lock. The early return inside the try
		// still passes through finally, so the lock is always released.
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (forceLoad || vhost.isApplicationLoaded(appName))
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					// Without forceLoad, a loaded application whose named instance is not loaded
					// gives null. With forceLoad, both loaded checks are skipped.
					if (!forceLoad && !application.isAppInstanceLoaded(appInstName))
						return appContext;
					appInstance = application.getAppInstance(appInstName);
				}
				// A context is returned only when the instance contains an HTTP streamer whose
				// name matches this adapter's name from init.
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					appContext = appInstance.getHTTPStreamerApplicationContext(streamName, true);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged at info level with the exception text, and null is returned.
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(821 / 177, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appContext;
	}
	
	protected HTTPSessionGetResponse getOrCreateSession(
			IHTTPRequest httpRequest,
			IHTTPSessionFactory factory,
			IHTTPStreamerApplicationContext appContext, String sessionsId,
			String streamDomainStr, boolean isHTTPOrigin,
			boolean addPortNumberToId, long currentTimeMillis)
	{
		// Returns the session plus a didCreate flag. An inactive stored session is dropped and
		// replaced by a new one, so the caller never receives an inactive session.
		String sessionId = sessionsId;
		HTTPSessionGetResponse sessionResult = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();

		String protocolPart = addPortNumberToId ? JSON.copyValueOf("", 408 / 108) : "";
		
		// The origin id concatenates the stream domain string, the protocol name for
		// getSessionProtocol() and an optional port part. It is used only when isHTTOrigin is
		// true.
		String originId = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + protocolPart + "";
		// With no id supplied, a session id cached on the underlying RTMP request by an earlier
		// call is reused. Finding one sets didCreate to true before the lookup.
		if (sessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
			// find session in pending requests
			sessionId = ((HTTPStreamerRequest) httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if(sessionId != null)
				sessionResult.didCreate = true;
		}
		
		synchronized (httpSessionLock)
		{
			// In origin mode the id from the request is discarded and the id is resolved from the
			// origin id.
			if (isHTTPOrigin)
				sessionId = httpStreamerSessions.httpOriginIdToSessionId(originId);
			
			sessionResult.httpStreamerSession = httpStreamerSessions.getSession(sessionId, true);
			if (sessionResult.httpStreamerSession != null && !sessionResult.httpStreamerSession.isActive())
				sessionResult.httpStreamerSession = null;
			// A new session gets newSessionTimeout and is marked as a timeout session. It stays
			// that way until markSessionValid validates it and raises the timeout.
			if (sessionResult.httpStreamerSession == null)
			{
				sessionResult.didCreate = true;
				sessionResult.httpStreamerSession = factory.createHTTPSessionInstance();
				// An origin session keeps the resolved id as is. Other sessions get an id from
				// getNextSessionId, based on the requested id.
				if(isHTTPOrigin)
					sessionResult.httpStreamerSession.setSessionId(sessionId);
				else
					sessionResult.httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(sessionId));
				sessionResult.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				sessionResult.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				sessionResult.httpStreamerSession.setVHost(vhost);
				sessionResult.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				sessionResult.httpStreamerSession.setTimeoutSession(true);
				sessionResult.httpStreamerSession.setHTTPStreamerAdapter(this);
				sessionResult.httpStreamerSession.setAppInstance(appInstance);
				sessionResult.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);
				
				((HTTPStreamerSessionBase)sessionResult.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)appContext).userHTTPHeaders);
				
				// The factory must produce an HTTPStreamerSessionBase and the context must be an
				// HTTPStreamerApplicationContextBase, because of the casts on the line before. The
				// session is registered only after it is fully set up.
				httpStreamerSessions.addSession(sessionResult.httpStreamerSession);
				
				// Caching the new id on the RTMP request lets a repeated call for the same request
				// find this session through the pending-id branch above.
				if(httpRequest instanceof HTTPStreamerRequest)
				{
					// cache session id in the RTMP request
					((HTTPStreamerRequest) httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(sessionResult.httpStreamerSession.getSessionId());
				}
			}

			// Found and created sessions are both touched with the caller's timestamp before the
			// lock is released.
			if (sessionResult.httpStreamerSession != null)
				sessionResult.httpStreamerSession.touch(currentTimeMillis);
		}
		return sessionResult;
	}

	protected void notifyStreamerRequest(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, IHTTPStreamerRequestContext reqContext)
	{
		IVHost vhost = appInstance.getVHost();
		try
		{
			// Exceptions from module handlers are logged and never reach the caller.
			appInstance.getModFunctions().onHTTPStreamerRequest(httpSession, reqContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(50 - 59, ""), e);
		}
	}
	
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		// Four listeners are told in turn: the session registry, the application instance, the
		// module functions, then the session itself if it implements IHTTPSessionNotify. Each call
		// has its own try, so one failure does not stop the rest.
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		try
		{
			httpStreamerSessions.notifySessionCreate(httpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 519 / 164), e);
		}
		
		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 14 - 30), e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(-18 - -42, ""), e);
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 661 / 176), e);
			}
		}
	}

	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Does nothing for a null instance. Otherwise it disconnects from the connection counter
		// and checks the returned key, which can exit the JVM on a mismatch.
		if (appInstance != null)
		{
			byte[] connectionKey = disconnectConnection(appInstance, httpSession);
			if (connectionKey != null)
				verifyDisconnectKey(connectionKey);
		}
	}
	
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String extension, String extraPath, 
	        String prefix, IHTTPStreamerSession httpSession, String cupertinoMode, long touchTime, boolean isDvr, boolean isLive)
	{
		// result records whether the session is active and validated. The logging flags defer log
		// output until after httpSessionLock is released.
		HTTPStreamerSessionValid result = new HTTPStreamerSessionValid();
		
		boolean isLogFailure = false, isLogOpenStream = false, isLogPlayStream = false, mustValidate = false;
		
		IMediaStream mediaStream = null;
		synchronized (httpSessionLock)
		{
			result.isActive = httpSession.isActive();
			result.isValidated = httpSession.isValidated();
			httpSession.touch(touchTime);
			// Validation runs at most once per session: only for an active session that is not yet
			// validated. Later calls just touch the session and report its state.
			if (!result.isValidated && result.isActive)
			{
				byte[] connectionKey = validateNewConnection(appInstance, httpSession);
				// A refused connection deactivates the session and rejects it with reason 0. A 413
				// line is logged later, outside the lock.
				if (connectionKey == null) 
				{
					httpSession.setActive(false);
					rejectNewConnection(appInstance, httpSession, 0);
					isLogFailure = true;
				}
				else
				{
					// Order matters here. The validated key is checked first, then the accept key
					// is derived, registered with the counter and checked. Any mismatch ends the
					// JVM before the session is added to the instance.
					verifyAcceptKey(connectionKey);
					byte[] myConnectionKey = acceptNewConnection(appInstance, httpSession);
					verifyConnectionKeys(myConnectionKey);
					
					appInstance.addHTTPStreamerSession(httpSession);
					
					// Timeout and validated flag are changed together under the session's own
					// lock, so a reader holding that lock never sees one change without the other.
					synchronized(httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);
					}

					boolean isRepeater = isRepeater(appInstance);
					// The stream is created from a configured type string instead of the stream
					// name. The name is applied later by initStream.
					mediaStream = createStream(appInstance, isRepeater ? this.streamTypeRepeaterStr : streamTypeBaseStr);

					// associate the stream object with the HTTP session
					mediaStream.setHTTPStreamerSession(httpSession);
					int sessionType = this.determineSessionType(isLive, isDvr);
							
					httpSession.setSessionType(sessionType);
					// DVR sessions and streams use the DVR packetizer and repeater pair. Live and
					// VOD sessions use the live pair from the HTTPStreamerItem.
					if (isDvr)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamRepeater(liveStreamRepeater);
					}
					
					// Content type 2 from the media reader marks a media list. Media-caster play
					// is turned off for such streams.
					boolean isMediaList = appInstance.getMediaReaderContentType(extension) == 2;
					if(isMediaList)
						mediaStream.setMediaCasterPlay(false);
					
					// The player is reset and restarted only when the instance is a repeater,
					// because isRepeater is passed as allowReset.
					initStream(appInstance, mediaStream, streamName, extraPath, isRepeater);
					httpSession.setStream(mediaStream);
					
					// State is read again because initStream may have changed the session.
					result.isActive = httpSession.isActive();
					result.isValidated = httpSession.isValidated();

					isLogOpenStream = true;
					isLogPlayStream = true;
					
					mustValidate = true;
				}
			}
		}
		
		if(mustValidate)
		{
			// A VOD transcoder session is attached only to non-live requests that are not media
			// lists. This runs after httpSessionLock is released.
			if(!isLive && appInstance.getMediaReaderContentType(extension) != 2)
			{
				TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
				if (transcoderVODSession != null)
					httpSession.setTranscoderVODSession(transcoderVODSession);
			}
		}

		// Each log block fills the session's logging values, writes one entry and clears them
		// again, so values do not leak into unrelated log lines.
		if (isLogFailure)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, prefix, Base64.split(9 * 47, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (isLogOpenStream)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, prefix, JSON.copyValueOf("", 72 + 55), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (isLogPlayStream && mediaStream != null)
		{
			httpSession.updateLoggingValues();
			// Sets global log values for vhost, application and instance before the play entry is
			// written for the new stream.
			WMSLoggerFactory.putGlobalLogValue(Base64.split(93 + 56, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 1155 / 197), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 28 + 119), appInstance.getName());

			WMSLoggerFactory.getLogger(loggerClass).info(null, mediaStream, Base64.split(21 - -22, ""), "", 200, null);
			httpSession.clearLoggingValues();
		}
		return result;
	}

	
	/**
	 * Verifies the key used to authorize a connection. Generates a key using known values that is then compared to the passed in key to validate it.
	 * Logs an error and exits the JVM in the case that the key fails to match.
	 * 
	 * @param connectionKey
	 *            key used to validate connection
	 */
	private static void verifyAcceptKey(byte[] connectionKey)
	{
		byte[] tmpkey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tmpkey, 0, ModuleConnect.lc.length);
		BigInteger tmp1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(419 / 112, ""));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(45 - -24, ""));
		byte[] abs1 = tmp1.toByteArray();
		byte[] abs2 = tmp2.toByteArray();
		// Recomputes the expected byte by XOR-ing ModuleConnect.lc[i] with abs2[(i+3)],
		// abs1[(i+8)], abs2[(i+2)] and abs1[(i+1)], each index taken mod the array length, and
		// compares it to the passed key byte by byte.
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			tmpkey[i] ^= abs2[(i+3) % abs2.length];
			tmpkey[i] ^= abs1[(i+8) % abs1.length];
			tmpkey[i] ^= abs2[(i+2) % abs2.length];
			tmpkey[i] ^= abs1[(i+1) % abs1.length];
			if (tmpkey[i] != connectionKey[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 35 * 25) + connectionKey[i] + "" + tmpkey[i]);
				// The first mismatching byte logs both values and terminates the JVM with status
				// 1. The loop reads connectionKey[i] for every index of ModuleConnect.lc.
				System.exit(1);
			}
		}
	}

	/**
	 * Verifies the key used to authorize a connection. Generates a key using known values that is then compared to the passed in key to validate it.
	 * Logs an error and exits the JVM in the case that the key fails to match.
	 * 
	 * @param connectionKey
	 *            key used to validate connection
	 */
	private static void verifyDisconnectKey(byte[] connectionKey)
	{
		byte[] tmpkey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tmpkey, 0, ModuleConnect.lc.length);
		BigInteger tmp1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(1271 / 248, ""));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 617 / 137));
		byte[] abs1 = tmp1.toByteArray();
		byte[] abs2 = tmp2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			// Expected byte i is lc[i] XOR abs1[(i+11) mod len1] XOR abs2[(i+8) mod len2].
			tmpkey[i] ^= abs1[(i+11) % abs1.length];
			tmpkey[i] ^= abs2[(i+8) % abs2.length];
			if (connectionKey[i] != tmpkey[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 17 - -49) + connectionKey[i] + "" + tmpkey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Verifies the key used to authorize a connection. Generates a key using known values that is then compared to the passed in key to validate it.
	 * Logs an error and exits the JVM in the case that the key fails to match.
	 * 
	 * @param connectionKey
	 *            key used to validate connection
	 */
	private static void verifyConnectionKeys(byte[] connectionKey)
	{
		byte[] tmpkey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tmpkey, 0, ModuleConnect.lc.length);
		BigInteger tmp1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(42 - -57, ""));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 17 * 23));
		byte[] abs1 = tmp1.toByteArray();
		byte[] abs2 = tmp2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			// Same check as verifyDisconnectKey, but it keeps the intermediate bytes so the
			// mismatch log can show the original value, both XOR steps and all array lengths.
			byte oldval = tmpkey[i];
			byte firstval = tmpkey[i] ^= abs1[(i+11) % abs1.length];
			byte secondval = tmpkey[i] ^= abs2[(i+8) % abs2.length];
			if (connectionKey[i] != tmpkey[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(-36 - -24, "") + connectionKey[i] + Base64.split(735 / 140, "")
					+ tmpkey[i] + Base64.split(29 - -14, "") + oldval + "" + firstval + "" + secondval + ""
					+ Base64.split(45 - 34, "") + abs1.length + "" + abs2.length + Base64.split(-119 + 122, "")
					+ connectionKey.length + "" + ModuleConnect.lc.length + "" + tmpkey.length + "");
				System.exit(1);
			}
		}
	}

	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isLive, String playPath)
	{
		HTTPStreamerStreamNameParts nameParts = null;
						
		if(httpSession != null)
		{
			// Results are cached per play path on the session. A hit returns the cached parts
			// without resolving again.
			nameParts = httpSession.getStreamNameParts(playPath);
		}

		boolean addStreamNameParts = false;

		if(nameParts == null)
		{
			nameParts = new HTTPStreamerStreamNameParts();
			
			addStreamNameParts = true;
			
			nameParts.originalName = playPath;
			nameParts.streamExt = null;
			// The play alias is resolved through the ApplicationInstance implementation, so
			// appInstance must be that class. The extension is then split off the resolved name.
			nameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playPath, httpSession);

			String[] parts = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);
			nameParts.resolvedName = parts[0];
			nameParts.streamExt = parts[1];

			nameParts.repeaterName = nameParts.resolvedName;
			// For live requests the name is mapped to a repeater (media caster) name. The resolved
			// name is then derived back from it through extractResolvedName.
			if (isLive && nameParts.repeaterName != null)
			{
				nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);
				nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
			}
			
			// With no explicit extension, one of two defaults is chosen by checking the name's
			// suffix against the two looked-up endings, compared in lowercase.
			if(nameParts.streamExt == null) 
			{
				String lowerCaseStreamName = nameParts.resolvedName.toLowerCase();
				if (lowerCaseStreamName.endsWith(JSON.copyValueOf("", 59 - -58))
					|| lowerCaseStreamName.endsWith(Base64.split(104 + 123, "")))
				{
					nameParts.streamExt = Base64.split(26 - 27, "");
				}
				else
				{
					nameParts.streamExt = JSON.copyValueOf("", 3 + 66);
				}
			}
		}
		
		// Only freshly built parts are stored, and only when there is a session to hold them.
		if(addStreamNameParts && httpSession != null)
		{
			httpSession.putStreamNameParts(playPath, nameParts);
		}
		
		return nameParts;
	}

	public String getHTTPDate()
	{
		// Formats the current time in GMT and appends a fixed suffix.
		return fastDateFormat.format(new Date()) + Base64.split(440 / 75, "");
	}
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins vhost name, instance context string and stream name with separators.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread threads carry an application instance. On other threads the call
		// does nothing.
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Matches request paths by one of four simple rules chosen from the pattern's marker
	 * characters. A pattern that fits no rule stays FILTER_UNKNOWN and never matches.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3; // this is not supported
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// Checks run in this order: the match-all pattern, then a marker at both ends
			// (contains), a leading marker (ends-with), and a trailing marker (starts-with). Each
			// branch strips exactly one character per marker.
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				matchText = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				// An unrecognised pattern is only warned about. The filter is still added by init,
				// but matches() returns false for it.
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).warn(JSON.copyValueOf("", 403 / 118) + pattern);
			}
		}

		final boolean matches(String userStr)
		{
			boolean retVal = false;
			
			// FILTER_UNKNOWN and FILTER_REGEX fall through the switch, so such a filter returns
			// false.
			switch (filterType)
			{
				case FILTER_MATCHALL:
					retVal = true;
				break;

				case FILTER_STARTSWITH:
					retVal = userStr.startsWith(matchText);
				break;
				
				case FILTER_ENDSWITH:
					retVal = userStr.endsWith(matchText);
				break;
				
				case FILTER_CONTAINS:
					retVal = userStr.indexOf(matchText) >= 0;
				break;
			}
			return retVal;
		}
	}

	protected long parseLongQueryParam(Map<String, String> queryTbl, String propName)
	{
		String propVal = null;
		long longVal = 0;

		// A missing parameter returns 0. So does a value Long.decode rejects, which is logged as a
		// warning.
		propVal = queryTbl.get(propName);
		if (propVal != null)
		{
			try
			{
				// The first match of the looked-up pattern is removed and the value is trimmed
				// before decoding.
				propVal = propVal.replaceFirst(JSON.copyValueOf("", 101 - 80), "");
				propVal = propVal.trim();

				// Long.decode accepts decimal, 0x or # hex, and leading-zero octal: "0x10" gives
				// 16 and "010" gives 8.
				longVal = Long.decode(propVal);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 11 + 124), propName, propVal), e);
			}
		}
		return longVal;
	}

	protected List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> longBitrates = new ArrayList<Long>();
		for (String bitrateStr : bitrates)
		{
			try
			{
				longBitrates.add(Long.parseLong(bitrateStr));
			}
			catch (Exception e)
			{
				// An unparsable entry becomes -1 so the output keeps one value per input at the
				// same position. For example, ["800", "abc"] gives [800, -1].
				longBitrates.add(-1L);
			}
		}
		return longBitrates;
	}

	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, 
			String streamName, IHTTPStreamerSession httpSession, List<String> dvrStreamNames)
	{
		Iterator<String> iter = dvrStreamNames.iterator();
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		
		while (iter.hasNext())
		{
			String realStreamName = iter.next();
			// Looks up one DVR stream manager per real stream name. A missing manager or a missing
			// store for the chosen version is logged and that name is skipped, so the result can
			// be shorter than the input.
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,
					streamName, realStreamName, false);

			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(1276 / 187, ""), 
						JSON.copyValueOf("", 47 - -9), realStreamName));
				continue;
			}
			// The version comes from the session cache or the DVR player adapter, and that choice
			// picks which store is returned.
			String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, realStreamName);
			IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 672 / 122), 
					Base64.split(61 - 24, ""), realStreamName, dvrStreamVersion));
				continue;
			}

			stores.add(streamStore);
		}

		return stores;
	}
	
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		try
		{
			// An absent header means no gzip. Any exception in the parsing below also gives false.
			String value = (String) httpRequest.getHeaderMap().get(Base64.split(21 * 23, ""));
			if (value == null)
				return false;

			// Two specific header values are accepted outright.
			if (value.equalsIgnoreCase(Base64.split(-16 - -19, "")) || value.equals(""))
				return true;

			// Otherwise each entry is checked for a token plus a quality part. The first entry
			// whose parsed quality is above 0 gives true, so an explicit zero quality does not
			// count as acceptance.
			String[] encodings = value.split("");
			for (String encoding : encodings)
			{
				if (encoding.contains(JSON.copyValueOf("", 947 / 230)) && encoding.contains(""))
				{
					String qualityValue = encoding.substring(encoding.indexOf("") + 1);
					if (qualityValue.contains(""))
					{
						float qualityFloat = Float.parseFloat(qualityValue.substring(qualityValue.indexOf("") + 1));
						if (qualityFloat > 0)
							return true;
					}
				}
			}
		}
		catch (Exception ignore)
		{
		}
		return false;
	}

	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	protected Object getHTTPSessionLock()
	{
		// Reads the lock from the vhost on each call rather than returning the httpSessionLock
		// field set in init.
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		// HEAD requests are flagged on the response so setResponseBody writes no body. This always
		// returns true after setting the default header.
		httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		// default response header values
		httpResponse.setHeader(JSON.copyValueOf("", 90 + 49), "");
		return true;
	}

	protected int setResponseBody(byte[] outBuffer, HTTPStreamerByteRange httpStreamerByteRange, HTTPStreamerResponse httpResponse) throws IOException
	{
		// Null input writes nothing and returns 0. Otherwise the whole array is wrapped as one
		// fragment for the list overload.
		if (outBuffer == null)
			return 0;

		PacketFragment myFrag = new PacketFragment(outBuffer, 0, outBuffer.length);

		List<IPacketFragment> fragments = new LinkedList<IPacketFragment>();
		fragments.add(myFrag);

		return setResponseBody(fragments, httpStreamerByteRange, httpResponse);
	}
	

	protected int setResponseBody(List<? extends IPacketFragment> outFrags, HTTPStreamerByteRange httpStreamerByteRange, HTTPStreamerResponse httpResponse) throws IOException
	{
		if (outFrags == null)
			return 0;

		// totalContentLength counts every fragment. bytesSent counts only the bytes inside the
		// byte range. The return value is whichever one applies to the request.
		int totalContentLength = 0;
		int bytesToSkip = 0;
		int bytesSent = 0;

		// only send the body on GETs
		boolean isHeadRequest = httpResponse.isHeadResponse();

		HTTPStreamerByteRange byteRange = httpStreamerByteRange;

		OutputStream out = httpResponse.getOutputStream();
		IFasterByteArrayWriteReference fastByteArray = null;
		// Writes go through the fast write interface when the output stream offers it, otherwise
		// through plain OutputStream.write.
		if(out instanceof IFasterByteArrayWriteReference)
			fastByteArray = (IFasterByteArrayWriteReference)out;
			
		Iterator<? extends IPacketFragment> outFragIterator = outFrags.iterator();

		if (byteRange != null)
		{
			// A negative start means the last rangeLen bytes. The data is summed first, then
			// iteration restarts. For example, 30 bytes with a length of 10 gives a start of 20.
			// When the data is no longer than the length, the start is 0.
			if (byteRange.getRangeStart() < 0)
			{
				// get total data
				int dataLen = 0;
				while (outFragIterator.hasNext())
				{
					IPacketFragment outFrag = outFragIterator.next();
					dataLen += outFrag.getLen();
				}

				outFragIterator = outFrags.iterator();

				byteRange = new HTTPStreamerByteRange();
				byteRange.setRangeLen(httpStreamerByteRange.getRangeLen());
				if (dataLen <= httpStreamerByteRange.getRangeLen())
				{
					byteRange.setRangeStart(0L);
				}
				else
					byteRange.setRangeStart(dataLen - httpStreamerByteRange.getRangeLen());
			}
			// skip the data if the range start is greater than 0
			bytesToSkip = (int)byteRange.getRangeStart();
		}

		while (outFragIterator.hasNext())
		{
			IPacketFragment outFrag = outFragIterator.next();

			totalContentLength += outFrag.getLen();

			if (byteRange != null)
			{
				if (bytesToSkip > 0)
				{
					// Whole fragments inside the skip window are dropped. The fragment holding the
					// start is cut: with fragments of 10 and 20 bytes and a start of 15, the first
					// is skipped and the second begins at its offset + 5.
					if (bytesToSkip >= outFrag.getLen())
					{
						bytesToSkip -= outFrag.getLen();
						continue;
					}
					outFrag = new PacketFragment(outFrag.getBuffer(), outFrag.getOffset() + bytesToSkip, outFrag.getLen() - bytesToSkip);
					bytesToSkip = 0;
				}

				// After the range is filled, later fragments are still iterated so
				// totalContentLength covers the full body.
				if (bytesSent >= byteRange.getRangeLen())
					continue;

				// The last fragment is trimmed to the bytes left in the range. Continuing the
				// example with a length of 10, the 15-byte piece is cut to 10, so bytesSent
				// becomes 10.
				if (outFrag.getLen() > byteRange.getRangeLen() - bytesSent)
					outFrag = new PacketFragment(outFrag.getBuffer(), outFrag.getOffset(), (int)(byteRange.getRangeLen() - bytesSent));

				bytesSent += outFrag.getLen();
			}

			if (!isHeadRequest)
			{
				if (fastByteArray != null)
				{
					fastByteArray.write(outFrag.getBuffer(), outFrag.getOffset(), outFrag.getLen(), true);
				}
				else
				{
					out.write(outFrag.getBuffer(), outFrag.getOffset(), outFrag.getLen());
				}
			}
		}

		if (httpStreamerByteRange != null)
		{
			// Nothing sent and a start at or beyond the data gives 416. A partial send gives 206
			// with a range header built from start, start + bytesSent - 1 and the total, which
			// gives 15, 24 and 30 in the example.
			if (bytesSent == 0 && totalContentLength <= httpStreamerByteRange.getRangeStart())
			{
				httpResponse.setResponseCode(416);
			}
			else if (bytesSent != totalContentLength)
			{
				httpResponse.setResponseCode(206);
				httpResponse.setHeader(JSON.copyValueOf("", 53 - -42), Base64.split(23 * 49, "") + byteRange.getRangeStart() + "" + (byteRange.getRangeStart() + bytesSent - 1L) + "" + totalContentLength);
			}
		}

		// For HEAD requests the content length is forced to the size a GET would have sent: the
		// full body without a range, the range bytes with one.
		if (isHeadRequest)
		{
			if (httpStreamerByteRange == null)
				httpResponse.setForcedContentLength(totalContentLength);
			else
				httpResponse.setForcedContentLength(bytesSent);
		}

		// A plain request returns the full length. A ranged request returns only the bytes in the
		// range.
		return httpStreamerByteRange == null ? totalContentLength : bytesSent;
	}

	public boolean doesFileExist(
			IHTTPStreamerApplicationContext httpAppContext,
			String userAgent, String extension, String streamName, IHTTPStreamerSession httpSession)
	{
		boolean fileExistDefault = false;
		
		try
		{
			IApplicationInstance appInstance = httpAppContext.getAppInstance();
			// Media lists (content type 2) are checked through MediaListUtils. Other content needs
			// a media reader for the extension, and with none the result is false.
			if(appInstance.getMediaReaderContentType(extension) == 2)
			{
				return MediaListUtils.doesMediaListExist(appInstance, streamName, extension, httpSession);
			}
			else
			{
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance,
						appInstance.getVHost().getMediaReaders(), extension);

				if (reader != null)
				{
					String path = appInstance.getStreamStoragePath();
					MediaStreamMap streams = appInstance.getStreams();
					// A throwaway disconnected stream gives the reader its stream context.
					// Existence means the reader reports itself open after open().
					MediaStreamDisconnected stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(streamName, null, extension, null, 0.0, -1.0, 1);
					stream.setHTTPStreamerSession(httpSession);

					try
					{
						reader.init(appInstance, stream, extension, path, streamName);
						reader.open(path, streamName);
						return reader.isOpen();
					}
					catch (Exception e)
					{
						fileExistDefault = false;
					}
					finally
					{
						// The reader is closed in every case, including after a successful open,
						// so the check never leaves a file open.
						if (reader != null)
							reader.close();
					}
				}
			}
			
		}
		catch(Exception e)
		{
			// Any failure, such as reader init or open throwing, means the file is treated as
			// absent.
			fileExistDefault = false;
		}
		
		return fileExistDefault;
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpAppContext)
	{
		// Falls back to an empty property set when the context, its instance or the instance's DVR
		// properties are null, so callers never get null.
		WMSProperties defaultProps = new WMSProperties();
		
		if (httpAppContext == null)
			return defaultProps;

		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		if (appInstance == null)
			return defaultProps;

		WMSProperties streamProps = appInstance.getDvrProperties();
		if (streamProps == null)
			return defaultProps;

		return streamProps;
	}
	
	protected String determineCaptionLanguageName(String languageName)
	{
		String captionLanguage = languageName;
		
		// Tries the input as a three-letter ISO 639 code first and then as a two-letter code, and
		// uses the mapped name when one is found.
		ISO639LanguageMapping mapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(languageName);
		if(mapping == null)
			mapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(languageName);
		if(mapping != null)
			captionLanguage = mapping.name;

		// An empty mapped name falls back to the input code.
		if (StringUtils.isEmpty(captionLanguage))
			captionLanguage = languageName;
		
		return captionLanguage;
	}
	
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext httpAppCtx)
	{
		// The header is set only when a context exists and it supplies a 4xx cache-control value.
		if (httpAppCtx != null)
		{
			String cc4xx = httpAppCtx.getCacheControlStatus4xx();
			if (cc4xx != null)
				httpResponse.setHeader(JSON.copyValueOf("", -53 - 61), cc4xx);
		}
	}
}
