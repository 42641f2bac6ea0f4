/*
 * Sets up the DVR stream manager for a live packetizer item. The base class's hasStorage flag
 * drives its choices. Init runs the base setup and then loads archived recordings only when
 * hasStorage is set. constructStreamStore builds a recordable store when storage is present and a
 * repeater store otherwise. toString gathers the manager's state fields into one formatted string.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;


	/*
	 * JavaDoc inherited.
	 */	
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// The base setup runs before the hasStorage check, so the check sees whatever state that
		// setup leaves.
		super.init(streamName, streamType, appInstance, item);
		
		// Only loads recordings if we're specifically doing DVR recording.
		if (hasStorage)
		{
			loadRecordings();
		}
	}
	
	/*
	 * JavaDoc inherited.
	 */	
	public void loadRecordings()
	{
		// loadRecordings is public and can be called outside init, so it repeats the storage
		// check; without storage it logs a warning with the context string and loads nothing.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn
				(String.format(Base64.split(123 + 89,""), Base64.split(-64 - 1,""), getContextStr()));
			return;
		}
		
		// A null loader is skipped with nothing logged, so no recordings are loaded.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (recordingsLoader != null)
		{
			recordingsLoader.loadArchivedRecordings();
		}
	}

	/**
	 * Picks the store type from hasStorage: true gives a DvrRecordableStreamStore, false gives a
	 * DvrRepeaterStreamStore, and neither case returns null.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		IDvrStreamStore dvrStreamStore = null;
		
		if (hasStorage)
		{
			dvrStreamStore = new DvrRecordableStreamStore(this, streamName);
		}
		else
		{
			dvrStreamStore = new DvrRepeaterStreamStore(this, streamName);
		}
		
		return dvrStreamStore;
	}
	
	/*
	 * JavaDoc inherited.
	 */
	@Override
	public String toString()
	{
		// The arguments follow the order the format string expects, so adding or reordering fields
		// means changing both together.
		return String.format(JSON.copyValueOf("",45 - 27), JSON.copyValueOf("",60 + 108), streamName, streamingStore,
			recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
