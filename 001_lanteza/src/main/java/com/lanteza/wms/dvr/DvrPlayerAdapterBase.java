/*
 * Serves DVR playback by choosing a stream store, checking whether a requested playlist has
 * entries, and collecting manifest entries for live or recorded requests. Requests are first
 * converted to the DVR timescale with DvrTimeScaleUtils, and entries are then read from the
 * store's manifest. When a session has a multi-bitrate alignment, entries are rebuilt from its
 * aligner items so that indexes and times match across renditions; otherwise they are passed
 * through with their own values. Debug flags come from application-context properties, and the app
 * instance's DVR properties override them. A DVR property chooses the factory-made delegate that
 * builds playlist requests.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Prefix placed in the warning that isPlaylistReady logs when a store has no DVR manager.
	 */
	private static final Object logPrefix = Base64.split(-10-55, "");

	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";

	/**
	 * Fallback values for the isDebug-style lookups below, used when no context or property
	 * overrides them.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	/**
	 * Starts from the field, lets the application-context property replace it, and lets the app
	 * instance's DVR property replace that. For example, with the field false, the context
	 * property true and no DVR property set, the result is true.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean rtn = debug;
		if (appCtx != null)
		{
			rtn = appCtx.getProperties().getPropertyBoolean(Base64.split(7*3, ""), rtn);
			if (appCtx.getAppInstance() != null)
				rtn = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 569/146), rtn);
		}
		return rtn;
	}

	/**
	 * Uses the same three-level override as isDebug, starting from debugDvrShifted; the result
	 * turns on detailed logging in the shifted-entry conversion.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean rtn = debugDvrShifted;
		if (appCtx != null)
		{
			rtn = appCtx.getProperties().getPropertyBoolean(Base64.split(842/220, ""), rtn);
			if (appCtx.getAppInstance() != null)
				rtn = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 145/46), rtn);
		}
		return rtn;
	}

	/**
	 * Uses the same three-level override, starting from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appCtx)
	{
		boolean rtn = debugOnEmptyDvrShifted;
		if (appCtx != null)
		{
			rtn = appCtx.getProperties().getPropertyBoolean(JSON.copyValueOf("", 136/39), rtn);
			if (appCtx.getAppInstance() != null)
				rtn = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 125+88), rtn);
		}
		return rtn;
	}

	/**
	 * Uses the same three-level override, starting from debugDvrDetailsOnRecordDNE; it enables the
	 * extra alignment dump when an alternate store lacks a recorded entry.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appCtx)
	{
		boolean rtn = debugDvrDetailsOnRecordDNE;
		if (appCtx != null)
		{
			rtn = appCtx.getProperties().getPropertyBoolean(JSON.copyValueOf("", 51-(-62)), rtn);
			if (appCtx.getAppInstance() != null)
				rtn = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 35*39), rtn);
		}
		return rtn;
	}
	
	/**
	 * Looks up the store by name only when the name parses to a version above -1. Otherwise, or
	 * when that lookup finds nothing, it falls back to the default streaming store and then to the
	 * highest versioned store. Returns null when the manager is null or no store is found.
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName)
	{
		String versionedStream = null;
		IDvrStreamStore store = null;
		if (dvrManager != null) {
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				store = dvrManager.getStreamStore(streamName);
			if (store == null)
				store = dvrManager.getDefaultStreamingStore();
			if (store == null)
				store = dvrManager.getHighestVersionedStore();
			if (store != null)
				versionedStream = store.getStreamName();
		}
		return versionedStream;
	}
	
	/**
	 * Uses media type 9 unless the store has audio but no video, in which case it uses 8; a store
	 * with neither still uses 9.
	 */
	protected long determineDvrStartTime(long timeMillis, IDvrStreamStore store)
	{
		if (store == null)
			return timeMillis;
		// default to prefer video unless video is not available, then check if audio is available
		int mediaType = 9;
		if (!store.hasVideo() && store.hasAudio())
			mediaType = 8;
		return determineDvrStartTime(mediaType, timeMillis, store);
	}
	
	/**
	 * Returns the manifest's closest start time for the chosen media type; a null store returns
	 * the input time unchanged.
	 */
	protected long determineDvrEndTime(long timeToCheckMillis, IDvrStreamStore store) {
		if (store == null)
			return timeToCheckMillis;
		int mediaType = 9;
		if (!store.hasVideo() && store.hasAudio())
			mediaType = 8;
		long rtn = store.getClosestStartTime(mediaType, timeToCheckMillis);
		return rtn;
	}

	/**
	 * When a positive storage window is set, a time older than the window's start is raised to
	 * that start before snapping to the closest chunk start. For example, a timeValue of 500000
	 * with a 60-second window gives 440000, so a request at 100000 becomes 440000. A window of
	 * zero or less skips the clamp.
	 */
	protected long determineDvrStartTime(int mediaType, long timeToCheckMillis, IDvrStreamStore store)
	{
		if (store == null)
			return timeToCheckMillis;
		int dvrWindow = store.getDvrStorageWindowSeconds();
		if (dvrWindow > 0) {
			long timeValue = store.getPurgeController().getCurrentTime() / 1000;
			long endOfWindowMillis = timeValue - (1000*dvrWindow);
			// Clamps at 0 so that a window longer than the elapsed time cannot produce a negative
			// bound.
			if (endOfWindowMillis < 0)
				endOfWindowMillis = 0;
			if (timeToCheckMillis < endOfWindowMillis)
				timeToCheckMillis = endOfWindowMillis;
		}

		long liveEdgeTime = store.getClosestStartTime(mediaType, timeToCheckMillis);
		return liveEdgeTime;
	}
	
	@Override
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null || !store.isLoaded())
			return false;
		// A loaded store without a manager is logged as a warning and treated as not ready instead
		// of failing later.
		if (store.getDvrManager() == null) {
			final String fmt = String.format(Base64.split(43*23, ""), logPrefix, store);
			WMSLoggerFactory.getLogger(logClass).warn(fmt);
			return false;
		}
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;
		
		// initial request with defaults if necessary, convert to dvr timescale
		if (playlistRequest == null)
			playlistRequest = new DvrPlaylistRequest();
		// The conversion result can be null, so a default request replaces it below; start and end
		// are read from the converted request.
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
		if (dvrPlaylistRequest == null)
			dvrPlaylistRequest = new DvrPlaylistRequest();
		final long playlistStart = dvrPlaylistRequest.getPlaylistStart();
		final long playlistEnd = dvrPlaylistRequest.getPlaylistEnd();

		// audio unless the store has video
		int mediaType = 8;
		if (store.hasVideo())
			mediaType = 9;
		// get the entry list starting with start of requested playlist
		int numberEntries = 0;
		// The live or recorded choice reads the unconverted request, while the start and end times
		// come from the converted one.
		if (playlistRequest.isLiveRequest())
			numberEntries = manifest.getNumberLiveEntries(mediaType, playlistStart);
		else
			numberEntries = manifest.getNumberRecordedEntries(mediaType, playlistStart, playlistEnd);
		return (numberEntries > 0);
	}
	
	/**
	 * Requires every store to be ready and stops at the first that is not; a null or empty list
	 * counts as not ready.
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(storeList))
			return false;
		for(IDvrStreamStore store : storeList) {
			if (!isPlaylistReady(store, playlistRequest))
				return false;
		}
		return true;
	}

	/**
	 * Measures from the first entry's start to the last entry's stop. It needs at least two
	 * entries, so a single entry yields 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> dvrList)
	{
		long rtn = 0;
		if (dvrList != null) {
			int size = dvrList.size();
			if (size > 1)
				rtn = dvrList.get(size-1).stop-dvrList.get(0).start;
		}
		return rtn;
	}
	
	/**
	 * Samples at most five recorded entries from startTime onward.
	 */
	@Override
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTime)
	{
		IDvrManifest manifest = store.getManifest();
		int limit = 5;
		List<DvrManifestEntry> dvrManifestEntryList = manifest.getRecordedEntriesWithLimit(mediaType, startTime, limit);
		return calcBitrate(dvrManifestEntryList);
	}

	/**
	 * Adds up bytes and durations over chunk entries only and returns 8*bytes*1000/duration. For
	 * example, 250000 bytes over a total duration of 2000 gives 1000000. Non-chunk entries are
	 * skipped, and a zero total duration or an empty or null list yields 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> dvrManifestEntryList)
	{
		int rtn = 0;
		if (dvrManifestEntryList != null && !dvrManifestEntryList.isEmpty()) {
			long byteCount = 0;
			long duration = 0;
			for(DvrManifestEntry dvrManifestEntry : dvrManifestEntryList) {
				if (dvrManifestEntry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
					byteCount += chunkEntry.getDvrArtifact().size;
					duration += chunkEntry.getDuration();
				}
			}
			if (duration > 0)
				rtn = (int)(8*byteCount*1000/duration);
		}
		return rtn;
	}

	/**
	 * Prefers type 9 when the store has video and 8 when it has only audio; a store with neither
	 * returns null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean forContinuous)
	{
		if (store == null)
			return null;
		// prefer video
		if (store.hasVideo())
			return getEntries(9, store, playlistRequest, forContinuous);
		if (store.hasAudio())
			return getEntries(8, store, playlistRequest, forContinuous);
		return null;
	}
	
	protected List<DvrManifestEntry> getEntries(int chunkType, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean forContinuous)
	{
		if (store == null)
			return null;
		IDvrManifest manifest = store.getManifest();
		// With no request, all live entries from time 0 are returned, and no timescale conversion
		// is done.
		if (playlistRequest == null) {
			// live chunks only
			List<DvrManifestEntry> liveEntries = manifest.getLiveEntries(chunkType, 0);
			return liveEntries;
		}

		// A live request on a store that is not live falls through to recorded entries.
		boolean isLiveRequest = ((playlistRequest.isLiveRequest()) && (store.isLive()));
		
		// convert request to dvr timescale
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);

		// pick up starttime
		long startTime = dvrPlaylistRequest.getPlaylistStart();
		// For continuous playback the manifest may widen the start, and below the end, to chunk
		// boundaries, so partly covered chunks are included.
		if (forContinuous)
			startTime = manifest.expandStartTime(chunkType, startTime);

		List<DvrManifestEntry> entryList = null;
		if (isLiveRequest)
			entryList = manifest.getLiveEntries(chunkType, startTime);
		else {
			boolean hasEndTime = dvrPlaylistRequest.hasSpecifiedEnd();
			if (hasEndTime) {
				long endTime = dvrPlaylistRequest.getPlaylistEnd();
				if (forContinuous)
					endTime = manifest.expandEndTime(chunkType, endTime);
				entryList = manifest.getRecordedEntries(chunkType, startTime, endTime);
			}
			else
				entryList = manifest.getRecordedEntries(chunkType, startTime); 
		}
		return entryList;
	}

	/**
	 * Returns an empty WMSProperties when the context, app instance or DVR properties are missing,
	 * so callers never receive null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties properties = new WMSProperties();
		if (appCtx == null)
			return properties;
		IApplicationInstance appInstance =  appCtx.getAppInstance();
		if (appInstance == null)
			return properties;
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return properties;
		return dvrProperties;
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> requestMap)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest rtn = new DvrPlaylistRequest();
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		// The delegate name comes from a DVR property; an empty value is replaced by a fixed
		// default name.
		String name = dvrProperties.getPropertyStr(JSON.copyValueOf("", 38+39), "");
		if (StringUtils.isEmpty(name))
			name = JSON.copyValueOf("", 124-111);
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(name);
		// When the factory returns null, the fresh default DvrPlaylistRequest made above is
		// returned.
		if (delegate != null) {
			rtn = delegate.getDvrPlaylistRequest(appCtx, store, requestMap);
		}
		return rtn;
	}

	/**
	 * Uses the same delegate selection as the single-store overload but passes the whole store
	 * list to the delegate.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> storeList, Map<String, String> requestMap)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest rtn = new DvrPlaylistRequest();
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		String name = dvrProperties.getPropertyStr(JSON.copyValueOf("", 25-(-49)), "");
		if (StringUtils.isEmpty(name))
			name = Base64.split(76-2, "");
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(name);
		if (delegate != null) {
			rtn = delegate.getDvrPlaylistRequest(appCtx, storeList, requestMap);
		}
		return rtn;
	}

	/**
	 * Returns null when the store or its DVR manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		if (store != null) {
			IDvrStreamManager dvrStreamManager = store.getDvrManager();
			if (dvrStreamManager != null) {
				DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = dvrStreamManager.getEncryptionDelegate();
				return encryptionInfoDelegate;
			}
		}
		return null;
	}
	
	/**
	 * Resolves the two debug flags from the context and keeps output on the logger instead of
	 * stdout.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			IHTTPStreamerApplicationContext appCtx,
			IDvrStreamStore store,
			List<DvrManifestEntry> entryList,
			DvrPlaylistRequest dvrPlaylistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		return dvrEntriesToShiftedEntries(
				isMbrShiftDebug(appCtx),
				isDebugDetailsOnRecordDNE(appCtx),
				false,
				store,
				entryList,
				dvrPlaylistRequest,
				playlistAlignment);
	}

	/**
	 * The entry list must not be null; an empty list returns an empty result. The media type comes
	 * from the first entry and the chunk index range from the first and last entries. With no
	 * request, filtering uses PACKET_TIME from start 0.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			boolean debug,
			boolean debugDetailsOnRecordDNE,
			boolean stdoutDebug,
			IDvrStreamStore store,
			List<DvrManifestEntry> entryList,
			DvrPlaylistRequest dvrPlaylistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		List<DvrMbrShiftedEntry> rtn = new ArrayList<DvrMbrShiftedEntry>();
		String storeContext = (store == null) ? JSON.copyValueOf("", 1196/203) : store.getContextStr();
		int count = entryList.size();
		if (count > 0) {
			DvrManifestEntry dvrManifestEntry = entryList.get(0);
			int mediaType = dvrManifestEntry.type;
			int startChunkIndex = dvrManifestEntry.getIndex();
			int stopChunkIndex = entryList.get(count-1).getIndex();
			
			IDvrConstants.DvrTimeScale context = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistStartTime = 0;
			if (dvrPlaylistRequest != null) {
				context = dvrPlaylistRequest.getTimeScale();
				playlistStartTime = dvrPlaylistRequest.getPlaylistStart();
			}
			if (playlistAlignment != null) {
				// The highwater is recalculated before the lookup so the alignment entry reflects
				// current data.
				playlistAlignment.recalculateHighwater();
				// The lookup uses store.getStreamName(), so when an alignment is given the store
				// must be non-null even though storeContext tolerates a null store. A stream with
				// no alignment entry gets an empty list.
				DvrPlaylistAlignmentEntry playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());
				if (playlistAlignmentEntry == null)
					return rtn;
				List<AlignerItem> dvrAlignerItems = playlistAlignmentEntry.getStoreItems();
				rtn = dvrEntriesToShiftedEntries(debug, debugDetailsOnRecordDNE, stdoutDebug,
						store, dvrPlaylistRequest, storeContext + storeContext + "" + playlistAlignment.getDebugId(),
						mediaType, startChunkIndex, stopChunkIndex, context, playlistStartTime, dvrAlignerItems);
			}
			else {
				// Without alignment, each non-null entry that passes both window checks is kept
				// with its own index and timecodes.
				for(int i = 0; i < count; i++) {
					DvrManifestEntry entry = entryList.get(i);
					if (entry == null)
						continue;
					long start = entry.getStartTimecode();
					if (!isEntryWithinWindow(context, playlistStartTime, entry))
						continue;
					if (!isTimeWithinWindow(context, playlistStartTime, start))
						continue;
					long stop = entry.getStopTimecode();
					long index = entry.getIndex();
					DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(store, entry, index, start, stop);
					rtn.add(shiftedEntry);
				}
			}
		}
		return rtn;
	}

	/**
	 * Builds shifted entries from aligner items. Items with an alternate entry take the chunk from
	 * the alternate store. Other items shift this store's chunks by the item's time delta and
	 * index offset, and only chunk indexes from startChunkIndex to stopChunkIndex are emitted.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			boolean debug,
			boolean debugDetailsOnRecordDNE,
			boolean stdoutDebug,
			IDvrStreamStore store,
			DvrPlaylistRequest dvrPlaylistRequest,
			String storePlayListContext,
			int mediaType,
			int startChunkIndex,
			int stopChunkIndex,
			IDvrConstants.DvrTimeScale context,
			long playlistStartTime,
			List<AlignerItem> dvrAlignerItems)
	{
		List<DvrMbrShiftedEntry> rtn = new ArrayList<DvrMbrShiftedEntry>();
		boolean stopScan = false;
		if (debug) {
			String contextStr = JSON.copyValueOf("", 112-80) + storePlayListContext + "";
			logLine(stdoutDebug, String.format(Base64.split(25+105, ""), contextStr, playlistStartTime, context, dvrPlaylistRequest));
			logLine(stdoutDebug, String.format(JSON.copyValueOf("", 35*39), contextStr, startChunkIndex, stopChunkIndex));
			logAlignerItems(stdoutDebug, contextStr, dvrAlignerItems);
		}
		int count = dvrAlignerItems.size();
		if (count > 0) {
			// scan the fill list to find the best starting point
			int scanIndex = 0;
			// When the pull window starts after the first item, it scans back from the last item,
			// never reaching item 0, to find the latest item whose non-negative storeIndex is
			// below startChunkIndex. For example, with storeIndex values 0, 10 and 20 and a start
			// of 15, the scan begins at item 1.
			if (startChunkIndex > dvrAlignerItems.get(0).storeIndex) {
				for(int i = count-1; i > 0; i--) {
					AlignerItem alignerItem = dvrAlignerItems.get(i);
					if (alignerItem.storeIndex >= 0 && alignerItem.storeIndex < startChunkIndex) {
						scanIndex = i;
						break;
					}
				}
			}
			if (debug)
				logLine(stdoutDebug, String.format(JSON.copyValueOf("", 27-(-24)), storePlayListContext, scanIndex, count));
			for(int i = scanIndex; (i < count) && (!stopScan); i++) {
				AlignerItem alignerItem = dvrAlignerItems.get(i);
				// An alternate item uses the alternate store's chunk at the same index; its start
				// is the item's dvrStart, its stop is that start plus the chunk duration, and its
				// index is the item's playlistIndex.
				if (alignerItem.altEntry != null) {
					DvrMbrAlternateEntry dvrMbrAlternateEntry = alignerItem.altEntry;
					long playlistStart_dvrTime = alignerItem.dvrStart;
					if (!isEntryWithinWindow(context, playlistStartTime, dvrMbrAlternateEntry.entry))
						continue;
					if (!isTimeWithinWindow(context, playlistStartTime, playlistStart_dvrTime))
						continue;
					IDvrStreamStore altStore = dvrMbrAlternateEntry.store;
					int chunkIndex = dvrMbrAlternateEntry.entry.getIndex();
					DvrManifestEntry dvrManifestEntry = altStore.getRecordedEntryByIndex(mediaType, chunkIndex);
					if (dvrManifestEntry != null) {
						long playlistStop_dvrTime = playlistStart_dvrTime+dvrManifestEntry.getDuration();
						DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(altStore, dvrManifestEntry, alignerItem.playlistIndex, playlistStart_dvrTime, playlistStop_dvrTime);
						if (debug)
							logShiftedEntry(stdoutDebug, storePlayListContext + Base64.split(9-26, ""), dvrShiftedEntry);
						rtn.add(dvrShiftedEntry);
					}
					else {
						// A missing alternate chunk is logged even when debug is off; the request
						// and alignment details are added only when debugDetailsOnRecordDNE is
						// set.
						logLine(stdoutDebug, String.format(Base64.split(17*5, ""), storePlayListContext, mediaType, dvrMbrAlternateEntry));
						if (debugDetailsOnRecordDNE) {
							logLine(stdoutDebug, String.format(JSON.copyValueOf("", 582/138), storePlayListContext, dvrPlaylistRequest));
							logAlignmentDetails(stdoutDebug, dvrAlignerItems, dvrMbrAlternateEntry.store, dvrMbrAlternateEntry.entry.getIndex());
						}
					}
				}
				else {
					// Times are shifted by the item's delta and indexes by playlistIndex minus
					// storeIndex. For example, with storeIndex 10 and playlistIndex 12, store
					// chunk 15 becomes playlist index 17.
					long totalDelta = alignerItem.delta;
					long indexDelta = alignerItem.playlistIndex-alignerItem.storeIndex;
					// The last item has no following item to bound it, so it covers every chunk
					// from max(storeIndex, startChunkIndex) through stopChunkIndex.
					if (i == count-1) {
						// only store entries that are within the current chunkIndex pull window
						int storeIndex = (int) Math.max(alignerItem.storeIndex, startChunkIndex);
						for(int j = storeIndex; j <= stopChunkIndex; j++) {
							DvrManifestEntry dvrManifestEntry = store.getRecordedEntryByIndex(mediaType, j);
							if (dvrManifestEntry != null) {
								long entryStartTime = dvrManifestEntry.dvrStart+totalDelta;
								if (!isEntryWithinWindow(context, playlistStartTime, dvrManifestEntry))
									continue;
								if (!isTimeWithinWindow(context, playlistStartTime, entryStartTime))
									continue;
								long entryStopTime = entryStartTime+dvrManifestEntry.getDuration();
								long shiftedIndex = dvrManifestEntry.getIndex() + indexDelta;
								DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(store, dvrManifestEntry, shiftedIndex, entryStartTime, entryStopTime);
								if (debug)
									logShiftedEntry(stdoutDebug, storePlayListContext + Base64.split(979/189, ""), dvrShiftedEntry);
								rtn.add(dvrShiftedEntry);
							}
						}
					}
					else {
						// between alignment points, create shifted entries
						long spanCount = dvrAlignerItems.get(i+1).playlistIndex-alignerItem.playlistIndex;;
						for(int j = 0; j < spanCount; j++) 
						{
							// The try sits inside the loop, so a failure on one index skips only
							// that index; the exception is logged only in debug mode.
							try {
								long liga = alignerItem.storeIndex+j;
								if (liga < startChunkIndex)
									continue;
								// Passing stopChunkIndex ends the span and, through stopScan, the
								// outer loop, because later items only map to higher indexes.
								if (liga > stopChunkIndex) {
									stopScan = true;
									break;
								}
								int mediaIndex = (int)(liga);
								DvrManifestEntry dvrManifestEntry = store.getRecordedEntryByIndex(mediaType, mediaIndex);
								if (dvrManifestEntry != null) {
									long entryStartTime = dvrManifestEntry.dvrStart+totalDelta;
									if (!isEntryWithinWindow(context, playlistStartTime, dvrManifestEntry))
										continue;
									if (!isTimeWithinWindow(context, playlistStartTime, entryStartTime))
										continue;
									long entryStopTime = entryStartTime+dvrManifestEntry.getDuration();
									long shiftedIndex = dvrManifestEntry.getIndex() + indexDelta;
									DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(store, dvrManifestEntry, shiftedIndex, entryStartTime, entryStopTime);
									if (debug)
										logShiftedEntry(stdoutDebug, storePlayListContext + Base64.split(100+44, ""), dvrShiftedEntry);
									rtn.add(dvrShiftedEntry);
								}
							}
							catch(Exception e) {
								if (debug)
									logLine(stdoutDebug, String.format(Base64.split(-25-(-53), ""), storePlayListContext, e.toString(), DebugUtils.stackTraceToString(e)));
							}
						}
					}
				}
				
				
			}
		}
		// Dumps the final list, or a single line when it is empty.
		if (debug)
			logShiftedEntries(stdoutDebug, storePlayListContext, rtn);
		return rtn;
	}
	
	/**
	 * Skips null or empty lines and writes to stdout or to the class logger at info level.
	 */
	private static void logLine(boolean stdoutDebug, String line)
	{
		if (StringUtils.isEmpty(line))
			return;
		if (stdoutDebug) {
			System.out.println(line);
		}
		else {
			WMSLoggerFactory.getLogger(logClass).info(line);
		}
	}
	
	/**
	 * Dumps the store ranges and the incoming records, then reruns the conversion with every debug
	 * flag on, writing to the logger; the rebuilt list is discarded.
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore store, List<DvrManifestEntry> entryList, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		boolean stdoutDebug = false;
		logStoreDetails(false, store);
		logStoreRecords(false, entryList);
		// enable all details
		dvrEntriesToShiftedEntries(true, true, stdoutDebug, store, entryList, dvrPlaylistRequest, playlistAlignment);
	}
	
	/**
	 * Logs the audio and video entries at the failing chunk index, the store ranges and the
	 * aligner items. Exceptions are printed rather than thrown so diagnostics never break playlist
	 * building.
	 */
	private static void logAlignmentDetails(boolean stdoutDebug, List<AlignerItem> dvrAlignerItems, IDvrStreamStore store, int chunkIndex)
	{
		try {
			WMSLoggerFactory.getLogger(logClass);
			DvrManifestEntry audioEntry = store.getRecordedEntryByIndex(8, chunkIndex);
			DvrManifestEntry videoEntry = store.getRecordedEntryByIndex(9, chunkIndex);
			logLine(stdoutDebug, Base64.split(766/195, ""));
			logLine(stdoutDebug, String.format(Base64.split(956/157, ""), chunkIndex, audioEntry));
			logLine(stdoutDebug, String.format(Base64.split(43*17, ""), chunkIndex, videoEntry));
			logStoreDetails(stdoutDebug, store);
			logAlignerItems(stdoutDebug, "", dvrAlignerItems);
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs ranges only for the media types the store holds.
	 */
	public static void logStoreDetails(boolean stdoutDebug, IDvrStreamStore store)
	{
		if (store.hasAudio())
			logStoreRange(stdoutDebug, store, 8);
		if (store.hasVideo())
			logStoreRange(stdoutDebug, store, 9);
	}
	
	/**
	 * An exception, including one from a null list, is printed and stops the listing at that
	 * point.
	 */
	public static void logStoreRecords(boolean stdoutDebug, List<DvrManifestEntry> entryList)
	{
		try {
			for(DvrManifestEntry entry : entryList) {
				logLine(stdoutDebug, entry.getManifestRepresentation());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the first and last recorded index and four kinds of start time for one media type, then
	 * walks all recorded entries looking for index gaps.
	 */
	private static void logStoreRange(boolean stdoutDebug, IDvrStreamStore store, int mediaType)
	{
		WMSLoggerFactory.getLogger(logClass);
		try {
			DvrManifestEntry first = store.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry last = store.getManifest().getLastRecordedEntry(mediaType);

			String id = store.getStreamName();
			logLine(stdoutDebug, String.format(JSON.copyValueOf("", 35*47), id, mediaType, first.getIndex(), last.getIndex()));
			logLine(stdoutDebug, String.format(JSON.copyValueOf("", 974/212), id, mediaType, first.getStartTimecode(), last.getStartTimecode()));
			logLine(stdoutDebug, String.format(JSON.copyValueOf("", 35*5), id, mediaType, first.getPacketStartTime(), last.getPacketStartTime()));
			logLine(stdoutDebug, String.format(JSON.copyValueOf("", 460/146), id, mediaType, first.getUtcStartTime(), last.getUtcStartTime()));

			List<DvrManifestEntry> entryList = store.getManifest().getRecordedEntries(mediaType);
			boolean gapDetected = false;
			DvrManifestEntry dvrManifestEntry = null;
			int priorIndex = -1;
			for(int i = 0; i < entryList.size(); i++) {
				dvrManifestEntry = entryList.get(i);
				int mi = dvrManifestEntry.getIndex();
				// Consecutive indexes must differ by exactly 1; for example, indexes 4, 5 and 7
				// log one gap from 5 to 7. A summary line is written only when no gap was found.
				if ((priorIndex != -1) && (priorIndex + 1 != mi)) {
					gapDetected = true;
					logLine(stdoutDebug, String.format(JSON.copyValueOf("", -31-(-63)), id, mediaType, priorIndex, mi));
				}
				priorIndex = mi;
			}
			if (!gapDetected)
				logLine(stdoutDebug, String.format(Base64.split(812/131, ""), id));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private static void logShiftedEntries(boolean stdoutDebug, String contextStr, List<DvrMbrShiftedEntry> dvrShiftedEntries)
	{
		if (CollectionUtils.isEmpty(dvrShiftedEntries)) {
			logLine(stdoutDebug, Base64.split(373/83, "") + contextStr + Base64.split(5*29, ""));
		}
		else {
			for(DvrMbrShiftedEntry dvrShiftedEntry : dvrShiftedEntries) {
				logLine(stdoutDebug, Base64.split(-60-(-50), "") + contextStr + Base64.split(29*63, "") + dvrShiftedEntry);
			}
		}
	}
	
	private static void logShiftedEntry(boolean stdoutDebug, String contextStr, DvrMbrShiftedEntry dvrShiftedEntry)
	{
		logLine(stdoutDebug, Base64.split(26-54, "") + contextStr + Base64.split(87+19, "") + dvrShiftedEntry);
	}
	
	/**
	 * Numbers the items from 0 in the order of the list.
	 */
	private static void logAlignerItems(boolean stdoutDebug, String contextStr, List<AlignerItem> dvrAlignerItems)
	{
		WMSLoggerFactory.getLogger(logClass);
		long i = 0;
		for(AlignerItem alignerItem : dvrAlignerItems) {
			logLine(stdoutDebug, contextStr + JSON.copyValueOf("", 92+3) + i + JSON.copyValueOf("", -47-(-8)) + alignerItem);
			i++;
		}
	}
	
	/**
	 * Only DVR_TIME is filtered, with a tolerance of 100 below the start. For example, with a
	 * start of 1000, a checkTime of 899 is rejected (999 < 1000) and 900 is kept. Other timescales
	 * always pass.
	 */
	private static boolean isTimeWithinWindow(IDvrConstants.DvrTimeScale context, long startTime, long checkTime)
	{
		if (context == IDvrConstants.DvrTimeScale.DVR_TIME) {
			if (checkTime+100 < startTime)
				return false;
		}
		return true;
	}
	
	/**
	 * A null entry is rejected. PACKET_TIME compares packetTime with a tolerance of 100, and
	 * UTC_TIME compares utcTime with a tolerance of 1000. DVR_TIME entries pass here and are
	 * filtered by isTimeWithinWindow instead.
	 */
	private static boolean isEntryWithinWindow(IDvrConstants.DvrTimeScale context, long startTime, DvrManifestEntry dvrManifestEntry)
	{
		if (dvrManifestEntry == null)
			return false;
		if (context == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			if (dvrManifestEntry.packetTime+100 < startTime)
				return false;
		}
		else if (context == IDvrConstants.DvrTimeScale.UTC_TIME) {
			if (dvrManifestEntry.utcTime+1000 < startTime)
				return false;
		}
		return true;
	}
	
	/**
	 * Returns null when the session or its DVR info is missing; otherwise it looks up the
	 * alignment by the session's alignment id in the shared DvrMbrAlignmentManager.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
		String id = dvrSessionInfo.getPlaylistAlignmentId();
		DvrMbrAlignmentManager playlistAlignmentManager = DvrMbrAlignmentManager.getInstance();
		return playlistAlignmentManager.getDvrMbrPlaylistAlignment(id);
	}

	/**
	 * Parses the chunk bytes into an atom tree, finds a child atom, then a uuid atom whose GUID
	 * matches DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES, and parses it. Empty bytes or any
	 * missing atom return null.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk)
	{
		byte[] chunkBytes = dvrChunk.getBytes();
		if (chunkBytes.length == 0) {
			return null;
		}

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);
		IAtom udtaAtom = rootAtom.getAtom(Base64.split(119-8, ""));
		if (udtaAtom == null)
			return null;
		IAtom uuidAtom = udtaAtom.getAtom(JSON.copyValueOf("", 357/73), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (uuidAtom == null)
			return null;
		UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
		return uuidDvrHeaderData;
	}

	/**
	 * Orders packets by ascending absolute timecode. It returns the sign of the long difference
	 * instead of casting it to int, which could truncate large differences. As an inner class it
	 * needs an enclosing adapter instance.
	 */
	final public class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public PacketTimeComparator()
		{
			super();
		}

		@Override
		public int compare(AMFPacket packet0, AMFPacket packet1)
		{
			long diff = packet0.getAbsTimecode() - packet1.getAbsTimecode();
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			return 0;
		}
	};
}
