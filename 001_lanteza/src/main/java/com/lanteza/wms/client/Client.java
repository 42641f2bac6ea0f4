/*
 * Holds the per-connection state of one streaming client in a virtual host. This covers queued
 * inbound data, queued outbound responses, the play and publish streams it owns, shared-object
 * membership, IO counters, the accept, reject or redirect outcome, and media-caster subscriptions.
 * addRequestData queues inbound data and starts a ClientWorker on the vhost thread pool when none
 * is running; the worker drains the queue through getNextRequestData. Outbound traffic is never
 * written here: call, ping and shutdownClient each append a ResponseFunction to respFunctions.
 * Per-stream response channels live in respAMFObjs in groups of three, located through
 * respAFMIndexes. shutdownClientInternal stops the worker first, then releases subscriptions, the
 * RTP stream, open streams and shared objects, and finally detaches from the application instance
 * and the IO session.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class Client implements IClient
{
	/**
	 * Version string reported by the peer. testFlashVersion and the capability checks below read
	 * it, and they cache their answers, so calling setFlashVer after those checks have run does
	 * not refresh them.
	 */
	private String flashVer = Base64.split(17 * 33, "");

	/**
	 * Step by which nextConfirmBytesReceived advances, and also its first threshold. The first
	 * confirmation point is 625500 bytes and the next is 1251000.
	 */
	static public final int CONFIRM_BYTESRECEIVED = 625500;
	
	/**
	 * Fallbacks returned by the matching getters only when neither an application instance nor a
	 * vhost is attached.
	 */
	static public final int VALIDATIONFREQUENCY = 8000;
	static public final int MAXIMUMPENDINGWRITEBYTES = 0;
	static public final int MAXIMUMPENDINGREADBYTES = 524288;
	static public final int MAXIMUMSETBUFFERTIME = 0;
	static public final int SMALLCHUNKSIZE = 512;
	static public final int LARGECHUNKSIZE = 4096;

	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Streams this client plays. The methods here change and read it while synchronized on the
	 * list itself, so code iterating the list from getPlayStreams should lock it the same way.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * sendLock guards sendInProgress, a single-holder flag that canSendData claims and
	 * doneSendData releases.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vhost = null;
	private boolean acceptConnection = true;
	/**
	 * Result object returned with the connection outcome. The accept methods overwrite it, even
	 * with null; the reject and redirect methods only replace it when given a non-null value.
	 */
	private AMFData acceptConnectionObj = null;
	/**
	 * Extra outcome fields. redirectConnection creates this object lazily and stores the target
	 * url and the number 302 in it.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	
	/**
	 * Set only by redirectConnection. No accept or reject method clears it.
	 */
	private boolean acceptConnectionExIsRedirect = false;
	
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = JSON.copyValueOf("", -13 - 5);
	private String ip = Base64.split(37 - 47, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * Tri-state caches for the capability checks: 0 means not yet computed, a positive value means
	 * true and a negative value means false.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	private int handshake = 0;
	private int debugDumpData = 0;
	/**
	 * Holds a partially received message carried over between reads: a private copy of its bytes,
	 * a count stored with them, and the channel id. Null data together with channel -1 means
	 * nothing is pending.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * The constructor pre-fills this list with five null slots, so indexes 0 to 4 can be set
	 * without growing it.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;
	/**
	 * Starts at SMALLCHUNKSIZE (512); setSendChunkSize may change it.
	 */
	private int sendChunkSize = SMALLCHUNKSIZE;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Outbound AMF channels addressed by position. Slots 0 to 4 are fixed, and the constructor
	 * fills 3 and 4. From index 5 on, each stream owns three consecutive slots: data at i, audio
	 * at i+1 and video at i+2. Freed slots are set to null rather than removed, so indexes never
	 * shift.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each stream to the first of its three slots in respAMFObjs. A stream missing from this
	 * map has no channels, and the per-stream getters then return -1 or null.
	 */
	private Map<IMediaStream, Integer> respAFMIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Built with the same constructor as the slot channels, with first argument 5 and encoding 0.
	 * setObjectEncoding keeps its encoding in step with the slot channels.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	/**
	 * Baselines for addIOPerformance and addIOPerformance2. Each holds the snapshot of
	 * totalIOPerformanceCounter taken on its method's previous call, so the two callers measure
	 * growth independently.
	 */
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter prevTotalIOPerformance = null;
	private IOPerformanceCounter prevTotalIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Inbound data queue. Every access locks clientWorker, the same monitor used to decide whether
	 * the worker has to be started.
	 */
	private List<RequestData> requestData = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownFlag = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	/**
	 * Selects the protocol label written by updateLoggingValues. The values 3 and 4 have their own
	 * labels, and anything else, including the initial 1, shares a third.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	/**
	 * isSecure reports true when either ssl or encrypted is set.
	 */
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Placeholder only. The constructor and reparentClient overwrite it with the vhost's idle
	 * frequency.
	 */
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	/**
	 * waitingForIOCount and waitingForIOStartTime are read and written only under ioWaitLock. A
	 * start time of -1 means the wait clock has not started.
	 */
	private int waitingForIOCount = 0;
	private Object ioWaitLock = new Object();
	private long waitingForIOStartTime = -1;
	private String repeaterOriginUrl = null;
	/**
	 * 0 is reported as AMF0 and any other value as AMF3. It is also the encoding given to every
	 * channel that addRespAMFSlots creates.
	 */
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so a set from one thread is seen by reads on other threads
	 * without extra locking.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful fcSubscribe and guarded by fcSubscribeLock. It is keyed by
	 * the stream name after any media-caster mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	private boolean validateFMLEConnections = true;
	private long lastReqChunkCounter = 0;

	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending. requestLock and requestRTMPTSequence are exposed next
	 * to it, and the sequence starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true;

	/**
	 * Per-name record of media-caster subscriptions. subscribeCount goes up with each successful
	 * fcSubscribe and down with each fcUnSubscribe for the name. items holds one acquired item per
	 * successful subscribe, and items are released oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int subscribeCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Records the connection time, which ping and checkPingTimeout later subtract to get elapsed
	 * milliseconds. It also takes the idle frequency from the vhost and puts the connection holder
	 * in type 0.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		requestData = new ArrayList<RequestData>();
		clientWorker = new ClientWorker(this);
		connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		
		// Five iterations (0 through 4) create the fixed slots in both lists.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// Java evaluates the index argument before the post-increment inside the constructor call.
		// The first set therefore fills slot 3 with a channel built from 3, and the second fills
		// slot 4 with one built from 4. objectEncoding is still 0 at this point.
		int amfobjindex = 3;
		respAMFObjs.set(amfobjindex, new AMFObj(amfobjindex++, objectEncoding));
		respAMFObjs.set(amfobjindex, new AMFObj(amfobjindex++, objectEncoding));
	}

	/**
	 * Moves the client to another vhost and refreshes idleFrequency from it. The thread pool and
	 * timeout settings are read from vhost on each use, so they follow the new vhost without
	 * further work.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;		
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the instance before ApplicationInstance.initClient runs, so code in that call already
	 * sees it through getAppInstance. Because of the cast, any other IApplicationInstance
	 * implementation throws ClassCastException.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to stop before teardown continues. A worker flagged running but without
	 * a thread has not started yet, so clearing its flag is enough and the method returns at once.
	 * Otherwise it polls every 100 ms without holding the clientWorker lock. After 101 checks,
	 * about ten seconds, it logs the stuck thread's stack and interrupts it.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;
		
		int c = 0;
		synchronized(clientWorker)
		{
			boolean running = clientWorker.isRunning();
			Thread th = clientWorker.getThread();

			if (running && th == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.copyValueOf("", 37 * 55) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		
		// c counts the sleeps, so the loop exits with c equal to 101 when the worker never
		// stopped. The check below relies on that value.
		while(clientWorker.isRunning() && c <= 100)
		{
			try { Thread.sleep(100); }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 31 + 15), e);
			}
			c++;
		}
		
		// if we didn't get a shutdown ask the thread nicely to exit
		if (c>100)
		{
			// The thread is read again because the worker may have dropped it since the first
			// check. A null thread is only logged.
			Thread th = clientWorker.getThread();
			if (th != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.copyValueOf("", 65 + 109) + getClientId());
				// dump the stack trace
				StackTraceElement[] elements = th.getStackTrace();
				
				if (elements != null)
				{
					for (int i=0; i < elements.length; i++)
						WMSLoggerFactory.getLogger(Client.class).debug(Base64.split(7 - 54, "") + elements[i].getClassName() + "" + elements[i].getMethodName() + JSON.copyValueOf("", -18 - 6) + elements[i].getLineNumber());
				}
				
				// stop the client thread
				try {th.interrupt(); }
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(Base64.split(42 + 53, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.split(5 * 17, "") + getClientId());
		}
	}

	@NoMBean
	public int getRequestDataSize()
	{
		// Locks the same monitor as addRequestData and getNextRequestData, so the size matches the
		// queue they see.
		synchronized(clientWorker)
		{
			return requestData.size();
		}
	}

	/**
	 * Appends an inbound chunk and, under the same clientWorker lock, submits the worker to the
	 * vhost thread pool if it is not running. The running flag is set before execute, so a second
	 * call that arrives before the worker thread starts sees it as running and does not submit it
	 * twice.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer buf, int cid, int state, List inboundAmfObjs)
	{
		synchronized(clientWorker)
		{
			requestData.add(new RequestData(buf, cid, state, inboundAmfObjs));
			
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes and returns the oldest queued entry, so data is handled in arrival order. Returns
	 * null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData rd = null;
		synchronized(clientWorker)
		{
			if (requestData.size() > 0)
				rd = (RequestData)requestData.remove(0);
		}
		return rd;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns the first of the stream's three slot indexes, or -1 when the stream has no slots. A
	 * failure during the lookup is logged and also yields -1.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int retIndex = -1;
		try
		{
			Integer Index = respAFMIndexes.get(stream);
			if (Index != null)
				retIndex = Index.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.split(66 + 96, ""), e);
		}
		return retIndex;
	}

	/**
	 * Audio channel at first index + 1. For a stream whose slots start at 5 this is slot 6.
	 * Returns null when the stream has no slots.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj retObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				retObj = (AMFObj)respAMFObjs.get((index + 1));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.split(72 - 14, ""), e);
		}
		return retObj;
	}

	/**
	 * Video channel at first index + 2. For a stream starting at 5 this is slot 7.
	 */
	@NoMBean	
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj retObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				retObj = (AMFObj)respAMFObjs.get((index + 2));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.split(33 * 41, ""), e);
		}
		return retObj;
	}

	/**
	 * Data channel at the first index itself, for example slot 5.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj retObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				retObj = (AMFObj)respAMFObjs.get((index + 0));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.split(-27 - 45, ""), e);
		}
		return retObj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String v)
	{
		flashVer = v;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int i)
	{
		handshake = i;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions s)
	{
		respFunctions = s;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int i)
	{
		debugDumpData = i;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte b)
	{
		lastHandshakeByte = b;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: returns the value before incrementing. With responseIndex at 0 it returns 0
	 * and leaves 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int i = responseIndex;
		responseIndex += 1;
		return i;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int i)
	{
		responseIndex = i;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lrt)
	{
		lastRequestType = lrt;
	}

	/**
	 * Adds to perf the change in the total counters since the previous call. A clone serves as a
	 * fixed snapshot and becomes the baseline for the next call. On the first call the baseline is
	 * null. The live counter is returned, not the snapshot.
	 */
	@NoMBean	
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		IOPerformanceCounter cPerf = totalIOPerformanceCounter.clone();
		perf.addDifference(cPerf, prevTotalIOPerformance);
		prevTotalIOPerformance = cPerf;
		return totalIOPerformanceCounter;
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so calls to one never shift the other's
	 * measured interval.
	 */
	@NoMBean	
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter perf)
	{
		IOPerformanceCounter cPerf = totalIOPerformanceCounter.clone();
		perf.addDifference(cPerf, prevTotalIOPerformance2);
		prevTotalIOPerformance2 = cPerf;
		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean	
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	@NoMBean	
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public  long incrementTotalInBytes(long v)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(v);
	}

	@NoMBean
	public long incrementTotalOutBytes(long v)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(v);
	}

	@NoMBean
	public long incrementMediaOutBytes(long bytes, long pendingBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(bytes, pendingBytes);
	}

	@NoMBean
	public long incrementMediaLossBytes(long bytes, long pendingBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(bytes, pendingBytes);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long pendingBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(bytes, pendingBytes);
	}

	@NoMBean
	public long incrementMediaInBytes(long v)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(v);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold forward by one step, for example from 625500 to 1251000, and returns the
	 * new value.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream its three consecutive channels and does nothing when it already has them, so
	 * repeated adds are harmless. The scan checks groups from 5 in steps of 3 for a null first
	 * slot, which reuses a group freed by removeRespAMFSlots. If none is free, i ends one past the
	 * scanned groups and three slots are appended there. Its only caller, addPlayStreams, holds
	 * the playStreams lock.
	 */
	private final void addRespAMFSlots(IMediaStream stream)
	{
		if (respAFMIndexes.containsKey(stream))
			return;
		
		// data, audio and video objects per stream, starting at index 5
		boolean foundSlot = false;
		int i;
		for (i = 5; i <= respAMFObjs.size() - 3; i += 3)
		{
			if (respAMFObjs.get(i) == null)
			{
				foundSlot = true;
				break;
			}
		}

		// Example: with only the 5 fixed slots the loop never runs, i stays 5, the list grows to
		// 8, and slots 5, 6 and 7 get channels. A second stream then scans slot 5, finds it taken,
		// and lands at 8.
		if (!foundSlot)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		int ri = i;
		respAFMIndexes.put(stream, Integer.valueOf(ri));
		respAMFObjs.set(ri, new AMFObj(ri, objectEncoding));
		respAMFObjs.set(ri + 1, new AMFObj(ri + 1, objectEncoding));
		respAMFObjs.set(ri + 2, new AMFObj(ri + 2, objectEncoding));
	}

	/**
	 * Nulls the stream's three slots instead of removing them, so other streams' indexes stay
	 * valid and the group can be reused. The list never shrinks. For a stream without slots the
	 * index is -1 and only the map entry is removed.
	 */
	private final void removeRespAMFSlots(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index++, null);
				respAMFObjs.set(index++, null);
				respAMFObjs.set(index++, null);
			}
			respAFMIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.split(1332 / 197, ""), e);
		}
	}

	public int getPlayStreamCount()
	{
		synchronized(playStreams)
		{
			return playStreams.size();
		}
	}
	
	public int getPublishStreamCount()
	{
		synchronized(publishStreams)
		{
			return publishStreams.size();
		}
	}

	/**
	 * Adds to the list and allocates channels under one lock, so the list and the slot map change
	 * together.
	 */
	@NoMBean	
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
			addRespAMFSlots(stream);
		}
	}

	@SuppressWarnings("unchecked")
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Asks each publish stream to process its direct messages while holding the publishStreams
		// lock. Every entry must be a MediaStream or the cast throws.
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<IMediaStream> iter = publishStreams.iterator();

				while(iter.hasNext())
				{
					((MediaStream)iter.next()).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Calls play on each play stream's player while holding the playStreams lock. Every stream
	 * whose play returns true is registered with respStreams. A stream without a player counts as
	 * not played.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int result = 0;
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				for (Iterator<IMediaStream> iter = playStreams.iterator(); iter.hasNext();)
				{
					IMediaStream stream = iter.next();
					IMediaStreamPlay sp = stream.getPlayer();
					boolean ok = (sp != null ?sp.play() : false);

					if (ok)
						respStreams.addStreamResponse(stream);
				}
			}
		}
		return result;
	}

	/**
	 * Removes only the first occurrence found by indexOf. The stream's channels are freed even
	 * when it was not in the list. Both steps run under the same lock as addPlayStreams.
	 */
	@NoMBean	
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(playStreams)
			{
				int i = playStreams.indexOf(stream);
				if (i >= 0)
					playStreams.remove(i);
				removeRespAMFSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 52 - 53), e);
		}
	}

	@NoMBean	
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean	
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}

	@NoMBean	
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.split(885 / 174, ""), e);
		}
	}

	@NoMBean	
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams s)
	{
		respStreams = s;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	@SuppressWarnings("unchecked")
	@NoMBean
	public void setPartialFunctions(Map m)
	{
		partialFunctions.putAll(m);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer index, RequestFunction f)
	{
		partialFunctions.put(index, f);
	}

	/**
	 * Shuts the RTP stream down under its own stream lock, then clears the reference, so a second
	 * call finds null and does nothing. The fresh RTPRequestStatus passed in is not examined
	 * afterwards.
	 */
	private final void releaseRTPStream()
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			synchronized(stream.getStreamLock())
			{
				stream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * Tears the client down in a fixed order. The worker is stopped first. Media-caster items, the
	 * RTP stream and open streams are released next, then a log event is written, the client
	 * leaves its shared objects, and it is detached from the application instance. Only then is it
	 * marked disconnected, pending responses cleared, and the session's write listeners removed
	 * before the session reference is dropped.
	 */
	@SuppressWarnings("unchecked")
	public void shutdownClientInternal()
	{
		stopClientWorker();

		fcUnSubscribeAll();
		
		releaseRTPStream();

		// get rid of streams
		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.split(125 - 63, ""), "", 200, getClientId() + "");

		// remove from shared objects
		removeFromSharedObjects();

		// remove client
		if (appInstance != null)
			appInstance.shutdownClient(this);

		connected = false;

		// clear response functions
		respFunctions.clear();

		// clear write listeners
		if (ioSession != null)
			IoSessionWriteTracker.clearWriteListeners(ioSession);

		ioSession = null;

	}

	/**
	 * Does not tear anything down itself. It queues a ResponseFunction with an empty byte array on
	 * respFunctions, behind anything already queued. The actual release of resources is in
	 * shutdownClientInternal.
	 */
	public void shutdownClient()
	{
		byte[] nullBuffer = {};

		ResponseFunction response = new ResponseFunction(this);
		response.addBytes(nullBuffer);
		getRespFunctions().add(response);
	}

	/**
	 * touchTime is read and written under touchLock. doIdle calls this method before and after its
	 * work.
	 */
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long t = 0;
		synchronized(touchLock)
		{
			t = touchTime;
		}
		return t;
	}

	@NoMBean
	public void setIsConnected(boolean v)
	{
		connected = v;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendInProgress = false;
		}
	}

	/**
	 * Test-and-set under sendLock. It returns true and sets the flag only when no send is in
	 * progress, so a single caller at a time gets true until doneSendData clears it.
	 */
	public boolean canSendData()
	{
		boolean b = false;
		synchronized(sendLock)
		{
			if (!sendInProgress)
			{
				b = true;
				sendInProgress = true;
			}
		}
		return b;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	@NoMBean
	public void setLeftOverCID(int id)
	{
		leftOverCID = id;
	}

	/**
	 * Copies size bytes from buf starting at start, so the caller may reuse its buffer afterwards.
	 * This form stores 0 as the count and leaves the channel id unchanged.
	 */
	@NoMBean
	public void setLeftOverData(byte[] buf, int start, int size)
	{
		setLeftOverData(buf, start, size, 0);
	}

	/**
	 * When buf is null the earlier bytes are kept and only the count is replaced.
	 */
	@NoMBean	
	public void setLeftOverData(byte[] buf, int start, int size, int c)
	{
		if (buf != null)
		{
			leftOverData = new byte[size];
			System.arraycopy(buf, start, leftOverData, 0, size);
		}
		leftOverMissing = c;
	}

	/**
	 * Same as the four-argument form but also records the channel id. That id alone is enough for
	 * isLeftOverData to report pending data.
	 */
	@NoMBean
	public void setLeftOverData(byte[] buf, int start, int size, int c, int cid)
	{
		if (buf != null)
		{
			leftOverData = new byte[size];
			System.arraycopy(buf, start, leftOverData, 0, size);
		}
		leftOverMissing = c;
		leftOverCID = cid;
	}

	/**
	 * Restores the empty state that isLeftOverData reports as false.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	/**
	 * True when bytes are held or a channel id is recorded, so a channel without bytes still
	 * counts as pending.
	 */
	@NoMBean
	public boolean isLeftOverData()
	{
		return (leftOverData != null || leftOverCID >= 0);
	}

	@NoMBean	
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int size)
	{
		receiveChunkSize = size;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int size)
	{
		sendChunkSize = size;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@NoMBean	
	public void setAcceptConnection(boolean ac)
	{
		acceptConnection = ac;
	}

	/**
	 * Marks the connection accepted with no result object. This clears any object a reject had set
	 * but leaves the description and the extra object as they were.
	 */
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String obj)
	{
		acceptConnection(new AMFDataItem(obj));
	}

	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		acceptConnection = true;
		acceptConnectionObj = obj;
	}

	@NoMBean	
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData) null);
	}

	@NoMBean	
	public void rejectConnection(String obj)
	{
		rejectConnection(null, new AMFDataItem(obj));
	}

	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection(null, obj);
	}

	@NoMBean
	public void rejectConnection(String desc, String obj)
	{
		rejectConnection(desc, new AMFDataItem(obj));
	}

	/**
	 * Marks the connection refused. Unlike accept, a null object or null description keeps any
	 * earlier value instead of clearing it.
	 */
	@NoMBean
	public void rejectConnection(String desc, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (desc != null)
			acceptConnectionDescription = desc;
	}
	
	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url, null, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String url, String desc)
	{
		redirectConnection(url, desc, (AMFData)null);
	}

	@NoMBean
	public void redirectConnection(String url, String desc, String obj)
	{
		redirectConnection(url, desc, new AMFDataItem(obj));
	}

	/**
	 * Refuses the connection exactly like rejectConnection, then writes the url and the number 302
	 * into the extra object, creating it if needed, and flags a redirect. A later redirect
	 * overwrites the same two keys in the same object.
	 */
	@NoMBean
	public void redirectConnection(String url, String desc, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (desc != null)
			acceptConnectionDescription = desc;

		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(JSON.copyValueOf("", 49 * 45), new AMFDataItem(url));
		acceptConnectionExObj.put(Base64.split(387 / 63, ""), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}
	
	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int streamId)
	{
		lastStreamId = streamId;
	}

	/**
	 * AMFUtils.convertParams turns the Java arguments into AMF values before queuing.
	 */
	@NoMBean
	public void call(String name, IModuleCallResult call, Object... param)
	{
		callInternal(name, call, AMFUtils.convertParams(param));
	}
	
	public void call(String name)
	{
		callInternal(name, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * Queues an outbound call. When a result handler is given, it is stored in callResults and the
	 * number returned becomes the message index; without a handler the index is 0. The message
	 * uses return number 4, source 0 and timecode 0. Parameters are added as body items in order,
	 * and a null array adds none.
	 */
	@NoMBean
	public void callInternal(String name, IModuleCallResult call, AMFData[] param)
	{
		double index = 0;

		if (call != null)
			index = callResults.add(call);

		ResponseFunction response = new ResponseFunction(this);
		response.createDefaultMessage(name, index);
		response.setRetAMFNumber(4);
		response.setSrc(0);
		response.setTimecode(0);
		if (param != null)
		{
			for (int i = 0; i < param.length; i++)
				response.addBody(param[i]);
		}
		getRespFunctions().add(response);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes a stream and emits the stop events it still owes. A null stream, a stream without a
	 * stream map, or one already closed is left alone. The open check and the close run under the
	 * stream's own monitor, so two callers cannot both close it.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;

		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;
		
		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();
				
				// Publishing stream. Each pending stop event goes out as a data message on the
				// stream's data channel, with the stream name and this client's id in its body.
				// Its flag is cleared right after, so the event is sent once.
				if (!stream.isPlay())
				{
					AMFDataItem player = null;
					double id = this.getClientId();
					ResponseFunctions respFunctions = getRespFunctions();

					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						response.createDefaultMessage(Base64.split(106 + 33, ""), 0);
						response.setSrc(stream.getSrc());
						AMFDataObj obj = new AMFDataObj();
						obj.put(Base64.split(44 - 10, ""), new AMFDataItem(JSON.copyValueOf("", 27 * 39)));
						obj.put(JSON.copyValueOf("", 35 * 43), new AMFDataItem(JSON.copyValueOf("", 419 / 113)));
						obj.put(JSON.copyValueOf("", 11 + 75), new AMFDataItem(Base64.split(13 - 3, "") + stream.getName() + ""));
						obj.put(Base64.split(39 * 35, ""), new AMFDataItem(id));
						response.addBody(obj);
						respFunctions.add(response);
						stream.setSendRecordStopLogEvent(false);
					}

					// Besides the message, the stream map is told that playback of the unpublished
					// stream must end.
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						response.createDefaultMessage(JSON.copyValueOf("", 61 - 7), 0);
						response.setSrc(stream.getSrc());
						AMFDataObj obj = new AMFDataObj();
						obj.put(JSON.copyValueOf("", 39 * 19), new AMFDataItem(JSON.copyValueOf("", 106 - 35)));
						obj.put(Base64.split(635 / 176, ""), new AMFDataItem(Base64.split(4 - -23, "")));
						obj.put(Base64.split(419 / 135, ""), new AMFDataItem(stream.getName() + JSON.copyValueOf("", 31 * 21)));
						obj.put(Base64.split(414 / 84, ""), new AMFDataItem(id));
						response.addBody(obj);
						respFunctions.add(response);
						((MediaStreamMap)streams).notifyPlayUnpublish((IMediaStream)stream);
						stream.setSendPublishStopLogEvent(false);
					}
					
					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					// Remove player from appinstance
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}

				// The play or publish test is repeated for the log and notify step. A play stream
				// owing a stop event is logged, notified and sent a play-stop once. A publish
				// stream has its name cleared from the map, is logged (twice when recording), and
				// is notified with its name and its record and append flags.
				if (stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", -61 - -57), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					streams.clearStreamName(stream.getName(), stream);
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(687 / 102, ""), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", -27 - 61), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	@NoMBean
	public void removeOpenStreams()
	{
		// Iterates a copy so closing and removing streams runs without the list lock, and so
		// changes to registeredStreams made meanwhile cannot break the iteration.
		List<IMediaStream> r = new ArrayList<IMediaStream>();
		synchronized(this.registeredStreams)
		{
			r.addAll(registeredStreams);
		}

		for (Iterator<IMediaStream> iter = r.iterator(); iter.hasNext();)
		{
			IMediaStream stream = iter.next();
			if (stream == null)
				continue;
			
			closeOpenStream(stream);
			// Each stream is removed from the application's stream list by this client and the
			// stream's source id. This step is skipped when no application instance is attached.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	/**
	 * Duplicates are ignored, so each shared object appears once and removeFromSharedObjects calls
	 * removeClient once per object.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}

	private final void removeFromSharedObjects()
	{
		// Works on a copy so removeClient runs without the sharedObjects lock held.
		List<ISharedObject> r = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			r.addAll(sharedObjects);
		}
		Iterator<ISharedObject> iter = r.iterator();

		while(iter.hasNext())
		{
			ISharedObject sharedObject = iter.next();
			// remove the client from shared object
			sharedObject.removeClient(this);
		}
	}

	@SuppressWarnings("unchecked")
	@NoMBean
	public void getSharedObjectUpdates()
	{
		// Collects updates under the list lock. Every entry must be a SharedObject for the cast to
		// succeed.
		synchronized(sharedObjects)
		{
			Iterator<ISharedObject> iter = sharedObjects.iterator();
			
			while(iter.hasNext())
			{
				SharedObject sharedObject = (SharedObject)iter.next();
				sharedObject.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings rtpPlaySettings)
	{
		this.fastPlaySettings = rtpPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts elapsed milliseconds to seconds as a double, for example 12500 ms to 12.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.split(73 + 39, ""), new Double((double)elapsedTime.getTime()/1000.0));
	}

	/**
	 * Removes twelve global log values.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(114 + 102, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 111 + 41));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 111 + 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(46 - -33, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 61 * 51));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 105 - 98));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 60 + 45));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(19 - 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(-55 - 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.split(15 + 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 52 - -19));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 27 * 59));
	}

	/**
	 * Writes this client's details into the logger's global values. Application and instance names
	 * are added only when attached. Then come the vhost name, the IP, a label picked by protocol
	 * (4, 3, anything else) in which SSL wins over encrypted, which wins over plain, the URI with
	 * any query appended, the bare URI, query, referrer, version string, id, server address and
	 * port (null when unset), and the byte totals.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.split(115 - 111, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.split(5 * 9, ""), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 840 / 229), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.split(23 * 47, ""), getIp());
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(Base64.split(94 - 68, ""), (ssl ? Base64.split(60 - 48, "") : (encrypted ? Base64.split(59 * 21, "") : Base64.split(168 / 49, ""))));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.split(70 - 29, ""), (ssl ? JSON.copyValueOf("", 54 - 13) : (encrypted ? JSON.copyValueOf("", -35 - 56) : Base64.split(39 * 55, ""))));
		else
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 105 - 98), (ssl ? Base64.split(227 / 54, "") : (encrypted ? Base64.split(31 * 15, "") : JSON.copyValueOf("", 63 * 59))));

		String uriStr = (getUri());
		String queryStr = (getQueryStr());
		if (queryStr.length() > 0)
			uriStr += ("" + queryStr);
		String referrerStr = (getReferrer() != null ? getReferrer() : "");
		referrerStr.replace("", JSON.copyValueOf("", 46 + 69));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.split(44 + 43, ""), uriStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.split(55 + 5, ""), (getUri()));
		WMSLoggerFactory.putGlobalLogValue(Base64.split(39 + 114, ""), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.split(76 + 67, ""), referrerStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.split(1352 / 202, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 10 - -17), new Integer(getClientId()));

		WMSLoggerFactory.putGlobalLogValue(Base64.split(59 + 56, ""), (getServerHostPort() == null ? null : getServerHostPort().getAddressStr()));
		WMSLoggerFactory.putGlobalLogValue(Base64.split(824 / 171, ""), (getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort())));

		WMSLoggerFactory.putGlobalLogValue(Base64.split(1271 / 216, ""), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 37 * 29), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}

	@NoMBean
	public void setThreadContext()
	{
		// Only a VHostWorkerThread records the client; on any other thread this does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread thread = (VHostWorkerThread)Thread.currentThread();
			thread.setClient(this);
		}
	}

	/**
	 * The ping id is the milliseconds since connect: the modulo by 2^32 keeps it within 32 bits,
	 * and the int cast wraps values above 2^31-1 to negatives. For example, 5000 ms after connect
	 * the id is 5000. An empty-bytes response is queued, and the time, id and handler go to
	 * pingResults so handlePingResult or checkPingTimeout can settle them.
	 */
	@NoMBean
	public int ping(IModulePingResult ping)
	{
		long time = System.currentTimeMillis()-connectTime;
		int pingId = (int)((time % 4294967296L) & 0xFFFFFFFF);

		ResponseFunction response = new ResponseFunction(this);
		byte[] buf = {};
		response.addBytes(buf);
		getRespFunctions().add(response);
		pingResults.add(time, pingId, ping);

		return pingId;
	}
	
	@NoMBean
	public void handlePingResult(int pingId, boolean pongReceived)
	{
		pingResults.handleResult(this, pingId, pongReceived);
	}
	
	/**
	 * The timeout check runs only when no bytes are waiting to be written to the session. With no
	 * session, the waiting count is taken as 0 and the check runs.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long bytesWaiting = (ioSession == null ? 0 : IoSessionWriteTracker.getMessageBytesWaiting(ioSession));
		if (bytesWaiting==0)
		{
			long time = System.currentTimeMillis()-connectTime;
			pingResults.checkPingTimeout(this, time);
		}
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownFlag;
	}

	/**
	 * Setting the flag to true runs doIdle at once instead of waiting for the next idle event;
	 * false only clears it.
	 */
	public void setShutdownClient(boolean shutdownFlag)
	{
		this.shutdownFlag = shutdownFlag;
		
		// go into idle
		if (shutdownFlag)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int index)
	{
		callResults.setResultIndex(index);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	/**
	 * Uses MediaStream.BASE_STREAM_EXT as the extension and never creates directories.
	 */
	public File getStreamFile(String pathAndName)
	{
		return getStreamFile(pathAndName, MediaStream.BASE_STREAM_EXT, false);
	}

	public File getStreamFile(String pathAndName, String ext)
	{
		return getStreamFile(pathAndName, ext, false);
	}

	/**
	 * Builds storagePath, separator, name and extension. It returns null when the canonical result
	 * is not under the canonical storage folder, for example a name whose .. segments climb above
	 * it. getAppInstance must be non-null here.
	 */
	public File getStreamFile(String streamPathAndName, String ext, boolean recreateDirectory)
	{
		streamPathAndName = streamPathAndName.replace("", "");
		
		String pathAndName = streamPathAndName;

		String storagePath = getAppInstance().getStreamStoragePath();
		File baseDir = new File(storagePath + File.separatorChar);

		String streamName = storagePath + File.separatorChar + pathAndName + "" + ext;
		File ret = new File(streamName);
		if (!isInsideFolder(baseDir, ret))
			return null;

		String[] dirs = pathAndName.split(JSON.copyValueOf("", 9 - 55));
		// Runs only with recreateDirectory set and a name that splits into more than one part.
		// Each parent level is created in order from the storage root. Levels that already exist
		// or resolve outside the folder are skipped, and failures are ignored, so the file is
		// returned either way.
		if (recreateDirectory && dirs.length > 1)
		{
			String curDir = storagePath;
			int i = 0;
			for(i=0; i<dirs.length-1; i++)
			{
				curDir += File.separatorChar + dirs[i];
				File d = new File(curDir);
				if (!d.exists() && isInsideFolder(baseDir, d))
				{
					try
					{
						d.mkdir();
					}
					catch(Exception e)
					{
						// do nothing
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Compares canonical paths after adding a trailing separator to the base, so a base of
	 * /media/a does not match a sibling such as /media/ab. An IOException while resolving counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File target)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return targetPath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}
	
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Returns null for a slot freed by removeRespAMFSlots. An index at or past the list size
	 * throws.
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		return (AMFObj)respAMFObjs.get(index);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	public int getProtocol()
	{
		return protocol;
	}
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure()
	{
		return ((ssl || encrypted));
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		boolean idle = false;
		synchronized(immediateIdleLock)
		{
			idle = immediateIdle;
		}
		return idle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and resets the flag in one locked step and returns the previous value, so a pending
	 * immediate idle is reported to one caller.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		int c = 0;
		boolean idleState = false;
		
		synchronized(immediateIdleLock)
		{
			idleState = immediateIdle;
			immediateIdle = false;
		}
		return idleState;
	}
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	@NoMBean
	public void doIdle()
	{
		// The session is read once into a local, so a concurrent setIoSession(null) cannot change
		// it midway.
		IoSession session = ioSession;

		if (session != null)
		{
			touch();

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 37 * 33));
			boolean sessionIdle = false;
			
			if (sessionInfo != null)
			{
				synchronized(session)
				{
					// While the session info reports a positive handler count, the idle is queued
					// as a null entry instead of being fired here. When there is no session info,
					// or the count is not positive, sessionIdle is fired through the filter chain
					// on this thread.
					if (sessionInfo.getInHandler() > 0)
					{	
						// pass on the idle to the VHost worker
						sessionInfo.addMessageQueue(null);
					}
					else
						sessionIdle = true;
				}
			}
			else
				sessionIdle = true;

			// pass on the idle directly
			if (sessionIdle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);

			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			// The idle count is raised on both paths, and touching again makes getTouch reflect
			// the end of this work.
			touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj obj)
	{
		acceptConnectionAttributes.put(name, obj);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String val)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(val));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Each change of the count resets the start time, so the one-minute warning measures from the
	 * last change.
	 */
	public void incWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount++;
			waitingForIOStartTime = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount--;
			waitingForIOStartTime = -1;
		}
	}

	/**
	 * Returns true whenever the count is non-zero, but only a positive count is timed. The first
	 * call after a change starts the clock. A call more than 60000 ms later logs the wait outside
	 * the lock; started at t and called at t+61000, it logs 61000, and it logs again on every
	 * later call.
	 */
	public boolean isWaitingForIO()
	{
		boolean waitingForIO = false;
		long waitingTime = -1;
		synchronized(ioWaitLock)
		{
			waitingForIO = (waitingForIOCount != 0);
			if (waitingForIOCount > 0)
			{
				long currentTime = System.currentTimeMillis();
				if (waitingForIOStartTime < 0)
					waitingForIOStartTime = currentTime;
				else if (currentTime - waitingForIOStartTime > 60*1000)	// after a minute of waiting log a warning
					waitingTime = currentTime - waitingForIOStartTime;
			}
		}
		
		if (waitingTime > 0)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.split(74 - 36, "") + this.clientId + JSON.copyValueOf("", 761 / 217) + waitingTime);
			
		return waitingForIO;
	}

	/**
	 * The client's own value wins. Otherwise the application instance's value is used, and the
	 * result is null when neither is set.
	 */
	public String getRepeaterOriginUrl()
	{
		String r = repeaterOriginUrl;
		if (r == null && appInstance != null)
			r = appInstance.getRepeaterOriginUrl();
		return r;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * The application instance's setting wins, then the vhost's, and 12000 is used only when
	 * neither is attached.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;
	}

	/**
	 * Same fallback order as getPingTimeout, ending at VALIDATIONFREQUENCY. The three getters
	 * below follow the same pattern with their own constants.
	 */
	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vhost != null)
			return vhost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Compares the referrer once and caches 1 or -1. Later changes to the referrer are not seen.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
			liveRepeaterCache = (referrer.equals(JSON.copyValueOf("", 1046 / 250)) ? 1 : -1);
		return liveRepeaterCache > 0;
	}

	/**
	 * Caches the comparison from testFlashVersion. An equal result (0) is stored as 1, so equal
	 * counts as capable and is not mistaken for not yet computed. The next two checks use the same
	 * scheme.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			flashVersionH264Cache = testFlashVersion(new int[] {});
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		
		return flashVersionH264Cache > 0;
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			flashVersion90115Cache = testFlashVersion(new int[] {});
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			flashVersion10Cache = testFlashVersion(new int[] {});
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return flashVersion10Cache > 0;
	}

	/**
	 * Checks the version string's prefix once and caches 1 or -1. A null version leaves the cache
	 * at 0 and returns false, so the check is retried next time. The exact value tested first also
	 * returns false without caching.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = getFlashVer();
		    if (flashVer != null)
		    {
		    	if (flashVer.equals(JSON.copyValueOf("", 11 - 9)))
		    		return false;
		    	
		    	flashMediaLiveEncoderCache = (flashVer.startsWith(Base64.split(-19 - -32, "")) || flashVer.startsWith(Base64.split(57 * 13, ""))) ? 1 : -1;
		    }
		}
			
		return flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Returns -1 when the string is null, blank, has fewer than two words or a blank second word.
	 * Otherwise it splits the second word into parts and compares them with testVersion from the
	 * left, up to the shorter length, skipping non-numeric parts. For example, parts 10, 0, 2
	 * against {9, 0, 0} give 1 at the first part; all equal gives 0.
	 */
	public int testFlashVersion(int[] testVersion)
	{
		int result = -1;
		
		String ver = getFlashVer();
		if (ver != null)
		{
			ver = ver.trim();
			if (ver.length() > 0)
			{
				String[] verarr = ver.split(" ");
				if (verarr.length >= 2)
				{
					String ver2 = verarr[1].trim();
					if (ver2.length() > 0)
					{
						String[] verarr2 = ver2.split(JSON.copyValueOf("", 261 / 80));
						result = 0;
						for(int i=0; i<Math.min(testVersion.length, verarr2.length); i++)
						{
							try
							{
								int v = Integer.parseInt(verarr2[i]);
								if (v < testVersion[i])
								{
									result = -1;
									break;
								}
								else if (v > testVersion[i])
								{
									result = 1;
									break;
								}
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Any value other than 0 counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return (objectEncoding != 0);
	}

	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding == 0);
	}

	/**
	 * Applies the encoding to the control channel and to every allocated slot channel, skipping
	 * freed null slots. Channels created later take it from objectEncoding in addRespAMFSlots.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		
		Iterator<AMFObj> iter = respAMFObjs.iterator();
		while(iter.hasNext())
		{
			AMFObj amfObj = iter.next();
			if (amfObj == null)
				continue;
			
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	/**
	 * Resolves the caster from the stream type definition, using the client's stream type when set
	 * and a default type otherwise. Without a caster name, the type's property supplies one, which
	 * the application's stream properties may override. The media-caster flag also comes from the
	 * type. For an unknown type the name stays null and the flag false. An application instance is
	 * required.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String type = JSON.copyValueOf("", 14 + 11);

		String cType = getStreamType();
		if (cType != null)
			type = cType;
		
		// check the mediacaster
		boolean mediaCaster = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(type);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				String appMediaCasterName = streamDef.getProperties().getPropertyStr(JSON.copyValueOf("", 3 * 11), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.copyValueOf("", 509 / 91), appMediaCasterName);
			}
			mediaCaster = streamDef.getProperties().getPropertyBoolean(Base64.split(37 - 62, ""), mediaCaster);
		}
	
		fcSubscribe(streamName, mediaCasterName, mediaCaster);
	}
	
	/**
	 * With the flag set, the name is first mapped through MediaStreamMediaCasterUtils, and the
	 * mapped name is the key. An item is acquired under the application's media-caster write lock
	 * and recorded under fcSubscribeLock. The two locks are never held at once. Nothing is
	 * recorded for a null or unknown caster name, a null acquire, or an exception, which is
	 * logged. Each success adds one item, so two subscribes need two unsubscribes.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mediaCaster)
	{
		if (mediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mcStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mbrLock = mcStreams.getLock();
			mbrLock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
					mediaCasterStreamItem = mcStreams.acquire(streamName, mediaCasterItem);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 66 - 56), e);
			}
			finally
			{
				mbrLock.writeLock().unlock();
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
								
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(holder.streamName, holder);
				}
				holder.subscribeCount++;
				holder.items.add(mediaCasterStreamItem);
			}
		}
	}


	/**
	 * Collects every held item and empties all holders under fcSubscribeLock. It then releases the
	 * items under the media-caster write lock after fcSubscribeLock is dropped, keeping the same
	 * no-nesting order as fcSubscribe.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for(FCSubscribeHolder holder : fcSubscribeHolders.values())
				{
					items.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}

		if (items.size() > 0)
		{
			// remove the client from the stream cast managers
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{		
				for(MediaCasterStreamItem item : items)
					item.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.split(42 - 14, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Resolves only the media-caster flag, from the same stream type lookup as fcSubscribe.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String type = Base64.split(741 / 208, "");

		String cType = getStreamType();
		if (cType != null)
			type = cType;
		
		// check the mediacaster
		boolean mediaCaster = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(type);
		if (streamDef != null)
		{
			mediaCaster = streamDef.getProperties().getPropertyBoolean(Base64.split(1203 / 254, ""), mediaCaster);
		}
	
		fcUnSubscribe(streamName, mediaCaster);
	}

	/**
	 * Decrements the count and takes the oldest item for the name under fcSubscribeLock, then
	 * releases it under the media-caster write lock. An unknown name, or one with no items left,
	 * releases nothing.
	 */
	public void fcUnSubscribe(String streamName, boolean mediaCaster)
	{
		if (mediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					holder.subscribeCount--;
					if (holder.items.size()>0)
						mediaCasterStreamItem = holder.items.remove(0);
				}
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			// remove the client from the stream cast managers
			// release the previous stream item
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", -8 - 40), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: from 0 the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter=lastReqChunkCounter+1;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Created on first call, so this never returns null.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public boolean isSendCloseOnRejectConnection()
	{
		return sendCloseOnRejectConnection;
	}

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}
}
