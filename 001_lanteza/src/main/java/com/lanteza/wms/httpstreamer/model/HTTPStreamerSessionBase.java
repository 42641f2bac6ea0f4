/*
 * Holds the per-client state of one HTTP streaming session and the steps to tear it down. That
 * state covers its id, owning vhost and application instance, request details taken from HTTP
 * headers, the bound media stream, timeout bookkeeping, redirect settings, allowed stream domains,
 * per-stream file info and transcoder VOD indexes. The object in lock guards the timeout,
 * activity, validation and play-logging flags, the user headers and the file info map, while
 * streamNamePartMap and streamDomainStrSet each use their own monitor. touch() records request
 * times that isTimeout() checks; shutdownLocked() detaches the session from its adapter and
 * application instance, and shutdown() releases repeater locks, the transcoder session and the
 * media stream. Around each log call updateLoggingValues() publishes session fields as global log
 * values and clearLoggingValues() removes them again.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base implementing IHTTPStreamerSession; indexTranscoderVOD is left as an empty method
 * that subclasses may override.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	
	/**
	 * Built once per session with the GMT time zone and US locale; FastDateFormat instances are
	 * thread-safe, so getHTTPDate formats without taking lock.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.split(13 * 43, ""),SystemUtils.gmtTimeZone,Locale.US);
	
	/**
	 * Read and written only under lock; outside code can read it, but only this class and
	 * subclasses can change it through setValidated.
	 */
	private boolean validated = false;
	
	protected String sessionId = null;
	protected int sessionType = 0;
	/**
	 * Stays -1 until setSessionProtocol is called.
	 */
	protected int sessionProtocol = -1;

	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
    /**
     * When false, isTimeout always returns false whatever the elapsed time.
     */
    protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the curTime values passed to touch and isTimeout, so it must
	 * use the same clock units as those callers.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never changed afterwards.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by most synchronized accessors below; shutdown code copies fields out under
	 * it and does the slow work outside it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	/**
	 * Read and written without lock, unlike most other flags here.
	 */
	protected boolean acceptSession = true;
	
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	
	/**
	 * Snapshot last handed to addIOPerformance; each call replaces it with the newest clone of the
	 * stream counter.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();		
	/**
	 * Separate snapshot for addIOPerformance2, so the two methods keep independent baselines and
	 * never disturb each other.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();	
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
							
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>(); 
	protected String cookieStr = null;
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
		
	/**
	 * Tracks repeater streams locked through lockRepeaterStreams; shutdown releases them through
	 * unlockMediaCasterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Holds domain strings guarded by the set's own monitor; addStreamDomainStrs stores qualified
	 * forms built by getStreamDomainStr, addStreamDomainStr stores its argument unchanged.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Keyed by stream name and guarded by lock; updateLoggingValues looks up the current
	 * streamName here.
	 */
	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();  
	
	protected long playStart = 0;
	/**
	 * -1 until setPlayDuration is called.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	/**
	 * Default status kept by redirectSession(String), which changes only the flag and the URL.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true, so exactly one caller of getAndClearNotifyCreate receives true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	
	/**
	 * Joins the vhost name, the application instance context string and the given domain with
	 * fixed separators; appInstance must be non-null.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance,String streamDomain)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamDomain;
	}
	
	public void lockRepeaterStreams(List<String> originUrls,String cupertinoPrefix,String streamName,String streamExt)
	{
		mediaCasterStreamLock.lockRepeaterStreams(originUrls,appInstance,cupertinoPrefix,streamName,streamExt);
	}
	
	/**
	 * Called only from shutdown, which catches and logs anything it throws.
	 */
	private final void unlockMediaCasterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
		
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Written under lock so a concurrent isTimeout sees either the old or the new request time.
	 */
	public void touch(long curTime)
	{
		synchronized(lock)
		{
			lastRequest = curTime;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * Once timeouts are enabled, it expires when more than sessionTimeout has passed since the
	 * last touch, or since the first check if touch never ran. Example: sessionTimeout 20000 and
	 * lastRequest 1000 gives false at curTime 21000 and true at 21001. With no touch and a first
	 * check at 5000, it turns true only after 25000. firstCheck is recorded even while timeouts
	 * are disabled, so enabling them later still counts from that first call.
	 */
	public boolean isTimeout(long curTime)
	{
		boolean timedOut = false;
		synchronized(lock)
		{
			if (firstCheck == -1)
				firstCheck = curTime;

			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((curTime - lastRequest) > sessionTimeout)
					{
						timedOut = true;
					}
				}
				else
				{
					if ((curTime - firstCheck) > sessionTimeout)
					{
						timedOut = true;
					}
				}
			}
		}
		return timedOut;
	}
	
	public void setActive(boolean ia)
	{
		synchronized(lock)
		{
			isActive = ia;
		}
	}
	
	public boolean isActive()
	{
		boolean res = false;
		synchronized(lock)
		{
			res = isActive;
		}
		return res;
	}
	
	/**
	 * Does nothing unless the calling thread is a VHostWorkerThread; otherwise it attaches the
	 * application instance to that worker thread.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhThread = (VHostWorkerThread)Thread.currentThread();
			vhThread.setAppInstance(appInstance);
		}		
	}
	
	/**
	 * Copies appInstance under lock, then works outside it. The session is marked inactive before
	 * the adapter runs. Each later step has its own try block, so a failing adapter shutdown is
	 * logged and the session is still removed from the application instance. The adapter is also
	 * called when no application instance is set, and receives null in that case.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance ai = null;
		synchronized(lock)
		{
			ai = appInstance; 
		}

		if (ai != null)
			setThreadContext(ai);
		
		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(ai,this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.split(154 / 45, ""));
		}
		
		if (ai != null)
		{
			try
			{
				ai.removeHTTPStreamerSession(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.split(124 + 119, ""));
			}
		}
	}
	
	/**
	 * Copies stream and appInstance under lock, then runs each teardown step in its own try block
	 * so one failure does not skip the rest. The order is: release repeater locks, shut down the
	 * transcoder for the stream, log the play stop, clear the field, close the stream, remove it
	 * from the application's stream map, and unbind this session from it.
	 */
	public void shutdown()
	{		
		IApplicationInstance ai = null;
		IMediaStream ims = null;
		MediaStreamMap streams = null;
		// This local shadows the field and is filled only when an application instance exists, so
		// without one the transcoder shutdown below is skipped.
		TranscoderVODSession transcoderVODSession = null;
		synchronized(lock)
		{
			ims = stream;
			ai = appInstance; 
		}
		
		if (ai != null)
		{
			// Left null when there is no application instance, which skips removal from the stream
			// map below.
			streams = ai.getStreams();		
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(ai);
		}	
		
		try
		{
			unlockMediaCasterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 21 * 35));
		}
		
		if (ims != null && transcoderVODSession != null)
		{
			try
			{
				transcoderVODSession.shutdown(ims);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.split(1232 / 223, ""));
			}
		}
		
		try
		{
			if (ims != null)
			{
				// A stop entry is written only if a play entry was recorded; the logging values
				// are set just for that call and the flag is cleared afterwards.
				if (isPlayLogged())
				{
					updateLoggingValues();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, ims, JSON.copyValueOf("", 59 - 49), "", 200, ims.getName());
					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 23 * 23));
		}
		
		synchronized(lock)
		{
			// Cleared under lock before the stream is closed, so later readers of the field no
			// longer reach the stream being torn down.
			stream = null;
		}
		
		if (ims != null)
		{
			try
			{
				ims.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.split(20 - 5, ""));
			}
		}
		
		if (ims != null)
		{
			if (streams != null)
			{
				try
				{
					// Logging values surround removeStream so any log output produced during
					// removal carries this session's details.
					updateLoggingValues();
					streams.removeStream(ims.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 57 * 51));
				}
			}
			// Runs even when no stream map was available, so the stream never keeps a reference
			// back to this session.
			ims.setHTTPStreamerSession(null);
		}	
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean ret = true;
		synchronized(lock)
		{
			ret = timeoutSession;
		}
		return ret;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int ret = 20000;
		synchronized(lock)
		{
			ret = sessionTimeout;
		}
		return ret;
	}

	public void setSessionTimeout(int timeout)
	{
		synchronized(lock)
		{
			sessionTimeout = timeout;
		}
	}
	
	public boolean isValidated()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = validated;
		}
		return ret;
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}		
	}

	/**
	 * Test-and-set under lock: it returns the previous value and leaves the flag true, so of
	 * several concurrent callers only one sees false.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isPlayLogged;
			if (!ret)
				isPlayLogged = true;
		}
		return ret;
	}

	public boolean isPlayLogged()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isPlayLogged;
		}
		return ret;
	}
	
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}		
	}

	/**
	 * Does nothing without a bound stream. Otherwise it clones the stream's media counter, passes
	 * the clone and the previous snapshot to addDifference on the given counter, and keeps the
	 * clone as the next baseline. It is not synchronized, so concurrent callers can race on the
	 * baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformance;				
		}
	}
	
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance;				
		}
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}	
	
	/**
	 * Preconditions: the session id must parse as an int, or NumberFormatException propagates, and
	 * appInstance, its application and the vhost must be non-null. The host prefix combines
	 * serverIp and serverPort with fixed literals.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 31 * 27), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.split(482 / 136, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 51 * 63), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.split(18 + 38, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.split(26 - -38, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -33 - 44), getVHost().getName());		
    	String queryStr = getUri();
        String tmpQueryStr = getQueryStr();
        // The query part is appended only when non-empty: with uri "/a" and query "" the request
        // string stays "/a" plus the host prefix.
        if (tmpQueryStr != null && tmpQueryStr.length() > 0)
        	queryStr = queryStr + "" + tmpQueryStr;
        String referrer = getReferrer();
        if (referrer == null)
        	referrer = "";
        referrer.replace("", JSON.copyValueOf("", 450 / 84));
    	String host = Base64.split(122 + 92, "") + serverIp + "" + serverPort + ""; 
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 41 * 59), host + queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.split(1180 / 193, ""), host + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.split(25 * 31, ""), host + queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.split(13 * 49, ""), host + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.split(294 / 70, ""), streamName);
		// Query values are put for any non-null query, even an empty one, and removed when it is
		// null so values from an earlier call do not carry over.
		if (tmpQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 411 / 87), tmpQueryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 45 * 17), tmpQueryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.split(119 + 5, ""), tmpQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 1153 / 186));
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(-18 + 110, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 25 * 61));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 45 + 69), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.split(5 - -5, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 192 / 52), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.split(519 / 140, ""), serverPort);		
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		// File name, extension, size and length are published only when file info was stored for
		// the current streamName.
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 7 * 35), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.split(41 * 51, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 18 - 5), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 722 / 187), new Double(fileInfo.getFileLength()));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 29 + 13), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 31 * 57), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.0, so a reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 63 * 41), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.split(551 / 130, ""), new Long(streamPosition));
	}	
	
	/**
	 * Removes the global log values; call it after each logging call that followed
	 * updateLoggingValues so later log lines from the same thread don't inherit this session's
	 * values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 900 / 182));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 17 * 41));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 66 + 54));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(53 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(672 / 141, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 82 + 53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(63 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -45 - 31));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 28 - 16));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -48 - 4));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 13 - 11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(23 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(47 - -59, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 60 - -39));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(98 + 86, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -3 - 46));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 43 * 59));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 1373 / 227));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(87 - 16, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(-51 - -16, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 15 + 64));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 47 * 45));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(1441 / 239, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(21 + 64, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 44 + 59));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * These accept flags are plain fields with no locking, unlike most other session flags.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}
	
	public void acceptSession()
	{
		acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills referrer, server address and port, URI, query, user agent, cookie and client address
	 * from the request. The referrer comes from a first header name, with a second name tried when
	 * the first is missing. All request headers are merged into httpHeaders with putAll, so a
	 * second call overwrites matching keys but keeps the others.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String tmp = null;
		tmp = req.getHeader(JSON.copyValueOf("", 506 / 90));
		if (tmp == null)
			tmp = req.getHeader(Base64.split(13 * 29, ""));
		setReferrer(tmp);
		
		tmp = req.getHeader(Base64.split(123 - 9, ""));
		String serverIp = tmp;
    	int serverPort = req.getServerPort();
		// If the header holds the separator, the text before it becomes the server IP and the text
		// after it is parsed as the port.
		if (tmp != null)
		{
			int pos = tmp.indexOf("");
			if (pos >= 0)
			{
				// A port that fails to parse is ignored and the request's own server port is kept,
				// while the IP is still cut at the separator.
				try{serverPort = Integer.parseInt(tmp.substring(pos + 1));}catch(Exception e1){}
				serverIp = tmp.substring(0, pos);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);
		
		tmp = req.getHeader(Base64.split(15 * 19, ""));
		
		String queryStr = null;
		if (tmp != null)
		{
			// URL-decode before splitting off the query string
			tmp = HTTPStreamerUtils.urlDecode(tmp);
			
			int pos = tmp.indexOf("");
			// Requires pos > 0, so a separator in the first position is not treated as the start
			// of a query string.
			if (pos > 0)
			{
				queryStr = tmp.substring(pos + 1);
				tmp = tmp.substring(0, pos);
			}
		}
		setUri(tmp);				
		setQueryStr(queryStr);
		tmp = req.getHeader(JSON.copyValueOf("", -1 - -40));
		setUserAgent(tmp);
		tmp = req.getHeader(JSON.copyValueOf("", 311 / 86));
		setCookieStr(tmp);
		
		setIpAddress(req.getRemoteAddr());
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Response headers are set while lock is held, so setUserHTTPHeader calls wait until the whole
	 * set has been copied into the response.
	 */
	public void addUserHTTPHeaders(IHTTPResponse response)
	{
		synchronized(lock)
    	{
	        if (userHTTPHeaders.size() > 0)
	        {
	        	Iterator<String> keys = userHTTPHeaders.keySet().iterator();
	        	while(keys.hasNext())
	        	{
	        		String name = keys.next();
	        		response.setHeader(name,userHTTPHeaders.get(name));   							        			
	        	}
	        }  
    	}   
	}

	public void setUserHTTPHeader(String name,String value)
	{
		synchronized(lock)
    	{
			userHTTPHeaders.put(name,value);
    	}   		
	}

	/**
	 * Returns a copy made under lock, so callers can neither change the session's map nor see it
	 * change mid-iteration.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String,String> userHTTPHeaders = new HashMap<String,String>();
		synchronized(lock)
    	{
			userHTTPHeaders.putAll(this.userHTTPHeaders);
    	}
		return userHTTPHeaders;
	}
    
	/**
	 * Copied without any lock; the map is filled by extractHTTPRequestInfo.
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> httpHeaders = new HashMap<String,String>();
		httpHeaders.putAll(this.httpHeaders);		
		return httpHeaders; 
	}
	
	
	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name); 
	}
	
	/**
	 * Unlike getHTTPHeader, it lowercases the name before lookup. A missing value, a non-numeric
	 * value or any other exception, such as a null name, all yield 0.
	 */
	public int getHTTPIntHeader(String name)
	{
		try
		{
			String value = httpHeaders.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value); 
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> list = new HashSet<String>();
		list.addAll(httpHeaders.keySet()); 
		return list; 		
	}
	
	/**
	 * Guarded by the map's own monitor rather than lock.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts ret = null;
		synchronized(streamNamePartMap)
		{
			ret = streamNamePartMap.get(streamName);
		}
		return ret;
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		boolean ret = false;
		synchronized(streamNamePartMap)
		{
			ret = streamNamePartMap.containsKey(streamName);
		}
		return ret;
	}
	
	public void putStreamNameParts(String streamName,HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName,streamNameParts);
		}		
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * Guarded by lock; returns null when no info is stored for the name.
	 */
	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	public void putFileInfo(String streamName,HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName,fileInfo);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr; the argument must match the stored form exactly, so
	 * for entries added by addStreamDomainStrs it must be the qualified string.
	 */
	public boolean isValidStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomain);
		}
	}
	
	/**
	 * Copies the set under its monitor, then joins the entries outside it with a fixed separator;
	 * the order follows HashSet iteration, and an empty set gives "".
	 */
	public String validStreamDomainToString()
	{
		List<String> trustedDomainsList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			trustedDomainsList.addAll(streamDomainStrSet);	
		}
		
		String trustedDomainsStr = "";
		for(String curDomainStr : trustedDomainsList)
		{
			if (trustedDomainsStr.length() > 0)
				trustedDomainsStr = trustedDomainsStr + "";
			trustedDomainsStr = trustedDomainsStr + curDomainStr;
		}
		return trustedDomainsStr;
	}

	public boolean containsStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomain);
		}
	}

	public void removeStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomain);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		return list;
	}

	/**
	 * Each entry is qualified through getStreamDomainStr before storing, which requires
	 * appInstance to be set; addStreamDomainStr stores its argument unchanged.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		synchronized(streamDomainStrSet)
		{
			Iterator<String> streamDomainStrsIterator = streamDomainStrs.iterator();
			while(streamDomainStrsIterator.hasNext())
			{
				String streamDomainStr = getStreamDomainStr(appInstance,streamDomainStrsIterator.next());
				streamDomainStrSet.add(streamDomainStr);	
			}
		}
	}

	public void addStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomain);	
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}	
	
	public void setDvrSessionInfo(DvrSessionInfo dvrClientInfo)
	{
		this.dvrSessionInfo = dvrClientInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Keeps the current redirectSessionCode, which is 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL,int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time through the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		Date curTime = new Date();
		String date = null;

		date = fastDateFormat.format(curTime);
		
		return date + JSON.copyValueOf("", 1291 / 249);		
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Uses the stored URL, content type and code, and the stored body.
	 */
	public void doSessionRedirect(IHTTPResponse httpRes)
	{
		doSessionRedirect(httpRes,getRedirectSessionURL(),getRedirectSessionContentType(),getRedirectSessionCode());			
	}

	/**
	 * Sets the location and content type headers only when they are non-null, then user headers,
	 * the date header and the status code. The body always comes from the redirectSessionBody
	 * field, even in this overload. Exceptions are logged, not rethrown, so a partly written
	 * response can result.
	 */
	public void doSessionRedirect(IHTTPResponse httpRes,String redirectURL,String redirectContentType,int code)
	{
		try
		{				
			if (redirectURL != null)
				httpRes.setHeader(Base64.split(25 * 59, ""), redirectURL);
			if (redirectContentType != null)
				httpRes.setHeader(JSON.copyValueOf("", 33 - 31), redirectContentType);
			addUserHTTPHeaders(httpRes);
			httpRes.setHeader(Base64.split(13 + 7, ""), getHTTPDate());			
			httpRes.setResponseCode(code);
			if (redirectSessionBody != null)
				httpRes.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.split(3 * 63, ""), e);
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	/**
	 * Atomic, so only the first call after construction returns true.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	/**
	 * Returns the live list, not a copy, so callers share and can change the session's state.
	 */
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}
	
	public Map<String, IHTTPStreamerTranscoderVODDestinationIndex> getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx,String streamPath)
	{
	}

	/**
	 * Returns null when no transcoder session is set. The map is read under the transcoder
	 * session's lock, so writers to the map should hold that same lock.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationInstance)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return null;
		
		synchronized(transcoderVODSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(destinationInstance);
		}
	}
	
	/**
	 * With no application context the limit passed on is 0; otherwise it comes from
	 * getMaxHTTPSessionsPerTCPSession.
	 */
	public void addHTTPSessionToTCPSession(RtmpSessionInfo sessionInfo,IHTTPStreamerApplicationContext appCtx)
	{
		int maxConcurrentHTTPStreamerSessions = 0;
		if (appCtx != null)
			maxConcurrentHTTPStreamerSessions = appCtx.getMaxHTTPSessionsPerTCPSession();
		
		sessionInfo.addHTTPSession(this,maxConcurrentHTTPStreamerSessions);
	}
}
