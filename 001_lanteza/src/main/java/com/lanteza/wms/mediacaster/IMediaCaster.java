/*
 * Contract of a media caster as MediaCasterStreamItem drives it: the item registers and
 * unregisters players on it, resets it, runs its watchdog and shuts it down. The caster also
 * carries IoSession hooks, its stream and application instance, its definition and timing
 * settings.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public Object getLock();
	public String getSessionListDebug();
	public void addSession(IoSession session);
	public void removeSession(IoSession session);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	/**
	 * MediaCasterStreamItem passes false here when its watchdog stops the item, and when a caster
	 * was created after the item had already been invalidated.
	 */
	public void shutdown(boolean newMediaStream);
	public void init(MediaCasterStreamItem msItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public String getContextStr();
	public void setStreamRunning(boolean streamIsRunning);
	public long getStreamRunningIndex();
	public IVHost getVHost();
	public String getMediaCasterId();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public int getIdleTimeout();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();
	/**
	 * When this returns true, MediaCasterStreamItem.doWatchdog shuts the item down even while
	 * players or locks remain.
	 */
	public boolean doWatchdog();
	public WMSProperties getProperties();
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public boolean isStream();
	public void setConnectLastSuccess(long connectLastSuccess);
	public boolean isStreamIsRunning();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
}
