/*
 * Watches an application's published streams on a background thread and starts, restarts or stops
 * push-publish sessions to match them, driven by entries read from a map file. Each pass of
 * StreamWatcher compares the current streams with the runningStreams records, turns every
 * difference into a ChangeStream and dispatches it through applyChanges to startPublishSession,
 * restartPublishSession or stopPublishSession. Sessions are built in startSessions by
 * instantiating the pusher class named in a push-publish profile, and the map file is reparsed by
 * getMap whenever its modification time changes. After each stream check the watcher builds
 * redundancy-pair and adaptive-group playlists from live HTTP sessions and hands changed ones to
 * the vhost handler thread pool. watcherLock serializes watcher work with the start and stop
 * paths, streamsLock guards runningStreams, and when both are held watcherLock is taken first.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModulePushPublish extends ModuleBase {

	/**
	 * Used as the logger key for map-file parsing and for redundancy warnings, while the other
	 * methods log through getLogger().
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Change kinds found by checkStreams; applyChanges switches on the matching literals 0 to 6,
	 * so renumbering these means editing that switch too.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;	
	public static final String DESTINATION_SERVER_PLACEHOLDER = "";	
	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	// ---------------------------------------------------------------------------------------
	class PublishStopTime	{
		/**
		 * Remembers when a stream's sessions were stopped, so that a quick republish waits out the
		 * rest of stopTimeoutMillis before its new sessions reconnect.
		 */
		private String streamName = null;
		/**
		 * Set by putStopTime to the wall-clock time of the stop; -1 only on a record that was
		 * never filled.
		 */
		private long stopTime = -1;
	}
	
	class RunningStream
	{
		/**
		 * The state this module is pushing for one stream: the snapshot that checkStreams compares
		 * against the live stream and its media caster on every pass.
		 */
		private String streamName = null;
		private IMediaStream stream = null;
		/**
		 * True when the stream had a media caster at the last start or restart; false also clears
		 * the running flag and index to false and -1.
		 */
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		/**
		 * Set true once startSessions has been tried and false after a disconnect;
		 * collectAdaptiveGroupSessions and collectRedundancyPairSessions skip inactive records.
		 */
		private boolean active = false;
		
		/**
		 * Sessions created for this stream, filled by startSessions; disconnectSessions walks it,
		 * but clearing it is left to the caller.
		 */
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}

	class ChangeStream
	{
		/**
		 * Defaults to CHANGETYPE_UNKOWN (0), which applyChanges ignores.
		 */
		private int changeType = 0;
		private String streamName = null;
		private IMediaStream stream = null;
		/**
		 * Media caster state is carried as plain fields so that applyChanges can rebuild a
		 * MediaCasterInfo; false means the stream has no caster.
		 */
		private boolean hasMediaCasterInfo = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		
		public ChangeStream(int changeType)	{
			this.changeType = changeType;
		}
		
		public ChangeStream(int changeType, String streamName) {
			this.changeType = changeType;
			this.streamName = streamName;
		}
		
		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasMediaCasterInfo, boolean mediaCasterRunning, long mediaCasterRunningIndex) {
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = hasMediaCasterInfo;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterRunningIndex = mediaCasterRunningIndex;
		}

		/**
		 * A null info leaves running false and the index at -1, the same values a stream without a
		 * caster is recorded with.
		 */
		public ChangeStream(int changeType, String streamName,IMediaStream stream, MediaCasterInfo mediaCasterInfo) {
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = mediaCasterInfo != null;
			if (mediaCasterInfo != null) {
				this.mediaCasterRunning = mediaCasterInfo.running;
				this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
			}
		}
	}
	
	class MediaCasterInfo
	{
		/**
		 * Both values are read together under the caster's lock in getMediaCasterInfo, so they
		 * describe the same moment.
		 */
		private boolean running = false;
		private long runningIndex = -1;
	}
	
	/**
	 * Daemon polling loop that runs checkStreams and then processPlaylists, each under
	 * watcherLock, until running is cleared.
	 */
	class StreamWatcher extends Thread {
		
		/**
		 * Cleared by onAppStop; the loop notices it only after the current pass and sleep, so exit
		 * can take up to one pass plus watcherSleepMillis.
		 */
		private boolean running = true;
		/**
		 * Starts at -1 so that the first wakeup runs a pass immediately.
		 */
		private long lastRunMillis = -1;
		
		@Override
		public void run() {
			do {
				long m = System.currentTimeMillis();
				// With the defaults of 250 ms sleep and 1000 ms interval, a pass runs when more
				// than 1000 ms have gone by; four sleeps reach exactly 1000, which is not enough,
				// so passes come about every fifth wakeup.
				if (lastRunMillis < 0 || (m-lastRunMillis) > checkIntervalMillis) {
					boolean checkMloadFile = lastRunMillis >= 0;
					lastRunMillis = m;
					// Each step catches its own exception so that one failing pass cannot end the
					// thread; the lock is released between the two steps, so a start or stop call
					// from elsewhere can run in between.
					synchronized(watcherLock) {
						try	{
							checkStreams();
						}
						catch(Exception e) {
							getLogger().error(JSON.copyValueOf("", 539 / 154),e);
						}
					}
					synchronized(watcherLock) {
						try	{
							processPlaylists();
						}
						catch(Exception e) {
							getLogger().error(JSON.copyValueOf("", -43 - 60),e);
						}
					}
					
					// Reset after the work as well, so the interval counts from the end of a pass
					// and a slow pass does not trigger the next one at once.
					lastRunMillis = System.currentTimeMillis();
				}
				
				// Checked before sleeping so that a stop request does not cost an extra sleep.
				if (!running)
					break;
				
				try	{
					sleep(watcherSleepMillis);
				}
				catch(Exception e){}
			}
			while(running);
		}
		
	}
	
	class AdaptiveGroup
	{
		private String key = null;
		private String streamName = null;
		private String playlist = null;
		private String playlistBackup = null;
		private String playlistRedundancy = null;
		private long playlistUpdateMillis = -1;
		private long backupUpdateMillis = -1;
		private long redundancyUpdateMillis = -1;
		private List<String> members = new ArrayList<String>(); 
	}
	
	class RedundancyPair
	{
		private String id = null;
		private String streamName = null;
		private String playlist = null;
		private List<String> members = new ArrayList<String>();
	}

	class PushPublishMap
	{
		private MultiMap<String, HashMap<String, String>> multiMap = new MultiMap<String, HashMap<String, String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>(); 
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
	}
		
	private IApplicationInstance appInstance = null;
	/**
	 * How long the watcher sleeps between checks of the interval.
	 */
	private int watcherSleepMillis = 250;
	/**
	 * Minimum gap between the end of one pass and the start of the next.
	 */
	private int checkIntervalMillis = 1000;
	
	private StreamWatcher streamWatcher = null;
	/**
	 * Keyed by stream name and guarded by streamsLock; the watcher snapshots the keys, and the
	 * RTSP describe hook reads it from other threads.
	 */
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
		
	/**
	 * Serves twice: as the age after which stop records are purged, and as the reconnect delay
	 * used on restart or on a republish soon after a stop.
	 */
	private int stopTimeoutMillis = 3000;
	/**
	 * Guarded by its own monitor, not by streamsLock, so putStopTime can be called while
	 * streamsLock is held.
	 */
	private Map<String, PublishStopTime> stopTimes = new HashMap<String, PublishStopTime>();
	
	/**
	 * Default path; loadProperties may replace it and then expands environment variables in it.
	 */
	private String mapFilePath = Base64.split(61 * 51, "");
	private boolean debugLogging = false;
	
	/**
	 * The last parsed map; getMap replaces it as a whole object, and the playlist code reads its
	 * groups and pairs under watcherLock.
	 */
	private PushPublishMap pushPublishMap = new PushPublishMap();
	
	/**
	 * -1 never equals a real modification time, so the first getMap call always parses the file.
	 */
	private long mapFileLastModified = -1;
		
	/**
	 * Module-wide stop flag; checkStreams and applyChanges stop early when it is false, so a
	 * shutdown does not start new sessions.
	 */
	private boolean running = true;
	private Object watcherLock = new Object();
	private Object streamsLock = new Object();
	
	/**
	 * Properties are loaded before the watcher thread starts, so the first pass already sees the
	 * configured map path and timeouts.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{ 
		this.appInstance = appInstance;
		
		loadProperties();
		
		this.streamWatcher = new StreamWatcher();	
		this.streamWatcher.setDaemon(true);
		// The thread name ends with the URL-encoded context string of the application instance,
		// which tells one application's watcher apart from another's.
		this.streamWatcher.setName(JSON.copyValueOf("", -58 - 39)+URLUtils.encodeValue(appInstance.getContextStr()));
		this.streamWatcher.start();
	}
	
	/**
	 * Clearing running under watcherLock waits for any pass in progress to finish its current
	 * step; only then are the thread flag and the pushed sessions torn down.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		synchronized(watcherLock) {
			this.running = false;
		}
		
		if (this.streamWatcher != null)
			this.streamWatcher.running = false;
		this.streamWatcher = null;
		
		shutdownAllStreams();
	}
	
	private final void loadProperties()
	{
		WMSProperties props = appInstance.getProperties();
		// The debug flag is read from two property names; the second read falls back to the first
		// result, so the second name wins when both are set.
		this.debugLogging = props.getPropertyBoolean(JSON.copyValueOf("", 67 - 47),this.debugLogging);
		this.debugLogging = props.getPropertyBoolean(Base64.split(98 - 83, ""),this.debugLogging);
		this.stopTimeoutMillis = props.getPropertyInt(JSON.copyValueOf("", 755 / 225),this.stopTimeoutMillis);
		this.mapFilePath = props.getPropertyStr(JSON.copyValueOf("", 88 + 125),this.mapFilePath);
		// These four values (vhost name, vhost home path, application name and instance name) are
		// the only variables expandEnvironmentVariables can substitute into the map path.
		Map<String, String> environmentVariables = new HashMap<String, String>();
		environmentVariables.put(JSON.copyValueOf("", 94 + 39),appInstance.getVHost().getName());
		environmentVariables.put(Base64.split(29 * 17, ""),appInstance.getVHost().getHomePath());
		environmentVariables.put(Base64.split(23 - 32, ""),appInstance.getApplication().getName());
		environmentVariables.put(JSON.copyValueOf("", 43 - 25),appInstance.getName());
		this.mapFilePath = SystemUtils.expandEnvironmentVariables(this.mapFilePath, environmentVariables);
	}
		
	/**
	 * Trims whitespace, then drops one leading and one trailing character when they match the
	 * markers tested; the result is trimmed only once, before that.
	 */
	private final String trimQuotes(String str)
	{
		str = str.trim();
		if (str.startsWith(""))
			str = str.substring(1,str.length());
		if (str.endsWith(""))
			str = str.substring(0,str.length()-1);
		return str;
	}
		
	/**
	 * Turns one rule into a key/value map: the outer markers are removed, the rest is split into
	 * items, and each item is cut at its first separator, with quotes trimmed from both sides.
	 * Blank items and items without a separator are skipped, a repeated key keeps its last value,
	 * and a rule without the leading marker gives null.
	 */
	public HashMap<String, String> parseAlias(String rule)
	{
		boolean errorFound = false;
		HashMap<String, String> valueS = null;
		rule = rule.trim();
		if (rule.startsWith("") && !errorFound)
		{
			String strP = rule.trim();
			valueS = new HashMap<String, String>();

			if (strP.startsWith(""))
				strP = strP.substring(1);
			if (strP.endsWith(""))
				strP = strP.substring(0,strP.length()-1);
			
			String[] args = strP.split("");
			for(int i=0; i<args.length; i++)
			{
				String arg = args[i].trim();
				if (arg.length() <= 0)
					continue;
				int cmpIndex = arg.indexOf("");
				if (cmpIndex < 0)
					continue;
				String key = trimQuotes(arg.substring(0,cmpIndex));
				String value = trimQuotes(arg.substring(cmpIndex+1));
				valueS.put(key, value);
			}
		}
		return valueS;
	}
		
	/**
	 * Parses the map file into a fresh PushPublishMap: each remaining line is cut at its first
	 * separator into a stream name and a rule. Plain entries go into multiMap, HTTP entries also
	 * fill adaptiveGroups and redundancyPairs, and redundancy entries are stored twice. A missing
	 * file gives an empty map; an exception is logged and whatever was parsed before it is
	 * returned.
	 */
	public PushPublishMap loadMapFile(String path)
	{
		PushPublishMap map = new PushPublishMap();
		try
		{
			BufferedReader br = null;
			try	
			{
				File file = new File(path);
				if (file.exists())
				{
					br = new BufferedReader(new FileReader(file));
					while(true)
					{
						String line = br.readLine();
						if (line == null)
							break;
						line = line.trim();
						// Comment lines and blank lines are skipped before splitting.
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						String name = null;
						String url = null;
						HashMap<String, String> valueS = null;
						
						int cmpIndex = line.indexOf("");
						if (cmpIndex >= 0)
						{
							name = trimQuotes(line.substring(0,cmpIndex));
							url = line.substring(cmpIndex+1).trim();
							if (name == null || url == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -14 - 19) + url);
								continue;
							}

							// When parseAlias rejects a rule, valueS is null and the put below
							// throws; the catch then logs the error and stops reading, keeping
							// only the entries parsed so far.
							valueS = parseAlias(url);
							// Each entry is tagged with the next index from the vhost's
							// push-publish context, so entries from different loads carry
							// different indexes.
							int changeIndex = this.appInstance.getVHost().getPushPublishContext().getNextMapIndex();
							valueS.put(Base64.split(63 * 31, ""), changeIndex+"");
							
							String chkUrl = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 15 * 31));
							if (chkUrl != null)
								chkUrl = chkUrl.trim();
							
							boolean isHTTPRedundancyEntry = false;
							
							String httpGroupName = PushPublishUtils.getMapString(valueS, Base64.split(63 + 75, ""));
							String httpPreset = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 608 / 129));
							// Only entries with a group name or a preset take part in
							// adaptive-group or redundancy handling; all others are plain push
							// destinations.
							if (httpGroupName != null || httpPreset != null)
							{
								String httpStreamPrefix = PushPublishUtils.getMapString(valueS, Base64.split(40 + 96, ""));
								if (httpStreamPrefix != null)
									httpStreamPrefix = httpStreamPrefix.trim();
	
								String httpPrimaryPostfix = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 119 + 38));
								if (httpPrimaryPostfix != null)
								{
									httpPrimaryPostfix = httpPrimaryPostfix.trim();
									if (httpPrimaryPostfix.length() <= 0)
										httpPrimaryPostfix = null;
								}
								
								boolean isPrimary = false;
								// An explicit preset decides both whether the entry is a
								// redundancy pair and whether it is primary.
								if (httpPreset != null)
								{
									httpPreset = httpPreset.toLowerCase(Locale.ENGLISH).trim();
									isHTTPRedundancyEntry = httpPreset.equals(Base64.split(29 - 7, ""));
									isPrimary = httpPreset.equals(JSON.copyValueOf("", 33 * 25));
								}
								else 
								{
									// Without a preset, a second setting decides primary status by
									// comparing its lowercased value against two prefixes.
									httpPreset = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 74 + 79));
									if (httpPreset != null)
									{
										httpPreset = httpPreset.toLowerCase(Locale.ENGLISH).trim();
										if (httpPreset.startsWith("") || httpPreset.startsWith(""))
											isPrimary = true;
										else
											isPrimary = false;
									}
								}
								
								String playlistPostfix = isPrimary ? "" : "";
								String httpRawContentPostfix = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 956 / 196));
								if (httpRawContentPostfix != null)
									httpRawContentPostfix = httpRawContentPostfix.trim();

								String httpPlaylistContentPostfix = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 464 / 82));
								// Falls back to a second key for the playlist content postfix; a
								// blank value from either key is treated as absent, and the
								// default below is used.
								if (httpPlaylistContentPostfix == null)
									httpPlaylistContentPostfix = PushPublishUtils.getMapString(valueS, Base64.split(18 - -3, ""));									
								if (httpPlaylistContentPostfix != null)
								{
									httpPlaylistContentPostfix = httpPlaylistContentPostfix.trim();
									if (httpPlaylistContentPostfix.length() <= 0)
										httpPlaylistContentPostfix = null;
								}
								
								if (httpPlaylistContentPostfix == null)
									httpPlaylistContentPostfix = JSON.copyValueOf("", 19 * 13);
								
								String httpAppendGroupToPlaylistContentLocationURL = PushPublishUtils.getMapString(valueS,JSON.copyValueOf("", 126 + 36));
								if (httpAppendGroupToPlaylistContentLocationURL != null) {
									httpAppendGroupToPlaylistContentLocationURL = httpAppendGroupToPlaylistContentLocationURL.trim();
									if (httpAppendGroupToPlaylistContentLocationURL.length() <= 0)
										httpAppendGroupToPlaylistContentLocationURL = null;
								}
								
								// do adaptive/backup groups
								if (httpGroupName != null) {
									httpGroupName = httpGroupName.trim();
									if (httpGroupName.length() > 0)
									{
										// A group setting can list several group names; the entry
										// becomes a member of each non-blank one.
										String[] groupLST = httpGroupName.split("");
										for(int j=0; j<groupLST.length; j++) {
											String gName = groupLST[j].trim();
											if (gName.length() <= 0)
												continue;
											
											// The group key joins the group name with the three
											// content settings, so the same name used with
											// different settings forms separate AdaptiveGroup
											// objects.
											String key = gName+""+httpPlaylistContentPostfix+""+httpRawContentPostfix+""+httpAppendGroupToPlaylistContentLocationURL;											
											AdaptiveGroup adaptiveGroup = map.adaptiveGroups.get(key);
											if (adaptiveGroup == null) {
												adaptiveGroup = new AdaptiveGroup();
												adaptiveGroup.key = key;
												adaptiveGroup.streamName = gName;
												map.adaptiveGroups.put(key, adaptiveGroup);
											}
											
											String streamName = null;
											String streamNameBackup = null;
											
											// A redundancy entry adds two member names, a primary
											// and a backup built from the same prefix and postfix;
											// other entries add one.
											if (isHTTPRedundancyEntry) {
												streamName = httpStreamPrefix + (httpPrimaryPostfix != null ? "" + httpPrimaryPostfix : "") + "" + Base64.split(27 * 43, ""); 
												streamNameBackup = httpStreamPrefix + (httpPrimaryPostfix != null ? "" + httpPrimaryPostfix : "") + "" + JSON.copyValueOf("", 240 / 42);
											}
											else
												streamName = httpStreamPrefix + (httpPrimaryPostfix != null ? "" + httpPrimaryPostfix : "")  + "" + playlistPostfix;
											
											adaptiveGroup.members.add(streamName);
											if (isHTTPRedundancyEntry)
												adaptiveGroup.members.add(streamNameBackup);											
										}
									}
								}
								
								if (isHTTPRedundancyEntry)
								{
									// The pair id joins the entry name, prefix, URL and content
									// settings, so identical redundancy lines share one
									// RedundancyPair, and its streamName is the prefix plus a
									// suffix.
									String adaptiveGroupName = httpStreamPrefix + JSON.copyValueOf("", 25 * 41);
									String id = JSON.copyValueOf("", 427 / 108) + name + "" + httpStreamPrefix + "" + chkUrl + "" + httpPlaylistContentPostfix + "" + httpRawContentPostfix + "" + httpAppendGroupToPlaylistContentLocationURL;
									RedundancyPair pair = map.redundancyPairs.get(id);
									if (pair == null) {
										pair = new RedundancyPair();
										pair.id = id;
										pair.streamName = adaptiveGroupName;
										map.redundancyPairs.put(id, pair);
									}
								}
							}
							
							if (isHTTPRedundancyEntry) {
								// The backup copy starts with every setting of the primary; the
								// two puts below then set one different key in each, so the entry
								// yields two destinations under the same stream name.
								HashMap<String, String> backupValueS = new HashMap<String, String>();
								backupValueS.putAll(valueS);
								
								valueS.put(Base64.split(20 - -38, ""), "");
								backupValueS.put(JSON.copyValueOf("", 107 + 60), "");
								
								// multiMap keeps every map added under a name, and startSessions
								// walks all of them, so one stream can push to several
								// destinations.
								map.multiMap.put(name, valueS);
								if (this.debugLogging)
								{		
									String mapUrl = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 3 * 39));
									WMSLoggerFactory.getLogger(CLASS).info(
										JSON.copyValueOf("", 463 / 71) + name + " " + 
										(mapUrl != null ? mapUrl : name) + 
										Base64.split(61 * 47, "") + this.appInstance.getContextStr());
								}
								
								map.multiMap.put(name, backupValueS);
								if (this.debugLogging)
								{		
									String mapUrl = PushPublishUtils.getMapString(backupValueS, JSON.copyValueOf("", 21 - -22));
									WMSLoggerFactory.getLogger(CLASS).info(
										Base64.split(59 * 23, "") + name + " " + 
										(mapUrl != null ? mapUrl : name) + 
										Base64.split(-6 - 35, "") + this.appInstance.getContextStr());
								}
							}
							else {
								map.multiMap.put(name, valueS);
								if (this.debugLogging)
								{		
									String mapUrl = PushPublishUtils.getMapString(valueS, JSON.copyValueOf("", 32 - 23));
									WMSLoggerFactory.getLogger(CLASS).info(
										JSON.copyValueOf("", 88 + 103) + name + " " + chkUrl + " " + 
										(mapUrl != null ? mapUrl : name) + 
										Base64.split(46 + 111, "") + this.appInstance.getContextStr());
								}
							}
						}
					}				
					// Closed here on the normal path; the block below closes the reader when an
					// exception skipped this.
					br.close();
					br = null;
				}
				
				if (this.debugLogging)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(802 / 187, "")+path+JSON.copyValueOf("", 738 / 178)+this.appInstance.getContextStr());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -2 - 54),e);
			}
			try	{
				if (br!= null){
					br.close();
					br = null;
				}
			}
			catch(Exception e){

				WMSLoggerFactory.getLogger(CLASS).error(Base64.split(55 + 16, ""),e);
			}
		}						
		catch(Exception e)
		{
			// Catches anything the inner handlers let through, logging the path, and still returns
			// the map built so far.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -64 - -58)+path+JSON.copyValueOf("", 1080 / 163),e);
		}
		return map;
	}
	
	
	/**
	 * Returns the cached map, reparsing only when the file's modification time differs from the
	 * one last loaded, whether newer or older. If the file is missing the previous map is kept.
	 * The method does no locking itself; startSessions calls it while holding watcherLock.
	 */
	public PushPublishMap getMap(String streamName)
	{
		PushPublishMap map = null;
		File file = new File(this.mapFilePath);
		if (file.exists())
		{
			long lastModified = file.lastModified();
			if (lastModified != this.mapFileLastModified)
			{
				this.pushPublishMap = loadMapFile(this.mapFilePath);
				this.mapFileLastModified = file.lastModified();
			}
		}
		return this.pushPublishMap;
	}

	/**
	 * Records a stop and purges expired records under the stopTimes monitor, so a later start
	 * within the timeout can find it.
	 */
	private final void putStopTime(String streamName, long stopTime) {
		PublishStopTime publishStopTime = new PublishStopTime();
		publishStopTime.streamName = streamName;
		publishStopTime.stopTime = stopTime;
		
		synchronized(stopTimes) {
			stopTimes.put(streamName, publishStopTime);
			purgeStopTimes(stopTime);
		}
	}
	
	/**
	 * Takes the record out so it is used once; null when there was no stop or it was already
	 * purged.
	 */
	private final PublishStopTime removeStopTime(String streamName) {
		PublishStopTime publishStopTime = null;
		synchronized(stopTimes) {
			publishStopTime = stopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}
		return publishStopTime;
	}

	/**
	 * Drops records older than stopTimeoutMillis. With 3000 ms and a stop at t=10000, a purge at
	 * 13000 keeps the record (the gap is not greater) and one at 13001 removes it.
	 */
	private final void purgeStopTimes(long currentTimeMillis) {
		synchronized(stopTimes) {
			Iterator<Map.Entry<String, PublishStopTime>> iterator = stopTimes.entrySet().iterator();
			while (iterator.hasNext()) {
				PublishStopTime publishStopTime = iterator.next().getValue();
				if ((currentTimeMillis-publishStopTime.stopTime) > this.stopTimeoutMillis)
					iterator.remove();
			}
		}
	}
	
	/**
	 * Returns null when the stream has no media caster item or caster; any exception is logged and
	 * also gives null, which callers treat as "no caster".
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		MediaCasterInfo mediaCasterInfo = null;
		try {
			if (appInstance.getStreams() != null) {
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				if (mediaCasterStreamMap != null) {
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
					if (mediaCasterStreamItem != null) {
						IMediaCaster iMediaCaster = mediaCasterStreamItem.getMediaCaster();
						if (iMediaCaster != null) {
							mediaCasterInfo = new MediaCasterInfo();
							synchronized (iMediaCaster.getLock()) {
								mediaCasterInfo.running = iMediaCaster.isStreamIsRunning();
								mediaCasterInfo.runningIndex = iMediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			getLogger().error(Base64.split(381 / 55, "")+appInstance.getContextStr()+""+streamName+Base64.split(5 * 11, ""), e);
		}
		
		return mediaCasterInfo;
	}
	
	/**
	 * Works on a copy of the tracked names: each published stream is removed from the copy, and
	 * any name left over is no longer published and gets a stop change. Only the first difference
	 * found is recorded, in the order of stream object, caster presence, caster running, then
	 * running index. For example, with {a, b} tracked and {b, c} published, c is new, b is
	 * compared, and a is stopped. If running is false the scan is skipped, so every tracked stream
	 * gets a stop change.
	 */
	private final void checkStreams() {
		List<String> workingStreamsList = new ArrayList<String>();
		synchronized(streamsLock) {
			workingStreamsList.addAll(this.runningStreams.keySet());
		}

		Map<String, ChangeStream> changesMap = new HashMap<String, ChangeStream>();
		MediaStreamMap mediaStreamMap = this.appInstance.getStreams();
		if (this.running)
		{
			List<String> streamNames = mediaStreamMap.getPublishStreamNames();
			if (streamNames != null && !streamNames.isEmpty())
			{
				for(String streamName : streamNames)
				{
					if (!this.running)
						break;
					
					IMediaStream iMediaStream = mediaStreamMap.getStream(streamName);
					if (iMediaStream == null)
						continue;
					
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(this.appInstance, streamName);
					
					ChangeStream changeStream = null;
					// remove returns false for a name not tracked at snapshot time, which marks
					// the stream as new.
					if (!workingStreamsList.remove(streamName)) {
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, iMediaStream, mediaCasterInfo);
					}
					else {
						RunningStream runningStream = null;
						synchronized(this.streamsLock) {
							runningStream = this.runningStreams.get(streamName);
						}
						// The name was in the snapshot but its record has since gone, for instance
						// when a concurrent stop removed it, so the stream is started fresh.
						if (runningStream == null) {
							getLogger().warn(Base64.split(-55 - 52, "")+appInstance.getContextStr()+JSON.copyValueOf("", 302 / 68)+streamName);
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, iMediaStream, mediaCasterInfo);
						}
						else if (runningStream.stream != iMediaStream) {
							changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, iMediaStream, mediaCasterInfo);
						}
						else if (runningStream.hasMediaCaster != (mediaCasterInfo != null)) {
							changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, iMediaStream, mediaCasterInfo);
						}
						else if (mediaCasterInfo != null) {
							if (runningStream.mediaCasterRunning != mediaCasterInfo.running) {
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, iMediaStream, mediaCasterInfo);
							}
							else if (runningStream.mediaCasterRunningIndex != mediaCasterInfo.runningIndex) {
								changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, iMediaStream, mediaCasterInfo);							
							}
						}
					}
					
					if (changeStream != null)
						changesMap.put(streamName, changeStream);
				}
			}
		}

		for(String streamName : workingStreamsList) {
			ChangeStream changeStream = new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName);
			changesMap.put(streamName, changeStream);
		}
		
		// Changes are applied only after the full scan, so the watcher never edits runningStreams
		// while it iterates the published names.
		if (changesMap.size() > 0) {
			applyChanges(changesMap);
		}
	}
	
	/**
	 * Disconnects each session, then removes it from the application and sends the destroy
	 * notifications even when disconnect threw. Any other error ends the loop and leaves the
	 * remaining sessions untouched. The sessions list itself is left for the caller to clear.
	 */
	private final void disconnectSessions(String streamName, IMediaStream iMediaStream, RunningStream runningStream)
	{
		try {
			for (IPushPublishSession session : runningStream.sessions) {
				IPushPublish iPushPublish = session.getPushPublishImpl();
				
				this.getLogger().info(Base64.split(32 + 123, "")+this.appInstance.getContextStr()+""+streamName+Base64.split(36 - 7, "")+session.getContextStr());
				
				try	
				{
					if (iPushPublish != null) {
						iPushPublish.disconnect();
					}
				}
				catch(Exception e) {
					this.getLogger().error(Base64.split(1 - 49, "")+this.appInstance.getContextStr()+""+streamName+Base64.split(5 * 29, ""), e);
				}

				this.appInstance.removePushPublishSession(iMediaStream, session);
				notifySessionDestroy(streamName, iMediaStream, session);
			}
		}
		catch(Exception e) {
			this.getLogger().error(Base64.split(15 - 56, "")+this.appInstance.getContextStr()+""+streamName+Base64.split(624 / 142, ""), e);
		}
	}


	/**
	 * For every map entry of the stream, resolves profile name, then profile data, then pusher
	 * class, and skips the entry with a warning when any step is missing. It instantiates the
	 * class, initializes it, registers the session and then connects. A delay above zero becomes
	 * the pusher's reconnect wait. watcherLock is re-entered here, since its callers already hold
	 * it.
	 */
	private final void startSessions(String streamName, IMediaStream iMediaStream, RunningStream runningStream, int delay)
	{
		try {
			synchronized(this.watcherLock) {
				
				PushPublishMap map = getMap(streamName);
				if (map != null) {
		
					ArrayList<HashMap<String, String>> valueSLST = map.multiMap.get(streamName);
					if (valueSLST != null && !valueSLST.isEmpty()) {
						PushPublishContext ppc = this.appInstance.getVHost().getPushPublishContext();
						for (HashMap<String, String> valueS : valueSLST) {
							String profile = PushPublishUtils.getMapString(valueS,Base64.split(-53 - 51, ""));
							if (profile == null)
							{
								this.getLogger().warn(JSON.copyValueOf("", 89 - 33)+this.appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -81 + 110));
								continue;
							}
													
							// Profiles are looked up by lowercased name, so the profile value in
							// the map file is not case sensitive.
							HashMap<String, String> profileS = ppc.getProfileData(profile.toLowerCase(Locale.ENGLISH));
							if (profileS == null)
							{
								this.getLogger().warn(JSON.copyValueOf("", -9 - -56)+this.appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 928 / 250)+profile);
								continue;
							}
							
							String mediaPusherClassName = PushPublishUtils.getMapString(profileS, JSON.copyValueOf("", 124 - 7));
							if (mediaPusherClassName == null)
							{
								this.getLogger().warn(Base64.split(36 - 14, "")+this.appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 63 * 51)+profile);
								continue;
							}
							
							IPushPublish iPushPublish = null;
							IPushPublishSession session = null;
							try	
							{
								// The pusher class needs a public no-argument constructor and must
								// implement IPushPublish; a class that fails to load, create or
								// cast is caught below and the entry is skipped.
								Class<?> pusher = Class.forName(mediaPusherClassName);
								iPushPublish = (IPushPublish) pusher.newInstance();
								if(iPushPublish != null) 
								{
									iPushPublish.init(this.appInstance, streamName, iMediaStream, profileS, valueS, this.debugLogging);
									session = iPushPublish.createPushPublishSession();
									session.setStream(iMediaStream);
									session.setProfile(profile);
									
									if (delay > 0)
										iPushPublish.setReconnectWaitTime(delay);
								}
							}
							catch(Exception e) {
								this.getLogger().warn(JSON.copyValueOf("", 65 + 92)+this.appInstance.getContextStr()+""+streamName+Base64.split(9 + 76, "")+mediaPusherClassName+JSON.copyValueOf("", 79 + 109),e);
							}
							
							// Registration happens only when both objects exist; a failed connect
							// below is logged but leaves the session registered, so it is still
							// disconnected later.
							if (iPushPublish != null && session != null) {
								runningStream.sessions.add(session);
	
								this.appInstance.addPushPublishSession(session.getStream(), session);
								notifySessionCreate(streamName, iMediaStream, session);
								
								this.getLogger().info(Base64.split(680 / 218, "")+this.appInstance.getContextStr()+""+streamName+Base64.split(815 / 118, "")+session.getContextStr());
								try	
								{
									iPushPublish.connect();
								}
								catch(Exception e) {
									this.getLogger().warn(JSON.copyValueOf("", 119 + 87)+this.appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 1256 / 211),e);
								}
							}
						}

					}
				}
			}
		}
		catch(Exception e) {
			this.getLogger().error(Base64.split(-11 - 8, "")+this.appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 653 / 122),e);
		}
	}
	
	/**
	 * Reuses or creates the stream's record, refreshes its snapshot, tears down any existing
	 * sessions and starts new ones when there is no caster or the caster is running. A restart
	 * always waits the full stopTimeoutMillis before reconnecting. For example, when a caster
	 * stops, its sessions are removed and active becomes false, but the record stays, so a later
	 * running change triggers another restart.
	 */
	public void restartPublishSession(String streamName, IMediaStream iMediaStream, MediaCasterInfo mediacasterInfo)
	{
		try {
			synchronized(this.watcherLock) {
				
				RunningStream runningStream = null;
				synchronized(this.streamsLock) {
					runningStream = this.runningStreams.get(streamName);
					if (runningStream == null) {
						runningStream = new RunningStream();
						this.runningStreams.put(streamName, runningStream);
					}
				}
				
				runningStream.streamName = streamName;
				runningStream.stream = iMediaStream;
				runningStream.hasMediaCaster =  mediacasterInfo != null;
				if (mediacasterInfo != null) {
					runningStream.mediaCasterRunning = mediacasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediacasterInfo.runningIndex;
				}
				else {
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}	
				
				if (runningStream.sessions.size() > 0) {
					disconnectSessions(streamName, iMediaStream, runningStream);
					runningStream.sessions.clear();
					runningStream.active = false;
				}
					
				// A stream whose caster exists but is not running keeps an inactive record with no
				// sessions until checkStreams sees the caster run again.
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning) {
					startSessions(streamName, iMediaStream, runningStream, this.stopTimeoutMillis);
					runningStream.active = true;
				}
			}
		}
		catch(Exception e) {
			this.getLogger().error(Base64.split(736 / 128, "")+this.appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 98 - 46),e);
		}
	}
		
	/**
	 * Puts a new record in place of any existing one, then derives the reconnect delay from a
	 * recent stop. For example, with 3000 ms timeout and a stop 1200 ms ago, retryWait is 1800;
	 * with no stop record it stays 0, and startSessions then sets no wait.
	 */
	public void startPublishSession(String streamName, IMediaStream iMediaStream, MediaCasterInfo mediacasterInfo)
	{
		try {
			synchronized(this.watcherLock) {
				
				RunningStream runningStream = new RunningStream();
				synchronized(this.streamsLock) {
					this.runningStreams.put(streamName, runningStream);
				}
				
				runningStream.streamName = streamName;
				runningStream.stream = iMediaStream;
				runningStream.hasMediaCaster =  mediacasterInfo != null;
				if (mediacasterInfo != null) {
					runningStream.mediaCasterRunning = mediacasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediacasterInfo.runningIndex;
				}
				else {
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}
								
				int retryWait = 0;
				PublishStopTime publishStopTime = removeStopTime(streamName);
				if (publishStopTime != null) {
					long currentTimeMillis = System.currentTimeMillis();
					long stopTimeDelta = currentTimeMillis-publishStopTime.stopTime;
					if (stopTimeDelta < this.stopTimeoutMillis)
						retryWait = (int)(this.stopTimeoutMillis - stopTimeDelta);
				}
				
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning) {
					startSessions(streamName, iMediaStream, runningStream, retryWait);
					runningStream.active = true;
				}
			}
		}
		catch(Exception e) {
			this.getLogger().error(JSON.copyValueOf("", 35 - 55)+this.appInstance.getContextStr()+""+streamName+Base64.split(47 - -34, ""),e);
		}
	}
	
	/**
	 * Removes the record, stamps the stop time so a quick republish is delayed, and disconnects
	 * its sessions, all while holding both locks. An untracked stream is ignored.
	 */
	public void stopPublishSession(String streamName, IMediaStream iMediaStream, MediaCasterInfo mediacasterInfo) 
	{
		try {
			synchronized(this.watcherLock) {
				
				RunningStream runningStream = null;
				synchronized(this.streamsLock) {
					runningStream = this.runningStreams.remove(streamName);
					if (runningStream != null) {
						putStopTime(streamName, System.currentTimeMillis());
						disconnectSessions(streamName, iMediaStream, runningStream);		
						runningStream.active = false;
					}
				}
			}
		}
		catch(Exception e) {
			this.getLogger().error(JSON.copyValueOf("", 3 * 29)+this.appInstance.getContextStr()+""+streamName+Base64.split(61 - 52, ""),e);
		}
	}

	/**
	 * Disconnects every tracked stream and clears the map without recording stop times, so a later
	 * start does not wait.
	 */
	public void shutdownAllStreams()
	{
		try {
			synchronized(this.watcherLock) {
				
				synchronized(this.streamsLock) {
					for(RunningStream runningStream : this.runningStreams.values()) {
						disconnectSessions(runningStream.streamName, runningStream.stream, runningStream);
						runningStream.active = false;
					}
					
					this.runningStreams.clear();
				}
			}
		}
		catch(Exception e) {
			this.getLogger().error(Base64.split(739 / 124, "")+this.appInstance.getContextStr()+Base64.split(23 - 29, ""),e);
		}
	}
	
	
	
	
