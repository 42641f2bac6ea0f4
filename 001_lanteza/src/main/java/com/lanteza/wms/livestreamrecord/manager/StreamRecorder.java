/*
 * Records one live media stream to disk through an internal recorder (MP4 or FLV), configured from
 * a StreamRecorderParameters object and reporting each lifecycle step to registered listeners. The
 * constructor runs init, which resolves parameters and flags. startRecorder needs a stream set
 * first; startInternal then builds, configures and starts the internal recorder. stopRecorder
 * snapshots the recorder's file, size, duration, segment number and times into last* fields before
 * dropping it. Most getters read the live recorder while one exists and otherwise fall back to the
 * parameters or that snapshot. Listener callbacks run over a copy of the list taken under its
 * lock.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder {
    private static final Class<StreamRecorder> loggingClass = StreamRecorder.class;
    /**
     * Never null after init, because init substitutes defaults. startInternal writes resolved
     * values back into this object (outputPath, outputFile, fileVersionDelegate, fileTemplate), so
     * later starts reuse them.
     */
    private StreamRecorderParameters recorderParams = null;
    private IApplicationInstance appInstance = null;
    private String streamName = null;
    private IMediaStream stream = null;
    /**
     * Non-null from start until stopRecorder clears it; while it is null, the getters answer from
     * recorderParams or the last* snapshot.
     */
    private ILiveStreamRecord internalRecorder = null;
    /**
     * Bridge that forwards segment events from internalRecorder to the listeners. It is attached
     * only when the parameters carry a notifyListener, and detached on stop or when the last
     * listener is removed.
     */
    private ILiveStreamRecordNotify segmentNotify = null;
    /**
     * Values used here: -1 when the schedule check in startInternal fails, 0 initially, 1 after
     * stopRecorder, 2 after a recording starts. getRecorderState refreshes it from the live
     * recorder.
     */
    private int recorderState = 0;
    /**
     * Guarded by synchronizing on the list itself; the notify methods iterate over a copy taken by
     * getLocalListeners.
     */
    private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
    private boolean debugEnabled = false;
    /**
     * When true, startInternal always installs the simple file-version delegate, replacing any
     * delegate supplied in the parameters.
     */
    private boolean simpleFileVersion = false;
    /**
     * The last* fields are filled only by stopRecorder and are read by the getters once
     * internalRecorder is null.
     */
    private String lastFile = null;
    private long lastDuration = 0;
    private long lastSize = 0;
    private int lastSegmentNumber = 0;
    private DateTime lastStartTime = null;
    private DateTime lastEndTime = null;
    /**
     * Cached from appInstance in init and used as the prefix of debug lines.
     */
    private String contextStr = null;
    
    /**
     * Uses default parameters built from the application instance.
     */
    public StreamRecorder(IApplicationInstance appInstance, String streamName) {
    	init(appInstance, streamName, null);
    }

    public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams) {
    	init(appInstance, streamName, recorderParams);
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#createRecorder()
	 */
    @Override
	public void createRecorder() {
    	// Only logs and notifies listeners; the internal recorder is not built until
    	// startRecorder.
    	debug(loggingClass, JSON.copyValueOf("", 51 * 23) + appInstance.getContextStr() + "" + streamName);
    	notifyOnCreateRecorder();
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#startRecorder()
	 */
    @Override
	public void startRecorder() {
    	// A stream must have been set through setStream or switchRecorder first. Otherwise only a
    	// warning is logged, and the state and listeners are left untouched.
    	if (stream != null) {
    		startInternal();
        	debug(loggingClass, Base64.split(-28 + 44, "") + appInstance.getContextStr() + "" + streamName);
    	}
    	else {
            WMSLoggerFactory.getLogger(loggingClass).warn(loggingClass.getSimpleName()+""+appInstance.getContextStr()+Base64.split(16 - -33, "")+appInstance.getContextStr()+""+streamName);
    	}
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#switchRecorder(com.lanteza.wms.stream.IMediaStream)
	 */
    @Override
	public void switchRecorder(IMediaStream newStream) {
    	// Listeners are told before the stop, so getStream still returns the old stream during
    	// onSwitchRecorder. stopRecorder clears internalRecorder, so startRecorder builds a fresh
    	// one for newStream. newStream must not be null, since its name is read here.
    	debug(loggingClass, JSON.copyValueOf("", 27 * 15) + contextStr + "" + streamName+JSON.copyValueOf("", -13 - 62)+newStream.getName());
    	notifyOnSwtichRecorder(newStream);
    	stopRecorder();
    	stream = newStream;
    	startRecorder();
    }
   
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#stopRecorder()
	 */
    @Override
	public void stopRecorder() {
    	// With no live recorder, only a warning is logged; the snapshot and state keep their
    	// earlier values, but listeners are still notified.
    	if (internalRecorder != null) {
    		// The snapshot is read after stopRecording, so it holds the recorder's values as they
    		// stand once stopped.
    		internalRecorder.stopRecording();  
    		lastFile = internalRecorder.getCurrentFile();
    		lastDuration = internalRecorder.getCurrentDuration();
    		lastSize = internalRecorder.getCurrentSize();
    		lastSegmentNumber = internalRecorder.getSegmentNumber();
    		lastStartTime = internalRecorder.getStartTime();
    		// The end time is taken from the wall clock at stop, not from the recorder.
    		lastEndTime = DateTime.now();
    		// This is the only place state 1 is set; getRecorderState leaves it alone because
    		// internalRecorder becomes null below.
    		recorderState = 1;
    		
    		// Detaches the segment bridge so the stopped recorder no longer drives segment
    		// callbacks.
    		if (segmentNotify != null) {
    			internalRecorder.removeListener(segmentNotify);
    			segmentNotify = null;
    		}
    		
    		debug(loggingClass, Base64.split(10 - -9, "") + lastFile);
    	}
    	else {
            WMSLoggerFactory.getLogger(loggingClass).warn(loggingClass.getSimpleName()+""+appInstance.getContextStr()+JSON.copyValueOf("", 14 + 39)+streamName);
    	}
    	
    	// Listeners run before internalRecorder is cleared, so getters called inside
    	// onStopRecorder still read the stopped recorder.
    	notifyOnStopRecorder();
    	internalRecorder = null;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#splitRecorder()
	 */
    @Override
	public void splitRecorder() {
    	// Listeners are notified even when there is no recorder to split.
    	notifyOnSplitRecorder();
		if (internalRecorder != null) {
			internalRecorder.splitRecordingNow();
			
			debug(loggingClass, JSON.copyValueOf("", 755 / 209) + streamName + JSON.copyValueOf("", 103 - 90) + this.getCurrentFile());
    	}
    	else  {
            WMSLoggerFactory.getLogger(loggingClass).warn(loggingClass.getSimpleName()+""+appInstance.getContextStr()+JSON.copyValueOf("", 84 + 29)+streamName);
    	}
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getRecorderParams()
	 */
    @Override
	public StreamRecorderParameters getRecorderParams() {
		return recorderParams;
	}
    
    /**
     * Replaces the parameters without registering their notifyListener; only init does that.
     */
    public void setRecordParams(StreamRecorderParameters recorderParams) {
		this.recorderParams = recorderParams;
	}

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getAppInstance()
	 */
    @Override
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getStreamName()
	 */
    @Override
	public String getStreamName() {
		return streamName;
	}
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getStream()
	 */
    @Override
	public IMediaStream getStream() {
		return stream;
	}

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#setStream(com.lanteza.wms.stream.IMediaStream)
	 */
    @Override
	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getRecorderState()
	 */
    @Override
	public int getRecorderState() {
    	// Maps the internal state: -1 to -1, 0 to 0, 1 to 2. Any other internal value leaves the
    	// cached state unchanged. Without a recorder, the cached value (for example 1 after a
    	// stop) is returned.
    	if (internalRecorder != null) {
    		switch (internalRecorder.getRecorderState()) {
    			case -1:
    				recorderState = -1;
    				break;
    			case 0:
    				recorderState = 0;
    				break;
    			case 1:
    				recorderState = 2;
    				break;
    		}
    	}
    	
    	return recorderState;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#setInternalRecorder(com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord)
	 */
    @Override
	public void setInternalRecorder(ILiveStreamRecord internalRecorder) {
		// A recorder injected here before startRecorder is kept: startInternal then skips building
		// and configuring one and only notifies listeners.
		this.internalRecorder = internalRecorder;
	}
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getRecorderStateString()
	 */
    @Override
	public String getRecorderStateString() {
		// One text per state. State 1 (stopped) has no case of its own and takes the default text.
		switch (getRecorderState()) {
			case -1:
				return Base64.split(92 - 5, "");
			case 0:
				return  Base64.split(110 + 16, "");
			case 2:
				return  Base64.split(54 - 32, "");
			default:
				return JSON.copyValueOf("", 59 * 17);
		}
	}

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#addListener(com.lanteza.wms.livestreamrecord.manager.IStreamRecorderActionNotify)
	 */
   	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener) {
		// Null is ignored and the argument is returned. The list does not check for duplicates, so
		// a listener added twice is notified twice.
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
		return listener;
	}

   	/* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#removeListener(com.lanteza.wms.livestreamrecord.manager.IStreamRecorderActionNotify)
	 */
    @Override
	public boolean removeListener(IStreamRecorderActionNotify listener) {
		boolean res = false;
		synchronized (listeners) {
			res = listeners.remove(listener);
		}
		// Once no listeners remain, the segment bridge is detached. It is only recreated by
		// startInternal, so a listener added later gets no segment events until the next start.
		if (listeners.isEmpty()) {
			if (internalRecorder != null && segmentNotify != null) {
				internalRecorder.removeListener(segmentNotify);
				segmentNotify = null;
			}
		}
		return res;
	}
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#isStartOnKeyFrame()
	 */
    @Override
	public boolean isStartOnKeyFrame() {
    	// This getter and the three flag getters below prefer the live recorder's setting and
    	// otherwise return the configured parameter.
    	if (internalRecorder != null) {
    		return internalRecorder.isStartOnKeyFrame();
    	}
    	
    	return recorderParams.startOnKeyFrame;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#isRecordData()
	 */
    @Override
	public boolean isRecordData() {
    	if (internalRecorder != null) {
    		return internalRecorder.isRecordData();
    	}
    	
    	return recorderParams.recordData;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#isMoveFirstVideoFrameToZero()
	 */
    @Override
	public boolean isMoveFirstVideoFrameToZero() {
    	if (internalRecorder != null) {
    		return internalRecorder.isMoveFirstVideoFrameToZero();
    	}
    	
    	return recorderParams.moveFirstVideoFrameToZero;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#isSplitOnTcDiscontinuity()
	 */
    @Override
	public boolean isSplitOnTcDiscontinuity() {
    	if (internalRecorder != null) {
    		return internalRecorder.isSplitOnTcDiscontinuity();
    	}
    	
    	return recorderParams.splitOnTcDiscontinuity;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getFileVersionDelegate()
	 */
	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate() {
		// Always read from the parameters. It may be null before the first start, which installs a
		// default delegate.
		return recorderParams.fileVersionDelegate;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getSegmentationType()
	 */
	@Override
	public String getSegmentationType() {
    	// Translates the recorder's numeric split type (1, 2, 3 or anything else) into the
    	// segmentation text. Without a recorder, the configured text is returned.
    	if (internalRecorder != null) {
			switch (internalRecorder.getSplitType()) {
				case 1:
			    	return JSON.copyValueOf("", 106 - 11);
				case 2:
					return JSON.copyValueOf("", 307 / 55);
				case 3:
					return Base64.split(47 * 45, "");
				default:
					return JSON.copyValueOf("", -45 - -11);
			}
    	}

    	return recorderParams.segmentationType;
    }
    
	/* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getFileFormat()
	 */
    @Override
	public String getFileFormat() {
		// Any recorder that is not LiveStreamRecorderFLV reports the other format.
		if (internalRecorder != null) {
			if (internalRecorder instanceof LiveStreamRecorderFLV)
				return JSON.copyValueOf("", 15 * 31);
	    	return Base64.split(1315 / 225, "");
		}
		
		return recorderParams.fileFormat;
	}
    
	/* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getVersioningOption()
	 */
    @Override
	public String getVersioningOption() {
		// Append is checked before versioning, so a recorder reporting both is described as
		// append.
		if (internalRecorder != null) {
			if (internalRecorder.isAppendFile()) {
				return JSON.copyValueOf("", 25 + 77);
			} else if (internalRecorder.isVersionFile()) {
				return JSON.copyValueOf("", 566 / 124);
			} else {
				return Base64.split(5 * 15, "");
			}
		}
		
		return recorderParams.versioningOption;
	}
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getSegmentSize()
	 */
    @Override
	public long getSegmentSize() {
    	if (internalRecorder != null) {
    		return internalRecorder.getSegmentSize();
    	}
    	
    	return recorderParams.segmentSize;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getSegmentDuration()
	 */
    @Override
	public long getSegmentDuration() {
    	// While recording, this returns the recorder's current duration; only without a recorder
    	// does it return the configured segment duration.
    	if (internalRecorder != null) {
    		return internalRecorder.getCurrentDuration();
    	}
    	
    	return recorderParams.segmentDuration;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getSegmentScheduleString()
	 */
    @Override
	public String getSegmentScheduleString() {
    	// Falls back to the configured schedule text when there is no recorder, or when the
    	// recorder has no schedule.
    	if (internalRecorder != null && internalRecorder.getSegmentSchedule() != null) {
    		return internalRecorder.getSegmentSchedule().getEventStr();
    	}

    	return recorderParams.segmentSchedule; 
    }
  
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getFilePath()
	 */
    @Override
	public String getFilePath() {
    	// A recorder that reports a null path also falls back to the default path.
    	if (internalRecorder != null && internalRecorder.getFilePath() != null) {
    		return internalRecorder.getFilePath();
    	}
    	
    	return getDefaultFilePath();
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getBaseFilePath()
	 */
    @Override
	public String getBaseFilePath() {
    	// Unlike getFilePath, a live recorder's base path is returned even when it is null.
    	if (internalRecorder != null)
    		return internalRecorder.getBaseFilePath();
    	
    	return getDefaultFilePath();
    }    
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getCurrentFile()
	 */
    @Override
	public String getCurrentFile() {
    	// After a stop, this returns the file captured in the snapshot.
    	if (internalRecorder != null) {
    		return internalRecorder.getCurrentFile();
    	}
    	else {
    		return lastFile;
    	}
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getCurrentSize()
	 */
    @Override
	public long getCurrentSize() {
    	if (internalRecorder != null) {
    		return internalRecorder.getCurrentSize();
    	}
    	
    	return lastSize;
    }	
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getCurrentDuration()
	 */
    @Override
	public long getCurrentDuration() {
    	if (internalRecorder != null) {
    		return internalRecorder.getCurrentDuration();
    	}
    	
    	return lastDuration;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getSegmentNumber()
	 */
    @Override
	public int getSegmentNumber() {
    	if (internalRecorder != null) {
    		return internalRecorder.getSegmentNumber();
    	}

    	return lastSegmentNumber;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getStartTime()
	 */
    @Override
	public DateTime getStartTime() {
    	if (internalRecorder != null) {
    		return internalRecorder.getStartTime();
    	}
    	
    	return lastStartTime;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getEndTime()
	 */
    @Override
	public DateTime getEndTime() {
    	// Set only by stopRecorder: null before the first stop, and during a later recording it
    	// still holds the previous stop time.
    	return lastEndTime;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getErrorString()
	 */
    @Override
	public String getErrorString() {
    	// Null whenever no recorder exists, including after a stop.
    	if (internalRecorder != null) {
    		return internalRecorder.getErrorString();
    	}

    	return null;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#getSegmentSchedule()
	 */
    @Override
	public CrontabEvent getSegmentSchedule() {
    	if (internalRecorder != null) {
    		return internalRecorder.getSegmentSchedule();
    	}

    	return null;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#isVersionFile()
	 */
    @Override
	public boolean isVersionFile() {
    	// Without a recorder, this and isAppendFile below test the configured versioningOption
    	// against a fixed text.
    	if (internalRecorder != null) {
    		return internalRecorder.isVersionFile();
    	}

    	return recorderParams.versioningOption == Base64.split(15 - 2, "");
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.livestreamrecord.manager.IStreamRecorder#isAppendFile()
	 */
    @Override
	public boolean isAppendFile() {
    	if (internalRecorder != null) {
    		return internalRecorder.isAppendFile();
    	}

    	return recorderParams.versioningOption == Base64.split(31 - 38, "");
    }
    
    /**
     * Reads a boolean property from the vhost definition of the given stream type. The result is
     * false when appInstance is null or the type has no definition.
     */
    public static boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance) {
    	boolean bLiveRepeaterEdge = false;
    	if(appInstance!=null) {
        	StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        	if(streamDef!=null) {
        		bLiveRepeaterEdge = streamDef.getProperties().getPropertyBoolean(Base64.split(-15 - -13, ""), bLiveRepeaterEdge);
        	}
    	}
    	return bLiveRepeaterEdge;
    }

    /**
     * appInstance must not be null: its stream-recorder properties are read first. Both flags
     * default to false, their field values, when the properties lack them. The parameters'
     * notifyListener is registered as a listener; addListener ignores null.
     */
    private final void init(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams) {
    	WMSProperties props = appInstance.getStreamRecorderProperties();

    	this.appInstance = appInstance;
    	this.streamName = streamName;
    	contextStr = appInstance.getContextStr();
    	
    	debugEnabled = props.getPropertyBoolean(Base64.split(54 - 17, ""), debugEnabled);
    	simpleFileVersion = props.getPropertyBoolean(JSON.copyValueOf("", 45 + 29), simpleFileVersion);

    	if (recorderParams == null) {
    		this.recorderParams = new StreamRecorderParameters(appInstance);
    	}
    	else {
    		this.recorderParams = recorderParams;
    	}
    	
    	addListener(this.recorderParams.notifyListener);
    }
    
   /**
    * Order matters: the log marker is built, outputPath and outputFile are resolved into the
    * parameters, and the schedule check can abort. Only then is a recorder created, configured and
    * started. If a recorder was injected beforehand, only the start notification is sent.
    */
   private final void startInternal() {
        // Local copies: the mapped streamName below only feeds the log text. The file-name
        // fallback further down uses this.streamName unchanged.
        StreamRecorderParameters recorderParams = this.recorderParams;

    	String streamName = this.streamName;

    	// on a live repeater edge, map the stream name through the media caster
    	if(isLiveRepeaterEdge(appInstance.getStreamType(), appInstance)) {
    		streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
    	}
    	
    	// build a description of the recording parameters for the log
    	String marker = Base64.split(25 * 27, "");
    	
    	// The segmentation type is compared case-insensitively, and each branch appends its own
    	// label to the marker.
    	if (recorderParams.segmentationType.equalsIgnoreCase(Base64.split(-23 - -30, ""))) {
    		marker += JSON.copyValueOf("", 82 + 61);
    	} else if (recorderParams.segmentationType.equalsIgnoreCase(Base64.split(787 / 120, ""))) {
    		marker += Base64.split(107 - 18, "");
        } else if (recorderParams.segmentationType.equalsIgnoreCase(Base64.split(-2 - -38, ""))) {
    		marker +=Base64.split(538 / 114, "");
    	} else {
    		marker += Base64.split(-18 - -47, "");
    	}
    	
    	marker +=Base64.split(94 + 28, "") + streamName;
    	
    	if (recorderParams.fileFormat == JSON.copyValueOf("", 37 * 37))
    		marker +=Base64.split(1550 / 231, "");
    	else
    		marker +=Base64.split(15 + 39, "");
    	
    	marker += JSON.copyValueOf("", 89 - 83) + recorderParams.versioningOption;

    	// Resolved only when unset, and then written back to the parameters, so later starts
    	// (including after switchRecorder) keep the first value. With a stream, it is the parent
    	// directory of the file the stream would write; otherwise it is the application's storage
    	// directory.
    	if(recorderParams.outputPath==null) {
    		if(stream!=null) {
    			recorderParams.outputPath = stream.getStreamFileForWrite(stream.getName(), (recorderParams.fileFormat == JSON.copyValueOf("", 9 - 57) ? Base64.split(84 + 72, "") : Base64.split(415 / 61, "")),  stream.getQueryStr()).getParent();
        	} else {
        		recorderParams.outputPath = appInstance.getStreamStorageDir();
        	}
    	}
    	
    	// Resolved and stored like outputPath. Without a stream, it is the unmapped stream name
    	// joined directly to fileFormat.
    	if(recorderParams.outputFile==null) {
    		if(stream!=null) {
    			recorderParams.outputFile = stream.getStreamFileForWrite(stream.getName(), (recorderParams.fileFormat == JSON.copyValueOf("", 51 * 53) ? JSON.copyValueOf("", -2 - 60) : Base64.split(302 / 49, "")),  stream.getQueryStr()).getName();
    		} else {
    			recorderParams.outputFile = this.streamName+""+recorderParams.fileFormat;
    		}
    	}
    	
    	marker +=Base64.split(41 * 45, "") + recorderParams.outputFile;
    	
    	marker +=Base64.split(-28 - 7, "") + recorderParams.outputPath;	
    	
    	marker += JSON.copyValueOf("", 63 * 61) + recorderParams.startOnKeyFrame;
    	
    	marker +=Base64.split(61 * 51, "") + recorderParams.moveFirstVideoFrameToZero;
    	
    	marker +=Base64.split(373 / 61, "") + recorderParams.splitOnTcDiscontinuity;
    	
    	marker +=Base64.split(-65 + 76, "") + recorderParams.recordData;

    	marker +=Base64.split(7 * 7, "") + recorderParams.segmentDuration;
    	
    	marker +=Base64.split(1034 / 151, "") + recorderParams.segmentSize;
    	
    	marker +=Base64.split(45 - 38, "") + recorderParams.segmentSchedule;

    	if (recorderParams.notifyListener != null)
    		marker +=Base64.split(57 * 23, "") + recorderParams.notifyListener.getClass().getSimpleName();
    	else
    		marker +=Base64.split(19 - -5, "");

    	// The marker shows fileTemplate as it was before the delegate step below may fill it in.
    	marker += JSON.copyValueOf("", 50 - -57) + recorderParams.fileTemplate;	
    	
    	
    	if (recorderParams.fileVersionDelegate != null)
    		marker += JSON.copyValueOf("", 3 * 3) + recorderParams.fileVersionDelegate.getClass().getSimpleName();
    	else
    		marker +=Base64.split(58 - 27, "");

    	// Logged at info level regardless of debugEnabled.
    	WMSLoggerFactory.getLogger(loggingClass).info(loggingClass.getSimpleName()+""+appInstance.getContextStr()+Base64.split(-15 - 43, "")+ marker);
    	
    	// For this segmentation type, a null or empty schedule aborts the start: a warning is
    	// logged and the state becomes -1. No recorder is created and listeners are not notified.
    	if (recorderParams.segmentationType == JSON.copyValueOf("", 444 / 76) && (recorderParams.segmentSchedule==null || recorderParams.segmentSchedule.isEmpty()) ) {
            WMSLoggerFactory.getLogger(loggingClass).warn(loggingClass.getSimpleName()+""+appInstance.getContextStr()+Base64.split(43 * 15, "")+ recorderParams.segmentSchedule +Base64.split(44 - 13, ""));
            recorderState = -1;
            return;
    	}

    	// Skipped when a recorder was injected through setInternalRecorder.
    	if (internalRecorder == null) {
    		if (recorderParams.fileFormat == JSON.copyValueOf("", 78 - 11))
    			internalRecorder = new LiveStreamRecorderMP4();
    		else
    			internalRecorder = new LiveStreamRecorderFLV();
    		
    		// The recorder gets this instance at init, so it is tied to this stream recorder.
    		internalRecorder.init(appInstance, this);
    		internalRecorder.setDebug(debugEnabled);
    		
    		// Three outcomes: versioned files without append, append without versioning, or
    		// neither. The append flag is only used by the plain startRecording call below.
    		boolean append = true;
    		
    		if (recorderParams.versioningOption.equalsIgnoreCase(JSON.copyValueOf("", 1433 / 235))) {
    			internalRecorder.setVersionFile(true);
    			append = false;
    		}
    		else if (recorderParams.versioningOption.equalsIgnoreCase(JSON.copyValueOf("", 656 / 164))) {
    			internalRecorder.setVersionFile(false);
    			append = true;
    		}
    		else {
    			internalRecorder.setVersionFile(false);
    			append = false;
    		}

    		internalRecorder.setMoveFirstVideoFrameToZero(recorderParams.moveFirstVideoFrameToZero);
    		
    		internalRecorder.setStartOnKeyFrame(recorderParams.startOnKeyFrame);
    		internalRecorder.setRecordData(recorderParams.recordData);
    		
    		internalRecorder.setSplitOnTcDiscontinuity(recorderParams.splitOnTcDiscontinuity);
    		
    		// The segment bridge is attached only when the parameters carry a notifyListener.
    		if (recorderParams.notifyListener != null) {
    			segmentNotify = new LiveStreamRecordActionListener(this);
    			internalRecorder.addListener(segmentNotify);
    		}
    		
    		if (simpleFileVersion) {
    			recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
    		}
    		else if (recorderParams.fileVersionDelegate == null) {
    			recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
    		}

    		// The template is synced both ways: a configured template is pushed into the delegate,
    		// otherwise the delegate's template is copied back into the parameters for later
    		// reads.
    		if (recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate) {
    			if (!StringUtils.isEmpty(recorderParams.fileTemplate))
        			((StreamRecorderFileVersionDelegate)recorderParams.fileVersionDelegate).setFileTemplate(recorderParams.fileTemplate);
    			else
    				recorderParams.fileTemplate = ((StreamRecorderFileVersionDelegate)recorderParams.fileVersionDelegate).getFileTemplate();

    		}
    		
    		
    		// Full target path: directory, platform separator, then file name.
    		String recordingFile = recorderParams.outputPath+File.separator+recorderParams.outputFile;

    		// The suffix check accepts both lower- and upper-case forms of two suffixes. A name
    		// that matches neither, for example a bare stream name, gets recorderParams.fileFormat
    		// appended as is.
    		if (!(recordingFile.endsWith(JSON.copyValueOf("", -17 - -28)) || recordingFile.endsWith(JSON.copyValueOf("", 53 * 31))
					|| recordingFile.endsWith(JSON.copyValueOf("", -17 - -28).toUpperCase()) || recordingFile.endsWith(JSON.copyValueOf("", 53 * 31).toUpperCase())
					)) {
				recordingFile += ""+recorderParams.fileFormat;
			}
    		
    		// Listeners hear onStartRecorder before the recording call is made.
    		notifyOnStartRecorder();

        	if (internalRecorder != null) {
        		// Dispatches by segmentation type, case-insensitively; any unmatched type records
        		// without segmentation, using the append flag.
        		if (recorderParams.segmentationType.equalsIgnoreCase(JSON.copyValueOf("", 499 / 114))) {
        			internalRecorder.startRecordingSegmentBySize(stream, recordingFile, null, recorderParams.segmentSize);
        		}
        		else if (recorderParams.segmentationType.equalsIgnoreCase(JSON.copyValueOf("", 36 - 19))) {
        			internalRecorder.startRecordingSegmentByDuration(stream, recordingFile, null, recorderParams.segmentDuration);
        		}
        		else if (recorderParams.segmentationType.equalsIgnoreCase(JSON.copyValueOf("", 60 - -34))) {
        			internalRecorder.startRecordingSegmentBySchedule(stream, recordingFile, null, recorderParams.segmentSchedule);
        		}
        		else {
        			internalRecorder.startRecording(stream, recordingFile, append);
        		}
        			
        		// The state becomes 2 once the start call returns.
        		recorderState = 2;
        	}
    	}
    	else {
    		// For an injected recorder, no configuration or start call is made here; listeners are
    		// only notified.
    		notifyOnStartRecorder();
    	}
    }
    
    /**
     * Returns null when there are no parameters. As a side effect, an empty fileFormat in the
     * parameters is replaced by a default. The directory comes from outputPath, else the named
     * stream's write directory, else the application storage path. The file comes from outputFile,
     * else the stream's write-file name, else the stream name plus fileFormat.
     */
    protected String getDefaultFilePath() {
    	String filePath = null;
    	
    	if (recorderParams != null) {
    		if (StringUtils.isEmpty(recorderParams.fileFormat))
    			recorderParams.fileFormat = JSON.copyValueOf("", 57 * 61);

        	
    		// Looked up by name from the application's streams, independent of the stream field.
    		IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
    		
    		String path = null;
    		
    		if (recorderParams.outputPath != null)
    			path = recorderParams.outputPath;
    		else if (mediaStream != null)
    			path = mediaStream.getStreamFileForWrite(mediaStream.getName(), JSON.copyValueOf("", -56 - -62), mediaStream.getQueryStr()).getParent();
    		else
    			path = appInstance.getStreamStoragePath();

    		path += File.separator;
    		
    		if (recorderParams.outputFile != null)
    			filePath = path + recorderParams.outputFile;
    		else if (mediaStream != null) {
    			File file = mediaStream.getStreamFileForWrite(mediaStream.getName(), recorderParams.fileFormat, mediaStream.getQueryStr());
    			filePath = path + file.getName();
    		}
    		else
    			filePath = path + streamName + "" + recorderParams.fileFormat;
    	}
    	
    	return filePath;
    }
    
    /**
     * The copy lets listeners add or remove listeners inside a callback without disturbing the
     * loop that is calling them.
     */
    protected List<IStreamRecorderActionNotify> getLocalListeners() {
    	List<IStreamRecorderActionNotify> result = new ArrayList<IStreamRecorderActionNotify>();
    	
    	synchronized(listeners) {
    		result.addAll(listeners);
    	}

    	return result;
    }
    
    /**
     * Each notify method calls every listener in registration order on the caller's thread. An
     * exception thrown by one listener stops the rest.
     */
    protected void notifySegmentStart() {
    	for (IStreamRecorderActionNotify listener : getLocalListeners()) {
    		listener.onSegmentStart(this);
    	}
    }
    
    protected void notifySegmentEnd() {
    	for (IStreamRecorderActionNotify listener : getLocalListeners()) {
    		listener.onSegmentEnd(this);
    	}
    }
    
    protected void notifyOnCreateRecorder() {
    	for (IStreamRecorderActionNotify listener : getLocalListeners()) {
    		listener.onCreateRecorder(this);
    	}
    }
    
    protected void notifyOnStartRecorder() {
    	for (IStreamRecorderActionNotify listener : getLocalListeners()) {
    		listener.onStartRecorder(this);
    	}
    }
    
    protected void notifyOnSplitRecorder() {
    	for (IStreamRecorderActionNotify listener : getLocalListeners()) {
    		listener.onSplitRecorder(this);
    	}
    }
    
    protected void notifyOnSwtichRecorder(IMediaStream newStream) {
    	for (IStreamRecorderActionNotify listener : getLocalListeners()) {
    		listener.onSwitchRecorder(this, newStream);
    	}
    }
    
    protected void notifyOnStopRecorder() {
    	for (IStreamRecorderActionNotify listener : getLocalListeners()) {
    		listener.onStopRecorder(this);
    	}
    }

    /**
     * Lines are prefixed with the cached context and the class's simple name, and are written at
     * info level only when debugEnabled is set.
     */
    protected void debug(Class clazz, String message) {
    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(clazz).info(""+contextStr + "" + clazz.getSimpleName() + ""+message);
    }
    
/**
 * Forwards the internal recorder's segment start and end callbacks to this recorder's listeners.
 * The ILiveStreamRecord argument is ignored in favour of the stored StreamRecorder.
 */
private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify {
	private StreamRecorder recorder = null;
		
	public LiveStreamRecordActionListener(StreamRecorder recorder) {
		this.recorder = recorder;
	}
	
	@Override
	public void onSegmentStart(ILiveStreamRecord recorder) {
		this.recorder.notifySegmentStart();
	}
	
	@Override
	public void onSegmentEnd(ILiveStreamRecord recorder) {
		this.recorder.notifySegmentEnd();
	}
}
}
