/*
 * Pulls an RTP or RTSP source into the server as a live stream and keeps it running. A data
 * provider class, loaded by reflection, supplies session description data: openRTPSession builds
 * an RTPSession and stream from it, and closeRTPSession tears them down. Connect attempts run on
 * the virtual host thread pool in Reconnector, which retries until a session opens or a connect is
 * no longer requested. A periodic watchdog compares the last packet sequence number between passes
 * and forces a reset when the stream stalls longer than streamTimeout. The lock monitor guards
 * session, provider and connect state, while stateLock guards the reconnecting and watchdogRunning
 * flags so a reconnect attempt and a watchdog pass do not overlap.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Callers start it with init, which loads the provider and calls connect; disconnect and shutdown
 * stop it, and forceReset closes the session and schedules a new attempt.
 */
public class RTPMediaCaster extends MediaCaster
{
	private static final Class<?> loggerClass = RTPMediaCaster.class;
	
	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
	
	/**
	 * transportMode defaults to RTSPTRANSPORTMODE_UDP, and init replaces it with the mode
	 * configured on the application instance.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * Passed to the provider on every getSessionDescriptionData call; a reported disconnect resets
	 * the caster only while a connect is still requested, so a deliberate disconnect is not
	 * undone.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectRequested)
					forceReset();
			}
		}
	};
	
	/**
	 * scheduleReconnect submits one of these only while the reconnecting flag is clear; the flag
	 * stays set through every retry and is cleared on success, on stop or on an exception.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;

		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}

		public void run()
		{
			int currentReconnectAttempt = 0;
			synchronized(lock)
			{
				// The incremented count is copied to a local so both log lines of this pass show
				// the same attempt number even if another pass increments it later.
				currentReconnectAttempt = ++reconnectAttempts;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.split(476 / 73, "") + this.mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.split(-52 - 46, "") + currentReconnectAttempt);
			try 
			{
				int streamIndex = 0;
				
				resetStreamTimecodes();

				synchronized(RTPMediaCaster.this.lock)
				{
					setStreamRunning(false);
				}

				while(true)
				{
					long connectStart = System.currentTimeMillis();
					// The delay is raised to at least 100 ms, so a provider-side delay of 0 still
					// gives a 100 ms sleep and the loop never spins.
					int reconnectWaitTime = Math.max(getReconnectDelay(connectStart),100);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(37 * 47, "") + reconnectWaitTime);
					if (reconnectWaitTime > 0)
						Thread.sleep(reconnectWaitTime);

					// skip this attempt while the watchdog is running
					synchronized(stateLock)
					{
						// continue goes back to the sleep, so the attempt is retried after another
						// delay once the watchdog pass has finished.
						if (watchdogRunning)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
										
					RTPSessionDescriptionData sdd = null;
					boolean retry = false;

					// Re-read after the sleep so the recorded attempt and success times reflect
					// when the attempt actually started.
					connectStart = System.currentTimeMillis();
					setConnectLastAttempt(connectStart);

					resetStreamTimeout();
					
					synchronized(RTPMediaCaster.this.lock)
					{
						// The loop ends when a connect is no longer requested (disconnect cleared
						// it) or the stream item is invalid; the else branch clears reconnecting
						// so a later connect can schedule again.
						if (mediaCaster != null && connectRequested && isValid)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
							
							try
							{
								sdd = getStreamInfo(streamName,streamIndex);
								if (sdd.isValid())
									openRTPSession(sdd);
							} 
							catch (Exception e) 
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.split(930 / 206, ""), Base64.split(57 * 3, ""), getContextStr(), e.toString()), e);
							}

							// Each attempt asks the provider for the next index, for example 0 on
							// the first try and 1 on the retry.
							streamIndex++;
							
							// Success is judged by whether openRTPSession set session, not by the
							// validity of the description data.
							if (session != null)
								retry = false;
							else
								retry = true;
							
							if (retry)
							{
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);								
							}
							else
							{
								setConnectLastSuccess(connectStart);
								
								synchronized(stateLock)
								{
									reconnecting = false;
								}
								 
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);								
								
								// Re-enables port warnings, which openRTPSession turns off after
								// the first invalid-port failure so repeated retries log it only
								// once.
								portWarningEnabled = true;								
								break;
							}
						}
						else
						{
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							break;
						}
					}
				}
			} 
			catch (Exception e) 
			{
				// Any escaping exception, such as an interrupted sleep, clears the flag so
				// scheduleReconnect can start a new pass.
				synchronized(stateLock)
				{
					reconnecting = false;
				}
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 9 + 47), JSON.copyValueOf("", 61 * 55), getContextStr(), e.toString()), e);
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.split(49 * 45, "") + this.mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 123 - 118) + currentReconnectAttempt);
		}
	}
	
	// control reconnects 
	private boolean reconnecting = false;

	// control watchdog 
	private boolean watchdogRunning = false;
	
	/**
	 * Taken either alone or nested inside lock, never the other way round, in every use in this
	 * class.
	 */
	private Object stateLock = new Object();
	
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; Reconnector and the session handler check it
	 * before acting.
	 */
	private boolean connectRequested = false;
	/**
	 * Non-null only after openRTPSession has created the stream and started its tracks;
	 * Reconnector uses it as its success signal.
	 */
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class name; init can replace it from a caster property.
	 */
	private String dataProviderClassName = Base64.split(857 / 191, "");
    private boolean portWarningEnabled = true;
	/**
	 * Only ever incremented; it numbers the reconnect passes for logging.
	 */
	private int reconnectAttempts = 0;
  	private int transportMode = RTSPTRANSPORTMODE_UDP;
	
	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", -29 - 27) + this.hashCode() + "");
	}
	
	/**
	 * super.init runs first so getProperties and appInstance are available; the provider is loaded
	 * before connect because the attempt scheduled by connect asks it for session data. connect
	 * only schedules the attempt, so init returns before any session is open.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance,String streamName,String streamExt)
	{
		super.init(mediaCasterStreamItem,mediaCasterDef,appInstance,streamName,streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.split(-6 - 6, "") + this.hashCode() + "");
		
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		// The current streamTimeout is the fallback when the property is absent.
		streamTimeout = getProperties().getPropertyInt(JSON.copyValueOf("", 23 * 19), streamTimeout);
		
		dataProviderClassName = getProperties().getPropertyStr(Base64.split(601 / 151, ""),dataProviderClassName);
		loadDataProvider();
				
		this.streamName = streamName;
		connect();
		
	}
	
	/**
	 * If the class can't be found, instantiated or cast, the error is logged and dataProvider
	 * keeps its previous value, which leaves getStreamInfo returning null when no provider was
	 * ever loaded.
	 */
	private final void loadDataProvider()
	{
		try 
		{
			Class<?> cls = Class.forName(dataProviderClassName);
			if (cls != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)cls.newInstance();
					dataProvider.init(this);
				}
			}
		} 
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 24 + 46), Base64.split(51 - 46, ""), getContextStr(), dataProviderClassName, e.toString()), e);
		}
	}
	
	/**
	 * Returns null when no provider is loaded; the provider also receives the session handler so
	 * it can report disconnects back.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName,int streamIndex)
	{
		RTPSessionDescriptionData sdd = null;
		
		if (dataProvider != null)
			sdd = dataProvider.getSessionDescriptionData(getAppInstance(),streamName,streamIndex, this.sessionHandler,this);
		
		return sdd;		
	}
	
	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(session);		
	}
	
	/**
	 * Any open session is closed first. On failure this.session stays null and the session
	 * registered under the new id is removed at the end.
	 */
	public void openRTPSession(RTPSessionDescriptionData data)
	{
		synchronized(lock)
		{
			if (session != null)
				closeRTPSession();
			
			String sdpStr = data.getSessionDescriptionData();
			
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The id is taken before any check so the cleanup after the do block can remove
			// whatever was registered under it.
			String sessionId = rtpSessions.getNextSessionId();
			
			MediaCasterStreamContext mediaCasterStreamContext = data.getRTPStreamContext();
			
			if (mediaCasterStreamContext != null)
			{
				// Values from the stream context override the timeout and reconnect wait, falling
				// back to the current values.
				setStreamTimeout(mediaCasterStreamContext.streamTimeout.get(streamTimeout)); 
				setReconnectWaitTime(mediaCasterStreamContext.reconectWaitTime.get(reconnectWaitTime));
			}

			RTPSession ftr = null;
			String rtpStreamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, data.getRTPStreamContext(), rtpContext, rtpStreamKey, sdpStr);
			rtpStream.setRTSPPull(data.isPortsNegotiated());
			
			// do-while(false) lets break skip the setup and fall through to the cleanup.
			do
			{
				// When ports were not negotiated, every track's incoming RTP port, and RTCP port
				// if the track uses RTCP, is checked before any is reserved; a port of 0 or less
				// is not checked.
				if (!data.isPortsNegotiated())
				{
					boolean arePortsValid = true;
					List<String> trackNames = rtpStream.getTrackNames();
					for(String trackName:trackNames) 
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						
						int rtpPort = rtpTrack.getRTPInPortNum();
						int rtcpPort = rtpTrack.getRTCPInPortNum();

						boolean isValidRTP = true;
						boolean isValidRTCP = true;
						
						if (rtpPort > 0)
							isValidRTP = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
						
						if (rtpTrack.isRTCP() && rtcpPort > 0)
							isValidRTCP = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
			
						if (!isValidRTP)
						{
							arePortsValid = false;
							if (portWarningEnabled)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.split(77 + 102, "") + rtpStreamKey + Base64.split(593 / 92, "") + rtpPort);
						}
						
						if (!isValidRTCP)
						{
							arePortsValid = false;
							if (portWarningEnabled)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.copyValueOf("", 3 * 9) + rtpStreamKey + JSON.copyValueOf("", -60 - 12) + rtcpPort);
						}
					}
		
					// One invalid port aborts this attempt and silences further port warnings
					// until a successful connect.
					if (!arePortsValid)
					{
						portWarningEnabled = false;
						break;
					}
		
					// Ports are reserved only after every track passed, so a partly valid set
					// reserves nothing.
					for(String trackName:trackNames) 
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						
						int rtpPort = rtpTrack.getRTPInPortNum();
						if (rtpPort > 0)
							rtpContext.acquireUDPPortPair(rtpPort);
					}
				}
				
				ftr = new RTPSession(sessionId);
				rtpSessions.addSession(ftr);
				
				// add the RTP or RTSP stream
				rtpStream.setMode(2);
				ftr.addRTSPStream(rtpStream);	 
		
				ftr.setAppInstance(appInstance);
				
				rtpStream.setAppName(appInstance.getApplication().getName());
				rtpStream.setAppInstanceName(appInstance.getName());
				
				// The caster's stream name is split into name and extension using the item's
				// configured extension.
				String[] streamExtParts = ModuleUtils.decodeStreamExtension(this.streamName, this.mediaCasterStreamItem.getStreamExt());
				String streamName = streamExtParts[0];
				String streamExt = streamExtParts[1];
						
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamType(this.mediaCasterDef.getStreamType());
				
				rtpStream.setCheckSSRC(false);
				rtpStream.setCheckIpAddr(true);
				
				rtpSessions.notifySessionCreate(appInstance, ftr);
				
				// Setup track
				RTPRequestStatus rtpStatus = new RTPRequestStatus();
				// Tracks are set up and recorded only when the stream exists after announce or
				// createStream; otherwise session stays null and the attempt counts as failed.
				rtpStream.announce(rtpStatus);
				if (!rtpStream.streamExists())
					rtpStream.createStream(rtpStatus, appInstance);
				
				if (rtpStream.streamExists())
				{
					setStream(rtpStream.getStream());
					
					List<String> trackNames = rtpStream.getTrackNames();
					for(String trackName:trackNames) 
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						rtpTrack.setup(rtpStatus, null);
						rtpTrack.play(rtpStatus,false);
					}
					
					rtpStream.record(rtpStatus);
					
					rtpStream.getMetadataPacket();
					
					// Assigned only after full setup so Reconnector sees a non-null session only
					// on success.
					this.session = ftr;
				
					onSessionStart(this.session);
				}
				
			}while(false);
			
			if (this.session == null)
				rtpSessions.removeSession(sessionId);		
		}
	}
	
	/**
	 * Transcoder output names are gathered before the second lock block, which then stops the
	 * provider, shuts down the RTP session and removes the packetizers for the source and each
	 * output. The provider's sessionStop is called even when no session is open.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 1071 / 181) + this.hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + "");
		
		IMediaStream mediaStream = null;
		
		synchronized(lock)
		{	
			mediaStream = getStream();
		}
		
		List<String> transcodedStreamNames = null;
		
		// save transcoded streams
		if (mediaStream != null)
		{
			Map<String, ILiveStreamTranscoder> liveStreamTranscoders = mediaStream.getLiveStreamTranscoders();
			if (liveStreamTranscoders != null)
			{
				Iterator<ILiveStreamTranscoder> iterator = liveStreamTranscoders.values().iterator();
				while(iterator.hasNext())
				{
					ILiveStreamTranscoder liveStreamTrancoder = iterator.next();
					List<Publisher> publishers = liveStreamTrancoder.getPublishers();
					if (publishers != null)
					{
						Iterator<Publisher> iterator2 = publishers.iterator();
						while(iterator2.hasNext())
						{
							Publisher publisher = iterator2.next();
							IMediaStream stream = publisher.getStream();
							if (stream != null)
							{
								if (transcodedStreamNames == null)
									transcodedStreamNames = new ArrayList<String>();
								transcodedStreamNames.add(stream.getName());
							}
						}
					}
				}
			}			
		}
		
		synchronized(lock)
		{	
			if (dataProvider != null)
				dataProvider.sessionStop(this.session);
	
			RTPSession rtpSession = this.session;
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
		        RTPContext rtpContext =  appInstance.getVHost().getRTPContext();
		        rtpContext.shutdownRTPSession(rtpSession);	
	
				IMediaStream stream = getStream();
				if (stream != null)
				{			
					MediaStreamMap streams = appInstance.getStreams();
					streams.removeLiveStreamPacketizer(stream.getName());
					
					if (transcodedStreamNames != null)
					{
						for(String streamName:transcodedStreamNames)
						{
							streams.removeLiveStreamPacketizer(streamName);
						}
					}
				}
				setStream(null);
			}
						
			this.session = null;
			
			// -1 makes the next watchdog pass start stall tracking afresh instead of measuring
			// from a time recorded against the old session.
			this.streamMissingTime = -1;
			this.streamLastSeq = -1;	
		}
	}

	/**
	 * Always returns true; it only marks the connect as requested and schedules an attempt.
	 */
	public boolean connect()
	{
		boolean result = false;
		synchronized(RTPMediaCaster.this.lock)
		{
			connectRequested = true;
			result = true;
			scheduleReconnect();
		}
		return result;
	}
	
	/**
	 * The flag is tested and set under stateLock; if a pass is already running nothing is
	 * submitted.
	 */
	private final void scheduleReconnect()
	{
		boolean scheduleAttempt = false;
		
		synchronized(stateLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				scheduleAttempt = true;
			}
		}
		
		if (scheduleAttempt)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
			
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.split(150 / 43, ""));
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 12 + 52));
	}
	
	/**
	 * connectRequested is cleared first so a running Reconnector stops at its next check and the
	 * session handler ignores later disconnects.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{	
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 39 + 38) + this.hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + "");
			connectRequested = false;
			setStreamRunning(false);
			closeRTPSession();
		}
	}

	/**
	 * Called by the session handler and by the watchdog after a stall.
	 */
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 31 * 63) + this.hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", -54 - -6));
			setStreamRunning(false);

			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can reset timecodes; for any other
	 * stream only a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream ms = getStream();
		if (ms != null)
		{
			if (ms instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.split(29 * 45, ""));
				((IMediaStreamTimecodeControl)ms).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.copyValueOf("", 5 + 34));
			}					
		}
	}	

	/**
	 * terminateThreadPool is not used; shutdown does the same as disconnect.
	 */
	public void shutdown(boolean terminateThreadPool)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.split(630 / 116, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 1172 / 230) + streamName);
		disconnect();
	}
	
	/**
	 * Skips the pass while a reconnect is in progress and raises watchdogRunning so Reconnector
	 * skips attempts meanwhile. Returns false on every path, since doWatchdogInternal does and
	 * exceptions leave result false.
	 */
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnecting)
				return false;
			watchdogRunning = true;
		}
		boolean result = false;
		try
		{
			result = doWatchdogInternal();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.split(51 + 61, ""), JSON.copyValueOf("", 36 - -14), getContextStr(), e.toString()), e);				
		}
		synchronized(stateLock)
		{	
			watchdogRunning = false;
		}
		return result;
	}

	/**
	 * A stall is a pass where the last play packet has the same sequence number as the previous
	 * pass, or there are no packets. With streamTimeout 12000: pass 1 sees seq 500 and stores it;
	 * pass 2 sees 500 again at time t and records t; pass 3 at t+13000 gets elapsed 13000 > 12000
	 * and resets.
	 */
	public boolean doWatchdogInternal()
	{
		boolean idle = false;
		
		synchronized(lock)
		{
			if (dataProvider != null)
				idle = dataProvider.doIdle(this);			
		}

		if (validateMediaCaster())
		{
			boolean reset = false;
			int reason = 0;
			long currentTime = System.currentTimeMillis();
			
			long elapsedTime = 0;
	
			// When the provider reports idle, no checks run and reason stays 0.
			if (!idle)
			{
				
				if (streamTimeout <= 0)
				{
					// If a stream timeout is set to 0 the stream will never be restarted even if the remote
					// server goes away! 
					reason = 1;
				}
				else
				{
					synchronized(lock)
					{
						// reason ends as 6 with no session, 4 with no stream, 100 while packets
						// advance and 101 while stalled.
						if (session == null)
						{
							reason = 6;
						}
						else
						{
							IMediaStream ms = getStream();
							if (ms == null)
							{
								reason = 4;
							}
							else
							{
								reason = 100;
								
								List<AMFPacket> mp = ms.getPlayPackets();
								
								boolean isAtSameSeqNum = false;
								
								if (mp.size() == 0)
								{
									isAtSameSeqNum = true;
								}
								else
								{
									long seq = mp.get(mp.size()-1).getSeq();
									if (seq != streamLastSeq)
										streamLastSeq = seq;
									else
										isAtSameSeqNum = true;
								}
								
								if (isAtSameSeqNum)
								{
									// Stream is stalled. Is the stream missing time set?
									// If not set, set it.
									reason = 101;
									if (streamMissingTime == -1)
										streamMissingTime = currentTime;
									else
									{
										elapsedTime = currentTime - streamMissingTime;
										if (elapsedTime > streamTimeout)
											reset = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}
								
								if (reset)
								{
									setStreamRunning(false);
									resetStreamTimeout();
									
									// The reset happens only if resetMediaCaster agrees;
									// forceReset then closes the session and schedules a
									// reconnect.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.split(-57 - 21, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 42 - 46) + streamTimeout + JSON.copyValueOf("", -37 - -22) + elapsedTime + Base64.split(41 * 41, "") + reason);
										setStreamTimeoutLastReset(currentTime);
										forceReset();
									}
								}
								else if (!isAtSameSeqNum)
								{
									// The stream is marked running only when its sequence number
									// advanced since the previous pass.
									setStreamRunning(true);
								}
							}
						}
					}
				}
			}
			
			// Recorded on every pass where validateMediaCaster succeeds, including idle ones.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(currentTime);
		}
		return false;	
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	/**
	 * init overwrites this value with the application instance's configured mode.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
