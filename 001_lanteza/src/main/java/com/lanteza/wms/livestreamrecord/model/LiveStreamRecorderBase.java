/*
 * Abstract base for a live stream recorder. It holds the recording settings (segment size,
 * duration and cron schedule, file option, start on key frame, data recording, file version
 * delegate) and serves them to subclasses, which do the actual start, stop and work. init must run
 * first: it sets appInstance, contextStr and cronEventWorker, picks the file version delegate, and
 * reads application properties. Any setting found in the properties is locked, so the matching
 * setter later keeps the property value and only logs a debug line. Segment size and duration
 * writes and the split request share writeLock, and listeners are notified from a copied snapshot.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	/**
	 * Logger category for the warnings and debug output below.
	 */
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	
	/**
	 * In milliseconds: 1000 * 60 * 15 = 900000.
	 */
	public static final int DEFAULT_SEGMENTDURATION				= 1000 * 60 * 15; // 15 minutes
	/**
	 * In bytes: 1024 * 1024 * 10 = 10485760.
	 */
	public static final int DEFAULT_SEGMENTSIZE					= 1024 * 1024 * 10; // 10MB
	public static final boolean DEFAULT_RECORDDATA				= false;
	public static final boolean DEFAULT_STARTONKEYFRAME			= true;
	
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING		= false;
	
	/**
	 * Null here is harmless because setFilePath only reads baseFileDir after init found its
	 * property.
	 */
	public static final String DEFAULT_BASEFILEDIR				= null;
	public static final String DEFAULT_OPTION					= null;
	public static final String DEFAULT_SEGMENTSCHEDULE			= "";
	
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;
	
	/**
	 * Stays null when the one-argument init is used.
	 */
	protected IStreamRecorder streamRecorder = null;
	
	protected LiveStreamRecorderWorker worker = null;
	
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	
    /**
     * Guards segmentSize, segmentDuration and splitNow writes, and is exposed through getWriteLock
     * so other code can synchronize on the same object.
     */
    protected Object writeLock = new Object();

	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	protected String baseFilePath = null;
    /**
     * onCronEvent only acts when this is 1; the base class never assigns it, so it stays 0 until a
     * subclass sets it.
     */
    protected int splitType = 0;
    /**
     * Raised by splitRecordingNow under writeLock; the base class never clears it.
     */
    protected boolean splitNow = false;
    protected long currentSize = 0;
    protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;

	/**
	 * Guarded by synchronizing on the list itself; duplicates are allowed because add does not
	 * check for them.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

    protected File file = null;
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String contextStr = "";
	protected String currentOutputFile = null;
    protected boolean useSimpleFileVersionNaming = DEFAULT_USESIMPLEFILEVERSIONNAMING;
    
	private boolean debug								= DEFAULT_DEBUG;
	private boolean splitOnTcDiscontinuity 				= DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean moveFirstVideoFrameToZero 			= DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
    private boolean useCalculatedAudioTimecodes         = DEFAULT_USECALCULATEDAUDIOTIMECODES;
	private String filePath = null;
    private boolean versionFile							= false;
    private boolean appendFile							= false;
    private boolean startOnKeyFrame						= DEFAULT_STARTONKEYFRAME;
    private boolean recordData							= DEFAULT_RECORDDATA;
    private long segmentSize							= DEFAULT_SEGMENTSIZE;
    private long segmentDuration						= DEFAULT_SEGMENTDURATION;
	private String segmentScheduleSpec					= Base64.split(991 / 248, "");
    private String fileOption							= DEFAULT_OPTION;
    private CrontabEvent segmentScheduleEvent			= null;
    private String baseFileDir							= DEFAULT_BASEFILEDIR;
	/**
	 * Starts at 0; init sets it to -1 when the configured delegate class cannot be loaded or
	 * created.
	 */
	private int recorderState							= 0;
	private String errorString							= null;
    
    // set when the value comes from the application properties; the setters then keep that value
    private boolean baseFileDirSet = false;
    private boolean fileOptionSet = false;
    private boolean startOnKeyFrameSet = false;
    private boolean recordDataSet = false;
    private boolean segmentSizeSet = false;
    private boolean segmentDurationSet = false;
    private boolean segmentScheduleSet = false;
    private boolean fileVersionDelegateSet = false;

    @Override
    public void init(IApplicationInstance appInstance)
    {
        // Delegates with a null stream recorder.
        init(appInstance, null);
    }
    
    @Override
    public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
    {
    	WMSProperties props = appInstance.getProperties();

		this.streamRecorder = streamRecorder;
        this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		// Created once per init; onCronEvent submits this same instance to the thread pool.
		this.cronEventWorker = new LiveStreamRecordCronEventWorker(this);
    	
    	// Read before anything else so the debug call just below, and every later one, already
    	// honours the property.
    	debug = props.getPropertyBoolean(JSON.copyValueOf("", 51 * 57), debug);

		debug(logClass, JSON.copyValueOf("", 41 - -48));
		splitOnTcDiscontinuity = props.getPropertyBoolean(JSON.copyValueOf("", 343 / 112), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.split(319 / 88, ""), useSimpleFileVersionNaming);
		useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.copyValueOf("", 51 - 18), useCalculatedAudioTimecodes);

		
		// This delegate is a default that the custom delegate class property further down can
		// replace.
		if (useSimpleFileVersionNaming)
		{
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		}
		else
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		}
		// Each block below follows one pattern: only when the key exists is the value read and its
		// Set flag raised, which makes the matching setter ignore later callers.
		if (props.containsKey(JSON.copyValueOf("", 22 + 123)))
    	{
        	baseFileDir = props.getPropertyStr(Base64.split(100 + 125, ""), baseFileDir);
        	baseFileDirSet = true;
    	}

    	if (props.containsKey(JSON.copyValueOf("", 249 / 42)))
    	{
        	fileOption = props.getPropertyStr(JSON.copyValueOf("", 1271 / 217));
        	// Three values are recognized: one gives append, one gives neither append nor version,
        	// one gives version. Any other value leaves both flags as they were but still raises
        	// fileOptionSet, so setVersionFile and setAppendFile will ignore callers.
        	if (fileOption.equalsIgnoreCase(JSON.copyValueOf("", 57 * 53)))
        	{
        		appendFile = true;
        		versionFile = false;
        	}
        	if (fileOption.equalsIgnoreCase(JSON.copyValueOf("", -3 + 27)))
        	{
        		appendFile = false;
        		versionFile = false;
        	}
        	if (fileOption.equalsIgnoreCase(Base64.split(4 + 36, "")))
        	{
        		appendFile = false;
        		versionFile = true;
        	}

        	fileOptionSet = true;
        }
		
        if (props.containsKey(Base64.split(46 + 27, "")))
        {
        	startOnKeyFrame = props.getPropertyBoolean(JSON.copyValueOf("", 41 * 59), startOnKeyFrame);
        	startOnKeyFrameSet = true;
        }

        if (props.containsKey(JSON.copyValueOf("", 31 * 63)))
        {
        	recordData = props.getPropertyBoolean(JSON.copyValueOf("", -35 - 46), recordData);
        	recordDataSet = true;
        }

        if (props.containsKey(Base64.split(690 / 130, "")))
        {
        	segmentSize = props.getPropertyLong(Base64.split(208 / 60, ""), segmentSize);
        	segmentSizeSet = true;
        }

        if (props.containsKey(JSON.copyValueOf("", -22 - -61)))
        {
        	segmentDuration = props.getPropertyLong(Base64.split(73 + 101, ""), segmentDuration);
        	segmentDurationSet  = true;
        }
        
        if (props.containsKey(Base64.split(173 / 49, "")))
        {
        	segmentScheduleSpec = props.getPropertyStr(Base64.split(15 * 5, ""), segmentScheduleSpec);
        	segmentScheduleSet = true;
        }
        
		// The property names a class to load by name and build through its no-argument
		// constructor; a class that does not implement the delegate interface fails the cast and
		// lands in the catch block.
		if (props.containsKey(Base64.split(301 / 67, "")))
		{
			String filedelegatorStr = props.getPropertyStr(JSON.copyValueOf("", -10 + 113), null);
			
			if (filedelegatorStr != null)
			{
				try
				{
					@SuppressWarnings("rawtypes")
					Class fileDelegatorClass = Class.forName(filedelegatorStr);
				
					if (fileDelegatorClass != null)
					{
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)fileDelegatorClass.newInstance();
						fileVersionDelegateSet = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + JSON.copyValueOf("", 17 * 57) + filedelegatorStr + JSON.copyValueOf("", 19 * 43));

					}
				} catch (Exception e)
				{
					// On failure the default delegate picked above stays in place and
					// fileVersionDelegateSet stays false, so setFileVersionDelegate can still
					// replace it.
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + Base64.split(101 + 55, "") + filedelegatorStr + " ", e);
				}
			}
		}
	}
    
	@Override
	public int getSplitType()
	{
		return splitType;
	}
	
	@Override
	public long getSegmentSize()
	{
		return segmentSize;
	}
	
	@Override
	public long getSegmentDuration()
	{
		return segmentDuration;
	}
	
	@Override
	public long getCurrentSize()
	{
		return currentSize;
	}
	
	@Override
	public long getCurrentDuration()
	{
		return currentDuration;
	}
	
	@Override
	public void setSegmentSize(long segmentSize)
	{
		// When the property fixed the size, the caller's value is dropped and only the kept value
		// is logged.
		if (!segmentSizeSet)
		{
			// Written under writeLock, the same lock splitRecordingNow uses.
			synchronized(writeLock)
			{
				this.segmentSize = segmentSize;
			}
		}
		else
		{
			if (segmentSize != this.segmentSize)
			{
				debug(logClass, Base64.split(-42 - -39, "") + this.segmentSize);
			}
		}
	}

	@Override
	public void setSegmentDuration(long segmentDuration)
	{
		// Same locking rule as setSegmentSize: a property value wins over the caller.
		if (!segmentDurationSet)
		{
			synchronized(writeLock)
			{
				this.segmentDuration = segmentDuration;
			}
		}
		else
		{
			if (segmentDuration != this.segmentDuration)
			{
				debug(logClass, JSON.copyValueOf("", 39 - -4) + this.segmentDuration);
			}
		}
	}

	public CrontabEvent createSegmentSchedule(String cronSpec, ICrontabEventHandler eventHandler, boolean dayOfMonthOR)
	{
		// The property spec wins; cronSpec is used only when no property supplied one.
		String segmentCronSpec = segmentScheduleSpec;
		
		if (!segmentScheduleSet)
		{
			segmentCronSpec = cronSpec;
		}
		else
		{
			if (cronSpec != this.segmentScheduleSpec)
			{
				debug(logClass, JSON.copyValueOf("", 343 / 72) + this.segmentScheduleSpec);
			}			
		}
		
		// Parsed with the current debug flag; the event is stored so getSegmentSchedule returns
		// the last schedule built here.
		segmentScheduleEvent = CrontabParser.parseString(segmentCronSpec, debug);
		segmentScheduleEvent.setEventHandler(eventHandler);

		return segmentScheduleEvent;
	}
	
	@Override
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}

	@Override
	public int getSegmentNumber()
    {
        return segmentNumber;
    }

	@Override
	public String getBaseFilePath()
	{
		return baseFilePath;
	}
	
	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}

	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	@Override
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate)
	{
		// A delegate from the properties is kept and the caller's is ignored apart from a debug
		// line.
		if (!fileVersionDelegateSet)
		{
			fileVersionDelegate = delegate;
		}
		else
		{
			if (fileVersionDelegate != null && fileVersionDelegate.getClass().toString() != delegate.getClass().toString())
			{
				debug(logClass, JSON.copyValueOf("", 59 * 57) + fileVersionDelegate.getClass().toString());
			}
		}

		// a null delegate falls back to the default one
		if (fileVersionDelegate == null)
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(logClass, JSON.copyValueOf("", 102 + 27) + fileVersionDelegate.getClass().toString());
		}
	}
	
	@Override
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	@Override
	public String getFilePath()
    {
        return filePath;
    }
    public void setFilePath(String filePath)
    {
		// Without the base directory property the path is taken as given.
		if (!baseFileDirSet)
		{
			this.filePath = filePath;
		}
		else
		{
			if (filePath != this.filePath)
			{
				// Keeps everything from the last separator on, separator included, and puts it
				// under baseFileDir; for example, with "/" as the separator, "/a/b/rec.mp4" and
				// baseFileDir "/data" give "/data/rec.mp4".
				String fileName = filePath.substring(filePath.lastIndexOf(File.separator));
				this.filePath = baseFileDir + fileName;
				debug(logClass, Base64.split(-14 - 6, "") + this.filePath);
			}
		}
    }
    
    @Override
    public String getStreamName()
    {
    	// The base class never assigns stream, so this needs a subclass to have set it first.
    	return stream.getName();
    }
    
    @Override
    public DateTime getStartTime()
    {
    	return recordStartTime;
    }

    @Override
    public boolean isStartOnKeyFrame()
    {
        return startOnKeyFrame;
    }
    @Override
    public void setStartOnKeyFrame(boolean startOnKeyFrame)
    {
		// Locked by the properties the same way as the segment settings.
		if (!startOnKeyFrameSet)
		{
			this.startOnKeyFrame = startOnKeyFrame;
		}
		else
		{
			if (startOnKeyFrame != this.startOnKeyFrame)
			{
				debug(logClass, Base64.split(39 - 21, "") + this.startOnKeyFrame);
			}
		}    	
    }
    
    @Override
    public boolean isRecordData()
    {
        return recordData;
    }
    @Override
    public void setRecordData(boolean recordData)
    {
		if (!recordDataSet)
		{
			this.recordData = recordData;
		}
		else
		{
			if (recordData != this.recordData)
			{
				debug(logClass, JSON.copyValueOf("", 11 - -20) + this.recordData);
			}
		}
    }
    
    @Override
    public boolean isVersionFile()
    {
        return versionFile;
    }
    @Override
    public void setVersionFile(boolean versionFile)
    {
		// Both this and setAppendFile depend on fileOptionSet, so one file option property locks
		// the pair together.
		if (!fileOptionSet)
		{
			this.versionFile = versionFile;
		}
		else
		{
			if (versionFile != this.versionFile)
			{
				debug(logClass, Base64.split(26 - -64, "") + fileOption);
			}
		}
    }
    
    @Override
    public boolean isAppendFile()
    {
        return appendFile;
    }
    public void setAppendFile(boolean appendFile)
    {
		if (!fileOptionSet)
		{
			this.appendFile = appendFile;
		}
		else
		{
			if (appendFile != this.appendFile)
			{
				debug(logClass, Base64.split(36 - 12, "") + fileOption);
			}
		}
    }
    
    @Override
    public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}
	@Override
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinutiy)
	{
		// No Set flag exists for this setting, so the caller's value always applies, even over the
		// property read in init.
		this.splitOnTcDiscontinuity = splitOnTcDiscontinutiy;
	}
	@Override
	public Object getWriteLock()
	{
		return writeLock;
	}
	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}
	@Override
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public boolean isDebug()
	{
		return debug;
	}
	
	@Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	@Override
	public int getRecorderState()
	{
		return recorderState;
	}
	
	public void setRecorderState(int state)
	{
		// Clears errorString to null, because the two-argument form always overwrites it.
		setRecorderState(state, null);
	}

	public void setRecorderState(int state, String errorStr)
	{
		recorderState = state;
		errorString = errorStr;
	}

	@Override
	public String getErrorString()
	{
		return errorString;
	}
    
	@Override
	public abstract void startRecording(IMediaStream stream, boolean startOnKeyFrame);
    @Override
    public abstract void startRecording(IMediaStream stream, String fileFormat,	boolean appendFile);
    @Override
    public abstract void startRecording(IMediaStream stream, String fileFormat,	boolean appendFile, Map<String, Object> recordingSettings);
    @Override
    public abstract void startRecording(IMediaStream stream, String fileFormat,	boolean appendFile, Map<String, Object> recordingSettings, int splitType);
    @Override
    public abstract void startRecordingSegmentBySize(IMediaStream stream, String fileFormat, Map<String, Object> recordingSettings, long maxSize);
    @Override
    public abstract void startRecordingSegmentByDuration(IMediaStream stream, String fileFormat, Map<String, Object> recordingSettings, long maxDuration);
    @Override
    public abstract void startRecordingSegmentBySchedule(IMediaStream stream, String fileFormat, Map<String, Object> recordingSettings, String schedule);
    @Override
    public abstract void stopRecording();
    
    @Override
    public void splitRecordingNow()
    {
    	// Only raises the flag; acting on it is left to the recording code that reads it.
    	synchronized(writeLock)
    	{
    		splitNow = true;
    	}
    }
    
    @Override
    public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
    {
    	// A null listener is ignored and handed back as null.
    	if (listener != null)
    	{
    		synchronized(listeners)
    		{
        		listeners.add(listener);
    		}
    	}
    	
    	return listener;
    }

    @Override
    public boolean removeListener(ILiveStreamRecordNotify listener)
	{
    	synchronized(listeners)
    	{
    		// Removes only the first matching entry if the same listener was added twice.
    		return listeners.remove(listener);
    	}
	}

    @Override
    public void onCronEvent(CrontabEvent event) 
    {
    	// Schedule events are acted on only for split type 1 with a live, running worker;
    	// otherwise they are dropped.
    	if (splitType == 1 &&
    			worker != null &&
    			worker.running())
    	{
    		// The split work runs on the virtual host thread pool instead of the thread that
    		// delivered the cron event.
    		appInstance.getVHost().getThreadPool().execute(cronEventWorker);
    	}
    }

    protected List<ILiveStreamRecordNotify> getLocalListeners()
    {
    	// The copy lets listeners add or remove listeners during a callback, and lets callbacks
    	// run without holding the list lock.
    	List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();

    	synchronized(listeners)
    	{
    		localListeners.addAll(listeners);
    	}

    	return localListeners;
    }
    
	protected void notifySegmentStart(ILiveStreamRecord record)
	{
		// Listeners are called in registration order; an exception from one stops the rest.
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentStart(record);
		}
	}
	
	protected void notifySegmentEnd(ILiveStreamRecord record)
	{
		// Same snapshot and ordering as notifySegmentStart.
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentEnd(record);
		}
	}
	
	@Override
	public abstract void onPublish();
	@Override
	public abstract void onUnPublish();
	@Override
	public abstract void workStop();
	@Override
	public abstract void work();
	
	public boolean isUseCalculatedAudioTimecodes() {
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes) {
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	protected void debug(@SuppressWarnings("rawtypes") Class logClass, String str)
	{
		// Output appears only when debug is on; each line is prefixed with contextStr and the
		// simple name of the class passed in, which shadows the logClass field.
		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(contextStr+logClass.getSimpleName() + str);
		}
	}

}
