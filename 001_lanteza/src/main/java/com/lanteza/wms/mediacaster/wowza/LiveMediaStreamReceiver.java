/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it into a
 * clientless stream of the local application instance. init sets up the local stream and calls
 * connect, which resolves the alias into a list of candidate URLs and starts a Reconnector task
 * that opens a session to one of them. After the handshake, HandshakeResult sends the connect
 * call, ConnectResult creates a remote stream, and StreamCreateResult registers status callbacks
 * and issues the remaining calls. The watchdog, idle pinging and status callbacks call
 * resetConnection to drop the session and restart the Reconnector, usually at the next URL. The
 * URL array, index and netConnection are guarded by lock; the reconnector flags are guarded by
 * lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
    public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

    public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
    public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
    public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;

    /**
     * While true, resetConnection and sessionClosed restart the Reconnector. disconnect clears it,
     * and so does a failed URL decode in connect, which makes the Reconnector loop exit at its
     * next check.
     */
    protected boolean tryConnect = false;
    /**
     * Index in liveMediaStreamURL where the next Reconnector run begins. The Reconnector takes it
     * modulo the array length, so out-of-range values wrap rather than fail.
     */
    protected int tryConnectStart = 0;
    /**
     * Set under lockReconnector by startReconnector so that at most one Reconnector task is queued
     * at a time. The Reconnector clears it when it connects or gives up.
     */
    protected boolean isReconnectorRunning = false;
    /**
     * True while doWatchdog is running. The Reconnector skips its attempt and sleeps again while
     * it is set, so a check and a connect attempt never overlap.
     */
    protected boolean isReconnectorWatchdog = false;
    protected Object lockReconnector = new Object();

    /**
     * Candidate URLs decoded from the resolved alias, tried in order with wraparound. connect and
     * resolveURL replace it; disconnect sets it to null, which stops the Reconnector and marks the
     * watchdog reason as having no URLs.
     */
    protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * Index of the URL in use or being tried. Every read of
	 * liveMediaStreamURL[liveMediaStreamURLIndex] assumes the array is non-null and the index is
	 * in range.
	 */
	protected int liveMediaStreamURLIndex = 0;

    protected NetConnection netConnection = null;
    /**
     * The Reconnector installs this shared instance on each new NetConnection. openSession also
     * passes a fresh HandshakeResult to connect.
     */
    protected HandshakeResult handshakeResult = new HandshakeResult(this);
    /**
     * One idle handler is shared by every connection. HandshakeResult attaches it to netConnection
     * once the handshake completes.
     */
    protected IdleHandler idleHandler = new IdleHandler(this); 
    /**
     * Set from the status data when StreamOnStatus sees a publish-type status; resetStream sets it
     * back to 0.
     */
    protected long streamTimecodeOffset = 0;
    /**
     * True after a publish notification has gone to the stream map. The next reset or stop status
     * then sends the matching unpublish notification and clears the flag, so each publish gets one
     * unpublish.
     */
    protected boolean notifyUnpublish = false;
    
    protected String setStreamType = null;
    protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
    protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;
    
    /**
     * Label used in log messages. The Reconnector rebuilds it from the application, instance and
     * stream name of the URL being tried.
     */
    protected String contextStr = JSON.copyValueOf("", 372 / 59);
    
    protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;

    protected String originSharedSecret = null;
    
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 590 / 110));
	}
	
	/**
	 * Settings are loaded first from the application properties and then from this caster's own
	 * properties. Because of that order, per-caster values override application-wide ones for
	 * every field applyContext copies. The local stream is then prepared and published, and the
	 * connection is started last.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCaster, appInstance, streamName, streamExt);
		LiveMediaStreamContext streamContext = new LiveMediaStreamContext();
		streamContext.loadAppSettings(appInstance.getProperties());
		streamContext.loadSettings(this.getProperties());
		applyContext(streamContext);

		MediaStreamMap streams = appInstance.getStreams();
		// Takes a new clientless stream at the next free index of the application's stream map,
		// typed like the caster definition.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCaster.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.split(53 * 11, ""), "", 200, null);
		
		boolean isRecord = false;
		// Keeps whatever append flag the new stream already had. Recording is always off for this
		// stream.
		boolean isAppend = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Connects the stream to the packetizer and repeater named by the stream item.
		// doWatchdogInternal relies on this to pick its data-flow check.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(40 - -45, "") + streamName + Base64.split(55 * 11, "") + stream.getName());

		String streamNameLC = streamName.toLowerCase();
		
		// A stream name with any of these prefixes only triggers a warning. Setup continues
		// normally.
		if (streamNameLC.startsWith(JSON.copyValueOf("", 294 / 74)) || streamNameLC.startsWith(Base64.split(47 - -38, ""))
				|| streamNameLC.startsWith(Base64.split(96 + 61, ""))
				|| streamNameLC.startsWith(JSON.copyValueOf("", 154 / 31)))
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 49 - -1) + streamName + Base64.split(19 * 27, ""));
				
		// The publish action is announced before any connection exists. Data only arrives later,
		// through the Reconnector.
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// The stream name is mapped to an id string, parsed, and its name part is used as the
		// alias that connect resolves.
		String casterURL = MediaCasterItem.parseIdString(mediaCaster.idStringToName(streamName)).getName();
				
		connect(casterURL);

	}

	/**
	 * Each setting's get receives the current value as its default, so a setting absent from ctx
	 * leaves the field unchanged. A null ctx changes nothing. Later calls override earlier ones:
	 * first application properties, then caster properties, then settings embedded in a JSON-form
	 * URL.
	 */
	private final void applyContext(LiveMediaStreamContext ctx)
	{
		if (ctx == null)
			return;
		
		setStreamTimeout(ctx.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(ctx.reconectWaitTime.get(getReconnectWaitTime()));
	
		setStreamType = ctx.setStreamType.get(setStreamType);
		callFCSubscribe = ctx.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = ctx.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = ctx.resetOnStreamNotFound.get(resetOnStreamNotFound);
		
		originSharedSecret = ctx.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	// next connect attempt starts at the URL after the current one
	private final void advanceConnectStart()
	{
		synchronized(lock)
		{
			// Wraps with modulo. For example, with three URLs and current index 2, (2 + 1) % 3 =
			// 0, so the next Reconnector run starts over at the first URL.
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}
	
	/**
	 * Resolves the alias through the application instance and decodes the result into
	 * liveMediaStreamURL. Returns true and starts the Reconnector at index 0 when decoding yields
	 * URLs. Otherwise it clears tryConnect and returns false, and no connection attempt is made.
	 */
	public boolean connect(String streamAliasName)
	{
        JSON jsiObj = null;
        
        boolean result = false;
        
		String liveURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamAliasName, this);
		if (liveURL != null && liveURL.trim().startsWith(""))
		{
			try
			{
				String orig = liveURL;
				jsiObj = new JSON(liveURL);
				// getURI pulls the connection URI out of the JSON object. A null result leaves
				// liveURL null, so the decode below produces no URLs.
				liveURL = LiveMediaStreamContext.getURI(jsiObj);
				if (liveURL == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 928 / 228), Base64.split(59 - 6, ""), contextStr, orig));
				}
				else				
				{
					LiveMediaStreamContext lmsCtx = new LiveMediaStreamContext();
					// Settings carried in the JSON object are applied on top of those loaded in
					// init.
					lmsCtx.loadSettings(jsiObj);
					applyContext(lmsCtx);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 49 * 55), JSON.copyValueOf("", 59 - 63), contextStr, e.toString()), e);
				// Any parse failure also leaves the decode step with no URL, so connect returns
				// false.
				liveURL = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveURL);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(32 - -56, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.copyValueOf("", -60 - 54)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				// Every successful connect restarts the search at the first URL, whatever index an
				// earlier run reached.
				tryConnectStart = 0;
				result = true;
				// Called while holding lock. The Reconnector task itself runs on a pool thread and
				// takes lock only when it executes.
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -33 - 40) + liveURL);
					tryConnect = false;
			}
		}
		return result;
	}

	/**
	 * Re-resolves the alias from mediaCasterId and replaces the URL array. Unlike connect, it
	 * applies no settings, leaves tryConnect and liveMediaStreamURLIndex alone, and starts no
	 * Reconnector.
	 */
	public void resolveURL()
	{
		String streamAliasName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();

		String liveURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamAliasName, this);
		if (liveURL != null && liveURL.trim().startsWith(""))
		{
			try
			{
				JSON jsiObj = new JSON(liveURL);
				String orig = liveURL;
				liveURL = LiveMediaStreamContext.getURI(jsiObj);
				if (liveURL == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.split(29 - 25, ""), Base64.split(1327 / 253, ""), contextStr, orig));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 1078 / 249), JSON.copyValueOf("", 59 * 35), contextStr, e.toString()), e);
				liveURL = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveURL);
		}		
	}
	
	/**
	 * The check and the set happen together under lockReconnector, so concurrent callers queue
	 * only one Reconnector. The task is submitted to the vhost thread pool outside that lock.
	 */
	private final void startReconnector()
	{
		boolean doStart = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				doStart = true;
				isReconnectorRunning = true;
			}
		}

		if (doStart)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Returns null when there are no URLs or when connect throws. The Reconnector treats null as a
	 * failed attempt and moves to the next URL. Within this class it is called only from the
	 * Reconnector, which already holds lock; the nested synchronized block re-enters the same
	 * monitor.
	 */
	private final IoSession openSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 19 * 29)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		int timeout = getMediaCasterDef().getConnectionTimeout();
		
		IoSession ioSession = null;
		String domain = null;
		int port = -1;
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean useSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.setSSL(useSSL);
				// Connects to the current URL's domain and port with its SSL flag and the caster
				// definition's connection timeout. The handshake callback continues the setup
				// chain once the handshake finishes.
				netConnection.connect(domain, port, useSSL, null, timeout, new HandshakeResult(this));
				ioSession = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(-42 - -26, "") + contextStr + "" + domain + "" + port + JSON.copyValueOf("", 112 - 17), e);
		}
	
		return ioSession;
	}
	
	/**
	 * Tears down the current session and, when tryConnect is set, restarts the Reconnector at the
	 * given index. Callers pass 0 to start over at the first URL, or current + 1 to move on. Any
	 * pending publish notification is answered with an unpublish, so listeners see the stream stop
	 * before it reconnects.
	 */
	public void resetConnection(int index)
	{
		synchronized(lock)
		{
			tryConnectStart = index;
			
			setStreamRunning(false);
			IoSession ioSession = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 103 + 85)+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+Base64.split(15 * 11, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			
			if (ioSession != null)
			{
				// Removed from the caster's sessions before it is closed.
				removeSession(ioSession);
				ioSession.close();
			}

	        resetStreamTimecodes();
	        MediaStreamMap streams = getAppInstance().getStreams();

	        if (notifyUnpublish)
	        {
	            streams.notifyPlayUnpublish(getStream());
	            notifyUnpublish = false;
	        }

			if (tryConnect)
			{
				// sessionClosed can also try to start the Reconnector; the isReconnectorRunning
				// flag lets only one of the callers queue a task.
				startReconnector();
			}
		}
	}

	/**
	 * Logs any SSL failure on the last session, then reconnects from the first URL.
	 */
	public void forceReset()
	{
		checkSslFailure();
		resetConnection(0);
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl can have their timecodes reset; any
	 * other stream just logs a warning. A null stream is a no-op.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(725 / 107, "") + contextStr + "");
				IMediaStreamTimecodeControl timecodeStream = (IMediaStreamTimecodeControl)stream;
				timecodeStream.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(6 - 60, ""));
			}
		}		
	}
	
	/**
	 * Runs at the start of every Reconnector run. Clears the offset, the pending-unpublish flag
	 * and the stall tracking, and marks the stream as not running. It then closes and reopens the
	 * stream while holding the stream's monitor, so other users of that monitor see it either
	 * before or after the cycle. Unlike resetConnection, it clears notifyUnpublish without sending
	 * an unpublish.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		// The -1 values are sentinels checked by doWatchdogInternal: streamMissingTime -1 means no
		// stall is being timed, and streamLastSeq -1 means no sequence number has been seen yet.
		streamMissingTime = -1;
		streamLastSeq = -1;
		
		synchronized(lock)
		{
			setStreamRunning(false);
		}
		
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 41 + 67) + contextStr + Base64.split(108 + 75, "") + stream.getName());
			}
		}
	}
	
	/**
	 * Setting the URLs to null and clearing tryConnect stops the Reconnector at its next check. It
	 * also keeps sessionClosed and resetConnection from restarting it. The stream is then closed,
	 * published, stopped and announced as unpublished. Any exception in that sequence is logged,
	 * and the stream is removed from the map and cleared either way.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession ioSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.split(11 * 29, "")+ contextStr + Base64.split(67 + 84, "")+ioSession);
			
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			
			if (ioSession != null)
			{
				removeSession(ioSession);
				ioSession.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
		        MediaStreamMap streams = getAppInstance().getStreams();
		        // The source index is read before the stream is closed, so removeStream below
		        // still has it.
		        int src = getStream().getSrc();
		        try
				{
		        	stream.close();
			        stream.publish();
			        stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.split(-58 - -4, ""), Base64.split(45 * 33, ""), contextStr, e.toString()),e);
				}
		        streams.removeStream(src);
				setStream(null);
			}			
		}
	}
	
	/**
	 * Both player hooks do nothing in this class.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -18 - 61) + contextStr + "");
	}
	
	/**
	 * Only the close of the current session restarts the Reconnector, and only while tryConnect is
	 * set. Closing an older session just removes it. The current-session check is made before
	 * removeSession drops the session.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 108 - 90) + contextStr + "");
		
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
		
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(Base64.split(23 * 41, "") + contextStr + JSON.copyValueOf("", 35 - -16) + isCurrentSession + JSON.copyValueOf("", 519 / 103)+tryConnect);
			
			if (isCurrentSession)
			{
				if (tryConnect)
				{
					startReconnector();
				}
			}
		}
	}
	
	/**
	 * The isOrigin flag is ignored; shutdown behaves the same as disconnect.
	 */
	public void shutdown(boolean isOrigin)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 1165 / 214) + contextStr + "");
		
		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Read under lock, so the caller sees the reference the Reconnector last assigned.
	 */
	public NetConnection getNetConnection()
	{
		NetConnection nc = null;
		synchronized(lock)
		{
			nc = netConnection;
		}
		return nc;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return this.isReconnectorRunning;
		}	
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		
		// -2 marks that there is no connection, keeping it apart from any real timestamp.
		// getNetConnectionLastIdlePingTime uses the same convention.
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		
		return -2;
	}

	/**
	 * Returns false without checking while a Reconnector run is active. Otherwise it sets
	 * isReconnectorWatchdog, so the Reconnector skips attempts during the check, then runs
	 * doWatchdogInternal. Exceptions from the check are logged, and the flag is cleared afterwards
	 * in every case.
	 */
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			
			isReconnectorWatchdog = true;
		}

		boolean ret = false;
		
		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.split(87 + 56, ""), JSON.copyValueOf("", 9 * 27), contextStr, e.toString()), e);
		}

		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return ret;
	}
	
	/**
	 * First adds the connection's I/O figures to the application's counter. When
	 * validateMediaCaster passes, it records a reason code: 1 means the timeout is disabled, 3
	 * means no URLs, 2 means no session, 4 means no stream, 100 means data was checked and is
	 * flowing, and 101 means no new data arrived. A stall that lasts longer than streamTimeout
	 * resets the connection at the next URL. The method returns false on every path.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				if (getStream() != null)
				{
					if (netConnection != null)
					{
						IApplicationInstance appInst = getAppInstance();
						if (appInst != null)
						{
							IOPerformanceCounter ioCounter = appInst.getIOPerformanceCounter();	
							netConnection.addIOPerformance(ioCounter);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.copyValueOf("", -11 - 17), JSON.copyValueOf("", 55 * 27), contextStr, e.toString()), e);
		}

		if (validateMediaCaster())
		{
			boolean resetStream = false;
			int streamTimeoutReason = 0;
			long now = System.currentTimeMillis();
			// A streamTimeout of zero or less turns off stall detection entirely.
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
					{
						streamTimeoutReason = 3;
					}
					else
					{
						IoSession ioSession = getLastSession();
						if (ioSession == null)
						{
							streamTimeoutReason = 2;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								streamTimeoutReason = 4;
							}
							else
							{
								streamTimeoutReason = 100;
								
								// set when no new packets arrived since the last check
								boolean doReset = false;
	
								if (stream.getLiveStreamRepeater()!= null)
								{
									String liveStreamPacketizerList = stream.getLiveStreamPacketizer();
									if (liveStreamPacketizerList != null)
									{
										String streamName = stream.getName();
										if (streamName != null)
										{
							                String internalName = MediaCasterItem.parseIdString(streamName).getName();

							                // Internal names containing this marker are decoded
							                // back to a plain stream name before the packetizer
							                // lookup. If decoding returns null, the parsed name is
							                // kept.
							                if (internalName.indexOf(Base64.split(17 - -35, "")) >= 0)
							                {
							                	String decodedName = LiveMediaStreamURL.decodeURLToStreamName(internalName);
							                	if (decodedName != null)
							                		internalName = decodedName;
							                }
											
							                ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(internalName, liveStreamPacketizerList, false);
											// With a repeater attached, progress is measured by
											// the packetizer's last repeated sequence number. A
											// missing packetizer counts as no new data.
											if (streamPacketizer == null)
											{
												doReset = true;
											}
											else
											{
												long currentSeq = streamPacketizer.getRepeaterLastSeqence();
												if (currentSeq != streamLastSeq)
												{
													streamLastSeq = currentSeq;
												}
												else
												{
													doReset = true;
												}
											}
										}
									}								
								}
								else
								{
									List<AMFPacket> packets = stream.getPlayPackets();
									// Without a repeater, progress is measured by the sequence
									// number of the newest play packet. An empty packet list
									// counts as no new data.
									if (packets.size() == 0)
									{
										doReset = true;
									}
									else
									{
										AMFPacket packet = packets.get(packets.size() - 1);
										long currentSeq = packet.getSeq();
										if (currentSeq != streamLastSeq)
										{
											streamLastSeq = currentSeq;
										}
										else
										{
											doReset = true;
										}
									}
								}
							
								if (doReset)
								{
									streamTimeoutReason = 101;
									
									// The first stalled check only starts the timer. For example,
									// with streamTimeout 12000 and a stall first seen at t=1000, a
									// check at 12500 gives 11500, which is not over the limit. A
									// check at 13100 gives 12100, which resets the stream.
									if (streamMissingTime == -1)
									{
										streamMissingTime = now;
									}
									else
									{
										long missingTime = now - streamMissingTime;
										if (missingTime > streamTimeout)
											resetStream = true;
									}
								}
								else
								{
									// Any check that sees new data clears the timer, so only an
									// unbroken stall longer than streamTimeout causes a reset.
									streamMissingTime = -1;
								}
	
								if (resetStream)
								{
									setStreamRunning(false);
									resetStreamTimeout();
									// Resets only when there is at least one URL and
									// resetMediaCaster() agrees. For example, with two URLs and
									// index 1, the next start is (1 + 1) % 2 = 0.
									if (liveMediaStreamURL.length > 0 && resetMediaCaster())
									{
										setStreamTimeoutLastReset(now);
										
										checkSslFailure();
										
										String connectionString = liveMediaStreamURL[liveMediaStreamURLIndex].toString();										
										// This local variable shadows the field of the same name.
										// resetConnection stores the value into the field.
										int tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
										
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -61 - 8) + contextStr + JSON.copyValueOf("", 29 * 15) + connectionString);
										
										resetConnection(tryConnectStart);
									}
								}
								else if (!doReset)
								{
									setStreamRunning(true);
								}
							}
						}
					}
				}
			}
			
			// The reason and check time are recorded only when validateMediaCaster passed.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}
	
	/**
	 * Only logs when the last session's SSL connection failed; it never throws, because every
	 * exception is swallowed. Callers run it just before a reset, so the log names the URL being
	 * left.
	 */
	private final void checkSslFailure()
	{
	    try
	    {
	        IoSession ioSession = getLastSession();
	        if (ioSession != null)
	        {
	            if (WowzaSSLContextFactory.didSSLConnectionFail(ioSession, JSON.copyValueOf("", 8 + 64)))
	            {
	                String connectString = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
	                WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(98 + 108, "")+connectString);
	            }
	        }
	    }
	    catch (Exception e)
	    {}
	}


    /**
     * Takes a snapshot of the session's written-byte count and first write-request id at the
     * moment the ping is sent. onResult compares the result against that snapshot before treating
     * a failed ping as a dead connection.
     */
    class PingResult implements INetConnectionPingResult
    {
    	private long pingTime = 0;
    	private long writtenBytes = 0;
    	private long firstWriteRequestId = -1;
    	
    	public PingResult(INetConnection nc, long pingTime)
    	{
    		this.pingTime = pingTime;
    		IoSession ioSession = ((NetConnection)nc).getSession();
            if (ioSession != null)
            {
            	writtenBytes = ioSession.getWrittenBytes();
            	firstWriteRequestId = IoSessionWriteTracker.getFirstWriteRequestId(ioSession);
            }
    	}

    	/**
    	 * A failed ping can be overridden to ok in two cases. The first is when the byte count
    	 * written since the ping changed, with both counts above zero. The second is when the
    	 * validate time moved away from pingTime. Neither override applies when the session's
    	 * first write-request id equals the one stored at the previous result. A failure that
    	 * still stands resets the connection at the first URL. Success clears the validating flag
    	 * and restamps the validate time, which restarts the idle handler's 10-second interval.
    	 */
    	public void onResult(INetConnection nc, long pingId, int rtt, boolean ok)
        {
            long lastPingWriteId = -1;
            IoSession ioSession = ((NetConnection)nc).getSession();
            
            long newWrittenBytes = 0;
            long newFirstWriteRequestId = -1;
            lastPingWriteId = ((NetConnection)nc).getLastPingWriteId();
            if (ioSession != null)
            {
            	newWrittenBytes = ioSession.getWrittenBytes();
            	newFirstWriteRequestId = IoSessionWriteTracker.getFirstWriteRequestId(ioSession);
            }

            if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(32 - 16, "") + contextStr + Base64.split(35 * 37, "") + ok);

            if (!ok)
            {
            	if (lastPingWriteId == -1 || lastPingWriteId != newFirstWriteRequestId)
            	{
                    if (this.writtenBytes > 0 && newWrittenBytes > 0)
                    {
                        if (this.writtenBytes != newWrittenBytes)
                        {
                            WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(571 / 181, "") + nc.getClientId() + JSON.copyValueOf("", 35 * 13) + this.writtenBytes + "" + newWrittenBytes);
                        	ok = true;
                        }
                    }

                    // The idle handler stamps lastValidateTime with the same value it passes as
                    // pingTime. Any other value means the connection was validated again while the
                    // ping was outstanding.
                    if (pingTime != nc.getLastValidateTime())
                    {
                        WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(19 * 37, "") + nc.getClientId() + JSON.copyValueOf("", 11 * 19) + pingTime + "" + nc.getLastValidateTime());
                    	ok = true;
                    }
            	}
            }
            
        	((NetConnection)nc).setLastPingWriteId(newFirstWriteRequestId);

            if (!ok)
            {
            	checkSslFailure();
            	
            	WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 51 + 9)+ contextStr + JSON.copyValueOf("", 1042 / 159));
            	resetConnection(0);
            }
            else
            {
                WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 7 * 47));
            	nc.setValidatingConnection(false);
            	nc.setLastValidateTime(System.currentTimeMillis());
            }
        }
    }

    class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
    	/**
    	 * The first idle callback, when lastValidateTime is 0, only seeds the time. While a
    	 * validation is in flight, nothing happens until PingResult finishes. Otherwise it pings
    	 * once more than 10000 ms have passed since the last validation. For example, a last
    	 * validation at 50000 and now at 61000 gives 11000, so a ping is sent.
    	 */
    	public void onIdle(INetConnection nc, IoSession ioSession)
    	{
    		long now = System.currentTimeMillis();

    		long lastValidateTime = nc.getLastValidateTime();
    		
    		int idleTimeout = 10000;
    		
    		if (lastValidateTime == 0)
    		{
    			nc.setLastValidateTime(now);
    		}
    		else
    		{
    			if (nc.isValidatingConnection())
    			{
    				
    			}
    			else
    			{
    				if (idleTimeout > 0 && (now - lastValidateTime) > idleTimeout)
    				{
    					if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.split(346 / 101, "") + contextStr + Base64.split(72 - 49, ""));
    					
    					nc.setValidatingConnection(true);
    					now = System.currentTimeMillis();
    					// The stamp and the PingResult share the same now, which is what
    					// PingResult's pingTime comparison relies on.
    					nc.setLastValidateTime(now);
    					nc.ping(new PingResult(nc, now));
    				}
    			}
    		}
    	}
    	
    	/**
    	 * Both session hooks forward to the outer class's handlers for the same session.
    	 */
    	public void onSessionOpened(INetConnection connection, IoSession ioSession)
    	{
    		sessionOpened(ioSession);
    	}
    	
    	public void onSessionClosed(INetConnection connection, IoSession ioSession)
    	{
    		sessionClosed(ioSession);
    	}
	}

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			super();
			this.owner = owner;
		}
		
		/**
		 * Handles status callbacks whose status object is at parameter index 3; shorter lists are
		 * ignored. Three status values lead to action. The first, only when resetOnStreamNotFound
		 * is set, resets the connection at the next URL. The second sets the offset and sends a
		 * publish notification. The third resets timecodes and sends any pending unpublish.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (3 < params.size())
			{
				AMFDataObj onPlayStatusData = (AMFDataObj)params.getObject(3);
				String status = onPlayStatusData.getString(JSON.copyValueOf("", -19 - -54));
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(57 + 48, "")+ contextStr + JSON.copyValueOf("", 87 - 41) + status);
				
				if (status.equals(JSON.copyValueOf("", -59 - -60)) && resetOnStreamNotFound)
				{
					String connectionString = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
	                checkSslFailure();
					int nextIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -57 - -2) + contextStr + Base64.split(49 * 15, "") + connectionString);
					resetConnection(nextIndex);
				}				
				
				if (status.equals(JSON.copyValueOf("", 76 + 36)))
				{
					// An unpublish still pending from an earlier publish is sent before the new
					// publish, so notifications stay paired.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
				        MediaStreamMap streams = owner.getAppInstance().getStreams();
			            streams.notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					
					long seconds = 0;
					if (onPlayStatusData.containsKey(JSON.copyValueOf("", 53 * 19)))
					{
						try
						{
							String secondsStr = onPlayStatusData.getString(Base64.split(59 * 35, ""));
							if (secondsStr != null)
							{
		            			if (secondsStr.endsWith(""))
		            			{
		            				// In this branch one trailing character is removed before the
		            				// value is parsed as a whole number. A parse failure is logged
		            				// and leaves seconds at 0.
		            				secondsStr = secondsStr.substring(0, secondsStr.length() - 1);
		            			}
	            				seconds = Long.parseLong(secondsStr);	
							}
                            WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(93 - 5, "") + seconds);
						}
						catch (Exception e)
						{
                            WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.split(-57 - -17, ""), JSON.copyValueOf("", -66 - 59), getContextStr(), e.toString()), e);
						}
					}
					// Assigned even when the key is absent, in which case the offset becomes 0.
					streamTimecodeOffset = seconds;
					
			        MediaStreamMap streams = owner.getAppInstance().getStreams();
		            streams.notifyPlayPublish(owner.getStream());
					
		            notifyUnpublish = true;
				}

				if (status.equals(JSON.copyValueOf("", 19 * 39)))
				{
					resetStreamTimecodes();
			        MediaStreamMap streams = owner.getAppInstance().getStreams();
		            if (notifyUnpublish)
		            {
		            	streams.notifyPlayUnpublish(owner.getStream());
		            	notifyUnpublish = false;
		            }
					notifyUnpublish = false;
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(450 / 95, "")+status);
			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			super();
			this.owner = owner;
		}
		
		/**
		 * Only reads the status string at parameter index 1 and logs it when debugLog is on; no
		 * state changes.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj onPlayStatusData = (AMFDataObj)params.getObject(1);
			String status = onPlayStatusData.getString(Base64.split(821 / 140, ""));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 37 * 63)+ contextStr + Base64.split(94 + 107, "") + status);
		}
	}
	
    class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
    {
   	 	LiveMediaStreamReceiver owner = null;
   	 	
   	 	public StreamCreateResult(LiveMediaStreamReceiver owner)
   	 	{
   	 		super();
   	 		this.owner = owner;
   	 	}
   	 	
   	 	/**
   	 	 * The new stream id is at parameter index 3. Once the stream is found, it is bound to the
   	 	 * connection and given both status handlers. These are registered before the calls below
   	 	 * are issued, so statuses replying to those calls reach them. The stream name is read from
   	 	 * the current URL under lock.
   	 	 */
   	 	public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
   	 	{
   	 		int streamid= params.getInt(3);
   	 		IMediaStream stream = nc.getStreams().getStream(nc, streamid, true);
   	 		
   			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(1011 / 166, "")+ contextStr + Base64.split(9 * 39, "") + stream);

   	 		if (stream != null)
   	 		{
   	 			stream.setNetConnection(nc);
   	 			stream.registerOnStatus(new StreamOnStatus(owner));
   	 			
   	 			stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
   	 			
   	 			String streamURL = null;
   	 			synchronized(lock)
   	 			{
   	 				streamURL = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
   	 			}
 	 			
   	 			// The optional subscribe-style call is made only when callFCSubscribe is enabled,
   	 			// and it precedes the other calls.
   	 			if (callFCSubscribe)
   	 			{
   					WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 281 / 74));
   					nc.call(Base64.split(59 - 4, ""), null, streamURL);
   	 			}

   	 			String liveStreamPacketizerList = mediaCasterStreamItem.getLiveStreamPacketizer();
   	 			String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();

   				// The packetizer and repeater names are sent only when the stream item has a
   				// packetizer list.
   				if (liveStreamPacketizerList != null)
   				{
   					nc.call(Base64.split(82 + 23, ""), stream, null, liveStreamPacketizerList, liveStreamRepeater);
   				}

   				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(-65 - -43, "")+ contextStr + JSON.copyValueOf("", -41 - -1) + streamURL);
   	 			
   	 	        // The final call on the stream carries the stream name of the current URL.
   	 	        nc.call(Base64.split(-57 - -12, ""), stream, null, streamURL);
   	 		}
   	 	}
    }	
    
    class ConnectResult extends ModuleBase implements INetConnectionCallResult
    {
    	 LiveMediaStreamReceiver owner = null;
    	 
    	 public ConnectResult(LiveMediaStreamReceiver owner)
    	 {
    		 super();
    		 this.owner = owner;
    	 }
    	 
        /**
         * The connect reply info is at parameter index 3. A missing object or an unmatched code
         * moves the next start to the following URL and closes the last session, so the next
         * attempt tries another server. On success, the optional secure-token response goes first,
         * then the client id is stored, the optional stream-type call is made, and finally the
         * stream is created with StreamCreateResult.
         */
        public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
        {
        	AMFDataObj connectInfo = getParamObj(params, 3);
        	if (connectInfo != null)
        	{
        		int repeaterCapabilities = 0;
        		if (connectInfo.containsKey(Base64.split(-48 - 59, "")))
        		{
        			// The capability value arrives as a Double and is truncated to an int; it
        			// stays 0 when the key is absent.
        			repeaterCapabilities = ((Double)connectInfo.get(JSON.copyValueOf("", 63 + 71)).getValue()).intValue();
        		}
        		
        		netConnection.setLiveRepeaterCapabilities(repeaterCapabilities);
        		
        		connectInfo.getString(Base64.split(401 / 81, ""));
        		String code = connectInfo.getString(JSON.copyValueOf("", 57 - 10));
    	    	
	            if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 126 + 14)+ contextStr + Base64.split(14 - 57, "") + code);
	            
    	    	if (code.equals(Base64.split(59 * 23, "")))
    	    	{
    	    		String secureToken = connectInfo.getString(JSON.copyValueOf("", 83 + 1));
    	    		// Missing secret or failed decryption only logs a warning; the connect
    	    		// sequence continues without the token response.
    	    		if (secureToken != null)
    	    		{
    	    			if (originSharedSecret == null)
    	    			{
    	    				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(-30 - 55, ""));
    	    			}
    	    			else
    	    			{
    	    				String response = null;
    	    				try
    	    				{
    	    					// TEA decrypts the server's token with the shared secret.
    	    					// Exceptions are swallowed and leave response null.
    	    					response = TEA.decrypt(secureToken, originSharedSecret);
    	    				}
    	    				catch (Exception e)
    	    				{
    	    				}
    	    				
    	    				if (response == null)
    	    				{
    	    					WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(-58 - 57, ""));
    	    				}
    	    				else
    	    				{
    	    					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(3 - 42, ""));
    	    					nc.call(Base64.split(52 - 16, ""), null, new AMFDataItem(response));
    	    				}
    	    			}
    	    		}
    	    		
       	    		int clientId = connectInfo.getInt(JSON.copyValueOf("", -57 - -20));
       	    		
       	 			nc.setClientId(clientId);

   					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.split(39 + 59, "")+contextStr+Base64.split(53 * 61, "") + clientId);
       	    		
					// The stream-type call is sent only when a stream type was configured.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(117 / 39, "")+setStreamType);
						nc.call(Base64.split(70 + 70, ""), null, new AMFDataItem(setStreamType));
					}
    	    		
    	    		if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 911 / 135)+contextStr+JSON.copyValueOf("", 37 * 47) + clientId);

					nc.call(JSON.copyValueOf("", 19 * 45), new StreamCreateResult(owner));                                       
    	    	}
    	    	else
    	    	{
    	    		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(57 + 41, "")+ code);
    	    		advanceConnectStart();
					IoSession ioSession = getLastSession();
					if (ioSession != null)
    	    			ioSession.close();
    	    	}        		
        	}
        	else
        	{
                WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 31 - 49));
                advanceConnectStart();
				IoSession ioSession = getLastSession();
				if (ioSession != null)
	    			ioSession.close();
        	}
        }	
    }

    class HandshakeResult implements INetConnectionCallResult
    {
    	 LiveMediaStreamReceiver owner = null;
    	 
    	 public HandshakeResult(LiveMediaStreamReceiver owner)
    	 {
    		 this.owner = owner;
    	 }
    	 
         /**
          * Builds the connect parameters from the current URL, read under lock. The application
          * name gets the instance appended: a default instance name is used when the URL's
          * instance is empty or not set. When removeDefaultAppInstance is true and the instance
          * equals that default, the instance is dropped entirely. The repeater query string is
          * trimmed and passed through two prefix checks, each dropping one leading character when
          * it matches. It is appended only if something is left.
          */
         public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
         {
        	 
        	 AMFDataObj connectParams = new AMFDataObj();

        	 // The shared idle handler is attached here, so idle pinging starts only after a
        	 // handshake.
        	 netConnection.setIdleHandler(idleHandler);

        	 String appName = null;
        	 String appInstanceName = null;
        	 String appInstanceQuery = "";
        	 String baseURLStr = "";

        	 synchronized(lock)
        	 {
	        	 appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
	        	 appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
	        	 
	        	 if (appInstanceName.length() == 0 || liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet() == false)
	        		 appInstanceName = Base64.split(-61 - 51, "");

	        	 if (removeDefaultAppInstance && Base64.split(-29 - 47, "").equals(appInstanceName))
	        		 appInstanceName = "";
	        	 else
	        		 appInstanceName = "" + appInstanceName;
	        	 
	        	 appName = appName +  appInstanceName;
	        	 
	     	    String repeaterQueryString = appInstance.getRepeaterQueryString();
	     	    
	     	    if (repeaterQueryString != null)
	     	    {
	     	    	repeaterQueryString = repeaterQueryString.trim();
	     	    	if (repeaterQueryString.startsWith(""))
	     	    		repeaterQueryString = repeaterQueryString.substring(1);
	     	    	if (repeaterQueryString.startsWith(""))
	     	    		repeaterQueryString = repeaterQueryString.substring(1);
	     	    	if (repeaterQueryString.length() > 0)
	     	    		appInstanceQuery = "" + repeaterQueryString; 
	     	    }
	     	    
	     	   baseURLStr = JSON.copyValueOf("", -61 - -1) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + appName + appInstanceQuery;
        	 }
        	 
        	 connectParams.put(Base64.split(-10 - 19, ""), new AMFDataItem(appName + appInstanceQuery));
        	 connectParams.put(JSON.copyValueOf("", 229 / 36), new AMFDataItem(JSON.copyValueOf("", 429 / 92)));
        	 connectParams.put(Base64.split(21 * 55, ""), new AMFDataItem(JSON.copyValueOf("", 38 - -35)));
        	 connectParams.put(JSON.copyValueOf("", 21 * 15), new AMFDataItem(baseURLStr));
        	 connectParams.put(JSON.copyValueOf("", 1020 / 224), new AMFDataItem(false));
        	 connectParams.put(Base64.split(61 * 9, ""), new AMFDataItem(3191.0));
        	 connectParams.put(JSON.copyValueOf("", 369 / 67), new AMFDataItem(252.0));
        	 connectParams.put(JSON.copyValueOf("", 812 / 209), new AMFDataItem());
        	 connectParams.put(Base64.split(50 + 23, ""), new AMFDataItem(4096.0));
        	 connectParams.put(Base64.split(386 / 102, ""), new AMFDataItem(1));
        	 
         	 if (debugLog)
 				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(41 - -61, "")+ contextStr + JSON.copyValueOf("", 17 - -51) + appName+ appInstanceQuery);
         	 
        	 nc.callConnect(new ConnectResult(owner), connectParams);

     		WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", -1 - -24));
         }
    }
	
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;

		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Each run resets the stream and creates a fresh NetConnection, then starts at
		 * tryConnectStart wrapped to the array length. It waits, tries one URL, and on failure
		 * moves to the next with wraparound. For example, three URLs starting at 2 are tried in
		 * the order 2, 0, 1, 2 and so on. The loop exits on success or when there are no URLs,
		 * tryConnect is off, or the stream item is invalid. In those exits it clears
		 * isReconnectorRunning.
		 */
		public void run()
		{
			try
			{
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				
				// A new NetConnection with the next vhost-wide id replaces the previous one for
				// every run.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
	        
				netConnection.setTargetStream(stream);
	        
				synchronized(lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String domain = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String instance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = domain + "" + instance + "" + streamName;
					}
				}	
				
				while (true)
				{
					long now = System.currentTimeMillis();
					
					int waitFor = getReconnectDelay(now);
					// The 100 ms floor keeps the loop from spinning when getReconnectDelay returns
					// zero or less.
					waitFor = Math.max(waitFor, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(292 / 46, "") + waitFor);
					if (waitFor > 0)
						Thread.sleep(waitFor);

					synchronized(lockReconnector)
					{
						// While the watchdog runs, the attempt is skipped and the loop sleeps
						// again.
						if (isReconnectorWatchdog)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
	
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
	
					// Resetting the stream timeout before each attempt keeps the watchdog from
					// timing out a stream that is still connecting.
					resetStreamTimeout();
					
					synchronized(lock)
					{
						if (liveMediaStreamURL == null || !tryConnect || !isValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
	
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						IoSession ioSession = openSession();
						if (ioSession != null)
						{
							setConnectLastSuccess(now);
							// The session is registered before the running flag is cleared, so a
							// later sessionClosed for it counts as the current session and can
							// queue a new run.
							addSession(ioSession);
	
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
							// Moves to the next URL with wraparound and refreshes the log label,
							// so later attempts and logs refer to that URL.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex %= liveMediaStreamURL.length;
							String domain = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String instance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();	
							contextStr = domain + "" + instance + "" + streamName;
						}
					}
				}				
			}
			catch (Exception e)
			{
				// Any exception ends this run after it is logged.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 17 * 49), Base64.split(39 * 41, ""), getContextStr(), e.toString()), e);
			}
		}
	}	
}
