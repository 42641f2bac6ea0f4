/*
 * Registers a media cache and its parts with the Apache Commons Modeler registry, and keeps the
 * registry in step as stores, sources and per-source info are created and destroyed. init
 * registers the cache, its performance counter and its two pending-request trackers, then attaches
 * a source listener and a store listener whose callbacks register and unregister further
 * components. shutdown detaches those two listeners before it unregisters the four names from
 * init. Every name starts with buildPrefix, which folds in the current postFix, so setPostFix
 * belongs before init and should stay unchanged until shutdown. Registry exceptions are logged and
 * never rethrown.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class  MediaCacheAdminMonitorBasic
{
	private MediaCache cache = null;
	/**
	 * Both listeners are kept in fields so shutdown can remove the same instances that init added.
	 */
	private SourceNotifier sourceNotifier = null;
	private StoreNotifier storeNotifier = null;
	/**
	 * With the default empty value, the prefix is only the fixed string from buildPrefix.
	 */
	private String postFix = "";
	
	public MediaCacheAdminMonitorBasic(MediaCache cache)
	{
		this.cache = cache;
		
	}
	
	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}
	
	/**
	 * Rebuilt on every call, so it reflects whatever postFix holds at that moment, URL-encoded
	 * before it is appended.
	 */
	private final String buildPrefix()
		{
			String postFix = URLUtils.encodeValue(this.postFix);
			return com.lanteza.util.Base64.split(124 - 51, "")+postFix;
		}

	public void init()
	{
		String prefix = buildPrefix();
			
		try
		{
			// Each call passes the object, its registry name and its class name as the type. All
			// four calls share one try block, so an exception from one skips those after it.
			Registry.getRegistry(null, null).registerComponent(cache, prefix+Base64.split(-38 - 17, "")
                    , cache.getClass().getName());
			
			Registry.getRegistry(null, null).registerComponent(cache.getPerformanceCount(), prefix+Base64.split(-28 - -24, "")
                    , cache.getPerformanceCount().getClass().getName());
			
			Registry.getRegistry(null, null).registerComponent(cache.getPendingWriteRequestTracker(), prefix+Base64.split(31 + 7, "")
                    , cache.getPendingWriteRequestTracker().getClass().getName());

			Registry.getRegistry(null, null).registerComponent(cache.getPendingReadAheadRequestTracker(), prefix+Base64.split(15 - -48, "")
                    , cache.getPendingReadAheadRequestTracker().getClass().getName());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.copyValueOf("", 174 / 50), e);
		}
		
		// The listeners are attached even when registration above failed, since the catch does not
		// return.
		sourceNotifier = new SourceNotifier();
		cache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		cache.addStoreListener(storeNotifier);
		
	}
	
	public void shutdown()
	{
		// Listeners are removed first, so store and source events no longer reach this monitor
		// while its names are being removed.
		cache.removeSourceListener(sourceNotifier);
		cache.removeStoreListener(storeNotifier);
		
		String prefix = buildPrefix();
		
		try
		{
			// These four names must match the four built in init, or unregistering misses them.
			// They share one try block, so a failure stops the rest.
			Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.JSON.copyValueOf("", 19 * 51));
			Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.Base64.split(67, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.Base64.split(806 / 200, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.JSON.copyValueOf("", 35 * 13));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.copyValueOf("", 59 * 7), e);
		}
		
	}

	/**
	 * Gives each store created in the cache a registry name built from its URL-encoded path, plus
	 * a second name for its write-rate throttler when it has one.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		public StoreNotifier()
		{
		}
		
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String prefix = buildPrefix();

			try
			{
				// Name is the prefix, a fixed string, the URL-encoded store path and a closing
				// string.
				Registry.getRegistry(null, null).registerComponent(store, prefix+com.lanteza.util.Base64.split(17 * 13, "")+URLUtils.encodeValue(store.getPath())+com.lanteza.util.JSON.copyValueOf("", 76 + 44), store.getClass().getName());
				IBandwidthThrottler throttler = store.getWriteRateThrottler();
				// The throttler is optional and is registered only when the store returns one.
				if (throttler != null)
					Registry.getRegistry(null, null).registerComponent(throttler, prefix+com.lanteza.util.JSON.copyValueOf("", 1580 / 238)+URLUtils.encodeValue(store.getPath())+com.lanteza.util.Base64.split(58 - 44, ""), throttler.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.copyValueOf("", 321 / 49), e);
			}
		}

		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String prefix = buildPrefix();

			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.JSON.copyValueOf("", -65 - 32)+URLUtils.encodeValue(store.getPath())+com.lanteza.util.JSON.copyValueOf("", 2 + 51));
				// The throttler's name is removed only when the store still reports a throttler at
				// destroy time.
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.Base64.split(-9 + 75, "")+URLUtils.encodeValue(store.getPath())+com.lanteza.util.JSON.copyValueOf("", 681 / 130));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.copyValueOf("", -12 - 1), e);
			}

		}
	}
	
	
	/**
	 * Bound to one source, whose name goes into every per-source-info name this listener builds.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source = null;
		
		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source = source;
		}
		
		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo sourceInfo)
		{
			String prefix = buildPrefix();
			try
			{
				String name = sourceInfo.getName();
				// A null info name is replaced by a fixed fallback so a name can still be built.
				// The remove callback uses the same fallback, so both build the same name.
				if (name == null)
					name = com.lanteza.util.Base64.split(113 - 10, "");
				
				name = URLUtils.encodeValue(name);
				// The info name is URL-encoded, while source.getName() goes in as it is.
				Registry.getRegistry(null, null).registerComponent(sourceInfo, prefix+com.lanteza.util.Base64.split(96 - 70, ""+"")+source.getName()+com.lanteza.util.JSON.copyValueOf("", 21 * 31)+name+com.lanteza.util.Base64.split(-6 - -43, ""+""), sourceInfo.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.Base64.split(214 / 51, ""), e);
			}
		}

		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo sourceInfo)
		{
			String prefix = buildPrefix();
			try
			{
				String name = sourceInfo.getName();
				if (name == null)
					name = com.lanteza.util.Base64.split(113 - 10, "");
				
				// Encodes the fallback-or-real name here, matching the encoded name used when it
				// was added.
				Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.Base64.split(30 + 119, "")+source.getName()+com.lanteza.util.JSON.copyValueOf("", 85 + 62)+URLUtils.encodeValue(name)+com.lanteza.util.JSON.copyValueOf("", 59 * 29));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.JSON.copyValueOf("", 656 / 115), e);
			}
			
		}
		
	}
	
	
	/**
	 * Registers each source the cache creates, under a name built from the prefix and the source's
	 * name, and unregisters it on destroy.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{

		public SourceNotifier()
		{
		}

		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String prefix = buildPrefix();
			
			try
			{
				Registry.getRegistry(null, null).registerComponent(source, prefix+com.lanteza.util.JSON.copyValueOf("", 41 * 11)+source.getName() + com.lanteza.util.Base64.split(155 / 36, ""), source.getClass().getName());
				
				// Only MediaCacheSourceBasic supports per-source-info listeners; other source
				// types get just their own registry entry.
				if (source instanceof MediaCacheSourceBasic)
				{
					MediaCacheSourceBasic msourceBasic = (MediaCacheSourceBasic)source;
					// A new SourceInfoNotifier per source, so each one builds names with its own
					// source's name.
					msourceBasic.addPerSourceInfoListener(new SourceInfoNotifier(source));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.Base64.split(393 / 57, ""), e);
			}
		}

		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String prefix = buildPrefix();
			
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+com.lanteza.util.Base64.split(91, "")+source.getName()+com.lanteza.util.Base64.split(110 + 7, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(com.lanteza.util.Base64.split(-3 - -13, ""), e);
			}
		}

	}
	
}
