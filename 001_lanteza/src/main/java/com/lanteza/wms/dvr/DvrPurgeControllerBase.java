/*
 * Tracks a store's latest DVR time and, when a window is set, asks the store to drop entries that
 * ended too far behind it. init must run first, because setCurrentDvrTime reads the store and the
 * window in seconds that init caches. Each setCurrentDvrTime call stores the time. At most once
 * per PURGE_INTERVAL milliseconds of wall-clock time it then computes a cutoff. It collects, per
 * channel, the leading run of recorded entries that end by that cutoff and hands the non-empty
 * group to the store's purgeEntries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Keeps a store's recording within its DVR window: as the recording moves on, the chunks that fall out of
 * the window are purged, at most once every purge interval.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	/**
	 * Channel types scanned for purging, in this order; each adds at most one range to the group.
	 */
	protected static final int[] PURGED_CHANNELS = {8, 9, 0};
	protected static final long PURGE_INTERVAL = 1000;

	protected IDvrStreamStore dvrStreamStore = null;
	protected int dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	/**
	 * Set only when a non-empty group was handed to the store, to the cutoff used for that purge.
	 */
	protected long lastDvrTimePurgeOccurred = -1;
	protected long lastPurgeTime = -1;
	/**
	 * Wall-clock milliseconds before which purging is skipped; -1 lets the first call through.
	 */
	protected long nextPurgeTime = -1;

	@Override
	public void init(IDvrStreamStore dvrStreamStore)
	{
		this.dvrStreamStore = dvrStreamStore;
		this.dvrWindowSize = dvrStreamStore.getDvrStorageWindowSeconds();
	}

	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	@Override
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	@Override
	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		long now = System.currentTimeMillis();
		// The time is stored before this check, so getCurrentTime stays current even when purging
		// is off (window zero or less) or not yet due.
		if (dvrWindowSize <= 0 || now < nextPurgeTime)
			return;
		// The next slot is taken even if nothing gets purged below, so an empty scan still waits a
		// full interval.
		nextPurgeTime = now + PURGE_INTERVAL;

		// Example: DVR time 125000 with a 60 second window gives a cutoff of 65000; the 1000L
		// makes the product long before the subtraction.
		long purgeBefore = currentDvrTime - (dvrWindowSize * 1000L);
		if (purgeBefore <= 0)
			return;
		DvrManifestEntryRangeGroup group = getEntriesEndingBefore(purgeBefore);
		if (group.isEmpty())
			return;
		dvrStreamStore.purgeEntries(group);
		lastPurgeTime = now;
		lastDvrTimePurgeOccurred = purgeBefore;
	}

	// per purged channel, the range of its entries that end at or before the time
	protected DvrManifestEntryRangeGroup getEntriesEndingBefore(long dvrTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return group;
		for (int type : PURGED_CHANNELS)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel == null)
				continue;
			List<DvrManifestEntry> entries = channel.getRecordedEntries();
			if (entries == null)
				continue;
			int first = -1;
			int last = -1;
			for (DvrManifestEntry entry : entries)
			{
				// The scan stops at the first entry ending after the cutoff, so only a leading run
				// is taken; an entry ending exactly at the cutoff is included, and the range spans
				// the getIndex values of the first and last entry taken.
				if (entry.getStopTimecode() > dvrTime)
					break;
				if (first < 0)
					first = entry.getIndex();
				last = entry.getIndex();
			}
			if (first >= 0)
				group.addRange(new DvrManifestEntryRange(type, first, last));
		}
		return group;
	}
}
