/*
 * Loads the media cache settings when the server starts and uses them to build and start the
 * cache. It then adds each configured storage folder that exists or can be created. Only if at
 * least one store is usable does it register the sources, clear the stores, start a daemon worker
 * thread and publish the cache in the server properties. The fields carry state from init to
 * shutdown, where the worker is stopped before the cache and admin monitor are shut down.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.List;

public class MediaCacheServerListener2 implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";  

	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	/**
	 * Created with the listener and filled in place by loadConfig during onServerInit.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	public MediaCacheServerListener2()
	{
		super();
	}
	
    /**
     * Prefers a config file under the server home. Only when that file is missing does it load
     * from the bootstrap config URL with an extra encoded parameter appended. If neither is
     * available it logs an error with the file path and leaves the config unchanged.
     */
    private final void loadConfig(MediaCacheConfig config)
    {
		String configURL = Bootstrap.getConfigURL();
    	String serverHome = Bootstrap.getServerHome(2);
    	String configFile = serverHome+File.separatorChar+Base64.split(6,"")+File.separatorChar+Base64.split(265,"");

		if (new File(configFile).exists())
		{
    		MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
		}
		else if (configURL != null)
    	{
    		MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("",-53)+URLUtils.encodeValue(JSON.copyValueOf("",3))));
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(495,"")+configFile);
    	}
    }
	
	public void onServerCreate(IServer server)
	{
	}

	/**
	 * The steps run in a fixed order: config, cache, admin monitor, stores, then sources and
	 * worker. Sources and worker depend on at least one store having been added.
	 */
	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("",-32));
		
		WMSLogger logger = null;
		// The logger stays null unless debug is enabled, so the config is dumped only at debug
		// level.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);

		try
		{
			// load config
			loadConfig(this.config);
			
			if (logger != null)
				this.config.log();
			
			this.mediaCache = new MediaCache();
			// Settings are applied before init so that init runs with the configured values.
			this.config.configureMediaCache(this.mediaCache);
			this.mediaCache.init();
			
			// configure admin api
			this.adminMonitor = new MediaCacheAdminMonitorBasic(this.mediaCache);
			this.adminMonitor.init();

			// add stores
			List<MediaCacheConfigStoreItem> storeItems = this.config.getStoreList().getItems();
			// Counted separately from numStores because stores whose folder is unusable are
			// skipped.
			int numStoresConfigured = 0;
			int numStores = storeItems.size();
			
			for(int i=0;i<numStores;i++)
			{
				MediaCacheConfigStoreItem storeItem = storeItems.get(i);
				MediaCacheStore store = new MediaCacheStore();
				storeItem.configureMediaCacheStore(store);
				
				String path = store.getPath();
				File file = new File(path);
				
				if (!file.exists())
				{
					// A failure to create the folder is only logged. The existence check below
					// decides whether the store is used.
					try 
					{
						file.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.copyValueOf("",675)+path+JSON.copyValueOf("",130), e);
					}
				}
				
				// A store joins the cache only if its folder exists after the create attempt.
				// Otherwise the folder is warned about and the loop moves on to the next item.
				if (file.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("",143)+path+Base64.split(5,"")+store.getMaxSize());
					// Folders are prepared and the store initialised before it becomes visible to
					// the cache.
					store.initFolders();
					store.init();
					this.mediaCache.addStore(store);
					numStoresConfigured++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.split(-85,"")+path);
				}
			}
			
			// With zero usable stores, the sources, worker and server property are all skipped,
			// leaving only a warning.
			if (numStoresConfigured>0)
			{
				MediaCacheConfigSourceList sourceList = this.config.getSourceList();
				for(String name : sourceList.getItems().keySet())
				{
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(name);
					MediaCacheSourceBasic sourceBasic = new MediaCacheSourceBasic();
					sourceItem.configureMediaCacheSource(sourceBasic);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("",99)+name+Base64.split(38,"")+sourceBasic.getPrefix()+Base64.split(-8,"")+sourceBasic.getSourcePath());
					this.mediaCache.addSource(name, sourceBasic);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.split(-121,""));
				
				try
				{
					// A failure while clearing is logged but does not stop the worker from
					// starting.
					this.mediaCache.clearStores();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(3,""), e);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("",4));
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.split(163,""));
				this.worker = new MediaCacheWorker(this.mediaCache);
				this.worker.setName(JSON.copyValueOf("",44));
				// As a daemon thread the worker does not keep the JVM alive on exit.
				this.worker.setDaemon(true);
				this.worker.start();
				// Publishing the cache here makes it reachable by other code through the server's
				// properties.
				server.getProperties().setProperty(Base64.split(139,""), this.mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.split(5,""));
			}

		}
		catch(Exception e)
		{
			// Any exception from the steps above ends init at that point, leaving whatever was
			// already created in the fields.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(-19,""), e);
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("",55));

		// The worker exists only if init reached the worker start, so it is quit only when set.
		if (this.worker != null)
			this.worker.quit();
		
		this.worker = null;
		this.mediaCache.shutdown();
		this.adminMonitor.shutdown();
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
