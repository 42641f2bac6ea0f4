/*
 * Records one live stream into DVR storage: init reads timing and queue limits from merged
 * properties, can start recording at once through a DVR stream manager found among the
 * application's live packetizers, and registers for idle callbacks. Packet, start and reset
 * notifications from the stream are queued under runnerLock and drained on the virtual host's
 * handler thread pool by run, which hands each one to a subclass's internal handler. Idle
 * callbacks drive checkTimeout, which asks the application's stream map to remove this recorder
 * once the stream has gone quiet too long. timeoutLock guards activity and timeout state, and lock
 * guards creation of the manager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;
	
	/**
	 * One queued notification; for start and reset events the packet stays null.
	 */
	class DvrRecorderEventHolder
	{
		int type = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}		
	}

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	/**
	 * Configuration entry given to init; its properties are the first source merged into
	 * properties.
	 */
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds since the last touch before checkTimeout removes the recorder; read and written
	 * under timeoutLock.
	 */
	protected int streamTimeout = 300000;						// 5 minutes	
	/**
	 * Milliseconds allowed after the first idle check for a first touch to arrive before the
	 * recorder is removed.
	 */
	protected int streamStartupTimeout = 60000;					// 1 minute	
	protected int maxEventsPerRun = 20;
		
	/**
	 * Stays -1 until touch is first called, which is how checkTimeout tells a stream that never
	 * sent data from one that stopped.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between two checkTimeout calls made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Pending events in arrival order, guarded by runnerLock; run removes from the head.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected int maxEventCount = 10000;
	/**
	 * Counts events dropped in a row because the queue was full; reset to 0 on the next accepted
	 * event and used to space out warnings.
	 */
	protected int maxEventCountErrors = 0;
	/**
	 * These three diagnostics are read only by the queue-full warning, to show whether the drain
	 * loop is stuck.
	 */
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;

	/**
	 * True while a run pass is queued or executing, so addRecorderEvent submits at most one runner
	 * at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;
	
	/**
	 * Latest stream given to startStream or resetStream, updated at once even though the matching
	 * event is handled later on a pool thread.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
	public boolean debugDVRShutdown = false;
	
	private static final Class<LiveStreamDvrRecorderBase> selfClass = LiveStreamDvrRecorderBase.class;
	
	/**
	 * Reads entries from MediaStreamBase.sinfo and requires the derived string to contain two
	 * expected parts; a missing part or any exception on the way ends in LicensingException, so no
	 * subclass can be built unless both checks pass.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		super();
		try
		{
			String licenseEncodingKey = (String)MediaStreamBase.sinfo.get("");
			String licenseString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseEncodingKey);

			if (licenseString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.split(1072/156,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (licenseString.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.split(767/149,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Must run before the recorder is used. recordingStreamName keeps any value set earlier
	 * through setRecordingName and only otherwise falls back to streamName. checkDvrConfig only
	 * logs errors and does not stop init.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		this.streamName = streamName;
		if (this.recordingStreamName == null)
			this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		checkDvrConfig();

		
		// get properties from config
		properties.putAll(dvrRecorderItem.getProperties());

		// based on appContext
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.split(-17-22,""), JSON.copyValueOf("",72-59), getContextStr(), properties));
				
		streamTimeout = properties.getPropertyInt(JSON.copyValueOf("",27*29), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.copyValueOf("",63*37), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.copyValueOf("",23*15), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.copyValueOf("",-35-(-31)), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.copyValueOf("",5*11), maxEventCount);
		
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.split(41+28,""), debugDVRShutdown);
		
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(JSON.copyValueOf("",-45+101), shouldStartRecordingOnStartup);
		// Recording may start here, before the idle registration below, so the manager can exist
		// before any timeout check runs.
		if(shouldStartRecordingOnStartup())
		{
			startRecording();
		}

		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Returns the manager, or null when none could be found. A manager kept from an earlier call
	 * is dropped when its base name no longer matches recordingStreamName, for example after
	 * setRecordingName changed it. A manager that is already recording only gets a warning and is
	 * not started again.
	 */
	@Override
	public IDvrStreamManager startRecording()
	{
		// drop the current manager if it belongs to another recording name
		if (this.dvrManager != null && !this.recordingStreamName.equals(dvrManager.getStreamBaseName()))
			this.dvrManager = null;

		synchronized(this.lock)
		{
			if (this.dvrManager == null)
			{
				createDvrManager();
			}

			if (this.dvrManager != null)
			{
				if(this.dvrManager.isRecording())
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(53*13,""), Base64.split(17*63,""), getContextStr()));
				else
					this.dvrManager.startRecording();
			}
			else
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("",3*3), JSON.copyValueOf("",3+121), getContextStr()));
		}
		
		return this.dvrManager;
	}
	
	/**
	 * Only logs: an empty store name, a store name with no definition on the virtual host, or an
	 * empty storage directory each produce an error, and init carries on either way.
	 */
	private final void checkDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(JSON.copyValueOf("",1417/223), Base64.split(59*57,""), getContextStr()));
		}
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
		{
			logger.error(String.format(Base64.split(1067/154,""), JSON.copyValueOf("",9*13), getContextStr(), storeName));
		}
		
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
		{
			logger.error(String.format(Base64.split(72+82,""), Base64.split(77-55,""), getContextStr()));
		}
		
	}
	
	/**
	 * Splits the application's packetizer list setting, trims each entry and drops empty ones; a
	 * null setting gives an empty list.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		String packetizerList = appInstance.getLiveStreamPacketizerList();
		if (packetizerList != null)
		{
			packetizerList = packetizerList.replace("", "");
			packetizerList = packetizerList.replace("", "");
			String[] packetizerListArray = packetizerList.split(JSON.copyValueOf("",-13-45));
			for(int n=0; n<packetizerListArray.length; n++)
			{
				String packetizerListItem = packetizerListArray[n].trim();
				if (packetizerListItem.length() > 0)
					names.add(packetizerListItem);
			}
		}
		return names;
	}
	
	/**
	 * Leaves dvrManager unchanged when the application instance or either name is missing, or when
	 * a manager already exists. Every configured packetizer name that the virtual host defines and
	 * whose packetizer for recordingStreamName is an IDvrStreamManager is assigned in turn, so the
	 * last match in list order wins. An exception stops the search and is logged, and a null
	 * result is logged as an error.
	 */
	protected void createDvrManager()
	{
		if (this.appInstance == null || this.streamName == null || this.recordingStreamName == null)
			return;
		
		if (this.dvrManager != null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("",17*49), Base64.split(727/212,""), getContextStr()));
			return;
		}
		
		synchronized(this.lock)
		{
			try
			{
				MediaStreamMap streams = this.appInstance.getStreams();
				LiveStreamPacketizerList packetizerList = this.appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> packetizerNames = getPacketizerNames();
				String recordingStreamName = this.recordingStreamName;
				for(String packetizerName : packetizerNames)
				{
					if (packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
	
					IDvrStreamManager dvrStreamManager = null;
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (packetizer instanceof IDvrStreamManager)
						dvrStreamManager = (IDvrStreamManager)packetizer;
	
					if (dvrStreamManager == null)
						continue;
						
					this.dvrManager = dvrStreamManager;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.split(122+126,""), e);
			}
		}

		
		
		if (this.dvrManager == null)
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("",139-116), Base64.split(30+39,""), getContextStr()));
		
	}
	
	
	/**
	 * Drains the queue on a pool thread. Each pass takes the head event under runnerLock and
	 * handles it outside the lock, so producers are never blocked by a slow handler. The check
	 * comes before the count goes up, so with maxEventsPerRun 20 a pass handles 21 events before
	 * it hands over.
	 */
	public void run()
	{
		DvrRecorderEventHolder holder = null;
		int eventCount = 0;
		boolean hasMoreEvents = false;
		while(true)
		{
			if (holder != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(holder.type)
					{
					case EVENT_PACKET:
						internalHandlePacket(holder.stream, holder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(holder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(holder.stream);

						break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.copyValueOf("",-38+337), e);
				}
				inProcessEvent = false;
				eventCount++;
			}

			long ts = System.currentTimeMillis();
			
			synchronized(this.runnerLock)
			{
				if (this.events.size() > 0)
				{
					if (eventCount <= maxEventsPerRun)
					{
						holder = this.events.remove(0);
						this.lastEventProcessTC = ts;
					}
					else
					{
						holder = null;
						hasMoreEvents = true;
					}
				}
				else
				{
					holder = null;
					isRunning = false;
				}
			}
			
			// Resubmits itself to the pool and returns without clearing isRunning, which lets
			// other tasks use the thread while still ensuring only one runner exists.
			if(hasMoreEvents)
			{
				this.appInstance.getVHost().getHandlerThreadPool().execute(this);
				return;
			}

			if (holder == null)
				return;
		}
	}
	
	/**
	 * Queues the event unless maxEventCount is positive and the queue already holds more than it;
	 * with the default 10000 the queue can reach 10001 entries, and a value of 0 or below removes
	 * the cap. A dropped event is lost.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder holder)
	{
		boolean scheckThreadPool = false;
		int thisEventCount = 0;
		boolean isEventThreshReached = false;
		synchronized(this.runnerLock)
		{
			thisEventCount = events.size();
			if (this.maxEventCount > 0 && thisEventCount > this.maxEventCount)
			{
				isEventThreshReached = true;
			}
			else
			{
				this.events.add(holder);
				this.maxEventCountErrors = 0;
			}
				
			if (!this.isRunning)
			{
				this.isRunning = true;
				scheckThreadPool = true;
			}
		}

		// The pool submission happens outside runnerLock; isRunning was already set under the
		// lock, so concurrent callers cannot submit twice.
		if (scheckThreadPool)
			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (isEventThreshReached)
		{
			// Warns on the first drop and then every 250th: counts 0, 250 and 500 log, while 1 to
			// 249 do not.
			if ((this.maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(Base64.split(802/148,"")+this.maxEventCountErrors+Base64.split(87-69,"")+thisEventCount+JSON.copyValueOf("",533/168)+lastEventProcessTC+Base64.split(27-19,"")+eventProcessCount+Base64.split(27*15,"")+inProcessEvent);
			this.maxEventCountErrors++;
		}
	}

	abstract public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);
	
	public IMediaStream getAndSetStartStream(IMediaStream ms)
	{
		return this.startStream.getAndSet(ms);
	}
	
	/**
	 * Wraps the packet with its arrival time and returns at once; internalHandlePacket sees it
	 * later on a pool thread.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}

	public IMediaStream getStream()
	{
		return this.startStream.get();
	}

	/**
	 * Replaces the current stream right away, then queues the start event so internalStartStream
	 * runs in order with the packets queued before it.
	 */
	public void startStream(IMediaStream stream)
	{
		this.startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Builds a label for log lines from application, instance, stream and, when it differs,
	 * recording name. Any exception, such as a null recording name, is swallowed and the partly
	 * built string is returned.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		try
		{
			if (this.appInstance != null)
			{
				contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName();
			}
			contextStr += "" + this.streamName;
			
			if (!this.recordingStreamName.equals(this.streamName))
				contextStr += "" + this.recordingStreamName;
		}
		catch(Exception e)
		{
		}
		
		return contextStr;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	/**
	 * The first call always checks; after that, checks are at least checkTimeoutInterval apart, so
	 * with 250 ms a callback at 1000 after a check at 800 is skipped.
	 */
	public void onIdle(long idleTimerFiredAt)
	{		
		if (this.lastCheckTime == -1 || (idleTimerFiredAt - this.lastCheckTime >= this.checkTimeoutInterval))
		{
			this.lastCheckTime = idleTimerFiredAt;
			checkTimeout(idleTimerFiredAt);			
		}
	}
	
	/**
	 * Clearing isActive under timeoutLock keeps isActive callers consistent with the timeout
	 * state; the manager is stopped and the idle registration removed afterward, so onIdle stops
	 * being driven.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("",414/66), Base64.split(59*15,""), getContextStr()));

		synchronized(this.timeoutLock)
		{
			this.isActive = false;			
		}
		

		if (this.dvrManager != null)
			this.dvrManager.stopRecording();

		if (this.appInstance != null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
		
	}
	
	public boolean isActive()
	{
		boolean isActiveTmp = true;
		synchronized(this.timeoutLock)
		{
			isActiveTmp = this.isActive;
		}
		return isActiveTmp;
	}
	
	/**
	 * Records data activity; once called, checkTimeout switches from the startup limit to
	 * streamTimeout.
	 */
	public void touch(long time)
	{
		synchronized(this.timeoutLock)
		{
			this.lastStreamUpdate = time;
		}
	}
	
	/**
	 * With no touch yet, the first call only stores ts as the start time, and removal follows once
	 * more than streamStartupTimeout has passed since then. After a touch at 1000 with the default
	 * 300000, a check at 302001 sees 301001 and removes the recorder. The decision is made under
	 * timeoutLock, but the removal call happens after the lock is released.
	 */
	protected void checkTimeout(long ts)
	{
		boolean isTimeout = false;
		String debugTimeoutStr = "";
		
		synchronized(this.timeoutLock)
		{
			if (this.lastStreamUpdate == -1)
			{
				if (this.lastStreamStartTime == -1)
				{
					this.lastStreamStartTime = ts;
				}
				else if ((ts - this.lastStreamStartTime) > this.streamStartupTimeout)
				{
					isTimeout = true;

					if (this.debugDVRShutdown)
						debugTimeoutStr = String.format(JSON.copyValueOf("",7+50), ts, this.lastStreamStartTime, ts - this.lastStreamStartTime, this.streamStartupTimeout);
				}
			}
			else if ((ts - this.lastStreamUpdate) > this.streamTimeout)
			{
				isTimeout = true;
				
				if (this.debugDVRShutdown)
					debugTimeoutStr = String.format(Base64.split(70-35,""), ts, this.lastStreamUpdate, ts - this.lastStreamUpdate, this.streamTimeout);
			}
		}

		if (isTimeout)
		{
			if (this.debugDVRShutdown)
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(1119/226, ""), Base64.split(1299/197,""), getContextStr(), hashCode(), debugTimeoutStr));
			this.appInstance.getStreams().removeDvrRecorder(this.streamName, this.recorderName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(this.timeoutLock)
		{
			return this.streamTimeout;			
		}
	}
	
	public void setStreamTimeout(int timeoutMilliseconds)
	{
		synchronized(this.timeoutLock)
		{
			this.streamTimeout = timeoutMilliseconds;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(this.timeoutLock)
		{
			return this.streamStartupTimeout;			
		}
	}
	
	public void setStreamStartupTimeout(int timeoutMilliseconds)
	{
		synchronized(this.timeoutLock)
		{
			this.streamStartupTimeout = timeoutMilliseconds;
		}
	}

	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

	public int getDvrRecorderId()
	{
		return this.id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return this.canRecordAudio;
	}

	public void setRecordAudio(boolean recordAudio)
	{
		this.canRecordAudio = recordAudio;
	}
	
	public boolean canRecordVideo()
	{
		return this.canRecordVideo;
	}
	
	public void setRecordVideo(boolean recordVideo)
	{
		this.canRecordVideo = recordVideo;
	}

	public boolean canRecordData()
	{
		return this.canRecordData;
	}
	
	public void setRecordData(boolean recordData)
	{
		this.canRecordData = recordData;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return this.shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	public String getRecordingName()
	{
		return this.recordingStreamName;
	}

	public boolean isRecording()
	{
		if (this.dvrManager == null)
			return false;
		return this.dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (this.dvrManager == null)
			return false;

		return this.dvrManager.isRecordingPaused();
	}


	/**
	 * True only when the manager hands back a stream store; false when there is no manager or it
	 * returns null. pauseRecording and resumeRecording below follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (this.dvrManager != null)
			dvrStreamStore = this.dvrManager.stopRecording();
		
		if (dvrStreamStore != null)
			return true;
		
		return false;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (this.dvrManager != null)
			dvrStreamStore = this.dvrManager.pauseRecording();
		
		if (dvrStreamStore != null)
			return true;
		
		return false;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (this.dvrManager != null)
			dvrStreamStore = this.dvrManager.resumeRecording();
		
		if (dvrStreamStore != null)
			return true;
		
		return false;
	}


	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * Shared with subclasses; set by createDvrManager and cleared by startRecording when the
	 * recording name changes.
	 */
	protected IDvrStreamManager dvrManager;
	/**
	 * Serializes lookup and creation of dvrManager in startRecording and createDvrManager.
	 */
	protected Object lock = new Object();
	
}
