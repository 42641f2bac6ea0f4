/*
 * Acquires repeater stream items from an application instance's stream map on a lock call and
 * releases them on the matching unlock call. A locked flag, guarded by the item list's monitor,
 * turns a second lock before an unlock into a no-op, and does the same for an unlock with no lock
 * before it. Both directions hold the map's write lock while they acquire or release items.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * Holds the repeater (media caster) streams that a player keeps open, once locked until they are unlocked.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	private List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	private boolean locked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizerName, String repeaterName, String streamType)
	{
		lockRepeaterStreams(Collections.singletonList(streamName), appInstance, packetizerName, repeaterName, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizerName, String repeaterName, String streamType)
	{
		// These returns come before the flag is set, so a later call with real arguments can still
		// lock.
		if (streamNames == null || appInstance == null)
			return;
		synchronized (streamItems)
		{
			if (locked)
				return;
			// The flag is set before acquiring, so if acquire throws partway the object still
			// counts as locked and unlock releases the items gained so far.
			locked = true;

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					MediaCasterStreamItem item = mediaCasterStreamMap.acquire(streamName, packetizerName, repeaterName, streamType);
					// Names for which acquire gives null are skipped, so the list can hold fewer
					// items than names.
					if (item != null)
						streamItems.add(item);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams", e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (streamItems)
		{
			if (!locked)
				return;
			locked = false;
			// The flag is already cleared here, so an empty list ends the lock cycle without
			// touching the map.
			if (streamItems.isEmpty() || appInstance == null)
				return;

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : streamItems)
					item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams", e);
			}
			finally
			{
				lock.writeLock().unlock();
				// Clearing in finally empties the list even when a release throws, so the next
				// lock starts with no items.
				streamItems.clear();
			}
		}
	}
}
