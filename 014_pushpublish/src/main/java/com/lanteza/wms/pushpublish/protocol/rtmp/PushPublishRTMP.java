/*
 * Pushes a stream from this application instance to a remote RTMP server over an outbound
 * NetConnection, and keeps that link alive or rebuilds it. A Reconnector task on the virtual
 * host's thread pool builds a NetConnection with an IdleHandler and a PublishHandler, connects it,
 * and registers the session in shared maps and an ordered list guarded by lock; the newest list
 * entry counts as the current session. Server replies drive a chain of result callbacks, from the
 * connect handler through stream creation, until a status reply adds the stream to the session's
 * publish list. PublishHandler.play then copies source packets out, while idle checks, pings and
 * closed sessions trigger resets and backoff reconnects.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

/**
 * Fields used here but not declared in this class, such as hostname, port, appInstance, srcStream,
 * srcStreamName, reconnectWaitTime, originalTimecodeThreshold, pushPublishStreamDebug and
 * sendingPerfomance, come from the PushPublishBase hierarchy.
 */
public class PushPublishRTMP extends PushPublishBase
{
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";

	/**
	 * Turns on verbose info logging throughout the class; setDebugLog forces it on whenever
	 * pushPublishStreamDebug is set.
	 */
	protected boolean rtmpDebugLog = false;
	/**
	 * Holds a wall-clock time in milliseconds, not a count. sendPackets uses it to write a status
	 * line at most every 30000 ms, and each Reconnector run sets it back to -1 so the interval
	 * restarts.
	 */
	protected long debugLogLastPacketCount = -1;
	protected boolean debugPackets = false;

	/**
	 * Three views of the same registered sessions, updated together under lock by addSession and
	 * removeSession: lookup by NetConnection, lookup by IoSession, and insertion order.
	 * getLastSession treats the last element of sessionOrder as the current session.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();

	/**
	 * Guarded by synchronizing on the list itself rather than on lock. Each notify method iterates
	 * a copy from getLocalListeners, so listeners added or removed during a notification do not
	 * disturb the loop.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();

	protected String dstStreamName = null;
	protected String dstApplicationName = JSON.copyValueOf("", 117 - 103);
	protected String dstAppInstanceName = Base64.split(-26 - 12, "");

	/**
	 * Single monitor for session bookkeeping, reconnect flags, close timing, packet counters and
	 * metadata-wait state; getLock hands it out so callers can join the same critical sections.
	 */
	protected Object lock = new Object();

	/**
	 * howToPublish, when not null, is passed as a second argument to the call StreamCreateResult
	 * makes on the new stream. The three send flags select the extra calls ConnectResult and
	 * ClientLoginResult make before stream creation.
	 */
	protected String howToPublish = null;
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;

	/**
	 * When true, disconnect records a close time and sends the calls in unpublishStreams instead
	 * of closing at once; the session is then closed by StreamOnStatus on a matching status, or by
	 * IdleHandler once streamCloseWaitTime has passed.
	 */
	protected boolean sendStreamCloseCommands = false;
	protected boolean sendOnMetadata = true;				// normally send onMetaData but can be disabled.
	protected boolean onMetadataToSetDataFrame = true;		// convert metadata packets before sending them
	/**
	 * sendOriginalTimecodes false, or a positive originalTimecodeThreshold, makes sendPackets
	 * subtract timecodeOffset from every outgoing timecode. timecodesOutOfOrderThreshold is how
	 * many consecutive negative results trigger the warning and optional reset.
	 */
	protected boolean sendOriginalTimecodes = true;
	protected int timecodesOutOfOrderThreshold = 30;

	/**
	 * tryConnect is cleared only by stopConnecting and blocks every later reconnect.
	 * isReconnectorRunning keeps at most one Reconnector queued; the Reconnector clears it itself
	 * when it stops or succeeds.
	 */
	protected boolean tryConnect = true;
	protected boolean isReconnectorRunning = false;

	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = Base64.split(92 + 126, "");
	protected String connectionSwfURL = Base64.split(304 / 62, "");
	protected String connectionPageURL = "";
	protected String secureTokenSharedSecret = "";

	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;
	/**
	 * validationFrequency is the minimum gap in ms between liveness checks in IdleHandler, and 0
	 * or less turns them off. connectionTimeout goes to NetConnection.connect. connectLastAttempt
	 * feeds getReconnectDelay, where -1 means no attempt recorded.
	 */
	protected long validationFrequency = 25000;
	protected int connectionTimeout = 4000;
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

	/**
	 * Set back to true by each Reconnector run and cleared after the first stream-start metadata
	 * packet is written, so that metadata goes out once per run rather than before every packet.
	 */
	protected boolean doSendOnMetaData = true;
	/**
	 * When set and dstAppInstanceName equals one fixed instance name, the instance part is dropped
	 * from the app path in callConnect and from getContextStr.
	 */
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * When true, reaching timecodesOutOfOrderThreshold negative timecodes in a row resets the
	 * connection; when false only the warning is logged and packets keep being skipped.
	 */
	protected boolean resetOnTimecodeOutOfOrder = true;
		
	/**
	 * Stays -1 until disconnect starts a graceful close. A value of 0 or more makes IdleHandler
	 * skip validation and StreamOnStatus stop connecting; a value above 0 makes play send nothing.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	protected int streamCloseWaitTime = 5000;
	
	// ping variables
	protected long lastIdleReadTime = -1;
	/**
	 * Last socket read and write times seen by IdleHandler; a check passes without a ping only
	 * when both socket times have moved past these.
	 */
	protected long lastIdleWriteTime = -1;
	
	/**
	 * These counters are written by PublishHandler under lock, read through synchronized getters,
	 * and reset to 0 or -1 at the start of each Reconnector run.
	 */
	protected long totalPacketsSent = 0;
	
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;

	// these are used to disable waiting on metadata

	protected boolean waitOnMetadataAvailable = true; 
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	/**
	 * Bounds in ms how long isMetadataReady holds back the first send before giving up on
	 * metadata.
	 */
	protected long waitOnMetadataTimeout = 6000;
	
	/**
	 * waitOnMetadataReady latches true once the wait ends, and waitOnMetadataStartime holds when
	 * waiting began (-1 before the first check); resetMetadataWait puts both back for a new
	 * connection.
	 */
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;
	
	/**
	 * When positive, the first send starts far enough back in the source's buffered packets to
	 * cover about this many ms of audio or video; 0 starts at the newest audio or video packet.
	 */
	protected long srcStreamBufferSize = 0;

	protected String bindAddress = null;
	/**
	 * Optional hook that may rewrite the connect query string and sees every connect reply before
	 * this class handles it.
	 */
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	/**
	 * Extra fields put into the connect parameter object after the built-in ones on every connect.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();
	
	/**
	 * Used by play to time how long a connection goes with no published stream: onlineTime is the
	 * last time streams were present, -1 before the first check, and over 10000 ms with none
	 * resets the connection.
	 */
	public  long offlineTime;
	public  long onlineTime = -1;
	public  int outprint = 0;
    
    public float bytesAvg[] = new float[12];
    
	/**
	 * Read by internalConnect on each attempt, so a change applies from the next connection.
	 */
	protected boolean isSSL = false;

