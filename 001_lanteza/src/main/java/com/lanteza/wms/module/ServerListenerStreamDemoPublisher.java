/*
 * Starts demo streams that publish stored media into application instances, with each publisher
 * described by an entry in a server property. onServerCreate registers this object for vhost
 * events, and onVHostInit registers it for application events. onVHostInit also parses the
 * property into DemoPublisherConfig records, filed by vhost name and then by a key joining
 * application and instance names. onApplicationCreate adds an instance listener, so
 * onApplicationInstanceCreate can build each matching publisher's playlist and start its Stream.
 * onApplicationInstanceDestroy and onVHostShutdownComplete stop those streams through
 * stopPublisher.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Settings for one publisher entry, filled by the parser in onVHostInit; playlist is filled
	 * later, in onApplicationInstanceCreate, from srcStream and srcExt.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.copyValueOf("", 12 - 39);
		public String appName = null;
		public String appInstName = JSON.copyValueOf("", 29 - -21);
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Ordered items passed to Stream.play; the shuffle step in onApplicationInstanceCreate may
		 * replace it with a reordered list.
		 */
		List<String> playlist = new ArrayList<String>();
		
		public boolean random = false;
		/**
		 * Passed to setTimeOffsetBetweenItems; it keeps 80 unless the matching property value
		 * parses as an int.
		 */
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		/**
		 * Defaults to true; when set to false it also turns on unpublish-on-end for the stream.
		 */
		public boolean repeat = true;
		public double speed = 1.0;
		
		@Override
		public String toString() {
			return String.format(JSON.copyValueOf("", 41 * 11), vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed);
		}
	}
	
	/**
	 * Pairs a config with its running Stream; stream stays null until Stream.createInstance
	 * succeeds and is reset to null by stopPublisher.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String label = null;
		public DemoPublisherConfig config;
	}
	
	/**
	 * Second level of the lookup: application-instance key to the publishers started when that
	 * instance is created.
	 */
	class VHostPublishersMap {
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();
		
		public VHostPublishersMap()
		{
			
		}
		
		public List<DemoPublisher> getDemoPublishers(String appKey)
		{
			return publishers.get(appKey);
		}
		
		/**
		 * Creates the list on the first add for a key; later adds for the same key append, so one
		 * instance can drive several publishers.
		 */
		public void addDemoPublishers(String appKey, DemoPublisher demPub)
		{
			ArrayList<DemoPublisher> demoPublishersList = publishers.get(appKey);
			if (demoPublishersList == null)
			{
				demoPublishersList = new ArrayList<DemoPublisher>();
				publishers.put(appKey, demoPublishersList);
			}
			demoPublishersList.add(demPub);
		}
		
		public void clearDemoPublishers()
		{
			publishers.clear();
		}
		
		public List<DemoPublisher> remove(String appKey)
		{
			return publishers.remove(appKey);
		}
	}

	/**
	 * Top level of the lookup, keyed by the vhostName each config carries, not by the vhost whose
	 * init did the parsing.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();
	private IServer server = null;
	
	public ServerListenerStreamDemoPublisher()
	{
	}
	
	public void onServerConfigLoaded(IServer server) {
		
	}

	/**
	 * The server reference kept here is read later in onVHostInit to get the server properties.
	 */
	public void onServerCreate(IServer server) {
		this.server = server;
		VHostSingleton.addVHostListener(this);
	}

	public void onServerInit(IServer server) {
	}

	public void onServerShutdownComplete(IServer server) {
		
		VHostSingleton.removeApplicationListener(this);
	}

	public void onServerShutdownStart(IServer server) {
	}

	public void onVHostCreate(IVHost vhost) {
	}

	/**
	 * Registering the application listener first lets onApplicationCreate attach instance
	 * listeners for this vhost. Every call re-reads the whole property and adds each valid entry
	 * under its own vhost name.
	 */
	public void onVHostInit(IVHost vhost) {
		
		vhost.addApplicationListener(this);
		
		try
		{
			// The module prefix read here serves as the default value in the next property lookup.
			String modulePropPrefix = server.getProperties().getPropertyStr(Base64.split(106 - 49, ""), null);
	
			String publishersStr = server.getProperties().getPropertyStr(JSON.copyValueOf("", 61 - -27), modulePropPrefix);
			if (publishersStr == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 55 - 20));
			}
			else
			{
				// Each chunk between delimiters is one publisher entry; blank chunks are skipped.
				String publishers[] = publishersStr.split(JSON.copyValueOf("", 1352 / 202));
				for (int i = 0; i < publishers.length; i++)
				{
					String publisher = publishers[i].trim();
					if (publisher.length() <= 0)
						continue;
					
					DemoPublisherConfig demPubCfg = new DemoPublisherConfig();
					// An entry is a list of key/value pairs; keys are matched case-insensitively,
					// and unknown keys are logged and ignored.
					String props[] = publisher.split(Base64.split(731 / 161, ""));
					for (int j = 0; j < props.length; j++)
					{
						String prop = props[j].trim();
						if (prop.length() <= 0)
							continue;
						
						// Entries without the separator are skipped silently; the key is the text
						// before it and the value is the text after that one character.
						int equalsPos = prop.indexOf("");
						if (equalsPos >= 0)
						{
							String key = prop.substring(0, equalsPos).trim();
							String value = prop.substring(equalsPos + 1).trim();
							if (key.equalsIgnoreCase(Base64.split(1036 / 236, "")))
							{
								// The first part is the application name; an instance name is
								// taken only when a second part exists, otherwise the default
								// stays.
								String appParts[] = value.split("");
								demPubCfg.appName = appParts[0];
								if (appParts.length > 1)
									demPubCfg.appInstName = appParts[1];
							}
							else if (key.equalsIgnoreCase(Base64.split(7 * 23, "")))
								demPubCfg.vhostName = value;
							else if (key.equalsIgnoreCase(JSON.copyValueOf("", 41 - 1)))
								demPubCfg.dstStream = value;
							else if (key.equalsIgnoreCase(Base64.split(739 / 129, "")))
								demPubCfg.srcStream = value;
							else if (key.equalsIgnoreCase(JSON.copyValueOf("", 33 - -37)))
								demPubCfg.sendOnMetadata = value.toLowerCase().startsWith("") 
										|| value.toLowerCase().startsWith("");
							else if (key.equalsIgnoreCase(JSON.copyValueOf("", 78 + 107)))
							{
								// Only values starting with one of these prefixes switch repeat
								// off; any other value leaves the default true.
								if (value.toLowerCase().startsWith("") 
										|| value.toLowerCase().startsWith(""))
									demPubCfg.repeat = false;
							}
							else if (key.equalsIgnoreCase(JSON.copyValueOf("", 49 + 32)))
							{
								try
								{
									// A value that doesn't parse is logged and the default of 80
									// is kept.
									demPubCfg.timeBetweenItems = Integer.parseInt(value);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 18 - 28) + value + Base64.split(220 / 33, ""), e);
								}
							}
							else if (key.equalsIgnoreCase(JSON.copyValueOf("", -46 - 62)))
								demPubCfg.random = value.toLowerCase().startsWith("") 
								|| value.toLowerCase().startsWith("");
							else if (key.equalsIgnoreCase(Base64.split(125 - 5, "")))
							{
								try
								{
									// A value that doesn't parse is logged and speed stays at 1.0.
									demPubCfg.speed = Double.parseDouble(value);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.split(14 + 61, "") + value + JSON.copyValueOf("", 44 + 44), e);
								}
							}
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", -57 - -40) + publisher + Base64.split(49 + 37, "") + key);
								
						}
					}
					
					// appName, dstStream and srcStream are required. A missing one logs the entry,
					// and break ends the loop, so no later entries in the property are read.
					if (demPubCfg.appName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 530 / 113) + publisher + JSON.copyValueOf("", 9 * 5));
						break;
					}
					
					if (demPubCfg.dstStream == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 42 + 126) + publisher + Base64.split(2 - -32, ""));
						break;
					}
					
					if (demPubCfg.srcStream == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.split(31 * 55, "") + publisher + JSON.copyValueOf("", 1447 / 216));
						break;
					}
	
					if (demPubCfg.srcStream != null)
					{
						// decodeStreamExtension receives srcStream with the current srcExt and
						// returns a two-element array, read here as the stream name and then the
						// extension.
						String[] pairs = ModuleUtils.decodeStreamExtension(demPubCfg.srcStream, demPubCfg.srcExt);
						demPubCfg.srcStream = pairs[0];
						demPubCfg.srcExt = pairs[1];
					}
					
					String vhostName = demPubCfg.vhostName;
					// Joined the same way as getApplicationKey, so onApplicationInstanceCreate and
					// onApplicationInstanceDestroy find this list under the same key.
					String appInstKey = demPubCfg.appName + "" + demPubCfg.appInstName;
					// The vhost map is created on first use; later entries for the same vhost
					// share it.
					if (vhostPublishers.get(vhostName) == null)
					{
						VHostPublishersMap vhostPublisherMap = new VHostPublishersMap();
						vhostPublishers.put(vhostName, vhostPublisherMap);
					}
					
					VHostPublishersMap vhostPublisherMap = vhostPublishers.get(vhostName);
					DemoPublisher demoPub = new DemoPublisher();
					demoPub.config = demPubCfg;
					vhostPublisherMap.addDemoPublishers(appInstKey, demoPub);
				}			
			}
			
			
			// Checks only the vhost being initialised; it logs keys whose application or instance
			// can't be found, and starts nothing.
			VHostPublishersMap vhostPublisherMap = vhostPublishers.get(vhost.getName());
			if (vhostPublisherMap != null)
			{
				Iterator<String> it = vhostPublisherMap.publishers.keySet().iterator();
				while(it.hasNext())
				{
					String appInstKey = it.next();
					String[] parts = appInstKey.split(Base64.split(172 / 33, ""));
					// Keys that don't split into exactly two parts are passed over without a log.
					if (parts.length != 2)
						continue;
					String applicationName = parts[0];
					String applicationInstanceName = parts[1];
					IApplication application = vhost.getApplication(applicationName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 37 + 28) + applicationName);
						continue;
					}
					
					IApplicationInstance appi = application.getAppInstance(applicationInstanceName);
					if (appi == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.split(-9 - -7, "") + applicationName
								+ "" + applicationInstanceName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in parsing or checking is logged here, so vhost start-up goes on.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(8 + 114, ""),e );
		}
		
	}

	/**
	 * The publishers are stopped before the listener is removed, while this object is still
	 * registered on the vhost.
	 */
	public void onVHostShutdownComplete(IVHost vhost) {
		stopVHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}

	public void onVHostShutdownStart(IVHost vhost) {
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
	}
	
	/**
	 * Runs for every instance. Only instances whose application and instance key has entries for
	 * this vhost get publishers, and each entry builds its playlist, may shuffle it, then creates
	 * and starts its stream.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		IVHost vhost = appInstance.getVHost();
		IApplication application = appInstance.getApplication();
		
		try
		{
			String vhostName = vhost.getName();
	
			VHostPublishersMap vhostPublisherMap = vhostPublishers.get(vhostName);
			if (vhostPublisherMap != null)
			{
				String appInstKey = getApplicationKey(application, appInstance);
				
				ArrayList<DemoPublisher> demoPublishersList = vhostPublisherMap.publishers.get(appInstKey);
				if (demoPublishersList == null)
					return;
				
				for(DemoPublisher demoPub: demoPublishersList)
				{
					DemoPublisherConfig demoPubCfg = demoPub.config;
					/**
					 * Build the playlist
					 */
					if (demoPubCfg.srcStream != null)
					{
						// For one extension the source is a playlist file read from the instance's
						// storage path; any other extension gives a one-item playlist made of the
						// extension and the stream name.
						if (demoPubCfg.srcExt.equalsIgnoreCase(Base64.split(-24 - 20, "")))
						{
							IApplication internalApplication = vhost.getApplication(demoPubCfg.appName);
							if (internalApplication == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.split(213 / 46, "") + demoPubCfg.appName);
							}
							else
							{
								// The file is looked up in the instance named in the config. A
								// missing application, instance or file is logged, and the
								// playlist stays as it was.
								IApplicationInstance internalAppInst = internalApplication.getAppInstance(demoPubCfg.appInstName);
								if (internalAppInst == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 3 * 23) + demoPubCfg.appInstName);
								}
								else
								{
									String internalStorageDir = internalAppInst.getStreamStoragePath();
									String fullPath = internalStorageDir + "" + demoPubCfg.srcStream;
									File filePlaylist = new File(fullPath);
									if (!filePlaylist.exists())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.split(13 * 23, "") + demoPub.label + JSON.copyValueOf("", 562 / 130) + fullPath);
									}
									else
									{
										String itemList = "";
										BufferedReader reader = null;
										try
										{
										    reader = new BufferedReader(new FileReader(filePlaylist));
										    String line = null;
										    // Each line is trimmed; empty lines and lines with the
										    // skip prefix are dropped, and the rest are added in
										    // file order. itemList only gathers them for the info
										    // log.
										    while((line = reader.readLine()) != null)
										    {
										    	line = line.trim();
										    	if (line.startsWith("") || line.length() == 0)
										    		continue;
										    	demoPubCfg.playlist.add(line);
										    	if (itemList.length() > 0)
										    		itemList += "";	
										    	itemList += line;
										    }
										}
										catch (Exception e)
										{
									    	WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(-30 - -7, "") + demoPub.label + JSON.copyValueOf("", 59 + 23) + fullPath + JSON.copyValueOf("", 2 - 1) ,e );
										}
										finally
										{
											// Closes the reader on success and on failure alike; a
											// read error keeps the lines already added.
											FileUtils.closeQuietly(reader);
										}
										
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(4 - -25, "")+itemList);
									}
								}
							}
						}
						else
						{
							demoPubCfg.playlist.add(demoPubCfg.srcExt + "" + demoPubCfg.srcStream);
						}
					}
					
					/**
					 * Shuffle
					 */
					if (demoPubCfg.random && demoPubCfg.playlist.size() > 0)
					{
						// Draws a random remaining index on each pass and moves that item out, so
						// every item moves exactly once. Example: a, b, c with draws 1 then 0
						// gives b, a, c.
						Random randomNumber = new Random(System.currentTimeMillis());
						List<String> newList = new ArrayList<String>();
						while (demoPubCfg.playlist.size() > 0)
						{
							int i = randomNumber.nextInt(demoPubCfg.playlist.size());
							newList.add(demoPubCfg.playlist.remove(i));
						}
						
						demoPubCfg.playlist = newList;
					}
					
					/**
					 * Create the stream
					 */
					try
					{
						// A null result skips setup and play without a log. Exceptions are caught
						// per publisher, so the remaining entries still start.
						demoPub.stream = Stream.createInstance(vhost, demoPubCfg.appName, demoPubCfg.appInstName, demoPubCfg.dstStream);
						if (demoPub.stream != null)
						{
							demoPub.stream.setRepeat(demoPubCfg.repeat);
							if (!demoPubCfg.repeat)
								demoPub.stream.setUnpublishOnEnd(true);
							demoPub.stream.setTimeOffsetBetweenItems(demoPubCfg.timeBetweenItems);
							demoPub.stream.setSendOnMetadata(demoPubCfg.sendOnMetadata);
							demoPub.stream.setVODSpeed(demoPubCfg.speed);
							
							// The last play argument is true only for the first item and false for
							// every later one.
							int i = 0;
							for(String item: demoPubCfg.playlist)
							{
								demoPub.stream.play(item, 0, -1, i == 0);
								i++;
							}
							
							// The gap between items is logged only for playlists of more than one
							// item, and the speed only when it differs from 1.0.
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(37 * 9, "") + demoPubCfg.appName
									+ JSON.copyValueOf("", -57 - 8) + demoPubCfg.srcStream
									+ Base64.split(284 / 68, "") + demoPubCfg.dstStream
									+ Base64.split(63 * 57, "") + demoPubCfg.sendOnMetadata
									+ JSON.copyValueOf("", -1 - 10) + demoPubCfg.repeat
									+ ((demoPubCfg.playlist.size() > 1) ? (Base64.split(747 / 176, "") + demoPubCfg.timeBetweenItems):"")
									+ ((demoPubCfg.speed != 1.0) ? (Base64.split(-66 - -18, "") + demoPubCfg.speed):""));								
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(-34 - -8, "") + demoPub.label + JSON.copyValueOf("", 53 * 21), e);
					}
				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(9 * 43, ""), e);
		}
		
	}

	/**
	 * Stops the streams for this instance's key but leaves the list in the map.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance) {
		try
		{
			IVHost vhost = appInstance.getVHost();
			String appInstKey = getApplicationKey(appInstance.getApplication(), appInstance);
			
			VHostPublishersMap vhostPublisherMap = vhostPublishers.get(vhost.getName());
			// Returns early when the vhost has no publishers at all or none for this key.
			if (vhostPublisherMap == null || vhostPublisherMap.publishers.isEmpty()) 
				return;
				
			List<DemoPublisher> demoPublishersList = vhostPublisherMap.getDemoPublishers(appInstKey);
			if (demoPublishersList == null)
				return;
			
			for(DemoPublisher demoPublisher : demoPublishersList)
				stopPublisher(demoPublisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 51 * 27), e);
		}
	}
	
	/**
	 * Attaching the instance listener here is what makes onApplicationInstanceCreate and
	 * onApplicationInstanceDestroy fire for this application.
	 */
	public void onApplicationCreate(IApplication application) {
		application.addApplicationInstanceListener(this);
	}

	public void onApplicationDestroy(IApplication application) {
		application.removeApplicationInstanceListener(this);
	}
	
	/**
	 * Builds the same key layout as onVHostInit (application name, the joining text, instance
	 * name).
	 */
	private final String getApplicationKey(IApplication application, IApplicationInstance appInstance)
	{
		return application.getName() + "" + appInstance.getName();
	}
	
	/**
	 * Removes the vhost's whole map first, so later instance events on that vhost find nothing to
	 * stop.
	 */
	private final void stopVHostPublishers(IVHost vhost)
	{
		try
		{
			VHostPublishersMap vhostPublisherMap = vhostPublishers.remove(vhost.getName());
			if (vhostPublisherMap == null || vhostPublisherMap.publishers.isEmpty())
				return;
		
			// The keys are copied before the loop because vhostPublisherMap.remove changes the key
			// set during iteration, which the live view would not allow.
			List<String> appInstKeys = new ArrayList<String>();
			appInstKeys.addAll(vhostPublisherMap.publishers.keySet());
			for(String appInstKey : appInstKeys)
			{
				List<DemoPublisher> demoPublishersList = vhostPublisherMap.remove(appInstKey);
				if (demoPublishersList == null)
					continue;
				
				for(DemoPublisher demoPublisher : demoPublishersList)
					stopPublisher(demoPublisher);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", -44 - 8), e);
		}
	}
	
	/**
	 * Does nothing when no stream was started or the stream is already stopped.
	 */
	private final void stopPublisher(DemoPublisher demoPublisher)
	{
		if (demoPublisher.stream == null)
			return;
		
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(99 + 70, "") + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());

		try
		{
			// closeAndWait blocks until the stream closes; stream is nulled only after it returns,
			// and any exception is dropped, leaving the reference in place.
			demoPublisher.stream.closeAndWait();
			demoPublisher.stream = null;
		}
		catch(Exception e)
		{
		}
	}
}
