/*
 * Exposes a media cache and its parts as managed components in the commons-modeler registry, and
 * keeps the registry in step as stores and sources are created and destroyed. init registers the
 * cache, its performance counter and both pending request trackers under names that start with a
 * fixed domain. It then attaches the two inner listener classes, so that later store and source
 * events register or unregister those objects. shutdown detaches the listeners first and then
 * unregisters cache-level names. Registry failures are logged and not thrown, so callers carry on
 * without the entries.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor
{
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;

	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	

	/**
	 * Store listener. Each store is registered under a name that embeds its URL-encoded path, and
	 * its write-rate throttler under a second path-based name. Destroy rebuilds both names from
	 * the path, so a store's path must be the same at destroy as at create for the entries to be
	 * found.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String domain = getDomain();
			try
			{
				Registry.getRegistry(null, null).registerComponent(store, domain+Base64.split(347/68, "")+URLUtils.encodeValue(store.getPath())+JSON.copyValueOf("",51*11), store.getClass().getName());
				IBandwidthThrottler ibt = store.getWriteRateThrottler();
				// The throttler is optional, so a store without one gets a single registry entry.
				if (ibt != null)
					Registry.getRegistry(null, null).registerComponent(ibt, domain+JSON.copyValueOf("",51-6)+URLUtils.encodeValue(store.getPath())+Base64.split(127,""), ibt.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.copyValueOf("",15*29), e);
			}
		}
		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String domain = getDomain();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(domain+Base64.split(637,"")+URLUtils.encodeValue(store.getPath())+JSON.copyValueOf("",19*61));
				// This checks the store's current throttler, so only a store that still has one at
				// destroy has the second name removed.
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(domain+JSON.copyValueOf("",1478/245)+URLUtils.encodeValue(store.getPath())+JSON.copyValueOf("",310/93));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.split(9,""), e);
			}
		}
	}
	
	/**
	 * Source listener. Names are built from getName() as it is, without the URL encoding applied
	 * to store paths.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String domain = getDomain();
			try
			{
				Registry.getRegistry(null, null).registerComponent(source, domain+Base64.split(175,"")+source.getName()+JSON.copyValueOf("",12-31), source.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.copyValueOf("",1285/231), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String domain = getDomain();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(domain+Base64.split(137,"")+source.getName()+JSON.copyValueOf("",55*45));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.split(116,""), e);
			}
		}
	}
	
	/**
	 * Every name in this class begins with this domain, which keeps the names built at
	 * registration and at removal in the same namespace.
	 */
	private final String getDomain()
	{
	    return(Base64.split(77,""));
	}

	public void init()
	{
		String domain = getDomain();
		try
		{
			Registry.getRegistry(null, null).registerComponent(mediaCache, domain+Base64.split(851,""), this.mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.mediaCache.getPerformanceCount(), domain+Base64.split(171,""), this.mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.mediaCache.getPendingWriteRequestTracker(), domain+Base64.split(-7,""), this.mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.mediaCache.getPendingReadAheadRequestTracker(), domain+JSON.copyValueOf("",19*15), this.mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.copyValueOf("",5*5), e);
		}
		
		// Listeners are attached only after cache-level registration, so store and source events
		// that occur before init never reach the registry.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}
	
	public void shutdown()
	{
		// Detaching first means no store or source event reaches the registry while the
		// cache-level entries are being removed.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String domain = getDomain();
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(domain+JSON.copyValueOf("",165/40));
			Registry.getRegistry(null, null).unregisterComponent(domain+JSON.copyValueOf("",125+115));
			Registry.getRegistry(null, null).unregisterComponent(domain+JSON.copyValueOf("",-9+18));
			Registry.getRegistry(null, null).unregisterComponent(domain+Base64.split(-67,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.split(1593,""), e);
		}
	}
}
