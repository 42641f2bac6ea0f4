/*
 * Keeps a registry of media caster stream items keyed by an id built from stream name, packetizer
 * and repeater, plus a side map from a player's stream-source key to the id that player last
 * registered with. Callers obtain items through the acquire overloads, and those overloads share
 * getOrCreateMediaCasterStreamItem, which reuses a valid entry or replaces it with a freshly
 * numbered one. Players move between items through registerPlayer and unregisterPlayer, which keep
 * the side map in step. Both maps are guarded by one read/write lock taken from the application
 * instance. Watchdog, release and shutdown work drop items from the registry under that lock but
 * call into the items outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains Map of the MediaCasterStreamItem(s).
 */
public class MediaCasterStreamMap
{
	/**
	 * Owner of this registry; it supplies the shared lock, validator, vhost and default stream
	 * type.
	 */
	private IApplicationInstance applicationInstance = null;
	// mediaCasterId -> MediaCasterStreamItem
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	// streamSrcId -> mediaCasterId
	private Map<Long, String> streamSrcToMediaCasterIds = new HashMap<Long, String>();

	/**
	 * Not private to this map: it is the application instance's clients lock, so holding the write
	 * lock here also blocks client operations that take that lock.
	 */
	private WMSReadWriteLock lock = null;

	/**
	 * Built with a back-reference to this map during field initialization.
	 */
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	/**
	 * Incremented only under the write lock, so each item created here gets a distinct id (1, 2,
	 * 3, ...) that doWatchdog uses to tell a replaced entry from the one it checked.
	 */
	private long uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		// The application instance must already expose its clients lock, because every method here
		// dereferences this field.
		this.lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	/**
	 * Any exception is logged and the count falls back to 0.
	 */
	public int getMediaCasterCount()
	{
		int result = 0;

		lock.readLock().lock();
		try
		{
			result = mediaCasters.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(759, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Returns a snapshot copy that can be iterated after the lock is released.
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> result = null;

		lock.readLock().lock();
		try
		{
			// An empty registry yields null rather than an empty list, so callers must check for
			// null.
			if (mediaCasters.size() > 0)
			{
				result = new ArrayList<MediaCasterStreamItem>();
				result.addAll(mediaCasters.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 949 / 237), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Checks each item in turn and drops from the registry those whose own doWatchdog returns
	 * true.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> activeInstances = null;

		lock.readLock().lock();
		try
		{
			// Snapshot under the read lock so item watchdogs run without holding the shared lock.
			activeInstances = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(89, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		// The validator, if one is set, is told when the pass starts and stops, and every item
		// check happens between those two calls.
		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		if (activeInstances != null)
		{
			IMediaCasterValidateMediaCaster onValidateMediaCaster = applicationInstance.getMediaCasterValidator();
			if (onValidateMediaCaster != null)
				onValidateMediaCaster.onValidateMediaCastersStart(applicationInstance);

			for (MediaCasterStreamItem mediaCasterStreamItem : activeInstances)
			{
				// A true result marks the item for removal; removal is deferred so the write lock
				// is taken only once.
				boolean result = mediaCasterStreamItem.doWatchdog();
				if (result)
					removeList.add(mediaCasterStreamItem);
			}

			if (onValidateMediaCaster != null)
				onValidateMediaCaster.onValidateMediaCastersStop(applicationInstance);
		}

		if (removeList.size() > 0)
		{
			// Taken only when something must go, so a quiet pass never blocks readers.
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterStreamItem : removeList)
				{
					String mediaCasterId = mediaCasterStreamItem.getMediaCasterId();
					MediaCasterStreamItem currentMediaCasterStreamItem = mediaCasters.get(mediaCasterId);
					// Between the snapshot and here, getOrCreateMediaCasterStreamItem may have
					// replaced the entry under the same id; comparing unique ids keeps that newer
					// item. Example: item 7 is judged dead, meanwhile item 8 is stored under the
					// same key, so 8 != 7 and nothing is removed.
					if (currentMediaCasterStreamItem != null && currentMediaCasterStreamItem.getUniqueId() == mediaCasterStreamItem.getUniqueId())
						mediaCasters.remove(mediaCasterId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(43 * 43, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Empties both maps, then shuts down every item that was registered, passing the flag through
	 * to each item.
	 */
	public void shutdown(boolean newMediaStream)
	{
		List<MediaCasterStreamItem> activeInstances = null;

		lock.writeLock().lock();
		try
		{
			activeInstances = new ArrayList<MediaCasterStreamItem>();
			activeInstances.addAll(mediaCasters.values());
			// Clearing under the lock means later acquires start from a fresh registry while the
			// old items are being shut down.
			mediaCasters.clear();
			streamSrcToMediaCasterIds.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(441 / 94, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Items are shut down outside the lock because item shutdown may call back into this map.
		if (activeInstances != null)
		{
			for (MediaCasterStreamItem mediaCasterStreamItem : activeInstances)
			{
				// Each item has its own try so one failing shutdown does not stop the rest.
				try
				{
					mediaCasterStreamItem.shutdown(newMediaStream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 45 * 49), e);
				}
			}
		}
	}

	/**
	 * Derives the id from the player's parent stream name, packetizer and repeater; the
	 * mediaCasterDef argument does not affect the result.
	 */
	private final String getPlayIdString(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = streamPlay.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	/**
	 * The id depends only on name, packetizer and repeater, so the same stream under a different
	 * definition maps to the same entry.
	 */
	private final String buildIdString(String streamName, String customPacketizerName, String customRepeaterName, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, customPacketizerName, customRepeaterName);
	}

	/**
	 * Unlike getMediaCasterStreamItems, this returns an empty list when nothing is registered.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> mediacasters = new ArrayList<String>();

		lock.readLock().lock();
		try
		{
			mediacasters.addAll(mediaCasters.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 59 + 72), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediacasters;
	}

	/**
	 * Returns the entry stored under idString if it is still valid; otherwise creates, initializes
	 * and stores a new item, replacing any invalid one. Returns null if creation throws.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCasterStreamItem(String idString, String ext, MediaCasterItem mediaCasterDef, String customPacketizerName, String customRepeaterName)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;

		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem = mediaCasters.get(idString);
			// An entry marked invalid, for example by release with removeOnZero, is treated as
			// absent so a new item replaces it.
			if (mediaCasterStreamItem != null && !mediaCasterStreamItem.isValid())
				mediaCasterStreamItem = null;
			if (mediaCasterStreamItem == null)
			{
				// Done under the write lock; two concurrent callers for the same id therefore end
				// up sharing one item instead of each creating one.
				uniqueIdCounter++;
				mediaCasterStreamItem = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCasterStreamItem.init(idString, ext, mediaCasterDef, this, customPacketizerName, customRepeaterName);
				mediaCasters.put(idString, mediaCasterStreamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(132, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return mediaCasterStreamItem;
	}

	/**
	 * Looks up without creating, using the id form with no packetizer or repeater, so items
	 * created with a custom packetizer or repeater are not found here.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		String idString = MediaCasterItem.getIdString(mediaCasterName, null, null);

		MediaCasterStreamItem mediaCasterStreamItem = null;

		lock.readLock().lock();
		try
		{
			mediaCasterStreamItem = mediaCasters.get(idString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(33 * 37, "") + idString + Base64.split(4, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterStreamItem;
	}
	
	/**
	 * Lookup only; returns null when no item exists for this combination of name, packetizer and
	 * repeater.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName, String customPacketizerName, String customRepeaterName)
	{
		String idString = MediaCasterItem.getIdString(mediaCasterName, customPacketizerName, customRepeaterName);

		MediaCasterStreamItem mediaCasterStreamItem = null;

		lock.readLock().lock();
		try
		{
			mediaCasterStreamItem = mediaCasters.get(idString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(33 * 37, "") + idString + Base64.split(4, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterStreamItem;
	}

	/**
	 * The cast to String selects the stream-type overload, so the stream type falls back to the
	 * application default.
	 */
	public MediaCasterStreamItem acquire(String streamName, String customPacketizerName, String customRepeaterName)
	{
		return acquire(streamName, customPacketizerName, customRepeaterName, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String) null, (String) null, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}

	/**
	 * Uses the supplied definition directly instead of resolving one from a stream type.
	 */
	public MediaCasterStreamItem acquire(String streamName, String customPacketizerName, String customRepeaterName, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;

		String ext = null;
		// The extension is split off the name and passed to the item, while the id is built from
		// the bare name.
		String[] srcAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		streamName = srcAndExt[0];
		ext = srcAndExt[1];

		boolean streamNamePlusId = streamName.indexOf(JSON.copyValueOf("", 59 - -5)) >= 0;
		int idPos = streamName.indexOf("");
		if (!streamNamePlusId && idPos >= 0)
		{
			String streamId = streamName.substring(idPos + 1);
			streamName = streamName.substring(0, idPos);
		}

		// Getting or creating and then acquiring are separate steps, so the item's own acquire
		// runs after the registry lock is released.
		mediaCasterStreamItem = getOrCreateMediaCasterStreamItem(buildIdString(streamName, customPacketizerName, customRepeaterName, mediaCasterDef), ext, mediaCasterDef, customPacketizerName, customRepeaterName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquire();

		return mediaCasterStreamItem;
	}

	/**
	 * Same lookup and creation path as the definition-based acquire, but calls the item's
	 * acquireAndRelease instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String customPacketizerName, String customRepeaterName, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;

		String ext = null;
		String[] srcAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		streamName = srcAndExt[0];
		ext = srcAndExt[1];

		boolean streamNamePlusId = streamName.indexOf(JSON.copyValueOf("", 37 - 8)) >= 0;
		int idPos = streamName.indexOf("");
		if (!streamNamePlusId && idPos >= 0)
		{
			String streamId = streamName.substring(idPos + 1);
			streamName = streamName.substring(0, idPos);
		}

		mediaCasterStreamItem = getOrCreateMediaCasterStreamItem(buildIdString(streamName, customPacketizerName, customRepeaterName, mediaCasterDef), ext, mediaCasterDef, customPacketizerName, customRepeaterName);
		// A null item, meaning creation failed, is returned as is without any call on it.
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquireAndRelease();

		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}

	/**
	 * Resolves the media caster definition from the stream type: stream type, then stream
	 * definition, then a property naming the media caster, then the vhost's media caster list. Any
	 * missing link is logged and null is returned.
	 */
	public MediaCasterStreamItem acquire(String streamName, String customPacketizerName, String customRepeaterName, String streamType)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;

		String ext = null;
		String[] srcAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		streamName = srcAndExt[0];
		ext = srcAndExt[1];

		boolean streamNamePlusId = streamName.indexOf(JSON.copyValueOf("", -23 - 6)) >= 0;
		int idPos = streamName.indexOf("");
		if (!streamNamePlusId && idPos >= 0)
		{
			String streamId = streamName.substring(idPos + 1);
			streamName = streamName.substring(0, idPos);
		}

		IVHost vhost = applicationInstance.getVHost();

		// A null stream type means the application's configured stream type.
		if (streamType == null)
			streamType = applicationInstance.getStreamType();

		// An unknown stream type stops here, before any item is created.
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(728 / 128, "") + streamType);
			return mediaCasterStreamItem;
		}

		String mediaCasterName = null;
		// With no properties the name stays null and the next check logs and returns.
		WMSProperties props = streamItem.getProperties();
		if (props != null)
			mediaCasterName = props.getPropertyStr(Base64.split(33 * 27, ""), mediaCasterName);

		if (mediaCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 127 + 90) + streamType);
			return mediaCasterStreamItem;
		}

		// The name must match a definition in the vhost's media caster list; otherwise nothing is
		// created.
		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 29 * 21) + mediaCasterName);
			return mediaCasterStreamItem;
		}

		// Built exactly as in the definition-based overload, so both paths share entries for the
		// same name, packetizer and repeater.
		mediaCasterStreamItem = getOrCreateMediaCasterStreamItem(buildIdString(streamName, customPacketizerName, customRepeaterName, mediaCasterDef), ext, mediaCasterDef, customPacketizerName, customRepeaterName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquire();

		return mediaCasterStreamItem;
	}

	/**
	 * Releases the item without touching the registry, even when its count reaches zero.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem)
	{
		mediaCasterStreamItem.release();
	}

	/**
	 * When removeOnZero is set and the count hits zero, the item is invalidated and removed under
	 * the lock, then shut down after the lock is released.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem, boolean removeOnZero)
	{
		boolean stop = false;

		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem.release();
			// Invalidating as well as removing means any caller still holding a reference sees it
			// as invalid, and getOrCreateMediaCasterStreamItem will not reuse it.
			if (removeOnZero && mediaCasterStreamItem.getLockCount() == 0)
			{
				mediaCasterStreamItem.setValid(false);
				mediaCasters.remove(mediaCasterStreamItem.getMediaCasterId());
				stop = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(-33 - -52, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Shut down outside the write lock so item shutdown does not run while client operations
		// are blocked.
		if (stop)
			mediaCasterStreamItem.shutdown(false);
	}

	/**
	 * Removes by the item's id without checking that the stored entry is this same item, and
	 * without shutting it down.
	 */
	public void remove(MediaCasterStreamItem mediaCasterStreamItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(mediaCasterStreamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(44, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Keys of zero or less, including the -1 from getStreamSrcKey, are never stored, so they
	 * return null without taking the lock.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Lets a player with no parent stream fall through as unregistered.
		if (streamSrc <= 0)
			return null;

		String mediaCasterId = null;
		lock.readLock().lock();
		try
		{
			mediaCasterId = streamSrcToMediaCasterIds.get(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 88 - 64), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterId;
	}

	/**
	 * Overwrites any earlier mapping for the same key.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if (streamSrc <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterIds.put(new Long(streamSrc), mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(42 - 31, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Ignores keys of zero or less, matching the other two side-map methods.
	 */
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterIds.remove(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.split(20 - -7, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Combines the stream source with the client id shifted into the upper 32 bits. Example: src
	 * 5, client id 3 gives 3 * 4294967296 + 5 = 12884901893. Returns -1 when there is no player or
	 * parent stream.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay streamPlay)
	{
		long key = -1;

		if (streamPlay != null)
		{
			IMediaStream stream = streamPlay.getParent();
			if (stream != null)
			{
				key = stream.getSrc();

				IClient client = stream.getClient();
				// Without a client the key is the bare source value, so streams without clients
				// share the lower key range.
				if (client != null)
					key += ((long) client.getClientId()) << 32;
			}
		}

		return key;
	}

	/**
	 * Two nulls compare as unequal, so a player with no recorded id is always treated as changed.
	 */
	private final boolean equalsNonNull(String a, String b)
	{
		if (a == null)
			return false;
		if (b == null)
			return false;
		return a.equals(b);
	}

	/**
	 * Moves a player to the item matching its current stream id and records that id under the
	 * player's key. If the recorded id already equals the current one, nothing is done.
	 */
	public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = getStreamSrcKey(streamPlay);
		String oldStreamId = streamSrcToMediaCaster(streamSrcKey);
		String newStreamId = getPlayIdString(streamPlay, mediaCasterDef);
		String extension = streamPlay.getParent().getExt();
		String customPacketizerName = streamPlay.getParent().getLiveStreamPacketizer();
		String customRepeaterName = streamPlay.getParent().getLiveStreamRepeater();

		// On a first registration oldStreamId is null, so only the new item is touched.
		if (!equalsNonNull(oldStreamId, newStreamId))
		{
			MediaCasterStreamItem mediaCasterStreamItem = null;
			if (oldStreamId != null)
			{
				// Uses get-or-create, so if the old entry has since been dropped, a fresh item is
				// created under the old id just to unregister from it.
				mediaCasterStreamItem = getOrCreateMediaCasterStreamItem(oldStreamId, extension, mediaCasterDef, customPacketizerName, customRepeaterName);
				if (mediaCasterStreamItem != null)
					mediaCasterStreamItem.unregisterPlayer(streamPlay);
			}

			// add the new id
			mediaCasterStreamItem = getOrCreateMediaCasterStreamItem(newStreamId, extension, mediaCasterDef, customPacketizerName, customRepeaterName);
			if (mediaCasterStreamItem != null)
				mediaCasterStreamItem.registerPlayer(streamPlay);

			// Recorded last, so the next registerPlayer call compares against this id.
			addStreamSrcToMediaCaster(streamSrcKey, newStreamId);
		}
	}

	/**
	 * Unlike registerPlayer, uses the player's current id rather than the recorded one, so a
	 * player whose stream changed since registering is unregistered from the current item.
	 */
	public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = getStreamSrcKey(streamPlay);

		String oldStreamId = getPlayIdString(streamPlay, mediaCasterDef);
		String extension = streamPlay.getParent().getExt();
		String customPacketizerName = streamPlay.getParent().getLiveStreamPacketizer();
		String customRepeaterName = streamPlay.getParent().getLiveStreamRepeater();

		// May create an item if none exists under that id.
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateMediaCasterStreamItem(oldStreamId, extension, mediaCasterDef, customPacketizerName, customRepeaterName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.unregisterPlayer(streamPlay);

		// Clears the side-map entry after unregistering; a non-positive key is skipped.
		clearStreamSrcToMediaCaster(streamSrcKey);
	}

}
