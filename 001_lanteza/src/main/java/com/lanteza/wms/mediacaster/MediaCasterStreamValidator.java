/*
 * Checks the health of each media caster's stream during a validation pass and force-resets
 * casters whose streams fail. A health monitor is kept per stream, created on first use and
 * dropped when the stream is destroyed or its caster is reset. Calls to onValidateMediaCaster run
 * the monitor and collect failing casters in badStreams. onValidateMediaCastersStop then drains
 * that set and resets the flagged casters. When resetNameGroups is set, it also resets every
 * caster whose stream name is reachable through the stream map's name groups. The settings are
 * copied into a monitor only when it is created, so they should be set before validation starts.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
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

/**
 * Registered as a stream listener so that destroyed streams lose their monitors, and acts as the
 * application's caster validator for each validation pass.
 */
public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	
	// configurable properties
    protected int streamStartTimeout = 20000;
    /**
     * Every setting from here down to debugLog is read only in getOrCreateMonitor, when a new
     * monitor is built, or in init for logging. Changing one leaves existing monitors as they are
     * until they are removed and recreated.
     */
    protected int streamTimeout = 12000;

	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;

	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;

	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;

	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;

	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;
	/**
	 * When true, the stop phase resets every caster in the name groups connected to a flagged
	 * stream. When false, it resets only the flagged casters themselves.
	 */
	protected boolean resetNameGroups = true;

    protected boolean debugLog = false;
    
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream. Every read and write synchronizes on the map itself, so creation and
	 * removal from different callbacks do not interleave.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters flagged during the current validation pass; onValidateMediaCastersStop copies them
	 * out and clears the set under the same lock. Being a set, a caster flagged twice in one pass
	 * is reset once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

   	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
        // Without this registration onMediaStreamDestroy is never called, and monitors of
        // destroyed streams would stay in the map.
        appInstance.getStreams().addMediaStreamListener(this);
	}
	
	/**
	 * Only writes a log line and changes no state. With debugLog it appends every setting to the
	 * message, otherwise it logs just the application context.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);

		if (debugLog)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.split(57 * 51, "") + streamStartTimeout);
			sb.append(JSON.copyValueOf("", 61 * 19) + streamTimeout);
			sb.append(JSON.copyValueOf("", 46 - -24) + videoStartTimeout);
			sb.append(JSON.copyValueOf("", 109 + 24) + videoTimeout);
			sb.append(Base64.split(-6 - 53, "") + audioStartTimeout);
			sb.append(JSON.copyValueOf("", 704 / 204) + audioTimeout);
	
			sb.append(Base64.split(44 - 20, "") + videoTCToleranceEnable);
			sb.append(Base64.split(1047 / 219, "") + videoTCPosTolerance);
			sb.append(Base64.split(4 - -57, "") + videoTCNegTolerance);
	
			sb.append(Base64.split(115 - 51, "") + audioTCToleranceEnable);
			sb.append(Base64.split(6 - 28, "") + audioTCPosTolerance);
			sb.append(Base64.split(843 / 147, "") + audioTCNegTolerance);
	
			sb.append(Base64.split(643 / 120, "") + dataTCToleranceEnable);
			sb.append(JSON.copyValueOf("", 271 / 62) + dataTCPosTolerance);
			sb.append(JSON.copyValueOf("", 37 * 41) + dataTCNegTolerance);
	
			sb.append(JSON.copyValueOf("", 61 * 41) + avSyncToleranceEnable);
			sb.append(Base64.split(-44 - 8, "") + avSyncTolerance);
			sb.append(JSON.copyValueOf("", 31 * 57) + resetNameGroups);
			
			logger.info(JSON.copyValueOf("", 13 * 43) + appInstance.getContextStr() + JSON.copyValueOf("", 79 + 98) + sb.toString());
		}
		else
		{
			logger.info(JSON.copyValueOf("", 28 - 63) + appInstance.getContextStr() + Base64.split(74 + 103, ""));
		}
	}
	
	@Override
	public void onMediaStreamCreate(IMediaStream mediaStream)
	{
	}
	
	@Override
	public void onMediaStreamDestroy(IMediaStream mediaStream)
	{
		// Removing here lets a later stream start over with a new monitor and fresh settings.
		removeMonitor(mediaStream);
	}
	
	/**
	 * Returns the removed monitor, or null if none existed. The log call is made outside the lock
	 * and only when something was actually removed.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream mediaStream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			 monitor = monitors.remove(mediaStream);
		}
		if (monitor != null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.split(-29 - 25, "") + appInstance.getContextStr() + "" + mediaStream.getName() + "");
		}
		return monitor;
	}
	
	/**
	 * Lookup, creation, init and insertion all happen under one lock, so two callers for the same
	 * stream always share a single monitor. The creation log is written after the lock is
	 * released.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream mediaStream)
	{
		MediaStreamMonitor monitor = null;
		boolean monitorCreated = false;
		synchronized(monitors)
		{
			monitor = monitors.get(mediaStream);
			if (monitor == null)
			{
				monitorCreated = true;
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);
				// debugLog is only ever switched on here, never off, so a new monitor keeps its
				// own default when debugLog is false.
				if (debugLog)
					monitor.debugLog = true;
				monitor.init(mediaStream);
				// The monitor is inserted after init, so any monitor found in the map has already
				// been initialised for its stream.
				monitors.put(mediaStream, monitor);
			}
		}
		if (monitorCreated)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.split(-3 - -40, "") + appInstance.getContextStr() + "" + mediaStream.getName() + "");
		}
    	return monitor;
	}

    /**
     * Builds the key used for name-group lookup and for logs: the stream extension followed
     * directly by the stream name. When the caster has no stream, a fixed name and BASE_STREAM_EXT
     * are used instead.
     */
    private final String getCasterStreamKey(IMediaCaster mediaCaster)
    {
    	String streamName = Base64.split(11 + 23, "");
    	String streamExt = MediaStream.BASE_STREAM_EXT;
    	IMediaStream mediaStream = mediaCaster.getStream();
    	if (mediaStream != null)
    	{
    		streamName = mediaStream.getName();
    		streamExt = mediaStream.getExt();
    	}
    	return streamExt+""+streamName;
    }

    @Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
    /**
     * Returns true only for casters of type 1 or casters without a stream. Every monitored caster
     * returns false, healthy or not. Health 0 marks the caster as running, 1 leaves it unchanged,
     * and any other state flags it for reset at the end of the pass.
     */
    @Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean joinStream = true;
		
		// media casters of type 1 are not monitored
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream mediaStream = mediaCaster.getStream();
			if (mediaStream != null)
			{
	        	// get the monitor and run the monitor code
				MediaStreamMonitor monitor = getOrCreateMonitor(mediaStream);
				// The monitor is advanced once per validation call, so its health state changes
				// from pass to pass, not within one.
				monitor.monitor();
				int monitorState = monitor.getHealthState();
				
	        	// check the monitor state
				if(monitorState == 0 || monitorState == 1)
				{
					if (monitorState == 0)
						mediaCaster.setStreamRunning(true);
				}
				else
				{
					// For example, a state of 2 takes this branch: it is logged by name through
					// healthStateToName, and the caster is queued in badStreams.
					String monitorStateName = MediaStreamMonitor.healthStateToName(monitorState);
					WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.copyValueOf("", -7 - -27) + appInstance.getContextStr() + JSON.copyValueOf("", 21 * 57) + monitorStateName + Base64.split(672 / 155, "") + getCasterStreamKey(mediaCaster));
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				// Applies to healthy and failing monitored casters alike, since it sits outside
				// the state check.
				joinStream = false;
			}
		}
		
		return joinStream;
	}

    /**
     * Works in three steps. First it collects the flagged casters under the badStreams lock. Then
     * it resets all casters in the connected name groups. Finally it resets the flagged casters
     * that matched no group.
     */
    @Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> unmatchedBadStreams = null;
		 Set<MediaStreamMapGroup> mediaStreamMapGroups = null;
		 Set<String> matchedStreamNames = null;
		
		 MediaStreamMap mediaStreamMap = appInstance.getStreams();
		 
    	// get flagged streams
		synchronized(badStreams)
		{
	        // All work inside the lock only copies into local sets, so the resets further down run
	        // without holding badStreams.
	        if (badStreams.size() > 0)
	        {
				// get namegroups for the flagged streams
				if (resetNameGroups)
				{
		        	for(IMediaCaster mediaCaster : badStreams)
		        	{
		        		// In name-group mode, a flagged caster whose stream is now null is neither
		        		// grouped nor put in the unmatched set, so the clear below discards it
		        		// without a reset.
		        		if (mediaCaster.getStream() == null)
		        			continue;
		        		Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups(getCasterStreamKey(mediaCaster));
		        		if (nameGroups != null)
		        		{
		        			for(MediaStreamMapGroup msmg : nameGroups)
		        			{
		        				// Both sets are created together, so whenever matchedStreamNames
		        				// is non-null, mediaStreamMapGroups is too. The closure loop below
		        				// depends on this.
		        				if (mediaStreamMapGroups == null)
		        				{
		        					mediaStreamMapGroups = new HashSet<MediaStreamMapGroup>();
		        					matchedStreamNames = new HashSet<String>();
		        				}
		        				mediaStreamMapGroups.add(msmg);
		        				matchedStreamNames.addAll(msmg.getNames());
		        			}
		        		}
		        		else
		        		{
		        			// A flagged caster whose key belongs to no name group is reset
		        			// individually in the last step.
		        			if (unmatchedBadStreams == null)
		        				unmatchedBadStreams = new HashSet<IMediaCaster>();
		        			unmatchedBadStreams.add(mediaCaster);
		        		}
		        	}
				}
				else
				{
					unmatchedBadStreams = new HashSet<IMediaCaster>();
					unmatchedBadStreams.addAll(badStreams);
				}
		        
				// The set is cleared under the same lock as the copy, so casters flagged after
				// this point are handled in the next pass.
				badStreams.clear();
	        }
		}

		// check to see if we found any name groups
		if (matchedStreamNames != null)
		{
			// now get all of the sub groups and their names.
			int cnt = 0;
			// Grows the name set to a fixed point and stops after the first pass that adds no
			// name. For example, if flagged A is in group {A,B} and B is also in {B,C}, the first
			// pass grows the set from 2 to 3 names. The second pass adds nothing, so the loop
			// ends.
			do
			{
				cnt = matchedStreamNames.size();
				// iterate over a snapshot since the set grows inside the loop
				Iterator<String> iter = new HashSet<String>(matchedStreamNames).iterator();
				while(iter.hasNext())
				{
					String name = iter.next();
					Set<MediaStreamMapGroup> connectedGroups = mediaStreamMap.getNameGroups(name);
					if (connectedGroups == null)
						continue;
					for(MediaStreamMapGroup currGroup : connectedGroups)
					{
    					mediaStreamMapGroups.add(currGroup);
    					matchedStreamNames.addAll(currGroup.getNames());
					}
				}
			} while(matchedStreamNames.size() != cnt);
			
			// force reset all caster groups in the namegroup
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			// Each collected name is decoded into a base name and extension. The name part is then
			// used to find that stream's caster.
			Iterator<String> names = matchedStreamNames.iterator();
			while(names.hasNext())
			{
				String name = names.next();
	            String parsedStreamName = name;
				String parsedStreamExt = MediaStream.BASE_STREAM_EXT;
				String parsedStreamQueryStr = "";
				String []parsedStreamInfo = ModuleUtils.decodeStreamExtension(parsedStreamName, parsedStreamExt);
				parsedStreamName = parsedStreamInfo[0];
				parsedStreamExt = parsedStreamInfo[1];
				
		        // If the name contains the string built by this JSON.copyValueOf call, the name is
		        // left whole, including any '?' part.
		        boolean noExt = parsedStreamName.indexOf(JSON.copyValueOf("", 420 / 73)) >= 0 ? true : false;

		        int qpIdx = parsedStreamName.indexOf("?");

		       	if (!noExt && qpIdx>=0)
		       	{
		       		// For example, "live?x=1" becomes the name "live" and the query "x=1"; only
		       		// the name is used for the lookup.
		       		parsedStreamQueryStr = parsedStreamName.substring(qpIdx+1);
		       		parsedStreamName = parsedStreamName.substring(0, qpIdx);
				}

				// Names in the group that have no caster entry are skipped, as are entries whose
				// caster is null.
				MediaCasterStreamItem mediaCasterStream = mediaCasterStreamMap.getMediaCaster(parsedStreamName);
				if (mediaCasterStream == null)
					continue;
				IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
				if (mediaCaster != null)
				{
					IMediaStream mediaStream = mediaCaster.getStream();
					WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.copyValueOf("", 43 * 57) + appInstance.getContextStr() + JSON.copyValueOf("", 93 - 39) + name);
					
					// The reset happens first, then the monitor is removed, so the next validation
					// pass builds a new monitor with a clean health state for this stream.
					mediaCaster.forceReset();
					
					if (mediaStream != null)
						removeMonitor(mediaStream);
				}
			}
		}

		// Holds the flagged casters with no name group, or every flagged caster when
		// resetNameGroups is false. Each one is reset and loses its monitor, just like the group
		// members above.
		if (unmatchedBadStreams != null)
		{
			Iterator<IMediaCaster> mediaCasters = unmatchedBadStreams.iterator();
			while(mediaCasters.hasNext())
			{
				IMediaCaster mediaCaster = mediaCasters.next();
				IMediaStream mediaStream = mediaCaster.getStream();
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.copyValueOf("", 13 + 64) + appInstance.getContextStr() + Base64.split(347 / 57, "") + getCasterStreamKey(mediaCaster));
				mediaCaster.forceReset();
				// get rid of the bad monitor
				if (mediaStream != null)
					removeMonitor(mediaStream);
			}
		}
	}

	/**
	 * Accepts every reset request without checking the caster.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

    // Getter/Setters
	// properties
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	/**
	 * No range check is made. The value reaches only monitors created after this call.
	 */
	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}	
	
	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}
	
	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	/**
	 * Read only in onValidateMediaCastersStop, so a change takes effect on the next stop phase.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Affects the next init log and monitors created afterwards. Existing monitors keep their own
	 * debug flag.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

}
