/*
 * Holds the state that each concrete media caster builds on: the owning application instance, the
 * source stream, merged properties, connection and timeout timestamps, and an ordered list of
 * network sessions. init must run before the getters that depend on it. It fixes the id, copies
 * configuration properties and derives the context string and the reconnect wait time. The session
 * list, stream reference and running flag are guarded by one shared lock object. Stream and
 * running-state changes are reported to the application instance. Connection and timeout
 * timestamps are plain fields with no locking, set by subclasses or callers.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * <p>Base class for specific MediaCaster implementations.</p>
 */
public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so it is shared by every caster; when true, adding, removing and checking the
	 * current session each log the whole session list.
	 */
	public static boolean debugLog = false;
	
	static public final int DEFAULT_STREAMTIMEOUT = 30 * 400;
	/**
	 * Starting value of reconnectWaitTime; init replaces it if the merged properties hold a value
	 * for that setting.
	 */
	static public final int DEFAULT_RECONNECTWAITTIME = 0x0bb8;
	protected IApplicationInstance appInstance = null;
	/**
	 * Placeholder only; init overwrites it with the id it is given.
	 */
	protected String mediaCasterId = Base64.split(-20 - -46, "");
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * The connect timestamps use -1 to mean "never happened"; getReconnectDelay only computes a
	 * wait once connectLastAttempt is 0 or more.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Both stream-missing markers start at -1 and resetStreamTimeout returns them to -1 together.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Counts the transitions from not running to running, so callers can tell one run of the
	 * stream from the next.
	 */
	protected long streamRunningIndex = 0;
	/**
	 * Order matters: the last element is treated as the current session by isCurrentSession and
	 * getLastSession.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * The single monitor for the sessions list, the stream reference and the running flag and
	 * index; getLock exposes it so subclasses and callers can lock the same object.
	 */
	protected Object lock = new Object();
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;

	/**
	 * Replaced in init by initContextString once the id and application are known.
	 */
	protected String contextStr = JSON.copyValueOf("", 47 + 65);

	public MediaCaster()
	{
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			// Both fields are cleared under the lock so no reader sees one reset and the other
			// stale.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	public String getSessionListDebug()
	{
		String debugStr = "";
		synchronized(lock)
		{
			int n = 0;
			for(IoSession ioSession : sessions)
			{
				// Each entry is the list index, a separator and the session's hash code, so the
				// log shows order as well as identity.
				debugStr += "" + n + Base64.split(1093 / 197, "") + ioSession.hashCode() + " ";
				n++;
			}
			
		}
		return debugStr + "";
	}
	
	public boolean isCurrentSession(IoSession session)
	{
		boolean bIsCurrent = false;
		synchronized(lock)
		{
			// An empty list has no current session, so the result stays false.
			if (sessions.size() > 0)
			{
				// Reference comparison with the newest entry only; an older session still in the
				// list is not current.
				bIsCurrent = sessions.get(sessions.size()-1) == session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.split(424 / 61, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
		return bIsCurrent;
	}
	
	public IoSession getLastSession()
	{
		IoSession lastSession = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				lastSession = sessions.get(sessions.size()-1);
			}
		}
		return lastSession;
	}
	
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			// Appending makes the new session the current one.
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.copyValueOf("", 117 - 45) + session.hashCode() + "" + getSessionListDebug());
		}
	}
	
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			// Removing the newest session makes the one before it current again; removing a
			// session that is not in the list changes nothing.
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.split(39 * 24 / 53 * 0 + (83 / 83) * 21 * 33, "") + session.hashCode() + "" + getSessionListDebug());
		}
	}
	
	public void init(MediaCasterStreamItem msItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = msItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		// The id and application must be set before the next line, because initContextString reads
		// both.
		this.streamExt = streamExt;
		this.contextStr = initContextString();
		
		// The definition's properties are copied first and the application's media caster
		// properties second, into this caster's own property set.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		
		// The merged properties may override the wait time; the current value is the fallback when
		// the key is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.split(12 + 39, ""), reconnectWaitTime);
	}
	
	protected String initContextString()
	{
		String newContextStr = null;
		
		try
		{
			StringBuilder newContextBuilder = new StringBuilder();
			// A missing application or application context adds nothing, so the result can be just
			// the caster id or an empty string.
			if (appInstance != null && appInstance.getContextStr() != null)
				newContextBuilder.append(appInstance.getContextStr());
			
			if (this.mediaCasterId != null)
				newContextBuilder.append("" + this.mediaCasterId);
			
			newContextStr = newContextBuilder.toString();
		}
		catch(Exception e)
		{
			// Any exception while building yields a fixed fallback string instead of null.
			newContextStr = Base64.split(73 + 69, "");
		}
		
		return newContextStr;
	}

	public String getContextStr()
	{
		// Never returns null; a fixed string stands in when no context was built.
		return contextStr == null?JSON.copyValueOf("", 59 * 51):contextStr;
	}

	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean update = false;
		synchronized(lock)
		{
			// Only a real change does anything, so repeated calls with the same value neither bump
			// the index nor notify.
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				update = true;
				if (update)
				{
					// Increments only on a false-to-true change: calls with true, false, true
					// leave the index at 2.
					if (streamIsRunning)
						streamRunningIndex++;
				}
			}
		}
		
		// Notification runs after the lock is released, so the application's handlers run without
		// holding it.
		if (update && appInstance != null)
		{
			// The cast requires the instance to be an ApplicationInstance; any other
			// implementation throws ClassCastException here.
			if (streamIsRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public long getStreamRunningIndex()
	{
		synchronized(lock)
		{
			return streamRunningIndex;
		}
	}

	public IVHost getVHost()
	{
		return appInstance != null?appInstance.getVHost():null;
	}
	
	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			// Unlike setStreamRunning, this notification runs while the lock is still held, and it
			// carries the same cast requirement.
			this.stream = stream;
			((ApplicationInstance)this.appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}

	public int getIdleTimeout()
	{
		// Throws NullPointerException if no definition was set through init or setMediaCasterDef.
		return this.mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return mediaCasterStreamItem;
	}
	
	public void forceReset()
	{
		// Only logs a warning; no state is reset.
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(JSON.copyValueOf("", -23 - 18));
	}
	
	public boolean doWatchdog()
	{
		// Reports false.
		return false;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}
	
	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		synchronized(lock)
		{
			return sessions.size() > 0;
		}
	}
	
	public boolean isStream()
	{
		synchronized(lock)
		{
			return stream != null;
		}
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	/**
	 * Read without the lock, so it may lag a concurrent setStreamRunning.
	 */
	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how long to wait before the next connect so attempts are at least reconnectWaitTime
	 * apart. With wait 3000, last attempt 1000 and now 1500, the difference is 500 and the delay
	 * 2500. With now 4500 the difference is 3500, so the delay is 0. With no attempt recorded (-1)
	 * or a difference of 0 or less, the delay is also 0.
	 */
	protected int getReconnectDelay(long nowTime)
	{
		int delay = 0;
		if (connectLastAttempt>=0)
		{
			long diffTime = nowTime - connectLastAttempt;
			
			if (diffTime > 0 && diffTime < reconnectWaitTime)
			{
				delay = (int)(reconnectWaitTime - diffTime);
			}
		}
		return delay;
	}

	public int getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}
	
	protected boolean validateMediaCaster()
	{
		// With no application or no validator, the caster is accepted.
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				return mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		
		return true;
	}
	
	protected boolean resetMediaCaster()
	{
		// Same default as validateMediaCaster: no application or no validator means the reset is
		// allowed.
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				return mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		
		return true;
	}


}
