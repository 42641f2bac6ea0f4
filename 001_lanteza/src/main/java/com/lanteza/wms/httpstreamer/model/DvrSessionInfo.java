/*
 * Holds the DVR playback state of one session for an application instance and a DVR manager id.
 * That state is the current playlist request and alignment id, a first chunk index, and a cache
 * that maps base stream names to versioned stream names. Callers can fill the cache with
 * putStreamVersionMapping. getStreamVersionName can also fill it on a miss: it asks the DVR stream
 * manager for its default streaming store and records that store's stream name.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	/**
	 * Keys are base stream names and values are versioned names. The constructor copies the
	 * caller's entries, so later changes to the caller's map do not reach this one.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	private String managerId = null;
	private long firstChunkIndex = 0;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String managerId)
	{
		this(appInstance, managerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String managerId, Map<String, String> streamVersionMapping)
	{
		this(appInstance, managerId, streamVersionMapping, null, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String managerId, Map<String, String> streamVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.managerId = managerId;
		// A null mapping leaves the cache empty, and lookups then rely on the stream manager.
		if (streamVersionMapping != null)
			baseToVersionMapping.putAll(streamVersionMapping);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}
	
	/**
	 * Searches values, not keys, so it tells whether any base name maps to this versioned name.
	 * The cost grows with the size of the map.
	 */
	public boolean hasStreamVersion(String value)
	{
		return (baseToVersionMapping.containsValue(value));
	}

	public String getDvrManagerId()
	{
		return managerId;
	}
	
	public void putStreamVersionMapping(String baseName, String versionName)
	{
		baseToVersionMapping.put(baseName, versionName);
	}
	
	public String getStreamVersionName(String baseName, boolean lookup)
	{
		String versionName = baseToVersionMapping.get(baseName);
		// With lookup false, or when an entry already exists, only the cached value is returned,
		// which may be null. On a miss with lookup true the store's name is cached, so later calls
		// skip the manager query. If no manager or store is found, null is returned and nothing is
		// cached.
		if (lookup && versionName == null)
		{
			IDvrStreamStore streamStore = findStreamStore(baseName);
			if (streamStore != null)
			{
				versionName = streamStore.getStreamName();
				putStreamVersionMapping(baseName, versionName);
			}
		}
		return versionName;
	}
	
	private final IDvrStreamStore findStreamStore(String streamName)
	{
		// Returns null when no manager exists for this manager id and stream name, so callers
		// never reach a store.
		IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerId, streamName, false);
		if (dvrManager == null)
			return null;
		
		return dvrManager.getDefaultStreamingStore();
	}
	
	public void setFirstChunkIndex(long firstChunkIndex)
	{
	    this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex()
	{
	    return firstChunkIndex;
	}

	@Override
	public String toString()
	{
		// Arguments are passed in this order: manager id, playlist request, alignment id, mapping,
		// first chunk index.
		return String.format(JSON.copyValueOf("", 52 - 51), managerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
}
