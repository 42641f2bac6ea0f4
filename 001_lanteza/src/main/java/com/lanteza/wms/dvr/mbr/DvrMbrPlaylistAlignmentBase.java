package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	/** The Constant loggerClass. */
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	
	/** The minimum packet time gap size. */
	protected int minimumPacketTimeGapSize = 100;

	/** The minimum utc time gap size. */
	protected int minimumUtcTimeGapSize = 750;
	
	/** The stream map. */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();

	/** The sorted map. */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	/** The ordered stores. */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	/** The alignment type. */
	protected int alignmentType = 9;
	
	/** The time scale. */
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	/** The id. */
	protected String id;
	
	/** The debug id. */
	protected String debugId;
	
	/** The do debug. */
	protected boolean doDebug = false;
	
	/** The do alignment resolution debug. */
	protected boolean doAlignmentResolutionDebug = false;
	
	/** The properties. */
	protected WMSProperties properties = new WMSProperties();	

	/**
	 * Instantiates a new dvr playlist alignment implementation.
	 *
	 * @param bitRates the bit rates
	 * @param stores The IDvrStreamStore instances in the same order as the bitRates
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// bitRates and stores are in the same order
		int i = 0;
		for (Long bitRate : bitRates)
			orderedStores.put(bitRate, stores.get(i++));
		
		this.id = DvrMbrAlignmentManager.getInstance().determineId(this.orderedStores.values());
		this.debugId = DvrMbrAlignmentManager.getInstance().determineShortId(this.orderedStores.values());
		
		// listen for changes to the recordings we're managing
		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		// copy the dvr properties to our own properties
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			properties.putAll(dvrProperties);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.copyValueOf("", 3 * 31), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.split(88 - 11, ""), minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.copyValueOf("", -44 - 9), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.split(50 - 10, ""), doDebug);
        if (properties.getPropertyBoolean(Base64.split(82 + 34, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores); 
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getProperties()
	 */
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#add(com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry)
	 */
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#get(java.lang.String)
	 */
	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#size()
	 */
	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * Gets the alignments before.
	 *
	 * @param store the store
	 * @return the alignments before
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();

		for (DvrPlaylistAlignmentEntry curStoreAlignment : this.sortedMap.values())
		{
			if (curStoreAlignment.getStreamName().equals(store.getStreamName()))
				break;

			alignments.add(curStoreAlignment);
		}
		return alignments;
	}

	/**
	 * Gets the alignments after.
	 *
	 * @param store the store
	 * @return the alignments after
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{

		boolean afterStore = false;
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry curStoreAlignment : this.sortedMap.values())
		{
			if (curStoreAlignment.getStreamName().equals(store.getStreamName()))
			{
				afterStore = true;
				continue;
			}

			if (afterStore)
				alignments.add(curStoreAlignment);

		}
		return alignments;
	}

	/**
	 * Given a chunk of media via its store and index, get the recomputed playlist index.
	 *
	 * @param store -- the store to get the index for
	 * @param storeIndex -- the index in the store
	 * @return the playlist index
	 */
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
	{
		// this is all to make the logging round out saying give me the index for this
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(1156 / 225, ""), store.getStreamName(), storeIndex));

				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 23 - -64) + entry);
				}
			}
		}

		// go find the chunk given the store and index
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry == null)
			return -1;
		return entry.getPlaylistIndex(storeIndex);
	}

	/**
	 * Gets the aligned entry by index.
	 *
	 * @param store the store
	 * @param index the index
	 * @return the aligned entry by index
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		// this is all to make the logging round out saying give me the entry for this index
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(75 + 117, ""), debugId, store.getStreamName(), index));

				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(15 * 25, "") + entry);
				}
			}
		}

		// go find the chunk given the store and index
		
		// Check to see that the index exists in at least one alignment index
		recalculateIfIndexMissing(index);
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		long resolvedIndex = index;
		long resolvedDelta = 0;
		IDvrStreamStore resolvedStore = null;
		boolean lookForAlternative = false;

		if (entry != null)
		{
			lookForAlternative = entry.hasAlternative(index);

			if (!lookForAlternative)
			{
				resolvedIndex = entry.getStoreIndex(index);
				resolvedDelta = entry.getStoreDelta(index);
				resolvedStore = store;
				
				// check to see if the chunk is recorded in the current media stream
				if (resolvedIndex >= 0)
				{
					DvrManifestEntry recordedEntry = resolvedStore.getRecordedEntryByIndex(this.alignmentType, (int)resolvedIndex);
					if (recordedEntry == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 16 - -32), index, store.getStreamName(), resolvedIndex));

						// alignment correction pending -- mark that we need an alternative
						// and reset the resolvedXXX params.		
						lookForAlternative = true;
						
						// reset the aligned entry params
						resolvedIndex = -1;
						resolvedDelta = 0;
						resolvedStore = null;

						recalculateAlignment(false);
					}
				}
			}
			
			if (lookForAlternative)
			{
				DvrPlaylistAlignmentEntry altEntry = findAlternativeEntry(store, index);

				// see if we found it.. if so, lookup how to find the index based on that entry
				if (altEntry != null)
				{
					resolvedStore = altEntry.getStore();
					resolvedIndex = altEntry.getStoreIndex(index);
					resolvedDelta = altEntry.getStoreDelta(index);
					DvrManifestEntry recordedEntry = resolvedStore.getRecordedEntryByIndex(this.alignmentType, (int)resolvedIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(-51 - 8, ""), index, resolvedStore, resolvedIndex, resolvedDelta, recordedEntry));
						
					// make sure we actually found something
					if (recordedEntry == null)
					{
						// TODO What happens if this returns null?
						resolvedStore = null;
						resolvedIndex = -1;
						resolvedDelta = 0;
					}
				}
				else
				{
					// in this case, I couldn't find chunk to use -- set to null..
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 49 * 43), store, index));
				}
			}
		}

		// return this entry
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, index, resolvedStore, resolvedIndex, resolvedDelta);

		if (this.doAlignmentResolutionDebug || this.doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(19 * 41, ""), store.getStreamName(), index, alignedEntry));

		return alignedEntry;
	}

	/**
	 * Gets the aligned entry by time.
	 *
	 * @param store the store
	 * @param timestamp the timestamp
	 * @return the aligned entry by time
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long timestamp)
	{
		// this is all to make the logging round out saying give me the entry for this timestamp
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(-51 - 16, ""), store.getStreamName(), timestamp));

				for (DvrPlaylistAlignmentEntry entry : this.sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 75 + 104) + entry);
				}
			}
		}		
		
		IDvrStreamStore resolvedStore = null;
		long resolvedIndex = -1;
		long resolvedTimestamp = timestamp;
		
		recalculateHighwater();

		// go find the chunk given the store and timestamp		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		boolean lookForAlternative = false;
		
		if (entry != null)
		{
			lookForAlternative = entry.hasAlternativeByTime(timestamp);
			
			if (!lookForAlternative)
			{
				resolvedTimestamp = entry.getStoreAdjustedTime(timestamp);
				
				// get the entry by time on the current media stream 
				DvrManifestEntry recordedEntry = store.getRecordedEntryByTime(this.alignmentType, resolvedTimestamp);
				if (recordedEntry == null)
				{
					long closestTimestamp = store.getClosestStartTime(this.alignmentType, resolvedTimestamp);
					recordedEntry = store.getRecordedEntryByTime(this.alignmentType, closestTimestamp);
				}
				
				if (recordedEntry != null)
				{
					resolvedIndex = recordedEntry.getIndex();
					resolvedStore = store;
				}
				else if (recordedEntry == null)
				{					
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(-24 - 21, ""), timestamp, store.getStreamName(), resolvedTimestamp));

					// alignment correction pending -- mark that we need an alternative
					// and reset the resolvedXXX params.		
					lookForAlternative = true;
					
					recalculateAlignment(false);

					resolvedStore = null;
					resolvedIndex = -1;
				}
			}

			if (lookForAlternative)
			{			
				DvrPlaylistAlignmentEntry altEntry = findAlternativeEntryByTime(store, timestamp);
				
				// see if we found it.. if so, lookup how to find the index based on that entry
				if (altEntry != null)
				{
					resolvedTimestamp = altEntry.getStoreAdjustedTime(timestamp);
					resolvedStore = altEntry.getStore();
					DvrManifestEntry recordedEntry = resolvedStore.getRecordedEntryByTime(this.alignmentType, resolvedTimestamp);
					
					// make sure the alt entry returned something
					if (recordedEntry != null)
					{
						resolvedIndex = recordedEntry.getIndex();
					}
					else
					{
						// otherwise it's probably -- TODO huge time gap.. so reset
						resolvedStore = null;
						resolvedIndex = -1;
					}

					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(41 - -19, ""), timestamp, resolvedStore, resolvedTimestamp, recordedEntry));
				}
				else
				{
					// in this case, I couldn't find chunk to use -- just ignore
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 7 * 35), store, timestamp));
				}
			}		
		}

		// return this entry
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, timestamp, resolvedStore, resolvedIndex, timestamp - resolvedTimestamp);
		
		if (this.doAlignmentResolutionDebug || this.doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(5 + 13, ""), store.getStreamName(), timestamp, alignedEntry));
		
		return alignedEntry;
	}
	
	/**
	 * Log stream manifest.
	 *
	 * @param store the store
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			// Log the manifest
			DvrManifestEntry start,stop;
			DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);				
			start = manifestChannel.getFirstEntry();
			stop = manifestChannel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(78 - 55, ""), store.getStreamName(), start.getIndex(), stop.getIndex(), start, stop));
		}
	}
	
	/**
	 * Recalculate whenever an index is not found.
	 *
	 * @param aegIndex the aeg index
	 */
	private final void recalculateIfIndexMissing(long aegIndex)
	{
		boolean recalculate = false;

		// make a copy of the ordered list.. 
		DvrPlaylistAlignmentEntry[] orderedStores;
		synchronized (this)
		{
			orderedStores = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		// only do this if more than one -- otherwise an index won't exist 
		// in the second one, since it won't have one and this would be pointless.
		if (orderedStores.length > 1)
		{		
			for (DvrPlaylistAlignmentEntry store : orderedStores)
			{
				long startingIndex = store.getLastPlaylistIndex();
				
				// if the index is past this store's last playlist index
				// and the store doesn't have an entry there, recalculate.
				if (aegIndex > startingIndex)
				{
					// check to see if this store has our index
					if (!store.hasEntry(aegIndex))
					{
						recalculate = true;
						break;
					}
				}
			}
		}

		if (recalculate)
		{
			recalculateAlignment(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#recalculateHighwater()
	 */
	@Override
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
		{
			recalculateAlignment(true);
		}
		else if (needsRecalculated())
		{
			recalculateAlignment(false);
		}
	}

	/**
	 * Recalculates the alignment.
	 *
	 * @param fullRebuild whether to rebuild the alignment completely
	 */
	public abstract void recalculateAlignment(boolean fullRebuild);

	/**
	 * Checks whether the alignment needs to be recalculated.
	 *
	 * @return true if a recalculation is needed
	 */
	public boolean needsRecalculated()
	{
		boolean endedOnGap = false;
		boolean hasEntryDelta = false;
		
		// make a copy of the ordered list.. 
		DvrPlaylistAlignmentEntry[] orderedStores;
		synchronized (this)
		{
			orderedStores = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			
			if (orderedStores.length <= 1)
				return false;
		}
		
		for (int i = 0; i < orderedStores.length; i++)
		{
			DvrPlaylistAlignmentEntry store = orderedStores[i];
			
			if (store.endedOnGap())
			{
				endedOnGap = true;
			}

			long lowDelta = store.getDeltaSinceLastAlignment(alignmentType);
			
			if (Math.abs(lowDelta) > 500)
			{
				hasEntryDelta = true;
			}
			
			if (endedOnGap && hasEntryDelta)
			{
				return true;
			}
	
			// that's as good a guess as any to determine if this needs recalculation.
			for (int j = i+1; j < orderedStores.length; j++)
			{
				DvrPlaylistAlignmentEntry other = orderedStores[j];
				
				// if the deltas are different by more than 100ms, then we need to recalculate				
				long delta = Math.abs(lowDelta - other.getDeltaSinceLastAlignment(alignmentType));
				if (delta > 100)
				{
					return true;
				}
			}			
		}
		
		return false;
	}

	/**
	 * Checks whether the alignment needs to be rebuilt completely.
	 *
	 * @return true if a full rebuild is needed
	 */
	public boolean needsFullRebuild()
	{
		// make a copy of the ordered list.. 
		DvrPlaylistAlignmentEntry[] orderedStores;
		synchronized (this)
		{
			orderedStores = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			
			if (orderedStores.length < 1)
				return false;
			
			if (orderedStores.length == 1)
			{
				if (orderedStores[0].getStoreItems().isEmpty())
					return true;
				else
					return false;
			}			
		}
				
		// See if any of the last alignment points is missing from the underlying manifest
		for (DvrPlaylistAlignmentEntry curEntry : orderedStores)
		{
			long lastIndex = curEntry.getLastAlignmentStoreIndex();
			try
			{
				if (curEntry.getStore().getManifest().getManifestChannel(this.alignmentType).getRecordedEntryByIndex((int)lastIndex) == null)
					return true;
			}
			catch (Exception e)
			{		
			}
		}
		
		return false;
	}	
	
	/**
	 * Find alternative entry.
	 *
	 * @param store the store
	 * @param playlistIndex the playlist index
	 * @return the dvr playlist alignment entry
	 */
	private final DvrPlaylistAlignmentEntry findAlternativeEntry(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry altEntry = null;
		
		// find the entries with lower bitrates
		List<DvrPlaylistAlignmentEntry> lowerStores = getAlignmentsBefore(store);

		// there should be a lower one at least
		if (!lowerStores.isEmpty())
		{
			// reverse it -- we want to go to the highest lower one first
			Collections.reverse(lowerStores);

			// find the first that it's in
			altEntry = findEntryByIndex(playlistIndex, lowerStores);
		}
		
		if (altEntry == null)
		{
			// find the entries with higher bitrates
			List<DvrPlaylistAlignmentEntry> higherStores = getAlignmentsAfter(store);
			
			// there should be a higher one at least
			if (!higherStores.isEmpty())
			{	
				// find the first that it's in
				altEntry = findEntryByIndex(playlistIndex, higherStores);
			}
		}
		
		return altEntry;
	}
	
	/**
	 * Find alternative entry by time.
	 *
	 * @param store the store
	 * @param timestamp the timestamp
	 * @return the dvr playlist alignment entry
	 */
	private final DvrPlaylistAlignmentEntry findAlternativeEntryByTime(IDvrStreamStore store, long timestamp)
	{
		DvrPlaylistAlignmentEntry altEntry = null;
		
		// find the entries with lower bitrates
		List<DvrPlaylistAlignmentEntry> lowerStores = getAlignmentsBefore(store);

		// there should be a lower one at least
		if (!lowerStores.isEmpty())
		{
			// reverse it -- we want to go to the highest lower one first
			Collections.reverse(lowerStores);

			// find the first that it's in
			altEntry = findEntryByTime(timestamp, lowerStores);
		}
		
		if (altEntry == null)
		{
			// find the entries with higher bitrates
			List<DvrPlaylistAlignmentEntry> higherStores = getAlignmentsAfter(store);
			
			// there should be a higher one at least
			if (!higherStores.isEmpty())
			{	
				// find the first that it's in
				altEntry = findEntryByTime(timestamp, higherStores);
			}
		}
		
		return altEntry;
	}

	/**
	 * Find entry by time.
	 *
	 * @param timestamp the timestamp
	 * @param entries the entries
	 * @return the dvr playlist alignment entry
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long timestamp, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry altEntry = null;
		for (DvrPlaylistAlignmentEntry nextEntry : entries)
		{
			if (nextEntry.hasEntryByTime(timestamp))
			{
				altEntry = nextEntry;
				break;
			}
		}
		return altEntry;
	}
	
	/**
	 * Find entry by index.
	 *
	 * @param index the index
	 * @param entries the entries
	 * @return the dvr playlist alignment entry
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry altEntry = null;
		for (DvrPlaylistAlignmentEntry nextEntry : entries)
		{
			if (nextEntry.hasEntry(index))
			{
				altEntry = nextEntry;
				break;
			}
		}
		return altEntry;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getId()
	 */
	@Override
	public String getId()
	{
		return this.id;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getDebugId()
	 */
	@Override
	public String getDebugId()
	{
		return this.debugId;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getAlignmentType()
	 */
	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getBitRates()
	 */
	@Override
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getLowerBitRates(java.lang.Long)
	 */
	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> lowerBitRates = orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> sortedRates = new TreeSet<Long>();
		sortedRates.addAll(lowerBitRates);
		return sortedRates;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getHigherBitRates(java.lang.Long)
	 */
	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> highRates = orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> sortedRates = new TreeSet<Long>();
		sortedRates.addAll(highRates);
		
		// remove the one we passed in
		sortedRates.remove(bitRate);

		// return the rest
		return sortedRates;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getStore(java.lang.Long)
	 */
	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getAlignmentByBitrate(java.lang.Long)
	 */
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getTimeScale()
	 */
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	/**
	 * Sets the time scale.
	 *
	 * @param timeScale the new time scale
	 */
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment#getMinimumGapSize()
	 */
	@Override
	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#timeReset(com.lanteza.wms.dvr.IDvrStreamStore, long, long, com.lanteza.wms.dvr.TimeMapRecord)
	 */
	@Override
	public void timeReset(IDvrStreamStore stream, long oldTimestamp, long newTimestamp, TimeMapRecord tmr)
	{
		// sync timestamps after a time reset
		recalculateHighwater();
	}		
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingStopped(com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	@Override
	public void recordingStopped(IDvrStreamStore dvrRecorder)
	{
	}	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingStarted(com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	@Override
	public void recordingStarted(IDvrStreamStore dvrRecorder)
	{
	}	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingResumed(com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	@Override
	public void recordingResumed(IDvrStreamStore dvrRecorder)
	{
	}	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingReset(com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	@Override
	public void recordingReset(IDvrStreamStore dvrRecorder)
	{
	}	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingPaused(com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	@Override
	public void recordingPaused(IDvrStreamStore dvrRecorder)
	{
	}
	
}
