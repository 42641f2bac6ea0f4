/*
 * Base for live packetizers. It turns packet, start and reset calls into queued events and drains
 * them on the virtual host's handler thread pool, with at most one drain task at a time per
 * packetizer; subclasses do the real work in the three internal handlers. It also registers for
 * idle callbacks, which periodically compare the last touch time with the stream and startup
 * timeouts and remove this packetizer from the application's streams once one expires. init must
 * run before events arrive, because queuing and timeout checks use the application instance it
 * stores.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable {

	/**
	 * Event type codes that run switches on to pick the internal handler.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default batch limit; because run only stops once the processed count exceeds it, a value of
	 * 20 lets 21 events through before the task resubmits itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	/**
	 * Default idle timeout, in the same units as the times passed to onIdle and touch.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 40000;

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	/** Set in init. */
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;

	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Computed once when the object is built, so it stays 80000 even if init later reads a
	 * different stream timeout from properties, unless the startup timeout property is also set.
	 */
	protected int streamStartupTimeout = streamTimeout << 1; // startupTimeout = 2X the streamTimeout
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * -1 means touch has never been called; checkTimeout then measures from the first idle check
	 * instead of from the last update.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;

	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the two timeouts between idle,
	 * touch and shutdown callers.
	 */
	protected Object timeoutLock = new Object();

	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * FIFO queue filled by producers and drained by run; every access holds runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a drain task is scheduled until run finds the queue empty, which keeps
	 * the queue to a single consumer.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	/**
	 * Queue cap; zero or a negative value turns off dropping.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counters and timestamps used only to build the overflow warning.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;

	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	protected ILiveTimedTextProvider liveTimedTextProvider = null;
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = JSON.copyValueOf("",119-30);
	protected boolean captionsEnabled = false;
	protected boolean captionUseStreamNameGroups = true;
	
	/**
	 * One queued call: its event type, the source stream and, for packet events only, the packet.
	 */
	class PacketizerEventHolder {
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet) {
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream) {
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	/**
	 * Copies identity and repeater mode from the definition, then merges the definition's
	 * properties followed by the application's packetizer properties, so application values win
	 * for a shared key.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each tuning property falls back to the current field value when absent.
		streamTimeout = properties.getPropertyInt(JSON.copyValueOf("", 21+29), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.copyValueOf("", 66+15), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.copyValueOf("", 33+45), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.copyValueOf("", 190/42), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.copyValueOf("", 9*35), maxEventCount);
		// Starts the onIdle callbacks that drive timeout checks; shutdown undoes this.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Runs one event per loop pass outside runnerLock, so producers can still enqueue while a
	 * handler is working.
	 */
	public void run() {
		boolean doPause = false;
		int eventsProcessed = 0;
		PacketizerEventHolder holder = null;

		while (true) {
			if (holder != null) {
				inProcessEvent = true;
				eventProcessCount++;

				try {
					switch (holder.eventType) {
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
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.split(11+44,""), e);
				}

				inProcessEvent = false;
				eventsProcessed++;
			}

			long tc = System.currentTimeMillis();

			synchronized (runnerLock) {
				if (events.size() > 0) {
					// Yields after a batch to share pool threads; isRunning stays true, so
					// producers do not schedule a second task meanwhile.
					if (eventsProcessed > maxEventsPerRun) {
						doPause = true;
						break;
					}
					lastEventProcessTC = tc;
					holder = events.remove(0);
				} else {
					// Cleared under the same lock that saw the queue empty, so a concurrent add
					// either lands before this check or finds isRunning false and schedules a new
					// run.
					isRunning = false;
					break;
				}
			}

		}

		if (doPause)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

	}

	/**
	 * Enqueues an event or drops it when the queue is over the cap, and schedules a drain task if
	 * none is active.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event) {
		int size = 0;
		boolean startThread = false;
		boolean showError = false;

		synchronized (runnerLock) {
			size = events.size();

			// The test is size greater than the cap, so with a cap of 10000 an event is still
			// added at size 10000 and the queue can reach 10001 before drops begin.
			if (maxEventCount > 0 && size > maxEventCount) {
				showError = true;
			} else {
				events.add(event);
				maxEventCountErrors = 0;
			}

			// A drain is scheduled even when the event was dropped, so a full queue still gets
			// consumed.
			if (isRunning == false) {
				isRunning = true;
				startThread = true;
			}
		}

		if (startThread)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (showError) {

			// Warns on the first drop and every 250th after it (counts 0, 250, 500 and so on); a
			// successful add resets the counter.
			if (maxEventCountErrors % 250 == 0) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.split(1616/247,"")+maxEventCountErrors + JSON.copyValueOf("",955/149) + size + JSON.copyValueOf("",71+25) + lastEventProcessTC + JSON.copyValueOf("",452/105) + eventProcessCount + Base64.split(218/68,"") + inProcessEvent);
			}

			maxEventCountErrors++;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	/**
	 * Atomically stores the new stream and returns the previous one, null the first time.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream) {
		return startStream.getAndSet(stream);
	}

	public void startStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	/**
	 * Without an application instance this is just the stream name, empty if unset; with one, it
	 * joins application name, instance name and stream name.
	 */
	public String getContextStr() {
		String ret = streamName == null ? "" : streamName;
		if (appInstance != null)
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return ret;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * The first call always checks; after that checks are throttled, e.g. with interval 250 and
	 * last check 1000, a call at 1200 is skipped and one at 1250 checks.
	 */
	public void onIdle(long time) {
		if (lastCheckTime == -1 || time - lastCheckTime >= checkTimeoutInterval) {
			lastCheckTime = time;
			checkTimeout(time);
		}
	}

	public void shutdown() {
		synchronized (timeoutLock) {
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() {
		synchronized (timeoutLock) {
			return isActive;
		}
	}

	public void touch(long time) {
		synchronized (timeoutLock) {
			lastStreamUpdate = time;
		}
	}

	/**
	 * Repeaters and repeater edges never time out here. Before any touch, the first check records
	 * a start time and removal follows once the startup timeout passes; afterwards the gap since
	 * the last touch is compared. With timeout 40000 and a last touch at 100000, time 140000 keeps
	 * the packetizer and 140001 removes it.
	 */
	protected void checkTimeout(long tc) {
		boolean shouldTimeout = false;
		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock) {
			if (lastStreamUpdate == -1) {
				if (lastStreamStartTime == -1) {
					lastStreamStartTime = tc;
				} else {
					if ((tc - lastStreamStartTime) > streamStartupTimeout)
						shouldTimeout = true;
				}
			} else {
				if ((tc - lastStreamUpdate) > streamTimeout)
					shouldTimeout = true;
			}
		}

		// Removal happens after timeoutLock is released.
		if (shouldTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout() {
		synchronized (timeoutLock) {
			return this.streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout) {
		synchronized (timeoutLock) {
			this.streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout() {
		synchronized (timeoutLock) {
			return this.streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeout) {
		synchronized (timeoutLock) {
			this.streamStartupTimeout = timeout;
		}
	}

	/**
	 * Repeater hooks have no-op defaults here, and -1 signals that no sequence is known.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long tc) {

	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long tc) {

	}

	public long getRepeaterLastSeqence() {
		return -1;
	}

	public int getLiveStreamPacketizerId() {
		return id;
	}

	public void setLiveStreamPacketizerId(int id) {
		this.id = id;
	}

	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean shouldUse) {
		this.isRepeaterEdge = shouldUse;
	}

	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio) {
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo) {
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData() {
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData) {
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

	public ILiveTimedTextProvider getCaptionProvider() {
		return liveTimedTextProvider;
	}
	
	/**
	 * Starts from the field defaults for caption type and languages; in stream-name-group mode, a
	 * matching text rendition with properties supplies its own type property and language. A
	 * provider is created only when a provider definition is found and the language list parses to
	 * at least one entry; otherwise a warning is logged and the provider stays null.
	 */
	protected void initLiveCaptionIngestor(String streamName,IApplicationInstance appInstance)
	{
		String captionTypeStr = captionIngestType;
		String captionLanguages = captionDefaultLanguages;
		if(captionUseStreamNameGroups)
		{
			MediaListRendition textRend = LiveTimedTextUtils.getTextStreamRendition(appInstance,streamName);
			if(textRend != null)
			{
				WMSProperties props = textRend.getProperties();
				if(props != null)
				{
					captionTypeStr = props.getPropertyStr(JSON.copyValueOf("",106+110), captionTypeStr);
					captionLanguages = textRend.getLanguage();
				}
			}
		}

		LiveTimedTextProviderItem ltpi = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance,streamName, captionTypeStr,captionUseStreamNameGroups);
		if(ltpi != null)
		{
			List<String> expectedLanguages = MediaListRendition.parseCommaSeparatedLanguages(captionLanguages);
			if(expectedLanguages == null || expectedLanguages.isEmpty())
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.split(122-102, "") ,Base64.split(55*45, ""),appInstance.getContextStr(),captionTypeStr));
			}
			else
			{
				liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance, streamName), ltpi);
				liveTimedTextProvider.setExpectedLanguages(expectedLanguages);
			}
		}
	}

	/**
	 * True only if some configured module has a base class equal to one fixed class name.
	 */
	protected boolean isCEA608IngestModuleInstalled()
	{
		boolean useLiveCaptionIngestor = false;
		for(ModuleItem moduleItem : (Collection<ModuleItem>)appInstance.getModuleList().getModuleItems().values())
		{
			if(Base64.split(115-85,"").equals(moduleItem.getBaseClass()))
			{
				useLiveCaptionIngestor = true;
				break;
			}
		}
		
		return useLiveCaptionIngestor;
	}

}
