/*
 * Monitors the health of media caster streams in an application and forces a reset of casters
 * whose streams are judged unhealthy. onAppStart loads the monitor settings from the application
 * properties and registers this module as the application's media caster validator. During
 * validation, onValidateMediaCaster keeps one MediaStreamMonitor per stream, checks its health
 * state and records failing casters in a shared set. onValidateMediaCastersStop drains that set
 * and calls forceReset on each bad caster, or optionally on every caster in the name groups linked
 * to a bad stream. Both collections are guarded by synchronizing on the collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults for the monitor settings, replaced in onAppStart from application properties and
	 * copied into every MediaStreamMonitor when getOrCreateStreamMonitor creates it, so monitors
	 * that already exist keep the values they were built with.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * Negative tolerances default below zero, unlike their positive counterparts.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * When true, a failing stream causes reset of all streams reachable through its name groups,
	 * not just its own caster.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, filled lazily by getOrCreateStreamMonitor and emptied by
	 * onStreamDestroy and onAppStop; always accessed while holding its own lock.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters that failed validation, added by onValidateMediaCaster and drained by
	 * onValidateMediaCastersStop; always accessed while holding its own lock.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Kept for getContextStr in later log lines.
		this.appInstance = appInstance;
		getLogger().info(JSON.copyValueOf("", 21 * 31)+appInstance.getContextStr()+"");

		WMSProperties props = appInstance.getProperties();

		// Each setting passes its field's current value as the second argument, so the
		// initializers above serve as the values used when a property is not set.
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.split(55 * 63, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.copyValueOf("", 37 + 48), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.split(108 - 96, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.split(76 - 28, ""), streamMonitorVideoTimeout);

		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.split(608 / 194, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.split(44 - -1, ""), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.split(1710 / 246, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.copyValueOf("", 1012 / 236), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.split(577 / 181, ""), streamMonitorVideoTCNegTolerance);
		
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.split(73 - 56, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.split(-57 - -62, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.split(1067 / 232, ""), streamMonitorAudioTCNegTolerance);
		
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.split(5 + 84, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.split(1030 / 150, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.split(5 * 11, ""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.copyValueOf("", 37 + 42), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.copyValueOf("", 21 * 53), streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(JSON.copyValueOf("", 174 / 31), streamMonitorResetNameGroups);

		// debug
		streamMonitorDebug = props.getPropertyBoolean(Base64.split(494 / 81, ""), streamMonitorDebug);
		// With debug on, every loaded setting is logged and new monitors are created with debugLog
		// set.
		if (streamMonitorDebug)
		{
			getLogger().info(JSON.copyValueOf("", 3 * 47)+streamMonitorStreamStartTimeout);
			getLogger().info(Base64.split(79 + 73, "")+streamMonitorStreamTimeout);
			
			getLogger().info(Base64.split(833 / 251, "")+streamMonitorVideoStartTimeout);
			getLogger().info(JSON.copyValueOf("", 33 * 15)+streamMonitorVideoTimeout);

			getLogger().info(JSON.copyValueOf("", -56 - 46)+streamMonitorAudioStartTimeout);
			getLogger().info(Base64.split(51 * 37, "")+streamMonitorAudioTimeout);
			
			getLogger().info(Base64.split(43 * 9, "")+streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.copyValueOf("", 62 - -37)+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.split(66 + 2, "")+streamMonitorVideoTCNegTolerance);
			
			getLogger().info(JSON.copyValueOf("", -5 - 26)+streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.copyValueOf("", 58 - 57)+streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.split(484 / 102, "")+streamMonitorAudioTCNegTolerance);
			
			getLogger().info(JSON.copyValueOf("", 17 - 25)+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.split(56 - -2, "")+streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.split(840 / 175, "")+streamMonitorDataTCNegTolerance);
			
			getLogger().info(JSON.copyValueOf("", 111 - 48)+streamMonitorAVSyncToleranceEnable);
			getLogger().info(JSON.copyValueOf("", 227 / 42)+streamMonitorAVSyncTolerance);
			
			getLogger().info(JSON.copyValueOf("", 47 * 3)+streamMonitorResetNameGroups);
		}
		
		
		// Registration makes the application call the validation callbacks below; onAppStop clears
		// it with null.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// The count is taken inside the lock so the logged number matches what was cleared.
		int cnt = 0;
		synchronized(monitors)
		{
			cnt = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.split(-16 - -57, "")+appInstance.getContextStr()+Base64.split(1287 / 219, "")+cnt);
		
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{	
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		// Dropping the monitor means a stream later recreated under an equal key starts with a
		// fresh monitor and fresh settings.
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * Looks up and creates under a single lock, so two validations of one stream cannot both
	 * create and init a monitor. The new monitor gets every setting before init(stream) and is
	 * stored only after init returns.
	 */
	private final MediaStreamMonitor getOrCreateStreamMonitor(IMediaStream stream)
	{
		MediaStreamMonitor mediaStreamMonitor = null;
		synchronized(monitors)
		{
			mediaStreamMonitor = monitors.get(stream);
			if (mediaStreamMonitor == null)
			{
				getLogger().info(JSON.copyValueOf("", 761 / 229)+appInstance.getContextStr()+JSON.copyValueOf("", 54 - 18)+stream.getName());

				mediaStreamMonitor = new MediaStreamMonitor();

				mediaStreamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				mediaStreamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				mediaStreamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				mediaStreamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				mediaStreamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				mediaStreamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				mediaStreamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				mediaStreamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				mediaStreamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				mediaStreamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				mediaStreamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				mediaStreamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				mediaStreamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				mediaStreamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				mediaStreamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				mediaStreamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				mediaStreamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				if (streamMonitorDebug)
				{
					mediaStreamMonitor.debugLog = true;
				}
				
				mediaStreamMonitor.init(stream);

				monitors.put(stream, mediaStreamMonitor);
			}

		}
		
		return mediaStreamMonitor;
	}
	
	/**
	 * Builds the key used for name group lookups and log lines from the caster's source stream
	 * extension and name; when the caster has no stream a fixed name and BASE_STREAM_EXT are used
	 * instead.
	 */
	private final String getCasterStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = Base64.split(96 + 1, "");
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream srcStream = mediaCaster.getStream();
		if (srcStream != null)
		{
			streamName = srcStream.getName();
			streamExt = srcStream.getExt();
		}
		
		return streamExt + "" + streamName;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{

	}
	
	/**
	 * Returns false only when the stream's monitor reports a health state other than 0 or 1;
	 * casters with no stream always pass. Each call runs one monitor() check before reading the
	 * state.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean ret = true;
		// casters of type 1 are left to the default validation
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor streamMonitor = getOrCreateStreamMonitor(stream);
				// Monitoring happens only when validation runs, so the check frequency follows the
				// validator's call rate.
				streamMonitor.monitor();
				
				// states 0 and 1 are not treated as failures; only state 0 marks the stream as running
				int healthState = streamMonitor.getHealthState();
				if (healthState == 0 || healthState == 1)
				{
					ret = true;
					if (healthState == 0)
						mediaCaster.setStreamRunning(true);
				}
				else
				{
					ret = false;	
					getLogger().info(Base64.split(15 - -10, "")+appInstance.getContextStr()+JSON.copyValueOf("", 1031 / 172)+MediaStreamMonitor.healthStateToName(healthState)+Base64.split(1134 / 251, "")+getCasterStreamKey(mediaCaster));
					
					synchronized(badStreams)
					{
						// Recording the caster here defers the actual reset until
						// onValidateMediaCastersStop.
						badStreams.add(mediaCaster);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Consumes the casters recorded during validation. The set is copied and cleared under its
	 * lock, and all forceReset calls happen after the lock is released, so validation can keep
	 * adding casters while resets run.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> badMediaSources = null;
		Set<MediaStreamMapGroup> badMediaSourceNameGroups = null;
		Set<String> badMediaSourceNames = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				// Casters with no stream are skipped in this mode, so they are not reset at all;
				// casters whose key has no name groups fall back to being reset one by one.
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						if(mediaCaster.getStream() == null)
							continue;
						
						String sourceStreamKey = getCasterStreamKey(mediaCaster);
										
						Set<MediaStreamMapGroup> streamMapGroups = streamMap.getNameGroups(sourceStreamKey);
						if (streamMapGroups == null)
						{
							// single stream
							if (badMediaSources == null)
								badMediaSources = new HashSet<IMediaCaster>();
							badMediaSources.add(mediaCaster);
						}
						else
						{
							// part of a name group
							for(MediaStreamMapGroup streamMapGroup : streamMapGroups)
							{
								if (badMediaSourceNameGroups == null)
								{
									badMediaSourceNameGroups = new HashSet<MediaStreamMapGroup>();
									badMediaSourceNames = new HashSet<String>();
								}
								badMediaSourceNameGroups.add(streamMapGroup);
								badMediaSourceNames.addAll(streamMapGroup.getNames());
							}
						}
					}
				}
				else
				{
					// Without name group resetting, every recorded caster is reset individually,
					// including ones whose stream is null.
					badMediaSources = new HashSet<IMediaCaster>();
					badMediaSources.addAll(badStreams);
				}
				
				badStreams.clear();
			}
		}
		
		if (badMediaSourceNames != null)
		{			
			int nameCount = 0;
			// expand the set of names until no further name groups add new names
			while (badMediaSourceNames.size() != nameCount)
			{
				nameCount = badMediaSourceNames.size();
				// The loop walks a copy because addAll below changes the set while it is being
				// iterated.
				Iterator<String> itt = new HashSet<String>(badMediaSourceNames).iterator();
				while (itt.hasNext())
				{
					String name = itt.next();
					Set<MediaStreamMapGroup> streamMapGroups = streamMap.getNameGroups(name);
					if (streamMapGroups == null)
						continue;
					for(MediaStreamMapGroup streamMapGroup : streamMapGroups)
					{
						badMediaSourceNameGroups.add(streamMapGroup);
						badMediaSourceNames.addAll(streamMapGroup.getNames());
					}
				}
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			Iterator<String> itt = badMediaSourceNames.iterator();
			while (itt.hasNext())
			{
				String sourceStreamKey = itt.next();
				
				// Each collected name is split into name and extension before finding the caster
				// that serves that name.
				String[] nameExtInfo = ModuleUtils.decodeStreamExtension(sourceStreamKey, MediaStream.BASE_STREAM_EXT);
				String streamNameExt = nameExtInfo[0];
				String streamExt = nameExtInfo[1];
		        boolean isExtDefined = streamNameExt.indexOf(JSON.copyValueOf("", 37 * 35)) >= 0;
				String streamName = streamNameExt;
		        	
		        int extPos = streamNameExt.indexOf("");
				if(!isExtDefined && extPos >= 0)
					streamName = streamName.substring(0,extPos);	        
				
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(streamName);
				// Names without a registered caster, or whose item has no caster, are skipped
				// silently.
				if (mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(JSON.copyValueOf("", 118 - 21)+appInstance.getContextStr()+JSON.copyValueOf("", 5 * 3)+sourceStreamKey);
				mediaCaster.forceReset();
			}
		}
		
		// Single streams are reset after the name group resets; a caster in both sets can be reset
		// twice in one cycle.
		if (badMediaSources != null)
		{
			Iterator<IMediaCaster> itsMediaSource = badMediaSources.iterator();

			while (itsMediaSource.hasNext())
			{
				IMediaCaster mediaCaster = itsMediaSource.next();
				String sourceStreamKey = getCasterStreamKey(mediaCaster);
				getLogger().info(JSON.copyValueOf("", 246 / 47)+appInstance.getContextStr()+JSON.copyValueOf("", 977 / 193)+sourceStreamKey);
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Allows every reset without checks.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