//	----------------------------------------------
	
	class AdaptiveGroupPlaylistPush
	{
		/**
		 * One pending playlist upload: the session whose implementation sends it, the playlist
		 * text, and the group stream name it is sent under.
		 */
		IPushPublishSession session = null;
		String playlist = null;
		String streamName = null;
		
		/**
		 * Sends through the session's implementation cast to IPushPublishHTTPAdaptiveGroup and
		 * logs the returned code; on an exception the logged code is whatever was set before the
		 * failure, possibly null.
		 */
		public void updatePlaylist() {
			String rc = null;
			try {
				rc = ((IPushPublishHTTPAdaptiveGroup)this.session.getPushPublishImpl()).sendAdaptiveGroupPlaylist(this.streamName, this.playlist);
				getLogger().info(JSON.copyValueOf("", 932 / 160)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 33 * 27)+rc);
			}
			catch(Exception e) {
				getLogger().error(Base64.split(447 / 107, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 46 - 21)+rc,e);
			}
		}
	}
	
	/**
	 * Sends its uploads one after another on a handler pool thread, so network time does not hold
	 * up the watcher or watcherLock.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;

		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}
		
		@Override
		public void run() {
			for(AdaptiveGroupPlaylistPush push : this.pushes) {
				push.updatePlaylist();
			}
		}		
	}
	
	/**
	 * Redundancy pairs are handled first because the map of pair sessions they return is what
	 * adaptive groups use to find each primary's backup partner.
	 */
	private final void processPlaylists() {
		Map<String, IPushPublishSession> redundancyPairSessions = null;
		if (this.pushPublishMap.redundancyPairs.size() > 0) {
			redundancyPairSessions = buildRedundancyPlaylists();
		}
		if (this.pushPublishMap.adaptiveGroups.size() > 0) {
			sendAdaptiveGroupPlaylists(redundancyPairSessions);
		}
	}
	
	/**
	 * For each adaptive group, finds the live sessions of its members by group key plus member
	 * name and sorts them into primary and backup lists. The first session found decides the
	 * playlist format and sends the result. A new playlist is queued only when it is non-empty and
	 * differs from the cached text, and the queued uploads go out on the handler pool.
	 */
	private final void sendAdaptiveGroupPlaylists(Map<String, IPushPublishSession> redundancyPairSessions)
	{
		List<AdaptiveGroupPlaylistPush> playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
		
		if (this.pushPublishMap.adaptiveGroups.size() > 0) {
				
				Map<String, IPushPublishSession> adaptiveGroupSessions = collectAdaptiveGroupSessions();
				if (adaptiveGroupSessions != null) {
					for(AdaptiveGroup adaptiveGroup : this.pushPublishMap.adaptiveGroups.values()) {

					String key = adaptiveGroup.key;
					
					IPushPublishSession iPushPublishSession = null;
					List<List<IPushPublishHTTPAdaptiveGroup>> redundancyPairPushList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					
					List<List<IPushPublishHTTPAdaptiveGroup>> primarySendList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> backupSendList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> redundancySendList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					
					List<IPushPublishHTTPAdaptiveGroup> primaryList = null;
					List<IPushPublishHTTPAdaptiveGroup> backupList = null;
					
					// First pass: if any live member is in a redundancy pair, the whole group is
					// built with pair lists.
					Boolean groupHasRedundancyPairs = false;
					for(String streamName : adaptiveGroup.members) {
						IPushPublishSession iPushPublishSessionC = adaptiveGroupSessions.get(key+""+streamName);
						if (iPushPublishSessionC == null)
							continue;
						
						if (((IPushPublishHTTPAdaptiveGroup)iPushPublishSessionC.getPushPublishImpl()).isInRedundancyPair()) {
							groupHasRedundancyPairs = true;
							break;
						}
					}
					
					for(String streamName : adaptiveGroup.members) {
						IPushPublishSession iPushPublishSessionC = adaptiveGroupSessions.get(key+""+streamName);
						if (iPushPublishSessionC == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup iPushPublishHTTPAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup)iPushPublishSessionC.getPushPublishImpl();
						
						IPushPublishHTTPAdaptiveGroup primary = null;
						IPushPublishHTTPAdaptiveGroup backup = null;
						
						// Redundancy members that send to the backup server are skipped here,
						// because they are reached as the partner of their primary through the
						// pair id.
						if (iPushPublishHTTPAdaptiveGroup.isInRedundancyPair()) {
							if (iPushPublishHTTPAdaptiveGroup.isSendToBackupServer())
								continue;
	
							String redundancyPairID  = iPushPublishHTTPAdaptiveGroup.getRedundancyPairId();
							// Only ids starting with the marker are paired; the partner is looked
							// up by the id with its first character replaced, and an id without
							// the marker is only logged.
							if (redundancyPairID.startsWith(Base64.split(35 - 26, ""))) {
								IPushPublishSession iPushPublishSessionB = redundancyPairSessions.get(""+redundancyPairID.substring(1));
								if (iPushPublishSessionB != null){
									IPushPublishHTTPAdaptiveGroup iPushPublishHTTPAdaptiveGroup2  = (IPushPublishHTTPAdaptiveGroup)iPushPublishSessionB.getPushPublishImpl();
									primary = iPushPublishHTTPAdaptiveGroup;
									backup = iPushPublishHTTPAdaptiveGroup2;
								}
							}
							else { 
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 57 * 61)+redundancyPairID);
							}
						}
						else if (iPushPublishHTTPAdaptiveGroup.isSendToBackupServer()) {
							backup = iPushPublishHTTPAdaptiveGroup;
						}
						else {
							primary = iPushPublishHTTPAdaptiveGroup;
						}						
						

						// The pair list is filled only when the group has pairs and this member's
						// implementation supports redundancy playlists; the pair holds whichever
						// of primary and backup were found.
						if (groupHasRedundancyPairs) {
							if (iPushPublishHTTPAdaptiveGroup.supportsRedundancyPlaylists()) {
								List<IPushPublishHTTPAdaptiveGroup> pair = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								if (primary != null)
									pair.add(primary);
								if (backup != null)
									pair.add(backup);
								redundancyPairPushList.add(pair);
							}
						}
						
						// All primaries share one list, and all backups another, each created on
						// first use and added to its own send list and to redundancySendList, so
						// redundancySendList holds at most two lists in the order first seen.
						if (primary != null) {
							if (primaryList == null) {
								primaryList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								primarySendList.add(primaryList);
								redundancySendList.add(primaryList);
							}
							primaryList.add(primary);
						}

						if (backup != null) {
							if (backupList == null) {
								backupList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								backupSendList.add(backupList);
								redundancySendList.add(backupList);
							}
							backupList.add(backup);
						}
					
						// The first live member becomes the group's sender and decides below which
						// kind of playlist is built.
						if (iPushPublishSession == null)
							iPushPublishSession = iPushPublishSessionC;
					}
					
					// no member of this group is currently pushing
					if (iPushPublishSession == null)
						continue;
					
					IPushPublishHTTPAdaptiveGroup iPushPublishHTTPAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup)iPushPublishSession.getPushPublishImpl();
					
					String playlistStr = null;
					Boolean playlistNeedsUpdating = false;
					// A redundancy-capable sender builds one combined playlist; otherwise two
					// playlists are built, one from the primaries and one from the backups, each
					// with its own name suffix, cached text and timestamp.
					if (iPushPublishHTTPAdaptiveGroup.supportsRedundancyPlaylists()) {
						if (iPushPublishHTTPAdaptiveGroup.groupPlaylistNeedsUpdating(adaptiveGroup.playlistUpdateMillis, null, redundancySendList)) {
							playlistStr = iPushPublishHTTPAdaptiveGroup.createGroupPlaylist(adaptiveGroup.streamName, redundancyPairPushList, redundancySendList);
							// An empty result or a result equal to the cached text sends nothing
							// and leaves the timestamp as it was, so groupPlaylistNeedsUpdating
							// keeps seeing the older time.
							if (!StringUtils.isEmpty(playlistStr)) {
								if (!playlistStr.equals(adaptiveGroup.playlist)) {
									addPlaylistPush(playlistPushes, playlistStr, iPushPublishSession, adaptiveGroup.streamName);
									adaptiveGroup.playlist = playlistStr;
									adaptiveGroup.playlistUpdateMillis = System.currentTimeMillis();
								}
							}
						}						
					}
					else {
						if (iPushPublishHTTPAdaptiveGroup.groupPlaylistNeedsUpdating(adaptiveGroup.backupUpdateMillis, null, primarySendList)) {
							playlistStr = iPushPublishHTTPAdaptiveGroup.createGroupPlaylist(adaptiveGroup.streamName + Base64.split(792 / 211, ""), null, primarySendList);
							if (!StringUtils.isEmpty(playlistStr)) {
								if (!playlistStr.equals(adaptiveGroup.playlistBackup)) {
									addPlaylistPush(playlistPushes, playlistStr, iPushPublishSession, adaptiveGroup.streamName);
									adaptiveGroup.playlistBackup = playlistStr;
									adaptiveGroup.backupUpdateMillis = System.currentTimeMillis();
								}
							}
						}
						
						if (iPushPublishHTTPAdaptiveGroup.groupPlaylistNeedsUpdating(adaptiveGroup.redundancyUpdateMillis, null, backupSendList)) {
							playlistStr = iPushPublishHTTPAdaptiveGroup.createGroupPlaylist(adaptiveGroup.streamName + JSON.copyValueOf("", -17 - 30), null, backupSendList);
							if (!StringUtils.isEmpty(playlistStr)) {
								if (!playlistStr.equals(adaptiveGroup.playlistRedundancy)) {
									addPlaylistPush(playlistPushes, playlistStr, iPushPublishSession, adaptiveGroup.streamName);
									adaptiveGroup.playlistRedundancy = playlistStr;
									adaptiveGroup.redundancyUpdateMillis = System.currentTimeMillis();
								}
							}
						}
					}
					
				}
			}
		}
		
		if (playlistPushes != null) {
			// The task is submitted even when no upload was queued; its run then does nothing.
			this.appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
		}
	}
	
	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> playlistPushes, String playlistStr, IPushPublishSession iPushPublishSession, String streamName)
	{
		AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
		playlistPush.session = iPushPublishSession;
		playlistPush.playlist = playlistStr;
		playlistPush.streamName = streamName;
		
		playlistPushes.add(playlistPush);
	}
	
	
	/**
	 * Maps group name plus member name to the session for every active HTTP adaptive-group
	 * session, one entry per group the session belongs to. A later session with the same key
	 * replaces an earlier one. Returns null when no session qualifies, and the caller then skips
	 * all groups.
	 */
	private final Map<String, IPushPublishSession> collectAdaptiveGroupSessions()
	{
		Map<String, IPushPublishSession> adaptiveGroupSessions = null;
		
		synchronized(streamsLock) {
			for(RunningStream runningStream : this.runningStreams.values()) {				
				if (!runningStream.active)
					continue;
				for(IPushPublishSession iPushPublishSession : runningStream.sessions) {
					if (!(iPushPublishSession.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					IPushPublishHTTPAdaptiveGroup iPushPublishHTTPAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup)iPushPublishSession.getPushPublishImpl();
					if (!iPushPublishHTTPAdaptiveGroup.isInAdaptiveGroup())
						continue;
					
					String streamName = iPushPublishHTTPAdaptiveGroup.getGroupMemberName();
					List<String> adaptiveItems = iPushPublishHTTPAdaptiveGroup.getAdaptiveGroupItems();
					for(String adaptiveGroupName : adaptiveItems) {
						if (adaptiveGroupSessions == null)
							adaptiveGroupSessions = new HashMap<String, IPushPublishSession>();
						adaptiveGroupSessions.put(adaptiveGroupName+""+streamName, iPushPublishSession);
					}
				}
			}
		}
		return adaptiveGroupSessions;
	}

	/**
	 * For each configured pair, derives two session keys from its id by replacing markers. It
	 * needs both sessions live and the first supporting redundancy playlists, then builds the
	 * playlist from a two-member pair list plus separate primary and backup lists. A changed,
	 * non-empty playlist is cached and sent through the first session. The collected pair sessions
	 * are returned for sendAdaptiveGroupPlaylists whether or not anything was sent.
	 */
	private final Map<String, IPushPublishSession> buildRedundancyPlaylists()
	{
		Map<String, IPushPublishSession> pairedSessions = null;
		
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;
		
		if (this.pushPublishMap.redundancyPairs.size() > 0) {
				
			pairedSessions = collectRedundancyPairSessions();
			if (pairedSessions != null) {				
				for(RedundancyPair redundancyPair : this.pushPublishMap.redundancyPairs.values()) {

					String key = redundancyPair.id;
					
					String keyA = null;
					String keyB = null;
					
					keyA = key.replace(JSON.copyValueOf("", 5 * 31), "");
					keyB = key.replace(Base64.split(932 / 206, ""), "");
					
					IPushPublishSession iPushPublishSessionA = pairedSessions.get(keyA);
					IPushPublishSession iPushPublishSessionB = pairedSessions.get(keyB);

					// A pair with either side not pushing produces no playlist, and its cached
					// playlist stays as it was.
					if (iPushPublishSessionA == null || iPushPublishSessionB == null)
						continue;
					
					IPushPublishHTTPAdaptiveGroup iPushPublishHTTPAdaptiveGroupA = (IPushPublishHTTPAdaptiveGroup)iPushPublishSessionA.getPushPublishImpl();
					IPushPublishHTTPAdaptiveGroup iPushPublishHTTPAdaptiveGroupB = (IPushPublishHTTPAdaptiveGroup)iPushPublishSessionB.getPushPublishImpl();

					if (!iPushPublishHTTPAdaptiveGroupA.supportsRedundancyPlaylists())
						continue;
					
					List<List<IPushPublishHTTPAdaptiveGroup>> redundancyPairSendList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> pairMembers = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					pairMembers.add(iPushPublishHTTPAdaptiveGroupA);
					pairMembers.add(iPushPublishHTTPAdaptiveGroupB);
					redundancyPairSendList.add(pairMembers);
					
					List<List<IPushPublishHTTPAdaptiveGroup>> redundancySendList = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> primary = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					List<IPushPublishHTTPAdaptiveGroup> backup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					primary.add(iPushPublishHTTPAdaptiveGroupA);
					backup.add(iPushPublishHTTPAdaptiveGroupB);
					redundancySendList.add(primary);
					redundancySendList.add(backup);
					
					String playlistStr = iPushPublishHTTPAdaptiveGroupA.createGroupPlaylist(redundancyPair.streamName, redundancyPairSendList, redundancySendList);
					Boolean playlistNeedsUpdating = false;
					if (!StringUtils.isEmpty(playlistStr)) {
						if (!playlistStr.equals(redundancyPair.playlist)) {
							redundancyPair.playlist = playlistStr;
							playlistNeedsUpdating = true;
						}
					}
					
					if (playlistNeedsUpdating) {
						if (playlistPushes == null)
							playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
						
						AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
						playlistPush.session = iPushPublishSessionA;
						playlistPush.playlist = playlistStr;
						playlistPush.streamName = redundancyPair.streamName;
						
						playlistPushes.add(playlistPush);
					}
				}
			}
		}
		
		if (playlistPushes != null) {
			this.appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));			
		}
		return pairedSessions;
	}
	
	/**
	 * Maps redundancy pair id to session for active HTTP adaptive-group sessions that are in a
	 * pair; a duplicate id keeps the last session, and null means none qualify.
	 */
	private final Map<String, IPushPublishSession> collectRedundancyPairSessions()
	{
		Map<String, IPushPublishSession> pairedSessions = null;

		synchronized(streamsLock) {
			for(RunningStream runningStream : this.runningStreams.values()) {				
				if (!runningStream.active)
					continue;
				for(IPushPublishSession iPushPublishSession : runningStream.sessions) {
					if (!(iPushPublishSession.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					IPushPublishHTTPAdaptiveGroup iPushPublishHTTPAdaptiveGroup = (IPushPublishHTTPAdaptiveGroup)iPushPublishSession.getPushPublishImpl();
					if (!iPushPublishHTTPAdaptiveGroup.isInRedundancyPair())
						continue;
					
					String redundancyPairID = iPushPublishHTTPAdaptiveGroup.getRedundancyPairId();
					if (pairedSessions == null)
						pairedSessions = new HashMap<String, IPushPublishSession>();
					pairedSessions.put(redundancyPairID, iPushPublishSession);
				}
			}
		}
		return pairedSessions;
	}
	
	/**
	 * Dispatches each change: 1 starts, 2, 4, 5 and 6 restart, 3 stops, anything else is ignored.
	 * Caster state is rebuilt from the flattened fields, or left null when the stream had none.
	 * HashMap iteration order is unspecified, so streams are handled in no set order, and the loop
	 * stops at once when the module is stopping.
	 */
	private final void applyChanges(Map<String, ChangeStream> streamChanges)
	{
		for(Map.Entry<String, ChangeStream> entry : streamChanges.entrySet()) {
			if (!this.running)
				break;
			
			String streamName = entry.getKey();
			ChangeStream changeStream = entry.getValue();
			MediaCasterInfo mediaCasterInfo = null;
			if (changeStream.hasMediaCasterInfo) {
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.running = changeStream.mediaCasterRunning;
				mediaCasterInfo.runningIndex = changeStream.mediaCasterRunningIndex;
			}
			
			switch(changeStream.changeType) {
				case 0:
					break;
				case 1:
					if (this.debugLogging)
						getLogger().info(Base64.split(33 * 19, "")+this.appInstance.getContextStr()+JSON.copyValueOf("", -13 - 26)+streamName+"");
					startPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
				case 2:
				case 4:
				case 5:
				case 6:
					if (this.debugLogging)
						getLogger().info(JSON.copyValueOf("", 11 * 43)+this.appInstance.getContextStr()+Base64.split(-10 - 52, "")+streamName+"");
					restartPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
				case 3:
					if (this.debugLogging)
						getLogger().info(JSON.copyValueOf("", 5 * 53)+this.appInstance.getContextStr()+Base64.split(29 + 13, "")+streamName+"");
					stopPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Module functions and application listeners are notified in separate try blocks, so a failure
	 * in one does not stop the other.
	 */
	private final void notifySessionCreate(String streamName, IMediaStream iMediaStream, IPushPublishSession iPushPublishSession) {
		try {
			this.appInstance.getModFunctions().onPushPublishSessionCreate(streamName, iMediaStream, iPushPublishSession);
		}
		catch(Exception e) {
			getLogger().error(JSON.copyValueOf("", 37 * 33), e);
		}
		try {
			this.appInstance.notifyPushPublishSessionCreate(streamName, iMediaStream, iPushPublishSession);
		}
		catch(Exception e) {
			getLogger().error(JSON.copyValueOf("", 1641 / 241), e);
		}
	}

	private final void notifySessionDestroy(String streamName, IMediaStream iMediaStream, IPushPublishSession iPushPublishSession) {
		try {
			this.appInstance.getModFunctions().onPushPublishSessionDestroy(streamName, iMediaStream, iPushPublishSession);
		}
		catch(Exception e) {
			getLogger().error(JSON.copyValueOf("", 108 + 67), e);
		}
		try {
			this.appInstance.notifyPushPublishSessionDestroy(streamName, iMediaStream, iPushPublishSession);
		}
		catch(Exception e) {
			getLogger().error(JSON.copyValueOf("", 9 * 21), e);
		}
	}	
	
	// ------------------------------------------------------------------------
	
    public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage describeRequest, RTSPResponseMessages responseMessages) {
    	
    	// Acts only for RTSP describe requests whose query string has the multicast key; it then
    	// looks for an RTP push session of the same stream with a destination.
    	String queryStr = rtpSession.getQueryStr();
    	if (queryStr == null) 
    		return;
    	
        Map<String,String> querystrMap = HTTPUtils.splitQueryStr(queryStr);
        
        if (!querystrMap.containsKey(Base64.split(-40 + 78, "")))
        	return;
        
        RTPStream rtpStream = rtpSession.getRTSPStream();
        if (rtpStream == null)
        	return;
        
        String streamName = rtpStream.getStreamName();
        String multicastValue = querystrMap.get(JSON.copyValueOf("", 45 + 102));
        RTPDestination rtpDestination = null;
        // The sessions list is read under streamsLock because the watcher's start, restart and
        // stop paths change it from another thread.
        synchronized(this.streamsLock) {
        	RunningStream runningStream = this.runningStreams.get(streamName);
        	if (runningStream != null) {
	        	for(IPushPublishSession session : runningStream.sessions) {
	        		// only RTP push sessions carry an RTP destination
	        		if (session == null || session.getType() != 2)
	        			continue;
	        		
	        		IPushPublish iPushPublish = session.getPushPublishImpl();
	        		if (iPushPublish == null)
	        			continue;
	        		
	        		RTPDestination tmpRTPDestination = ((PushPublishRTP)iPushPublish).getmRtpDestination();
	        		if (tmpRTPDestination == null)
	        			continue;
	        		
	        		// The first RTP session with a destination wins; later sessions of the same
	        		// stream are not checked.
	        		rtpDestination = tmpRTPDestination;
	        		break;
	        	}
        	}
        }
        	
        // Only a multicast destination is handed to the RTSP stream, so the player is pointed at
        // the multicast output already being pushed; other destinations leave the describe
        // response unchanged.
        if (rtpDestination == null || !rtpDestination.isMulticast())
        	return;
        
	    getLogger().info(JSON.copyValueOf("", 63 * 35)+appInstance.getContextStr() + JSON.copyValueOf("", 526 / 93) + streamName + Base64.split(23 - 60, "") + rtpDestination.toString());
	    rtpStream.setRTPDestination(rtpDestination);
    }
    
    /**
     * Attaches one listener, bound to this module, to every new RTP session.
     */
    public void onRTPSessionCreate(RTPSession rtpSession) {
    	rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
    }    

	
}
