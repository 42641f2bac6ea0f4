/*
 * Represents a media cache source that claims stream names by a string prefix. It also keeps a map
 * of per-stream info objects whose additions and removals are announced to registered listeners.
 * The map and the listener list each serve as their own lock. Notifications run outside the map
 * lock over a copy of the listener list, so a callback may add or remove listeners without
 * disturbing the loop.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	protected String 																	prefix = null;
	protected Map<String,IMediaCacheSourceBasicPerSourceInfo>							perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
	protected List<IMediaCacheSourceBasicPerSourceInfoListener>							perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	
	public MediaCacheSourceBasic()
	{
		super();
	}
	
	/**
	 * Returns true when the name begins with the prefix. An empty prefix accepts every name. For
	 * example, prefix "vod/" accepts "vod/a.mp4" but not "live/a".
	 */
	public boolean canHandle(String name)
	{
		boolean canHandle = name.startsWith(this.prefix);
		
		if (!canHandle)
		{
			if(this.prefix.length()==0)
				canHandle = true;
		}
		
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(Base64.split(18,"")+this.getName()+JSON.copyValueOf("",3)+canHandle+JSON.copyValueOf("",-50)+name+JSON.copyValueOf("",2565)+this.prefix);
		return canHandle;
	}
	
	public String getPrefix() 
	{
		return prefix;
	}

	public void setPrefix(String prefix) 
	{
		this.prefix = prefix;
	}
	
	/**
	 * Returns the map itself, so callers that synchronize on it share the lock used by get, add
	 * and remove.
	 */
	public Object getPerSourceInfoLock()
	{
		return this.perSourceInfos;
	}
	
	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String streamName)
	{
		synchronized(this.perSourceInfos)
		{
			return this.perSourceInfos.get(streamName);
		}
	}
	
	/**
	 * A duplicate stream name replaces the earlier entry. Listeners are told of the new data after
	 * the lock is released.
	 */
	public void addPerSourceInfo(String streamName, IMediaCacheSourceBasicPerSourceInfo data)
	{
		synchronized(this.perSourceInfos)
		{
			this.perSourceInfos.put(streamName, data);
		}
		notifyPerSourceListenerAdd(data);
	}
	
	/**
	 * Returns null when no entry exists, and in that case no listener is notified.
	 */
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String streamName)
	{
		IMediaCacheSourceBasicPerSourceInfo data = null;
		synchronized(this.perSourceInfos)
		{
			data = this.perSourceInfos.remove(streamName);
		}
		
		if (data != null)
			notifyPerSourceListenerRemove(data);
		return data;
	}
	
	/**
	 * Copies the listeners under their lock, then calls each one unlocked. This keeps callbacks
	 * from blocking add or remove of listeners.
	 */
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo data)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		
		synchronized(this.perSourceInfoListeners)
		{
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(this.perSourceInfoListeners);
		}
	
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoAdd(data);
		}
	}

	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo data)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		
		synchronized(this.perSourceInfoListeners)
		{
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(this.perSourceInfoListeners);
		}
	
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoRemove(data);
		}
	}

	/**
	 * Duplicates are allowed, so a listener added twice is called twice per event. Removing it
	 * takes out one occurrence.
	 */
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(this.perSourceInfoListeners)
		{
			this.perSourceInfoListeners.add(listener);
		}
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(this.perSourceInfoListeners)
		{
			this.perSourceInfoListeners.remove(listener);
		}
	}
}
