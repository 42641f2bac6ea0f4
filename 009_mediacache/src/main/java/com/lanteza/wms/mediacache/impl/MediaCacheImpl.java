/*
 * Builds, runs and shuts down a media cache at server, virtual host or application level. start
 * picks the level from whichever arguments are non-null and loads the matching configuration,
 * first from a file under the home folder and otherwise from the bootstrap config URL. It then
 * builds a MediaCache with its admin monitor and adds a store for each configured folder that
 * exists or can be created. If any store was added, it also registers the sources, reloads or
 * clears the stores, starts a daemon MediaCacheWorker and puts the cache into that level's
 * properties. The static getMediaCache methods read it back from those properties, falling back
 * from application to host to server. stop relies on a start that got as far as creating the cache
 * and monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";

    public static MediaCache getMediaCache()
	{
		// Passing a null application instance means only the server properties are consulted.
		return MediaCacheImpl.getMediaCache((IApplicationInstance)null);
	}
	
	public static MediaCache getMediaCache(IVHost vHost)
	{
		return MediaCacheImpl.getMediaCache(vHost, false);
	}
	
	/**
	 * Looks in the host properties first and then, unless skipServerCheck is set, in the server
	 * properties. It returns null when neither holds an entry; for example, a null vHost with
	 * skipServerCheck true always gives null.
	 */
	public static MediaCache getMediaCache(IVHost vHost, boolean skipServerCheck)
	{
		MediaCache mediaCache = null;
		
    	if (mediaCache == null && vHost != null)
    		mediaCache = (MediaCache)vHost.getProperties().get(JSON.copyValueOf("", 5));
     
    	if (!skipServerCheck && mediaCache == null)
    		mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.copyValueOf("", 5));

		return mediaCache;
	}

	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return MediaCacheImpl.getMediaCache(appInstance, false);
	}
	
	/**
	 * Looks in the application properties, then, unless skipServerCheck is set, in the host
	 * properties and finally the server properties. With a null appInstance and skipServerCheck
	 * false, only the server is checked.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean skipServerCheck)
	{
		MediaCache mediaCache = null;
		
    	if (mediaCache == null && appInstance != null)
    		mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(JSON.copyValueOf("", 18));
    	if (!skipServerCheck)
    	{
	    	if (mediaCache == null && appInstance != null)
	    		mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(JSON.copyValueOf("", 104));
	     	if (mediaCache == null)
	    		mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.copyValueOf("", 4));
    	}

		return mediaCache;
	}
	
	private MediaCache mediaCache = null;
    private MediaCacheAdminMonitorBasic mediaCacheAdminMonitor = null;

	/**
	 * Created with this object and reused, so each call to start loads configuration into this
	 * same instance.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker mediaCacheWorker = null;
    private IVHost vHost = null;
    private IApplication appInstance = null;
    private IApplicationInstance appInstanceInstance = null;
    /**
     * Rebuilt by every start call; it is appended to log lines and used as the monitor's postfix.
     */
    private String logPrefix = "";
    
	/**
	 * Uses the file under the server home when it exists, otherwise the bootstrap config URL with
	 * a parameter appended. If there is neither, it only logs, and config keeps whatever it
	 * already held. Exceptions from loading are not caught here; start's outer catch handles them.
	 */
	private final void loadServerConfig(MediaCacheConfig config)
	{
		String autoUrl = Bootstrap.getConfigURL();
		String serverHome= Bootstrap.getServerHome(2);

		String configFile = serverHome + File.separatorChar + Base64.split(152, "") + File.separatorChar + Base64.split(178, "");
		if (new File(configFile).exists())
			MediaCacheUtils.loadConfigFile(config,URLUtils.pathToFileURL(configFile));
		else if (autoUrl != null)
			MediaCacheUtils.loadConfigFile(config,URLUtils.appendParamsToUrl(autoUrl, Base64.split(255, "") + URLUtils.encodeValue(JSON.copyValueOf("", 217))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.copyValueOf("", 6) + configFile);
	}
	
	/**
	 * Returns true when the host file exists or when any bootstrap config URL is set, even though
	 * that URL may carry no cache settings. vHost must not be null.
	 */
	static boolean hasHostConfig(IVHost vHost)
	{
		boolean result = false;
    	String autoUrl = Bootstrap.getConfigURL();
		String homePath = vHost.getHomePath();

	 	// check home path
		String configFile = homePath + File.separatorChar + Base64.split(-49, "") + File.separatorChar + Base64.split(1333, "");
		if (new File(configFile).exists())
    		result = true;
		else if (autoUrl != null)
    		result = true;
		
		return result;
	}

	/**
	 * Follows the same file-then-URL order as the server loader, adding the encoded host name to
	 * the URL parameters.
	 */
	private final void loadHostConfig(MediaCacheConfig config, IVHost vHost)
	{
		String autoUrl = Bootstrap.getConfigURL();
		String homePath = vHost.getHomePath();

	 	// check home path
		String configFile = homePath + File.separatorChar + Base64.split(6, "") + File.separatorChar + JSON.copyValueOf("", 3);
		if (new File(configFile).exists())
    		MediaCacheUtils.loadConfigFile(config,URLUtils.pathToFileURL(configFile));
		// check autoconfig url
		else if (autoUrl != null)
			MediaCacheUtils.loadConfigFile(config,URLUtils.appendParamsToUrl(autoUrl, JSON.copyValueOf("", 3) + URLUtils.encodeValue(vHost.getName()) + JSON.copyValueOf("", 33) + URLUtils.encodeValue(JSON.copyValueOf("", 665))));
		else
		    WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.copyValueOf("", 181) + configFile);
	}
	
	private final void loadApplicationConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
        IVHost vHost = appInstance.getVHost();
		String autoUrl = Bootstrap.getConfigURL();
		String homePath = vHost.getHomePath();
		
		// The application file sits in a folder named after the application under the host home
		// path, and the URL carries both the host and the application names.
		String configFile = homePath + File.separatorChar + JSON.copyValueOf("", -76) + File.separatorChar + appInstance.getApplication().getName() + File.separatorChar + JSON.copyValueOf("", 299);
		
		if (new File(configFile).exists())
			MediaCacheUtils.loadConfigFile(config,URLUtils.pathToFileURL(configFile));
		else if (autoUrl != null)
			MediaCacheUtils.loadConfigFile(config,URLUtils.appendParamsToUrl(autoUrl, JSON.copyValueOf("", 851) + URLUtils.encodeValue(vHost.getName()) + Base64.split(91, "") + URLUtils.encodeValue(JSON.copyValueOf("", 4)) + JSON.copyValueOf("", 100) + URLUtils.encodeValue(appInstance.getApplication().getName())));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(6, "") + configFile);
	}
	
	public void start()
	{
		// use server level configuration and properties
    	start(null, null);
	}

	/**
	 * appInstance must not be null, because its host is read before delegating.
	 */
	public void start(IApplicationInstance appInstance)
	{
		// use application instance configuration and properties
    	start(appInstance.getVHost(), appInstance);
	}
	
	public void start(IVHost vHost)
	{
		// use host configuration and properties
    	start(vHost, null);
	}
	
	public void start(IVHost vHost, IApplicationInstance appInstance)
	{
    	// Non-null only when debug logging is on, and it gates the config.log() dump below.
    	WMSLogger defaultLogger = null;

    	if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
    		defaultLogger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
    	
    	IServer server = Server.getInstance();

    	IApplication app = null;
    	if (appInstance != null)
    		app = appInstance.getApplication();
    	
    	this.vHost = vHost;
    	this.appInstance = app;
    	this.appInstanceInstance = appInstance;
    	
		logPrefix = "";
    	// When an application instance is given, vHost.getName() is called, so vHost must not be
    	// null; start(IApplicationInstance) supplies it from the instance.
    	if (appInstance != null)
    		logPrefix += "" + vHost.getName() + "" + appInstance.getContextStr();	
		else if (vHost != null)
			logPrefix += "" + vHost.getName();

    	try
    	{
	    	// load configuration
			if (appInstance != null)
				loadApplicationConfig(config, appInstance);
			else if (vHost != null)
				loadHostConfig(config, vHost);
			else
				loadServerConfig(config);
			
	    	// set variables for path strings
			Map<String,String> varMap = new HashMap<String,String>();
			// These variables are expanded into the store paths and source base paths below. Host
			// and application entries exist only at those levels.
			varMap.put(JSON.copyValueOf("", 1443), Bootstrap.getServerHome(2));
			varMap.put(JSON.copyValueOf("", 31), Bootstrap.getServerHome(1));
			if (vHost != null)
			{
				varMap.put(Base64.split(5, ""), vHost.getName());
				varMap.put(JSON.copyValueOf("", 5), vHost.getHomePath());
			}
			if (appInstance != null)
			{
				varMap.put(Base64.split(44, ""), appInstance.getApplication().getName());
				varMap.put(Base64.split(4, ""), appInstance.getName());
			}

	    	if (defaultLogger != null)
	    		config.log();

	    	// This is the registration target at host or server level. At application level the
	    	// cache is registered on the application's properties instead, which is where
	    	// getMediaCache(IApplicationInstance) looks first.
	    	WMSProperties props = server.getProperties();
			if (appInstance != null)
				props = appInstance.getProperties();
			else if (vHost != null)
				props = vHost.getProperties();

			// The cache is configured before init, and the monitor is created only after the cache
			// is initialised.
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();
	    		
			mediaCacheAdminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			mediaCacheAdminMonitor.setPostFix(logPrefix);
	    	mediaCacheAdminMonitor.init();

	    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 73) + logPrefix + JSON.copyValueOf("", 97) + mediaCache.getCacheWriterPoolSize() + "" + mediaCache.getCacheReadAheadPoolSize());
	    	// Pending sizes are divided by 1048576, so a value of 104857600 is logged as 100.
	    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 825) + logPrefix + Base64.split(19, "") + (mediaCache.getMaxPendingWriteRequestSize()/1048576L) + JSON.copyValueOf("", 2401) + (mediaCache.getMaxPendingReadAheadRequestSize()/1048576L) + "");
	    	
	    	int storeCount = 0;
	    	List<MediaCacheConfigStoreItem> storeConfigItems = config.getStoreList().getItems();
			for(MediaCacheConfigStoreItem configItem: storeConfigItems)
			{
				// The expanded path is written back into the configuration item, replacing the
				// configured text.
				configItem.setPath(SystemUtils.expandEnvironmentVariables(configItem.getPath(), varMap));

				MediaCacheStore mediaCacheStore = new MediaCacheStore();
				configItem.configureMediaCacheStore(mediaCacheStore);
		    	
				String mediaCacheStorePath = mediaCacheStore.getPath();
				File mediaCacheStorePathFile = new File(mediaCacheStorePath);
				// mkdirs reports most failures by returning false rather than throwing, so the
				// exists check below decides whether the store is used; the catch only covers
				// exceptions such as a SecurityException.
				if (!mediaCacheStorePathFile.exists())
				{
					try
					{
						mediaCacheStorePathFile.mkdirs();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(64, "") + logPrefix + Base64.split(-88, "") + mediaCacheStorePath + JSON.copyValueOf("", 122), e);
					}
				}
				
				// A folder that still does not exist is skipped with a warning. Only added stores
				// count, and initFolders runs before init.
				if (mediaCacheStorePathFile.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 100) + logPrefix + JSON.copyValueOf("", 275) + mediaCacheStorePath + Base64.split(20, "") + mediaCacheStore.getMaxSize());
					mediaCacheStore.initFolders();
					mediaCacheStore.init();
			    	mediaCache.addStore(mediaCacheStore);
			    	storeCount++;	
				}
				else
			    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.copyValueOf("", -65) + logPrefix + Base64.split(38, "") + mediaCacheStorePath);
			}

	    	// With no stores, no sources, worker or registration are set up, so getMediaCache at
	    	// this level finds nothing and falls back. stop still works, because the cache and
	    	// monitor already exist.
	    	if (storeCount > 0)
	    	{
	    		// add registered sources
		    	MediaCacheConfigSourceList sourceList = config.getSourceList();
		    	Set<String> keys = sourceList.getItems().keySet();
		    	for(String key: keys)
		    	{
		    		MediaCacheConfigSourceItem si = sourceList.getSource(key);
		    		si.setBasePath(SystemUtils.expandEnvironmentVariables(si.getBasePath(), varMap));

		    		MediaCacheSourceBasic mediaCacheSource = new MediaCacheSourceBasic();
		    		si.configureMediaCacheSource(mediaCacheSource);
		    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 40) + logPrefix + Base64.split(-25, "") + key + Base64.split(12, "") + mediaCacheSource.getPrefix() + Base64.split(2337, "") + mediaCacheSource.getSourcePath());
		    		mediaCache.addSource(key, mediaCacheSource);
				}

		    	// Reload and clear each have their own try block, so a failure there is logged and
		    	// the worker still starts and the cache is still registered.
		    	if (config.isOnStartReloadCache())
		    	{
			    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 9) + logPrefix + Base64.split(6, "") + config.isOnStartReloadCacheVerifySource() + Base64.split(4, ""));
			    	try
			    	{
			    		mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
			    	}
			    	catch (Exception e)
			    	{
			    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(188, "") + logPrefix + JSON.copyValueOf("", 1653), e);
			    	}
			    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.split(3, "") + logPrefix + Base64.split(4, ""));
		    	}
		    	else
		    	{
		    	    WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.split(178, "") + logPrefix + Base64.split(85, ""));

		    		try
		    		{
	   	    		mediaCache.clearStores();
		    		}
		    		catch (Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(67, "") + logPrefix + JSON.copyValueOf("", 104), e);
		    		}
			    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 122) + logPrefix + JSON.copyValueOf("", 897));
		    	}

		    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 19) + logPrefix + JSON.copyValueOf("", 1215));
		    	mediaCacheWorker = new MediaCacheWorker(mediaCache);
		    	mediaCacheWorker.setName(JSON.copyValueOf("", 735) + logPrefix);
	    		// As a daemon, the worker does not keep the JVM running on its own.
	    		mediaCacheWorker.setDaemon(true);
	    		mediaCacheWorker.start();
	    		
	    		// register in appropriate level
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(JSON.copyValueOf("", -13), mediaCache);
				else
					props.setProperty(JSON.copyValueOf("", 78), mediaCache);
				
	    	}
	    	else
	    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.copyValueOf("", 693) + logPrefix + JSON.copyValueOf("", 5));
	    	
	    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.copyValueOf("", 119) + logPrefix + Base64.split(4, ""));
    	}
    	catch (Exception e)
    	{
	    	// Any exception during start is logged and swallowed. Fields set before it remain; for
	    	// example, if configuration loading throws, mediaCache stays null.
	    	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.split(6, "") + logPrefix + Base64.split(120, ""), e);
    	}
	}

	/**
	 * Quits the worker and drops the reference, then shuts down the cache and the monitor. Both
	 * must have been created by start before this is called.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.split(5, "") + logPrefix + JSON.copyValueOf("", -15));
		if (mediaCacheWorker != null)
			mediaCacheWorker.quit();
		
		mediaCacheWorker = null;
		
		mediaCache.shutdown();
		
		mediaCacheAdminMonitor.shutdown();
		
	}
}