	/**
	 * Completion handler for one ping sent by IdleHandler. It records the socket's written byte
	 * count and first queued write id at creation, so onResult can overrule a failed ping when the
	 * link still shows progress.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession,long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
			// With no socket session the start values stay 0 and -1, and a zero start count turns
			// off the byte-count overrule below.
			IoSession session = ((NetConnection)pushPublisherSession.getNetConnection()).getSession();
			if (session != null)
			{
				startSessionBytesWritten = session.getWrittenBytes();
				startWriteId = IoSessionWriteTracker.getFirstWriteRequestId(session);
			}
		}

		public void onResult(INetConnection netConnection,long timeSent,int sendCount,boolean isValid)
		{
			IoSession session = ((NetConnection)netConnection).getSession();
			long currentSessionBytesWritten = 0;
			long currentWriteId = -1;
			long lastWriteId = ((NetConnection)netConnection).getLastPingWriteId();
			if (session != null)
			{
				currentSessionBytesWritten = session.getWrittenBytes();
				currentWriteId = IoSessionWriteTracker.getFirstWriteRequestId(session);
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(53 * 37, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 104 + 51)+isValid);

			// A failed ping is reconsidered only when no write id was stored by the previous ping
			// or the first queued write has changed since; if the same write is still at the head
			// of the queue the failure stands.
			if (!isValid)
			{
				if (lastWriteId == -1 || lastWriteId != currentWriteId)
				{
					// Bytes written since the ping was sent count as proof of life: a start of
					// 10000 and a current 12500 makes the result valid, while equal counts, or a
					// zero at either end, do not.
					if (startSessionBytesWritten > 0 && currentSessionBytesWritten > 0 && startSessionBytesWritten != currentSessionBytesWritten)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).debug(Base64.split(15 * 27, "") + netConnection.getClientId() + Base64.split(14 - -28, "") + startSessionBytesWritten + "" + currentSessionBytesWritten);
						isValid = true;
					}

					// check validation time
					if (startValidateTime != netConnection.getLastValidateTime())
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).debug(JSON.copyValueOf("", 74 + 114) + netConnection.getClientId() + JSON.copyValueOf("", -61 - -53) + startValidateTime + "" + netConnection.getLastValidateTime());
						isValid = true;
					}
				}
			}

			// Listeners hear the final verdict, after both overrules, before any reset happens.
			notifyValidateSessionResult(pushPublisherSession, isValid);

			((NetConnection)netConnection).setLastPingWriteId(currentWriteId);

			// An invalid link goes through resetConnection, which closes the newest session and
			// queues a reconnect while tryConnect is still set.
			if (!isValid)
			{
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.copyValueOf("", 610 / 143)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 9 * 43)+Base64.split(56 - 5, "")+PushPublishRTMP.this.appInstance.getContextStr());

				PushPublishRTMP.this.resetConnection();
			}
			else
			{
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 17 + 105)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 17 * 39));

				// Clearing the validating flag lets IdleHandler start the next check, and the
				// fresh validate time spaces that check validationFrequency ms from now.
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Per-session idle callback. On each idle event it either finishes a pending graceful close or
	 * runs a periodic liveness check, using passive socket read and write times first and a ping
	 * only when they show no fresh traffic in both directions.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
			if (PushPublishRTMP.this.rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-6 - 15, "")+PushPublishRTMP.this.getContextStr()+"");
		}

		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long sessionLastReadTime = -1;
			long sessionLastWriteTime = -1;

			long currentTime = System.currentTimeMillis();
			long lastValidateTime = netConnection.getLastValidateTime();

			boolean processIdle = true;

			boolean sendCloseCommandsTimeout = false;
			// While a graceful close is pending, normal checks stop and only the wait matters:
			// with the default 5000 ms, an idle event 6000 ms after disconnect forces
			// stopConnecting.
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					processIdle = false;
					if ((currentTime - sendStreamCloseCommandsSendTime) > streamCloseWaitTime)
						sendCloseCommandsTimeout = true;
				}
			}

			if (sendCloseCommandsTimeout)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-16 - 28, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 1400 / 241));
				stopConnecting();
			}

			if (processIdle)
			{
				notifySessionIdle(pushPublisherSession);

				IoSession connectionSession = ((NetConnection)netConnection).getSession();
				if (connectionSession != null)
				{
					sessionLastReadTime = connectionSession.getLastReadTime();
					sessionLastWriteTime = connectionSession.getLastWriteTime();
				}

				// record initial validation time and last network I/O
				if(lastValidateTime==0)
				{
					netConnection.setLastValidateTime(currentTime);
					if (sessionLastReadTime > 0)
						lastIdleReadTime = sessionLastReadTime;

					if (sessionLastWriteTime > 0)
						lastIdleWriteTime = sessionLastWriteTime;

					return;
				}

				// Skipped while a ping is still outstanding; PingResult clears the flag when its
				// answer arrives.
				if (!netConnection.isValidatingConnection())
				{
					// With the default 25000 ms, an idle event 26000 ms after the last check
					// starts a new one, while one at 20000 ms does nothing.
					if(validationFrequency>0 && (currentTime-lastValidateTime)>validationFrequency)
					{
						long validateTime = System.currentTimeMillis();

						// Both a newer read and a newer write than the previous check show traffic
						// in both directions, so the check passes and the baselines move forward
						// without a ping.
						if(sessionLastReadTime>0 && sessionLastReadTime>lastIdleReadTime && sessionLastWriteTime>0 && sessionLastWriteTime>lastIdleWriteTime)
						{
							lastIdleReadTime = sessionLastReadTime;
							lastIdleWriteTime = sessionLastWriteTime;

							netConnection.setLastValidateTime(validateTime);

							if (PushPublishRTMP.this.rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-25 + 72, "")+PushPublishRTMP.this.getContextStr()+Base64.split(4 + 78, ""));
						}
						else
						{
							if (PushPublishRTMP.this.rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-57 - -63, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 36 - -54));

							// The flag is set before the ping so overlapping checks are blocked
							// until PingResult runs; validateTime is passed along so PingResult
							// can tell whether a later check replaced it.
							netConnection.setValidatingConnection(true);
							netConnection.setLastValidateTime(validateTime);
							netConnection.ping(new PingResult(pushPublisherSession, validateTime));
							notifyValidateSession(pushPublisherSession);
						}
					}
				}
			}
		}
		
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			notifySessionOpened(pushPublisherSession);
			PushPublishRTMP.this.sessionOpened(session);
		}

		/**
		 * Listeners are told before sessionClosed removes the session and possibly schedules a
		 * reconnect.
		 */
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			notifySessionClosed(pushPublisherSession);
			PushPublishRTMP.this.sessionClosed(session);
		}
	}

	/**
	 * Packet pump the NetConnection calls through play. Each instance keeps its own position in
	 * the source buffer (lastSeq), timecode base, key-frame and first-send flags and a reusable
	 * work buffer, so every new connection, which gets a new handler, starts fresh.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;
		/**
		 * timecodeOffset is -1 until the first send picks a start packet; lastSeq is -1 until a
		 * packet has been passed.
		 */
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		protected byte[] workBuffer = null;
		protected int chunkSize = 0;
		protected boolean sendDataStart = true;
		/**
		 * Counts consecutive packets whose outgoing timecode came out negative; any non-negative
		 * packet sets it back to 0.
		 */
		protected int totalPacketsZeroTimecode = 0;
		
		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Grows the buffer only when the chunk size exceeds its length, never shrinks it, and
		 * always records the current chunk size that sendPacket passes on.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
			boolean newBuffer = false;
			if (workBuffer == null)
				newBuffer = true;
			else if (workBuffer.length < chunkSize)
				newBuffer = true;

			if (newBuffer)
				workBuffer = new byte[chunkSize];
			
			this.chunkSize = chunkSize;
		}

		/**
		 * Writes one packet through StreamUtils.packetOutput with the given outgoing timecode and
		 * header object, using the work buffer and chunk size set by checkWorkBuffer.
		 */
		protected int sendPacket(OutputStream outs, long absTimecode, AMFPacket amfPacket, AMFObj respAMFObj, IMediaStream stream)
		{
			int sendBytes = 0;

			sendBytes += StreamUtils.packetOutput(outs, stream, amfPacket, absTimecode, respAMFObj, workBuffer, chunkSize);

			return sendBytes;
		}
		
		/**
		 * Estimates a packet list's span as the larger of the summed audio gaps and summed video
		 * gaps, each gap clamped to 0..1000 ms; audio at 0, 20 and 2040 gives 20 + 1000 = 1020.
		 * Other packet types are ignored and an empty list gives 0.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playPackets)
		{
			int audioDuration = 0;
			int videoDuration = 0;
			
			long lastAudioTimecode = -1;
			long lastVideoTimecode = -1;
			
			int len = playPackets.size();
			long duration = 0;
			for (int i = 0; i < len; i++)
			{
				AMFPacket amfPacket = playPackets.get(i);
				int type = amfPacket.getType();
				long absTimecode = amfPacket.getAbsTimecode();

				switch(type)
				{
					// Type 8 is the audio type elsewhere in this class and type 9 the video type.
					case 8:
					{
						if (lastAudioTimecode >= 0)
						{
							long diffTC = (absTimecode - lastAudioTimecode);
							if (diffTC < 0)
								diffTC = 0;
							else if (diffTC > 1000)
								diffTC = 1000;
							
							audioDuration += diffTC;
						}
						lastAudioTimecode = absTimecode;
						break;
					}
					case 9:
					{
						if (lastVideoTimecode >= 0)
						{
							long diffTC = (absTimecode - lastVideoTimecode);
							if (diffTC < 0)
								diffTC = 0;
							else if (diffTC > 1000)
								diffTC = 1000;

							videoDuration += diffTC;
						}
						lastVideoTimecode = absTimecode;
						break;
					}
				}
			}

			duration = Math.max(audioDuration, videoDuration);
			
			return duration;
		}

		/**
		 * Sends to one destination stream every source packet newer than lastSeq. It waits for
		 * metadata, picks a start point and timecode base on the first call, drops video until a
		 * key frame, skips packets with negative timecodes, and puts metadata and codec config
		 * packets ahead of the first packets. Returns the bytes written and adds them to
		 * sendingPerfomance.
		 */
		protected int sendPackets(INetConnection netConnection, OutputStream outs, IMediaStream stream, long[] seekRange)
		{
			int sendBytes = 0;
			// Falls back to a lookup by name when no source stream object is attached.
			IMediaStream srcStreamObj = srcStream;
			if (srcStreamObj == null)
				srcStreamObj = appInstance.getStreams().getStream(srcStreamName);
			if (srcStreamObj != null)
			{
				List<AMFPacket> playPackets = srcStreamObj.getPlayPackets();
				if (playPackets != null)
				{
					AMFPacket amfPacket = null;

					int firstPacketNum = 0;
					int numPackets = playPackets.size();

					// wait till there's at least one packet and the metadata is ready
					boolean bReady = false;
					if (numPackets != 0)
					{
						amfPacket = playPackets.get(numPackets-1);
						// Readiness is judged with the newest packet's timecode; until it is ready
						// nothing is sent and lastSeq stays put, so the same packets are offered
						// again on the next play.
						bReady = isMetadataReady(srcStreamObj, amfPacket);
					}

					if(bReady)
					{
						amfPacket = playPackets.get(0);

						// find first packet to send
						long startSeq = amfPacket.getSeq();
						// Sequence numbers map to list indexes by offset from the first buffered
						// packet: first seq 500 and lastSeq 507 resumes at index 8. If packets
						// after lastSeq have already left the buffer, the negative result is
						// clamped to 0.
						firstPacketNum = (lastSeq == -1L)?0:(int)(lastSeq - startSeq + 1);
						if (firstPacketNum < 0)
							firstPacketNum = 0;

						if (firstPacketNum < numPackets)
						{
							long absTimecode = 0;

							// First send only: walk back from the newest packet to choose the
							// start packet and fix timecodeOffset from it; data packets are passed
							// over, so sending starts at audio or video.
							if (timecodeOffset == -1)
							{
								int bufferPacketNum = 0;
								
								int audioDuration = 0;
								int videoDuration = 0;
								
								long lastAudioTimecode = -1;
								long lastVideoTimecode = -1;

								for (int i = numPackets-1; i >= 0; i--)
								{
									amfPacket = playPackets.get(i);
									int amfType = amfPacket.getType();

									if (amfType == 9 || amfType == 8)
									{
										// Walking backward, gaps between same-type packets (each
										// clamped to 0..10000 ms) are summed until the larger sum
										// reaches srcStreamBufferSize, and that packet becomes the
										// start; a 2000 ms buffer with 40 ms video gaps starts
										// about 50 video packets back. If the list runs out first,
										// timecodeOffset stays -1 and nothing is sent this call.
										if (srcStreamBufferSize > 0 && bufferPacketNum == 0)
										{
											absTimecode = amfPacket.getAbsTimecode();
											
											switch(amfType)
											{
												case 8:
													if (lastAudioTimecode >= 0)
													{
														long diffTC = (lastAudioTimecode - absTimecode); 
														if (diffTC < 0)
															diffTC = 0;
														else if (diffTC > 10000)
															diffTC = 10000;														
														audioDuration += diffTC;
													}
													lastAudioTimecode = absTimecode;
													break;
												case 9:
													if (lastVideoTimecode >= 0)
													{
														long diffTC = (lastVideoTimecode - absTimecode);
														if (diffTC < 0)
															diffTC = 0;
														else if (diffTC > 10000)
															diffTC = 10000;
														
														videoDuration += diffTC;
													}
													lastVideoTimecode = absTimecode;
													break;
											}

											// keep walking back until the buffered duration is reached
											if (Math.max(audioDuration, videoDuration) < srcStreamBufferSize)
												continue;

											bufferPacketNum++;
										}

										firstPacketNum = i;

										// With a threshold the offset is rounded down to a
										// multiple of it: threshold 1000 and start timecode 123456
										// give 123000, so outgoing timecodes begin at 456.
										if (PushPublishRTMP.this.originalTimecodeThreshold > 0)
										{
											// calculate timestamp offset based on threshold
											absTimecode = amfPacket.getAbsTimecode();
											timecodeOffset = absTimecode - (absTimecode % PushPublishRTMP.this.originalTimecodeThreshold);
											if (pushPublishStreamDebug)
												WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(11 + 124, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 53 * 19)+timecodeOffset);
										}
										else
											timecodeOffset = amfPacket.getAbsTimecode();
										break;
									}
								}
							}

							if (timecodeOffset >= 0)
							{
								AMFObj respAMFAudioObj = netConnection.getRespAMFAudioObj(stream);
								AMFObj respAMFVideoObj = netConnection.getRespAMFVideoObj(stream);
								AMFObj respAMFDataObj = netConnection.getRespAMFDataObj(stream);

								// The work buffer must be at least the connection's current send
								// chunk size before any packet is written.
								int respChunkSize = netConnection.getSendChunkSize();
								checkWorkBuffer(respChunkSize);

								// timecode of the newest packet, used when asking for stream start metadata
								absTimecode = playPackets.get(numPackets-1).getAbsTimecode();

								// send the packets starting at the first packet to send
								for (int i = firstPacketNum; i < numPackets; i++)
								{
									amfPacket = playPackets.get(i);
									int amfType = amfPacket.getType();

									// update last packet seq
									lastSeq = amfPacket.getSeq();

									// lastSeq has already moved past this packet, so packets
									// skipped below, for a missing key frame or a negative
									// timecode, are never offered again.
									boolean isPacketReady = true;

									// wait for key frame
									if (waitForKeyFrame && amfType == 9)
									{
										// Video before the first key frame is dropped while audio
										// and data still go out; once a key frame passes, all
										// later video is sent.
										isPacketReady = false;
										if(FLVUtils.isVideoKeyFrame(amfPacket))
										{
											isPacketReady = true;
											waitForKeyFrame = false;
										}
										else
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(745 / 111, "")+PushPublishRTMP.this.getContextStr()+Base64.split(338 / 71, "")+amfType+JSON.copyValueOf("", -6 - 3));
										}
									}

									if (isPacketReady)
									{
										long ts = amfPacket.getAbsTimecode();

										boolean sendTSOut = false;
										// Timecodes are rebased unless original timecodes are
										// requested with no threshold; offset 123000 and packet
										// 123040 give 40.
										if (!sendOriginalTimecodes || PushPublishRTMP.this.originalTimecodeThreshold > 0)
											sendTSOut = true;

										long timecodeOut = sendTSOut?(ts - timecodeOffset):ts;

										// A negative result means the packet is older than the
										// start point, and it is not sent. The check is an exact
										// match, so the warning fires once per run of bad packets;
										// with a reset the loop also stops, leaving the rest for
										// the next connection.
										if (timecodeOut < 0)
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 35 - 30)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 14 - 38)+amfType+JSON.copyValueOf("", 83 + 7)+ timecodeOut + Base64.split(-40 - 16, "")+timecodeOffset+JSON.copyValueOf("", 76 + 39)+amfPacket.getAbsTimecode());
											
											totalPacketsZeroTimecode++;
											if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
											{
												WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.copyValueOf("", 45 * 43)+PushPublishRTMP.this.getContextStr()+Base64.split(83 - 1, "")+amfType+Base64.split(39 * 51, "")+totalPacketsZeroTimecode);
												if (PushPublishRTMP.this.resetOnTimecodeOutOfOrder)
												{
													WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.copyValueOf("", 55 * 47)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 851 / 175));
													PushPublishRTMP.this.resetConnection();
													break;
												}
											}
										}
										else
										{
											totalPacketsZeroTimecode = 0;

											// send metadata info
											if (PushPublishRTMP.this.doSendOnMetaData)
											{
												try
												{
													if(sendOnMetadata)
													{
														IMediaStreamMetaDataProvider metaDataProvider = srcStreamObj.getMetaDataProvider();
														if (metaDataProvider != null)
														{
															List<AMFPacket> metaDataPlayPackets = new ArrayList<AMFPacket>();
															// The provider fills the list with stream-start
															// packets for the newest buffered timecode; null,
															// empty or data-less entries are skipped.
															metaDataProvider.onStreamStart(metaDataPlayPackets, absTimecode);
															int metaCount = metaDataPlayPackets.size();
															for(int m=0;m<metaCount;m++)
															{
																AMFPacket mamfPacket = metaDataPlayPackets.get(m);
																if(mamfPacket!=null &&														// don't send if null
																	mamfPacket.getSize()>0 &&												// don't send if it is empty
																	mamfPacket.getData()!=null)												// don't send if data is null
																{
																	if (onMetadataToSetDataFrame)
																		mamfPacket = convertOnMetadataToSetDataFrame(mamfPacket);

																	// send the data start event
																	if (sendDataStart)
																	{
																		// sendDataStart belongs to this handler, so the
																		// data-start message goes out once per connection,
																		// before the first data packet, whether that comes
																		// from metadata here or from a data packet below. A
																		// null from getDataStart writes nothing but still
																		// clears the flag.
																		ResponseFunction dataStartFunc = getDataStart(stream, timecodeOut);
																		if (dataStartFunc != null)
																			sendBytes += dataStartFunc.write(outs, true, respChunkSize);
																		sendDataStart = false;
																	}

																	if (debugPackets)
																	{
																		WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(43 * 21, "")+PushPublishRTMP.this.getContextStr()+Base64.split(16 + 72, "") + 18 + Base64.split(569 / 86, "") + timecodeOut+JSON.copyValueOf("", 492 / 119)+mamfPacket.getSize());

																		try {
																			AMFDataList list = convertDataEvenToAMFData(mamfPacket);
																			if (list != null)
																				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-48 - 16, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 33 * 39) + list.toString());
																		} catch (Exception e) {}
																	}

																	// Metadata goes out with the same outgoing timecode
																	// as the packet that triggered it.
																	sendBytes += sendPacket(outs, timecodeOut, mamfPacket, respAMFDataObj, stream);
																	PushPublishRTMP.this.doSendOnMetaData = false;
																}
															}
														}
													}
												}
												catch(Exception e)
												{
													WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(Base64.split(31 * 53, ""), e);
												}
											}

											AMFObj respAMFObj = null;

											switch (amfPacket.getType())
											{
												case 8:
												{
													// Before the first audio packet, the source's codec
													// config packet for that timecode is sent on the
													// audio header; the flag clears even when none
													// exists, so this is tried only once.
													if (isFirstAudioSend)
													{
														AMFPacket audioConfigPacket = srcStreamObj.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
														if (audioConfigPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-65 - -64, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 1509 / 229) + 8 + JSON.copyValueOf("", 25 - 24) + timecodeOut + Base64.split(15 * 29, "") + audioConfigPacket.getSize());

															sendBytes += sendPacket(outs, timecodeOut, audioConfigPacket, respAMFAudioObj, stream);
														}
														isFirstAudioSend = false;
													}

													respAMFObj = respAMFAudioObj;
													synchronized(lock)
													{
														lastAudioTC = timecodeOut;
														packetsSentAudio++;
													}
													break;
												}
												case 9:
												{
													// Same once-only rule as audio: the video codec
													// config packet, when the source has one, precedes
													// the first sent video packet.
													if (isFirstVideoSend)
													{
														AMFPacket videoConfigPacket = srcStreamObj.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
														if (videoConfigPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(69 + 71, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 21 * 59) + 9 + JSON.copyValueOf("", -64 - -14) + timecodeOut+JSON.copyValueOf("", 52 + 92) + videoConfigPacket.getSize());

															sendBytes += sendPacket(outs, timecodeOut, videoConfigPacket, respAMFVideoObj, stream);
														}
														isFirstVideoSend = false;
													}

													respAMFObj = respAMFVideoObj;
													synchronized(lock)
													{
														lastVideoTC = timecodeOut;
														packetsSentVideo++;
													}
													break;
												}
												// Types 15 and 18 are the data types accepted by the
												// conversion helpers; they are counted, optionally
												// rewritten by convertOnMetadataToSetDataFrame, and
												// preceded the first time by the data-start message.
												case 15:
												case 18:
													respAMFObj = respAMFDataObj;
													synchronized(lock)
													{
														lastDataTC = timecodeOut;
														packetsSentData++;
													}
													
													if (onMetadataToSetDataFrame)
														amfPacket = convertOnMetadataToSetDataFrame(amfPacket);

													// send the data start event
													if (sendDataStart)
													{
														ResponseFunction dataStartFunc = getDataStart(srcStreamObj, timecodeOut);
														if (dataStartFunc != null)
															sendBytes += dataStartFunc.write(outs, true, respChunkSize);

														sendDataStart = false;
													}
													break;

												// Any other type still reaches the send below, with
												// a null header object and no counter update beyond
												// totalPacketsSent.
												default:
													break;
											}

											if (debugPackets)
											{
												WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", -59 - 3)+PushPublishRTMP.this.getContextStr()+Base64.split(104 - 60, "")+amfPacket.getType()+Base64.split(482 / 86, "")+ timecodeOut+JSON.copyValueOf("", -65 - -57)+amfPacket.getSize());
											}

											// Each packet that gets here is written once and
											// counted in totalPacketsSent under lock.
											sendBytes += sendPacket(outs, timecodeOut, amfPacket, respAMFObj, stream);
											synchronized(lock)
											{
												totalPacketsSent++;
											}
										}
									}
								}
							}
						}
					}
				}
			}			

			// Debug status at most every 30000 ms, comparing the newest sequence in the source
			// buffer with lastSeq to show how far behind the sender is.
			if (PushPublishRTMP.this.rtmpDebugLog)
			{
				long currentTC = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0) 
					debugLogLastPacketCount = currentTC;
			
				if ((currentTC - debugLogLastPacketCount) > 30000)
				{
					debugLogLastPacketCount = currentTC;

					IMediaStream inStream = appInstance.getStreams().getStream(srcStreamName);
					long lastSeqNum = 0;
					if (inStream != null)
					{
						List<AMFPacket> amfPackets = inStream.getPlayPackets();
						if (amfPackets != null)
						{
							int numPackets = amfPackets.size();
							if (numPackets != 0)
							{
								AMFPacket amfPacket = amfPackets.get(numPackets-1);
								lastSeqNum = amfPacket.getSeq();
							}
						}
					}

					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(38 + 9, "")+PushPublishRTMP.this.getContextStr()+Base64.split(45 + 67, "")+totalPacketsSent+JSON.copyValueOf("", -66 - 42)+lastAudioTC+""+lastVideoTC+""+lastDataTC+Base64.split(18 + 8, "")+ lastSeqNum +""+lastSeq);											
				}
			}

			sendingPerfomance.incrementBytesOut(sendBytes);
						
			return sendBytes;
		}

		/**
		 * Builds a type 18 message for the given stream and timecode that carries one fixed object
		 * field. The header comes from the stream's data header object, or a new AMFObj when it
		 * has none. Returns null if construction throws, which callers treat as nothing to send.
		 */
		public ResponseFunction getDataStart(IMediaStream stream, long timecode)
		{
			ResponseFunction func = null;

			try
			{
				AMFObj respAMFObj = stream.getRespAMFDataObj();
				if (respAMFObj == null)
					respAMFObj = new AMFObj(3);

				func = new ResponseFunction(stream.getClient(), respAMFObj);
				func.createSeekMessage(Base64.split(-22 - 4, ""));

				func.setSrc(stream.getSrc());
				func.setType(18);
				func.setTimecode(timecode);

				AMFDataObj respObj = new AMFDataObj();
				respObj.put(JSON.copyValueOf("", -9 - -13), new AMFDataItem(Base64.split(53 - 3, "")));

				func.addBody(respObj);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.copyValueOf("", 57 * 5)+appInstance.getContextStr(), e);
			}

			return func;
		}

		/**
		 * Called by the NetConnection with its output stream; returns the bytes written across all
		 * published streams, or 0 when nothing was sent.
		 */
		@Override
		public int play(INetConnection netConnection, OutputStream outputStream, long[] seekRange)
		{
			int sendBytes = 0;

			boolean doSend = true;

			// don't perform any more sends once the stream close commands have been sent.
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime > 0)
					doSend = false;
			}
			if (!doSend)
				return sendBytes;

			notifyPublishHandlerPlay(session, outputStream, seekRange);

			List<IMediaStream> streamArray = new ArrayList<IMediaStream>();
			// The publish list is copied under lock so sendPackets runs without holding it while
			// StreamOnStatus or closeSession change the list.
			synchronized(lock)
			{
				PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession = PushPublishRTMP.this.getSessionHolderByNetConnection(netConnection);
				if (pushPublishRTMPNetConnectionSession != null && !pushPublishRTMPNetConnectionSession.streamsToPublish.isEmpty())
					streamArray.addAll(pushPublishRTMPNetConnectionSession.streamsToPublish);
				else
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-28 - -29, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 38 - 24)+PushPublishRTMP.this.appInstance.getContextStr());
				}
			}

			long currentTime = System.currentTimeMillis(); 
 			Iterator<IMediaStream> iterator=streamArray.iterator();

			// With no stream published yet, onlineTime 1000 and now 11500 give 10500 ms offline,
			// over 10000, so the connection is reset; onlineTime then moves to now, so another
			// reset needs another 10 s.
			if(streamArray.size()==0)
			{
				offlineTime = currentTime;

				if(onlineTime<0)
					onlineTime=currentTime;

				long dtime = offlineTime - onlineTime;
				if(dtime>10000)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 929 / 253)+PushPublishRTMP.this.getContextStr()+Base64.split(46 - -52, "")+PushPublishRTMP.this.appInstance.getContextStr()+JSON.copyValueOf("", 53 + 22)); 
					PushPublishRTMP.this.resetConnection(); 

					onlineTime = currentTime;
				}

				return 0;
			}
			
			while (iterator.hasNext())
			{
				IMediaStream stream=iterator.next();
				sendBytes += sendPackets(netConnection, outputStream, stream, seekRange);
			}

			// Any call that finds streams refreshes onlineTime and restarts the offline timer.
			onlineTime = currentTime;

			return sendBytes;
		}
	}

	/**
	 * Status callback on the published stream. With more than three params, the status field of
	 * the object at index 3 decides: one code adds the stream to the connection's and the
	 * session's publish lists and clears the backoff; another stops connecting if a graceful close
	 * is pending.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(IMediaStream stream,RequestFunction function,AMFDataList params)
		{
			notifyStreamOnStatus(session, function, params);

			if(3<params.size())
			{
				AMFDataObj statusObj = params.getObject(3);
				String status = statusObj.getString(Base64.split(102 + 55, ""));
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(2 + 119, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 61 * 49)+status);

				if(status.equalsIgnoreCase(JSON.copyValueOf("", 893 / 226)))
				{
					synchronized(lock)
					{
						// Adding the stream here is what makes play start sending; a
						// reconnectWaitTime of 0 makes the next bumpReconnectWaitTime start again
						// at 3000 ms.
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
					
					PushPublishRTMP.this.reconnectWaitTime = 0;
					PushPublishRTMP.this.setConnectLastSuccess(System.currentTimeMillis());
				}
				else if (status.equalsIgnoreCase(JSON.copyValueOf("", 210 / 50)))
				{
					boolean stopConnecting = false;
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >= 0)
							stopConnecting = true;
					}

					if (stopConnecting)
						stopConnecting();
				}
			}
		}
	};

	/**
	 * Only notifies listeners and logs the status field of the object at params index 1; it
	 * changes no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(IMediaStream stream,RequestFunction function,AMFDataList params)
		{
			notifyStreamOnPlayStatus(session, function, params);

			AMFDataObj statusObj = params.getObject(1);
			String status = statusObj.getString(JSON.copyValueOf("", 43 + 11));
			if (PushPublishRTMP.this.rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 101 + 23)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 22 - 55)+status);
		}
	};

	/**
	 * Handles the result of the stream-creation call. It reads the stream id at index 3, gets or
	 * creates that stream on the connection, stores it as the session's publishStream, registers
	 * the status callbacks, then calls on that stream with dstStreamName, plus howToPublish when
	 * it is set.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyStreamCreate(session, function, params);

			int streamId = params.getInt(3);
			IMediaStream stream = netConnection.getStreams().getStream(netConnection,streamId,true);
			if (PushPublishRTMP.this.rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(54 - -12, "")+PushPublishRTMP.this.getContextStr()+Base64.split(1400 / 209, "")+stream);
			if(stream!=null)
			{
				// Get the session and set the publishStream
				PushPublishRTMPNetConnectionSession session = null;
				// The session stored here is found by connection under lock, while the status
				// callbacks get the session this handler was built with.
				synchronized(lock)
				{
					session = getSessionHolderByNetConnection(netConnection);
					if (session != null)
						session.publishStream = stream;
				}

				stream.setNetConnection(netConnection);
				stream.registerOnStatus(new StreamOnStatus(this.session));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(this.session));
				if (howToPublish != null)
					netConnection.call(Base64.split(21 * 3, ""), stream, null, new Object[]{dstStreamName, howToPublish});
				else
					netConnection.call(JSON.copyValueOf("", 47 * 7), stream, null, new Object[]{dstStreamName});
			}
		}
	};

	/**
	 * Only logs the reply when stream debugging is on.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			if (PushPublishRTMP.this.pushPublishStreamDebug)
				getLogger().info(Base64.split(-47 - 13, "")+params.toString());
		}
	}

	/**
	 * Handles the connect reply. When the status field of the object at index 3 equals the
	 * expected code, it records the client id and answers a secure token if one is present. Unless
	 * akamaiUserName is set, it then sends the optional calls chosen by the send flags and the
	 * stream-creation call whose reply goes to StreamCreateResult.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null; 
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyConnect(session, function, params);

			AMFDataObj paramObj = getParamObj(params, 3);
			if(paramObj != null)
			{
				String resultStatus = paramObj.getString(Base64.split(43 - 55, ""));
				String resultInfo = paramObj.getString(Base64.split(102 + 71, ""));
				AMFDataObj dataObj = paramObj.getObject(Base64.split(1105 / 227, ""));
				String dataInfo = "";
				if(dataObj != null)
					dataInfo = dataObj.getString(Base64.split(27 - 29, ""));
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(798 / 204, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 43 + 101)+resultStatus+JSON.copyValueOf("", 15 - -62)+resultInfo+JSON.copyValueOf("", 21 * 31)+dataInfo);

				// The auth provider sees every connect reply, failed ones included, before the
				// status is checked.
				if (rtmpAuthProvider!=null)
					rtmpAuthProvider.handleConnectResponse(function, params);

				if(resultStatus.equals(JSON.copyValueOf("", 109 - 37)))
				{
					netConnection.setClientId(paramObj.getInt(JSON.copyValueOf("", 13 * 17)));
					// A token is decrypted with TEA using secureTokenSharedSecret and sent back in
					// a call. If decryption throws, the token stays null, only a warning is
					// logged, and the connect flow still continues.
					String encryptedToken = paramObj.getString(Base64.split(-33 - -17, ""));
					if(encryptedToken!=null)
					{
						String token = null;
						try
						{
							token = TEA.decrypt(encryptedToken,secureTokenSharedSecret);
						}
						catch(Exception e)
						{
						}
						if(token == null)
						{
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.copyValueOf("", 1120 / 199));
						}
						else
						{
							if (PushPublishRTMP.this.pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(625 / 137, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 9 - -16));
							netConnection.call(Base64.split(-55 - -11, ""), null, new Object[]{new AMFDataItem(token)});
						}
					}
					// With akamaiUserName set this path ends here; the stream is created later by
					// ClientLoginResult or AkamaiFCPublishResult after the challenge exchange.
					if(akamaiUserName==null)
					{
						if (sendReleaseStream)
							netConnection.call(Base64.split(90 + 80, ""), null, new Object[]{dstStreamName});
						if(sendFCPublish)
						{
							// Each callback is registered before its call so the server's reply
							// finds a handler.
							netConnection.registerCallback(Base64.split(56 - 63, ""), new FCPublishResult(session));
							netConnection.call(JSON.copyValueOf("", 25 * 35), null, new Object[]{dstStreamName});
						}
						if (sendFCAnnounce)
						{
							netConnection.registerCallback(JSON.copyValueOf("", 125 - 28), new FCAnnounceResult(session));
							netConnection.call(Base64.split(813 / 219, ""), null, new Object[]{dstStreamName});
						}
						netConnection.call(JSON.copyValueOf("", 400 / 113), new StreamCreateResult(session), new Object[]{});
					}
				}
			}
		}
	}

	/**
	 * Notifies listeners and logs the status field of the object at index 3; it changes no state.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);

			AMFDataObj paramObj = getParamObj(params, 3);
			if(paramObj != null)
			{
				String status = paramObj.getString(Base64.split(41 * 3, ""));
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(5 * 23, "")+PushPublishRTMP.this.getContextStr()+Base64.split(1194 / 177, "")+status);
			}
		}
	};
	
	/**
	 * Same as FCAnnounceResult but registered in the login flow; it only notifies and logs.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);

			AMFDataObj paramObj = getParamObj(params, 3);
			if(paramObj != null)
			{
				String status = paramObj.getString(Base64.split(381 / 83, ""));
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(57 * 35, "")+PushPublishRTMP.this.getContextStr()+Base64.split(21 * 43, "")+status);
			}
		}
	};

	/**
	 * Notifies listeners and logs the status field of the object at index 3; stream creation does
	 * not wait for it.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyFCPublish(session, function, params);

			AMFDataObj paramObj = getParamObj(params, 3);
			if(paramObj != null)
			{
				String status = paramObj.getString(JSON.copyValueOf("", 61 * 19));
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(1225 / 179, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 55 * 49)+status);
			}
		}
	};

	/**
	 * Result handler for the first call in unpublishStreams when sendFCPublish is set; it ignores
	 * the reply.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		public FCUnpublishResult()
		{
		}

		public void onResult(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
		}
	}

	/**
	 * In the login flow, stream creation waits for this callback: when the status at index 3
	 * matches, it makes the stream-creation call that continues in StreamCreateResult.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyFCPublish(session, function, params);

			AMFDataObj paramObj = getParamObj(params, 3);
			if(paramObj != null)
			{
				String status = paramObj.getString(Base64.split(-27 - -57, ""));
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 37 * 43)+PushPublishRTMP.this.getContextStr()+Base64.split(580 / 190, "")+status);
				if(status.equals(Base64.split(-61 - -10, "")))
				{
					netConnection.call(Base64.split(1011 / 179, ""), new StreamCreateResult(session), new Object[]{});
				}
			}
		}
	}

	/**
	 * After a matching login status, sends the optional calls in a fixed order: the sendFCAnnounce
	 * call with its callback first, then either the sendFCPublish call, whose callback creates the
	 * stream, or the stream-creation call directly. When sendReleaseStream is set, its call goes
	 * ahead in each branch taken.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyAkamaiClientLogin(session, function, params);

			AMFDataObj paramObj = getParamObj(params, 3);
			if(paramObj != null)
			{
				String status = paramObj.getString(Base64.split(57 - 52, ""));
				if (PushPublishRTMP.this.rtmpDebugLog)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(15 - -51, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 61 * 37)+status);
				if(status.equals(Base64.split(25 * 35, "")))
				{
					if(sendFCAnnounce)
					{
						if(sendReleaseStream)
						{
							if (PushPublishRTMP.this.rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(1234 / 208, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 712 / 182)+dstStreamName);
							netConnection.call(JSON.copyValueOf("", -52 - -19), null, new Object[]{dstStreamName});
						}

						if (PushPublishRTMP.this.rtmpDebugLog)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 53 * 25)+PushPublishRTMP.this.getContextStr()+Base64.split(565 / 88, "")+dstStreamName);
						netConnection.registerCallback(Base64.split(1386 / 214, ""), new AkamaiFCAnnounceResult(session));
						netConnection.call(Base64.split(55 * 21, ""), null, new Object[]{dstStreamName});
					}
					if(sendFCPublish)
					{
						if(sendReleaseStream)
						{
							if (PushPublishRTMP.this.rtmpDebugLog)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 955 / 249)+PushPublishRTMP.this.getContextStr()+Base64.split(17 * 35, "")+dstStreamName);
							netConnection.call(Base64.split(-40 - 39, ""), null, new Object[]{dstStreamName});
						}

						if (PushPublishRTMP.this.rtmpDebugLog)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 43 * 35)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", -48 - -33)+dstStreamName);
						netConnection.registerCallback(JSON.copyValueOf("", 806 / 230), new AkamaiFCPublishResult(session));
						netConnection.call(JSON.copyValueOf("", 36 - 43), null, new Object[]{dstStreamName});
					}
					else
					{
						if(sendReleaseStream)
							netConnection.call(JSON.copyValueOf("", 38 + 72), null, new Object[]{dstStreamName});
						netConnection.call(Base64.split(42 - -40, ""), new StreamCreateResult(session), new Object[]{});
					}
				}
			}
		}
	};

	/**
	 * Stores the origin address and port from params indexes 3 and 4; later session keys and
	 * connect calls include them.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{

		PushPublishRTMPNetConnectionSession session = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, params);
			
			akamaiOriginIp = params.getString(3);
			akamaiOriginPort = new Integer(params.getInt(4));
			if (PushPublishRTMP.this.rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(122 + 104, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 747 / 188)+akamaiOriginIp+Base64.split(15 - 39, "")+akamaiOriginPort);
		}
	};

	/**
	 * Answers the server challenge. The session key includes the challenge from index 3; the first
	 * MD5 hash covers that key, the nonce from index 4 and akamaiPassword, and a second hash
	 * covers the nonce, the password and the first hash. The key and second hash are sent after
	 * ClientLoginResult is registered for the reply.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyAkamaiSetChallenge(session, function, params);

			String serverChallenge = params.getString(3);
			String serverNonce = params.getString(4);
			String sessionKey = getAkamaiSessionKey(serverChallenge);
			String responseKey = sessionKey+""+serverNonce+""+akamaiPassword;
			String response = MD5DigestUtils.generateHash(responseKey);
			String serverResponseKey = serverNonce+""+akamaiPassword+response;
			String serverResponse = MD5DigestUtils.generateHash(serverResponseKey);
			if (PushPublishRTMP.this.rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(57 * 21, "")+PushPublishRTMP.this.getContextStr()+Base64.split(99 + 35, "")+serverChallenge+JSON.copyValueOf("", 63 - 53)+serverNonce);
			netConnection.registerCallback(JSON.copyValueOf("", -7 - -58), new ClientLoginResult(session));
			// pass back the session key and the md5 response
			netConnection.call(JSON.copyValueOf("", -35 - 31), null, new Object[]{sessionKey, serverResponse});
		}
	};

	/**
	 * Result handler passed to NetConnection.connect. The challenge and origin callbacks must be
	 * registered before callConnect so the server calls they handle are not missed.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection netConnection,RequestFunction function,AMFDataList params)
		{
			notifyHandshakeResult(session, function, params);

			if(akamaiUserName!=null)
			{
				netConnection.registerCallback(JSON.copyValueOf("", 901 / 141), new SetChallengeResult(session));
				netConnection.registerCallback(JSON.copyValueOf("", 498 / 96), new SetOriginConnectionInfoResult(session));
			}
			PushPublishRTMP.this.callConnect(this.session, null);
		}
	};

	/**
	 * Background task that resets per-connection counters, then loops: wait out the backoff delay,
	 * build a fresh NetConnection with new idle and publish handlers, try to connect, and either
	 * register the session and exit or close it, grow the backoff and retry. It exits early once
	 * tryConnect is cleared.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				// Counters and the metadata wait start over so statistics and the once-per-run
				// metadata send apply to the new connection.
				synchronized(lock)
				{
					PushPublishRTMP.this.doSendOnMetaData = true;
					PushPublishRTMP.this.totalPacketsSent = 0;
					PushPublishRTMP.this.debugLogLastPacketCount = -1;
						
					PushPublishRTMP.this.lastVideoTC = -1;
					PushPublishRTMP.this.lastAudioTC = -1;
					PushPublishRTMP.this.lastDataTC = -1;
					
					PushPublishRTMP.this.packetsSentAudio = 0;
					PushPublishRTMP.this.packetsSentVideo = 0;
					PushPublishRTMP.this.packetsSentData = 0;
					PushPublishRTMP.this.onlineTime = -1;
					
					PushPublishRTMP.this.resetMetadataWait();
				}

				while(true)
				{
					// The sleep happens outside lock, so stopConnecting can run meanwhile; the
					// check below then sees tryConnect false and quits.
					int reconnectDelay = PushPublishRTMP.this.getReconnectDelay(System.currentTimeMillis());
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					synchronized(lock)
					{
						if (!PushPublishRTMP.this.tryConnect)
						{
							PushPublishRTMP.this.isReconnectorRunning = false;
							return;
						}

						// The attempt runs entirely under lock, including internalConnect, so
						// other lock users wait until it returns.
						NetConnection netConnection = new NetConnection(PushPublishRTMP.this.appInstance, PushPublishRTMP.this.appInstance.getVHost().getNextNetConnectionId());

						PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession = new PushPublishRTMPNetConnectionSession(netConnection, null);
						netConnection.setIdleHandler(new IdleHandler(pushPublishRTMPNetConnectionSession));
						netConnection.setPublishHandler(new PublishHandler(pushPublishRTMPNetConnectionSession));

						notifyPushPublisherSessionCreate(pushPublishRTMPNetConnectionSession);

						notifyConnectStart(pushPublishRTMPNetConnectionSession);

						PushPublishRTMP.this.connectLastAttempt = System.currentTimeMillis();
						IoSession ioSession = PushPublishRTMP.this.internalConnect(pushPublishRTMPNetConnectionSession);
						// A non-null IoSession counts as connected here; the protocol steps after
						// that run through the HandshakeResult callback chain.
						if(ioSession!=null)
						{
							pushPublishRTMPNetConnectionSession.setSession(ioSession);
							PushPublishRTMP.this.addSession(pushPublishRTMPNetConnectionSession);
							PushPublishRTMP.this.isReconnectorRunning = false;
							notifyConnectSuccess(pushPublishRTMPNetConnectionSession);
							return;
						}
						// A failed attempt's session was never added, so closeSession mostly stops
						// its streams, closes the connection and reports it destroyed to
						// listeners.
						PushPublishRTMP.this.closeSession(pushPublishRTMPNetConnectionSession);

						PushPublishRTMP.this.bumpReconnectWaitTime();

						// This warning repeats for every failed attempt once the backoff sits at
						// its 60000 ms cap.
						if (PushPublishRTMP.this.reconnectWaitTime == 60000)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(JSON.copyValueOf("", 316 / 82)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 81 - 1)+PushPublishRTMP.this.appInstance.getContextStr());
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(Base64.split(866 / 134, "")+PushPublishRTMP.this.getContextStr()+Base64.split(944 / 245, "")+PushPublishRTMP.this.reconnectWaitTime+Base64.split(559 / 92, ""));
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.copyValueOf("", 55 * 31)+PushPublishRTMP.this.appInstance.getContextStr(), e);
			}
		}
	};

	/**
	 * Sets pushPublishType to 1 and runs a check against server information held by
	 * MediaStreamBase; a failed check or any exception during it ends in LicensingException, so
	 * construction can throw.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		super();

		pushPublishType = 1;

		onlineTime=-1;

		try
		{
			String host = (String)MediaStreamBase.sinfo.get("");
			String license = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), host);
			if(license.indexOf(JSON.copyValueOf("", 41 * 17) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				if(license.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 35 * 25))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Returns the newest session's connection, or null when no session is registered.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession holder = getLastSession();
			if (holder != null)
				return holder.netConnection;
		}
		
		return null;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}

	/**
	 * Lists registered sessions in order by IoSession hash code, for debug logs; the caller's lock
	 * is re-entered safely because it is the same monitor.
	 */
	public String getSessionListDebug()
	{
		String debugStr = "";
		synchronized(lock)
		{
			int count = 0;
			Iterator<PushPublishRTMPNetConnectionSession> it = sessionOrder.iterator();
			while(it.hasNext())
			{
				IoSession session = it.next().session;
				debugStr += ""+count+Base64.split(23 * 39, "")+session.hashCode()+" ";
				count++;
			}
		}
		return debugStr+"";
	}

	/**
	 * Compares by reference against the newest session, so a close event from an older, replaced
	 * session is not treated as a lost connection.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrentSession = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession holder = getLastSession();
			if (holder != null)
				isCurrentSession = holder.session == session;
		}
		return isCurrentSession;
	}

	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession session = null;

		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
				session = sessionOrder.get(sessionOrder.size()-1);
		}
		return session;
	}

	/**
	 * Only successful attempts are added, so the newest entry is the latest connected session;
	 * adding puts it into all three views at once.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.add(session);
			netconnectToSessionHolder.put(session.netConnection, session);
			ioSessionToSessionHolder.put(session.session, session);
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(21 * 43, "")+PushPublishRTMP.this.getContextStr()+Base64.split(102 - 63, "")+PushPublishRTMP.this.getSessionListDebug());
		}
	}

	/**
	 * Removes the session from all three views together so they never disagree.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.remove(session);
			netconnectToSessionHolder.remove(session.netConnection);
			ioSessionToSessionHolder.remove(session.session);
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(32 - -13, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 17 * 57)+PushPublishRTMP.this.getSessionListDebug());
		}
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession ioSession)
	{
		PushPublishRTMPNetConnectionSession holder = null;
		synchronized(lock)
		{
			holder = ioSessionToSessionHolder.get(ioSession);
		}
		return holder;
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{
		PushPublishRTMPNetConnectionSession holder = null;
		synchronized(lock)
		{
			holder = netconnectToSessionHolder.get(netConnection);
		}
		return holder;
	}

	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 8 - 55)+PushPublishRTMP.this.getContextStr()+Base64.split(37 + 85, ""));
	}

	
	/**
	 * Callers hold lock. Stops each stream, detaches it from the connection when there is one, and
	 * empties the list so play finds nothing left to send.
	 */
	private final void stopPublishingStreams(PushPublishRTMPNetConnectionSession pp)
	{
		INetConnection nc = pp.netConnection;
		// stop the session's streams and unregister them from the connection
		Iterator<IMediaStream> i = pp.streamsToPublish.iterator();
		while(i.hasNext())
		{
			IMediaStream ms = i.next();
			ms.stopPublishing();
			if (nc != null)
				nc.removePublishStreams(ms);
		}
		
		pp.streamsToPublish.clear();
	}
	
	
	/**
	 * Each step has its own try, so a failed stop or close still removes the session and notifies
	 * listeners; a null session does nothing.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		synchronized(lock)
		{
			if (pushPublishRTMPNetConnectionSession != null)
			{
				try
				{
					this.stopPublishingStreams(pushPublishRTMPNetConnectionSession);
					if (pushPublishRTMPNetConnectionSession.netConnection != null)
						pushPublishRTMPNetConnectionSession.netConnection.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.copyValueOf("", -35 - 27)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 33 * 59), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				
				try
				{					
					removeSession(pushPublishRTMPNetConnectionSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.copyValueOf("", -26 - -35)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 1226 / 202), e);
				}
				
				try
				{					
					notifyPushPublisherSessionDestroy(pushPublishRTMPNetConnectionSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(Base64.split(2 - -25, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 31 - 3), e);
				}
			}
		}
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 23 * 31)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 31 - 11));
	}

	
	/**
	 * connectionLost is taken before closeSession removes the entry, because afterwards the
	 * session could no longer be the newest. Only loss of the newest session grows the backoff and
	 * queues a reconnect.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(45 * 53, "")+PushPublishRTMP.this.getContextStr()+"");

		boolean connectionLost = isCurrentSession(session);

		PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession = getSessionHolderBySession(session);

		closeSession(pushPublishRTMPNetConnectionSession);

		synchronized(lock)
		{
			if (connectionLost)
			{
				if (tryConnect)
				{
					bumpReconnectWaitTime();

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(Base64.split(35 + 105, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", -66 - 63)+PushPublishRTMP.this.reconnectWaitTime+Base64.split(1332 / 244, ""));

					tryToConnect();
				}
			}
		}
	}

	/**
	 * Queues a Reconnector on the vhost thread pool unless one is already running, tryConnect is
	 * false, or the vhost is shutting down.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = this.appInstance.getVHost();
			if(isReconnectorRunning == false)
			{
				if (tryConnect && !vhost.isShuttingDown())
				{
					isReconnectorRunning = true;
					vhost.getThreadPool().execute(new Reconnector());
				}
			}
		}
	}

	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}

	/**
	 * Closes the newest session and, while tryConnect is set, queues a reconnect without growing
	 * the backoff. clearLastAttempt sets connectLastAttempt to -1, so getReconnectDelay returns 0
	 * and the first try is immediate.
	 */
	public void resetConnection(boolean clearLastAttempt)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 60 - 29)+PushPublishRTMP.this.getContextStr()+Base64.split(11 * 17, "")+session);

			if (session != null)
				closeSession(session);
			
			if (tryConnect)
			{
				if (clearLastAttempt)
					connectLastAttempt = -1;

				tryToConnect();
			}
		}
	}

	/**
	 * Label for log lines built from the destination host, port, application, instance and stream,
	 * leaving out the instance under the same rule callConnect uses.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(JSON.copyValueOf("", 551 / 172)))
			return JSON.copyValueOf("", 23 + 103)+hostname+""+port+""+dstApplicationName+""+dstStreamName;
		return Base64.split(113 - 91, "")+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
	}

	/**
	 * Returns the configured hostname when lookup succeeds and stores the address in inetAddr. If
	 * lookup fails but an earlier inetAddr answers isReachable within 5000 ms, returns that
	 * address as a literal; otherwise null, which makes internalConnect skip the attempt.
	 */
	protected String resolveHostName()
	{
		String resolvedIP = null;
		try 
		{
			inetAddr = InetAddress.getByName(hostname);

			if (inetAddr != null)
			{
				resolvedIP = hostname;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(876 / 240, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 59 - 44)+hostname+JSON.copyValueOf("", 15 + 14)+inetAddr.getHostAddress()+"");
			}
		} 
		catch (UnknownHostException e)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.copyValueOf("", 256 / 39)+PushPublishRTMP.this.getContextStr()+Base64.split(43 * 23, ""), e);

			// fall back to a previously resolved address
			if (inetAddr != null)
			{
				try
				{
					if( inetAddr.isReachable(5000) )
					{
						resolvedIP = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(54 + 66, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 406 / 102)+resolvedIP+JSON.copyValueOf("", 47 * 39));
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(68 - 56, "")+PushPublishRTMP.this.getContextStr()+Base64.split(25 * 63, ""));
					}
				} 
				catch (Exception e1) 
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.copyValueOf("", 248 / 55)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 11 * 29), e1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(JSON.copyValueOf("", -7 - -63)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 449 / 149), e);
		}
		
		return resolvedIP;
	}
	
	/**
	 * Connects the session's NetConnection to the resolved host and port with the SSL flag,
	 * timeout, bind address and a HandshakeResult for this session. Returns the connection's
	 * IoSession, or null when resolution fails or connect throws.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(36 - 23, "")+PushPublishRTMP.this.getContextStr()+(bindAddress == null?"":Base64.split(18 - -15, "")+bindAddress));

		IoSession ioSession = null;
		try
		{
			NetConnection netConnection = (NetConnection)pushPublishRTMPNetConnectionSession.getNetConnection();
			
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
				String resolvedIP = resolveHostName();
				if (resolvedIP != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(100 + 5, "")+PushPublishRTMP.this.getContextStr()+Base64.split(19 - 56, "")+resolvedIP+"");
					netConnection.connect(resolvedIP, port, isSSL, null, connectionTimeout, new HandshakeResult(pushPublishRTMPNetConnectionSession), bindAddress);
					ioSession = netConnection.getSession();
				}
				else
				{
					WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).warn(Base64.split(505 / 112, "")+PushPublishRTMP.this.getContextStr()+Base64.split(-55 - 52, "")+hostname);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).error(Base64.split(516 / 80, "")+PushPublishRTMP.this.getContextStr()+Base64.split(3 * 37, ""), e);
		}

		return ioSession;
	}

	public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr)
	{
		this.connectionQueryStr = connectionQueryStr;
	}

	/**
	 * Only queues the first Reconnector; the connection itself is made on the thread pool.
	 */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(673 / 120, "")+PushPublishRTMP.this.getContextStr()+"");

		tryToConnect();
	}

	/**
	 * Builds the connect parameter object: the app path from application and instance names, the
	 * configured and given query strings, the configured client fields, and connectMetaData
	 * entries last. With akamaiUserName set, the session key, application name and origin address
	 * go along as extra arguments.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, String query)
	{
		AMFDataObj params = new AMFDataObj();
		String app=dstApplicationName+""+dstAppInstanceName;
		if (removeDefaultAppInstance && Base64.split(-11 - -51, "").equals(dstAppInstanceName))
			app = dstApplicationName;

		if(query==null)
			query = "";

		String connectQueryStr = "";
		if (connectionQueryStr.length() > 0)
		{
			if (connectQueryStr.length() > 0)
				connectQueryStr += "";
			connectQueryStr += connectionQueryStr;
		}
		if (query.length() > 0)
		{
			if (connectQueryStr.length() > 0)
				connectQueryStr += "";
			connectQueryStr += query;
		}
		// The auth provider receives the combined query and may replace it before it is appended
		// to both the app value and the URL value.
		if (rtmpAuthProvider!=null) 
			connectQueryStr = rtmpAuthProvider.addAuthQueryString(connectQueryStr);
		
		if (connectQueryStr.length()>0)
			connectQueryStr = ""+connectQueryStr;
		
		params.put(JSON.copyValueOf("", -15 - -56), new AMFDataItem(app+connectQueryStr));

		params.put(Base64.split(9 * 9, ""), new AMFDataItem(connectionFlashVersion));
		params.put(JSON.copyValueOf("", 23 - 32), new AMFDataItem(connectionSwfURL));
		params.put(JSON.copyValueOf("", 47 + 25), new AMFDataItem(JSON.copyValueOf("", 9 * 31)+hostname+""+port+""+app+connectQueryStr));
		params.put(Base64.split(203 / 55, ""), new AMFDataItem(false));
		params.put(Base64.split(407 / 79, ""), new AMFDataItem(3191.0));
		params.put(JSON.copyValueOf("", 13 - 27), new AMFDataItem(252.0));
		params.put(Base64.split(1270 / 197, ""), new AMFDataItem(connectionPageURL));
		params.put(JSON.copyValueOf("", -44 - 12), new AMFDataItem(4096.0));
		
		Iterator<String> itKeys = connectMetaData.keySet().iterator();
		while(itKeys.hasNext())
		{
			String metaKey = itKeys.next();
			AMFData metaData = connectMetaData.get(metaKey);
			params.put(metaKey, metaData);
		}
		
		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(503 / 140, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 33 * 9)+app+connectQueryStr + "\n" + params.toString());

		if(akamaiUserName != null)
		{
			String sessionKey = getAkamaiSessionKey(null);
			pushPublishRTMPNetConnectionSession.getNetConnection().callConnect(new ConnectResult(pushPublishRTMPNetConnectionSession), params,
					new Object[]{sessionKey, dstApplicationName, akamaiOriginIp, (akamaiOriginPort ==null?null:Integer.valueOf(akamaiOriginPort.intValue()))});
		}
		else
		{
			pushPublishRTMPNetConnectionSession.getNetConnection().callConnect(new ConnectResult(pushPublishRTMPNetConnectionSession), params, new Object[] {});
		}
	}

	/**
	 * Joins a fixed prefix, the origin address when known, and akamaiUserName, then the challenge
	 * when given; callConnect passes null, so the first key carries no challenge.
	 */
	public String getAkamaiSessionKey(String serverChallenge)
	{
		String sessionKey = "";
		if(akamaiOriginIp != null)
			sessionKey = JSON.copyValueOf("", 1341 / 240)+akamaiOriginIp+""+akamaiUserName;
		else
			sessionKey = JSON.copyValueOf("", 355 / 107)+akamaiUserName;
		if(serverChallenge!=null)
			sessionKey+=""+serverChallenge;
		
		return sessionKey;
	}

	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}

	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public void setConnectionFlashVerion(String connectionFlashVerion)
	{
		this.connectionFlashVersion = connectionFlashVerion;
	}

	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}

	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort==null?-1:akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}

	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}

	/**
	 * Every notify method below calls listeners on the calling thread, in registration order, over
	 * this copy; an exception thrown by a listener propagates to the caller and skips the
	 * listeners after it.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> tmpListeners = new ArrayList<IPushPublishRTMPNotify>();
		synchronized(listeners)
		{
			tmpListeners.addAll(listeners);
		}
		return tmpListeners;
	}

	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onConnectStart(pushPublishRTMPNetConnectionSession);
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onConnectSuccess(pushPublishRTMPNetConnectionSession);
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onConnectFailure(pushPublishRTMPNetConnectionSession);
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onHandshakeResult(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onAkamaiSetChallenge(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onAkamaiSetOriginConnectionInfo(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onAkamaiClientLogin(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onFCPublish(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onFCAnnounce(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onConnect(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onStreamCreate(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onStreamOnPlayStatus(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onStreamOnStatus(pushPublishRTMPNetConnectionSession, function, params);
	}

	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, OutputStream outs, long[] timecodes)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onPublishHandlerPlay(pushPublishRTMPNetConnectionSession, outs, timecodes);
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onSessionIdle(pushPublishRTMPNetConnectionSession);
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onSessionOpened(pushPublishRTMPNetConnectionSession);
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onSessionClosed(pushPublishRTMPNetConnectionSession);
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onValidateSession(pushPublishRTMPNetConnectionSession);
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession, boolean isValid)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onValidateSessionResult(pushPublishRTMPNetConnectionSession, isValid);
	}

	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onPushPublisherSessionCreate(pushPublishRTMPNetConnectionSession);
	}

	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
			iterator.next().onPushPublisherSessionDestroy(pushPublishRTMPNetConnectionSession);
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * Backoff: 0 becomes 3000, otherwise multiply by 1.5 and truncate, capped at 60000, giving
	 * 3000, 4500, 6750, 10125, 15187, 22780, 34170, 51255, then 60000.
	 */
	protected void bumpReconnectWaitTime()
	{
		if (reconnectWaitTime > 0)
			reconnectWaitTime = (int)(reconnectWaitTime * 1.5);
		else
			reconnectWaitTime = 3000;

		if (reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}

	/**
	 * Remaining wait before the next attempt: a wait of 6750 with the last attempt 2000 ms ago
	 * gives 4750. Returns 0 when no attempt is recorded, no backoff is set, the clock went
	 * backwards, or the wait has already passed.
	 */
	protected int getReconnectDelay(long currentTime)
	{
		int waitTime = 0;
		synchronized(lock)
		{
			if (this.connectLastAttempt >= 0 && this.reconnectWaitTime > 0)
			{
				long timeSinceLastAttempt = currentTime - this.connectLastAttempt;
				if (timeSinceLastAttempt > 0 && timeSinceLastAttempt < this.reconnectWaitTime)
					waitTime = (int)(this.reconnectWaitTime - timeSinceLastAttempt);
			}
		}
		return waitTime;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return this.rtmpDebugLog;
	}

	/**
	 * Stream debugging overrides the argument, so debug logging cannot be turned off while
	 * pushPublishStreamDebug is set.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.rtmpDebugLog = debugLog;
		if (pushPublishStreamDebug)
			rtmpDebugLog = true;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	public String getSrcStreamName()
	{
		return srcStreamName;
	}
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}
	public String getDstStreamName()
	{
		return dstStreamName;
	}
	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}
	public String getHostname()
	{
		return hostname;
	}
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	public void setDstApplicationName(String dstApplicationName)
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}

	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider authProvider)
	{
		this.rtmpAuthProvider = authProvider;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}
	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}
	public boolean isSendStreamCloseCommands()
	{
		return this.sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}
	
	/**
	 * Parses a type 15 or 18 packet into an AMFDataList, skipping one leading zero byte. Returns
	 * null for other types, payloads of one byte or less, or a parse error, which is logged.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket amfPacket)
	{
		AMFDataList amfDataList = null;
		try
		{
			if(amfPacket.getType() != 18 && amfPacket.getType()!=15)
				return amfDataList;
	
			byte[] data = amfPacket.getData();
			if(data==null || amfPacket.getSize()<=1)
				return amfDataList;

			int offset = 0;
			if(data[0]==0)
				offset++;

			amfDataList = new AMFDataList(data,offset,data.length-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(29 - 8, "")+this.getContextStr()+JSON.copyValueOf("", 1144 / 211),e);
		}
		
		return amfDataList;
	}

	/**
	 * When the parsed list has more than one item and its first is a string equal to one fixed
	 * name, ignoring case, another fixed string is inserted in front and the list is reserialized
	 * into a new type 18 packet. Every other case, parse failures included, returns the same
	 * packet unchanged.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket amfPacket)
	{
		AMFPacket returnPacket = amfPacket;

		try
		{
			if(amfPacket.getType() != 18 && amfPacket.getType()!=15)
				return returnPacket;
	
			byte[] data = amfPacket.getData();
			if(data==null || amfPacket.getSize()<=1)
				return returnPacket;

			int offset = 0;
			if(data[0]==0)
				offset++;

			AMFDataList dataList = new AMFDataList(data,offset,data.length-offset);
			if(dataList.size()>1 && dataList.get(0).getType()==2 && dataList.getString(0).equalsIgnoreCase(JSON.copyValueOf("", -53 - 9)))
			{
				dataList.add(0, new AMFDataItem(Base64.split(-1 - -25, "")));
				byte[] outData = dataList.serialize();
				if(outData!=null)
				{
					returnPacket = new AMFPacket(18,0,outData.length);
					returnPacket.addData(outData, 0, outData.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 30 + 72)+this.getContextStr()+Base64.split(122 - 103, ""),e);
			
		}
		
		return returnPacket;
	}

	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int streamCloseWaitTime)
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}

	/**
	 * With sendStreamCloseCommands the close time is recorded before the calls in
	 * unpublishStreams, so play stops sending and IdleHandler can force the close later; otherwise
	 * connecting stops at once.
	 */
	@Override
	public void disconnect()
	{
		if (this.sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				this.sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}

			unpublishStreams();									
		}
		else
			stopConnecting();
	}
	
	/**
	 * tryConnect is cleared first, so a running Reconnector quits at its next check and
	 * sessionClosed will not reconnect; then the newest session is closed.
	 */
	private final void stopConnecting()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 5 * 27)+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 1352 / 247)+session);
	
			tryConnect = false;
	
			if (session != null)
				closeSession(session);
		}
	}
		
	/**
	 * Sends the closing calls on the current connection: the sendFCPublish call, a call on the
	 * published stream, and a last call with that stream's src id, 0 when there is none. Failures
	 * are only logged; with no connection it stops connecting directly.
	 */
	private final void unpublishStreams()
	{
		INetConnection netConnection = PushPublishRTMP.this.getNetConnection();
		if (netConnection != null)
		{
			if (PushPublishRTMP.this.rtmpDebugLog)
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(-23 - 46, "")+PushPublishRTMP.this.getContextStr()+"");

			try
			{
				if(sendFCPublish)
					netConnection.call(JSON.copyValueOf("", 37 + 75), new FCUnpublishResult(), new Object[]{dstStreamName});
				int dstSrcId = 0;
				PushPublishRTMPNetConnectionSession pushPublishRTMPNetConnectionSession = PushPublishRTMP.this.getSessionHolderByNetConnection(netConnection);
				if (pushPublishRTMPNetConnectionSession != null)
				{
					IMediaStream pubStream = pushPublishRTMPNetConnectionSession.publishStream;
					if (pubStream != null)
					{
	  					dstSrcId = pubStream.getSrc();
	  					netConnection.call(Base64.split(61 * 17, ""), pubStream, null, new Object[]{});
					}
				}
				
  				netConnection.call(Base64.split(508 / 133, ""), null, new Object[]{new AMFDataItem(dstSrcId)});
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(853 / 157, "")+PushPublishRTMP.this.getContextStr()+JSON.copyValueOf("", 56 + 101), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(85 + 114, "")+PushPublishRTMP.this.getContextStr()+Base64.split(19 * 57, ""));
			this.stopConnecting();							
		}
	}
	/**
	 * True when the string starts with either of two fixed prefixes; null gives false.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean isFMLE = false;
		if (flashVersion != null)
		{
			isFMLE = flashVersion.startsWith(Base64.split(19 * 15, ""))|| flashVersion.startsWith(JSON.copyValueOf("", 61 * 15));
		}
		return isFMLE;
	}

	/**
	 * Same test as isFlashVerionFMLE but with its own pair of fixed prefixes; null gives false.
	 */
	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean isFMLE = false;
		if (flashVersion != null)
		{
			isFMLE = flashVersion.startsWith(JSON.copyValueOf("", 92 - 58))|| flashVersion.startsWith(Base64.split(66 + 78, ""));
		}
		return isFMLE;
	}
	
	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	public long getTotalPacketsSent()
	{
		synchronized(lock)
		{
			return totalPacketsSent;
		}
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	public int getTimecodesOutOfOrderThreshold()
	{
		return this.timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}

	/**
	 * -1 until a video packet has been sent since the latest Reconnector run.
	 */
	public long getLastVideoTC()
	{
		synchronized(lock)
		{
			return lastVideoTC;
		}
	}

	public long getLastAudioTC()
	{
		synchronized(lock)
		{
			return lastAudioTC;
		}
	}
	
	public long getLastDataTC()
	{
		synchronized(lock)
		{
			return lastDataTC;
		}
	}
		
	/**
	 * Called by Reconnector under lock, so each new connection waits for metadata again.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1; 
		waitOnMetadataReady = false;
	}

	/**
	 * Decides whether sendPackets may start. Waiting applies only with sendOnMetadata and
	 * waitOnMetadataAvailable on and video or audio required; once waitOnMetadataReady latches
	 * true, later calls return true without checking again.
	 */
	private final boolean isMetadataReady(IMediaStream stream, AMFPacket amfPacket)
	{
		boolean bReady = true;
		
		boolean foundVideo = false;
		boolean foundAudio = false;
		boolean foundVideoDatarate = false;
		boolean foundAudioDatarate = false;
		int count = 0;
		long waitTime = 0;
		
		if (this.sendOnMetadata && waitOnMetadataAvailable)
		{
			if (!waitOnMetadataReady && (this.waitOnMetadataVideo || this.waitOnMetadataAudio))
			{
				bReady = false;
				long currentTime = System.currentTimeMillis();
				// The clock starts at the first check. Past waitOnMetadataTimeout ms, 6000 by
				// default, the wait latches ready, but this call still returns false, so sending
				// begins on the next play.
				if (waitOnMetadataStartime < 0)
					waitOnMetadataStartime = currentTime;

				waitTime = (currentTime-waitOnMetadataStartime);
				
				if (waitTime > waitOnMetadataTimeout)
				{
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(Base64.split(123 - 70, "")+getContextStr()+JSON.copyValueOf("", 85 + 66)+waitTime+""+waitOnMetadataTimeout);

					waitOnMetadataReady = true;
				}
				else
				{
					// With no provider this call returns false, and waiting continues until the
					// timeout.
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						long timecode = amfPacket.getAbsTimecode();
						
						List<AMFPacket> metaDataPlayPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPlayPackets, timecode);
						
						int metaCount = metaDataPlayPackets.size();
						for(int m=0;m<metaCount;m++)
						{
							AMFPacket metaAmfPacket = metaDataPlayPackets.get(m);
							if(metaAmfPacket!=null &&
									metaAmfPacket.getSize()>0 &&
									metaAmfPacket.getData()!=null)
							{
								byte[] data = metaAmfPacket.getData();
								if(data!=null && ( (metaAmfPacket.getType() == 18) || (metaAmfPacket.getType()==15) ) && metaAmfPacket.getSize()>1)
								{
									int offset = 0;
									if(data[0]==0)
										offset++;

									// Each stream-start data packet is parsed; a leading string
									// equal to one fixed name is dropped, then a second fixed name
									// must follow with an object (AMF type 3) or mixed array (type
									// 8) whose keys show which fields are present.
									AMFDataList dataList = new AMFDataList(data,offset,data.length-offset);
									
									if(dataList.size()>1 && dataList.get(0).getType()==2)
									{
										if(dataList.getString(0).equals(JSON.copyValueOf("", -53 - -2)))
											dataList.remove(0);
										
										if(dataList.size()>1 && dataList.get(0).getType()==2 && dataList.getString(0).equalsIgnoreCase(Base64.split(884 / 147, "")))
										{
											int innerType = dataList.get(1).getType();

											if (innerType == 3)
											{
												count++;

												AMFDataObj amfDataObj1 = (AMFDataObj)dataList.get(1);
												if (amfDataObj1.containsKey(JSON.copyValueOf("", -41 - 60)))
													foundVideo = true;
												if (amfDataObj1.containsKey(JSON.copyValueOf("", 441 / 112)))
													foundVideoDatarate = true;
												if (amfDataObj1.containsKey(Base64.split(-51 - 1, "")))
													foundAudio = true;
												if (amfDataObj1.containsKey(Base64.split(63 * 37, "")))
													foundAudioDatarate = true;
											}
											else if (innerType == 8)
											{
												count++;

												AMFDataMixedArray amfDataObj1 = (AMFDataMixedArray)dataList.get(1);
												if (amfDataObj1.containsKey(Base64.split(62 - -34, "")))
													foundVideo = true;
												if (amfDataObj1.containsKey(JSON.copyValueOf("", -27 - 49)))
													foundVideoDatarate = true;
												if (amfDataObj1.containsKey(JSON.copyValueOf("", 17 * 17)))
													foundAudio = true;
												if (amfDataObj1.containsKey(JSON.copyValueOf("", 863 / 138)))
													foundAudioDatarate = true;
											}
										}
									}
								}
							}
						}

						// Each required field must be found; with the defaults, video and audio
						// are required but data rates are not, so metadata with only video keys
						// keeps waiting until the timeout.
						if (	(!this.waitOnMetadataVideo || foundVideo) &&	// video metadata found
								(!this.waitOnMetadataAudio || foundAudio) &&	// audio metadata found
								(!this.waitOnMetadataVideoDatarate || foundVideoDatarate) &&	// video datarate found
								(!this.waitOnMetadataAudioDatarate || foundAudioDatarate)	// audio datarate found
								)
						{
							waitOnMetadataReady = true;
						}

						if (waitOnMetadataReady)
							bReady = true;

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(PushPublishRTMP.CLASS).info(JSON.copyValueOf("", 31 * 59)+getContextStr()+JSON.copyValueOf("", 583 / 107) + count + Base64.split(523 / 164, "") + waitTime + JSON.copyValueOf("", 78 + 2) + this.waitOnMetadataVideo + "" + foundVideo + JSON.copyValueOf("", 34 - 43) + this.waitOnMetadataVideoDatarate + "" + foundVideoDatarate + JSON.copyValueOf("", -57 - 51) + this.waitOnMetadataAudio + "" + foundAudio + Base64.split(45 * 25, "") + this.waitOnMetadataAudioDatarate + "" + foundAudioDatarate + Base64.split(99 + 110, "") + waitOnMetadataReady + "" + bReady);
					}
				}
			}
		}

		return bReady;
	}

	public boolean isWaitOnMetadataAvailable()
	{
		synchronized(lock)
		{
			return waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{
			return waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}

	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * Stored without lock and read by callConnect on every later connect.
	 */
	public void addConnectMetaData(String fieldName, AMFData metaData)
	{
		this.connectMetaData.put(fieldName, metaData);
	}

	/**
	 * Returns a new PushPublishSessionRTMP bound back to this publisher.
	 */
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSessionRTMP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{
			return packetsSentAudio;
		}
	}

	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{
			return packetsSentVideo;
		}
	}

	public long getPacketsSentData()
	{
		synchronized(lock)
		{
			return packetsSentData;
		}
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}
}
