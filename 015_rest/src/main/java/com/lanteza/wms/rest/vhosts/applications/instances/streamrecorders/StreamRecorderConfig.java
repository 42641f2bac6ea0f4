/*
 * Exposes one live stream recorder of an application instance as a REST resource that Jackson and
 * XStream serialize, and drives the server's live stream record manager through it. Reads
 * (loadObject) walk vhost, application, instance and recorder, then copy the running recorder's
 * settings and progress into the annotated fields. Writes go the other way: saveObject turns the
 * fields into StreamRecorderParameters and starts recording, while the stop and split actions
 * forward the recorder name to the manager. The vhostName, appName, instanceName and recorderName
 * fields are shared by every lookup and must be set, from the constructor or request variables,
 * before those methods run.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamRecorder")
@WMSDescription(
		text = "Application Instance Stream Recorders",
		get = "Retrieves the specifed Stream Recorder",
		post = "Creates a new Stream Recorder and starts recording")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}", 
		restVerbs = "GET,POST", 
		xmlFilename = "Application.xml")
public class StreamRecorderConfig extends ApplicationConfigBase implements Comparable<StreamRecorderConfig> 
{
    @XStreamOmitField
    public static final String SEGMENT_NONE = "";
    @XStreamOmitField
    public static final String SEGMENT_BY_SCHEDULE = "";
    @XStreamOmitField
    public static final String SEGMENT_BY_SIZE = "";
    @XStreamOmitField
    public static final String SEGMENT_BY_DURATION = "";
    @XStreamOmitField
    public static final String RECORDER_STATE_RECORDING = "";
    @XStreamOmitField
    public static final String RECORDER_STATE_WAITING = "";
    @XStreamOmitField
    public static final String RECORDER_STATE_ERROR = "";
    @XStreamOmitField
    public static final String OPTION_APPEND = "";
    @XStreamOmitField
    public static final String OPTION_VERSION = "";
    @XStreamOmitField
    public static final String OPTION_OVERWRITE = "";
    @XStreamOmitField
    public static final String FORMAT_MP4 = "";
    @XStreamOmitField
    public static final String FORMAT_FLV = "";
    
    /**
     * Each field has a JSON property name and an XML element alias, and both forms expose the same
     * set of values.
     */
    @JsonProperty(value="recorderName")
	@XStreamAlias("RecorderName")
    protected String recorderName;
    
    @JsonProperty(value="instanceName")
	@XStreamAlias("InstanceName")
    protected String instanceName;
    
    @JsonProperty(value="applicationName")
	@XStreamAlias("ApplicationName")
    protected String applicationName;

    /**
     * Filled by loadObject(Object) from the recorder's numeric state: one string for -1, another
     * for 2, and a third for any other value.
     */
    @JsonProperty(value="recorderState")
	@XStreamAlias("RecorderState")
    protected String recorderState;

    @JsonProperty(value="recorderErrorString")
	@XStreamAlias("RecorderErrorString")
    protected String recorderErrorString;

    @JsonProperty(value="defaultRecorder")
	@XStreamAlias("DefaultRecorder")
    protected boolean defaultRecorder;

    /**
     * Translated to the manager's segmentation value in saveObject; when this is null, saveObject
     * builds no parameters and starts nothing.
     */
    @JsonProperty(value="segmentationType")
	@XStreamAlias("SegmentationType")
    protected String segmentationType;

    /**
     * Holds the directory part of the recorder's file path, not the full path; see getParentPath.
     */
    @JsonProperty(value="outputPath")
	@XStreamAlias("OutputPath")
    protected String outputPath;

    @JsonProperty(value="baseFile")
	@XStreamAlias("BaseFile")
    protected String baseFile;

    @JsonProperty(value="fileFormat")
	@XStreamAlias("FileFormat")
    protected String fileFormat;
    
    /**
     * Holds a class name. saveObject loads and instantiates it reflectively, so it must name a
     * loadable class that implements IStreamRecorderFileVersionDelegate.
     */
    @JsonProperty(value="fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
    protected String fileVersionDelegateName;

    @JsonProperty(value="fileTemplate")
	@XStreamAlias("FileTemplate")
    protected String fileTemplate;

    /**
     * saveObject copies segmentDuration, segmentSize and segmentSchedule only in the branch that
     * matches segmentationType; the other two are ignored.
     */
    @JsonProperty(value="segmentDuration")
	@XStreamAlias("SegmentDuration")
    protected long segmentDuration;

    @JsonProperty(value="segmentSize")
	@XStreamAlias("SegmentSize")
    protected long segmentSize;

    @JsonProperty(value="segmentSchedule")
	@XStreamAlias("SegmentSchedule")
    protected String segmentSchedule;

    @JsonProperty(value="recordData")
	@XStreamAlias("RecordData")
    protected boolean recordData;

    @JsonProperty(value="startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
    protected boolean startOnKeyFrame;

    @JsonProperty(value="option")
	@XStreamAlias("Option")
    protected String option;

    @JsonProperty(value="moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
    protected boolean moveFirstVideoFrameToZero;

    /**
     * currentSize, currentDuration and currentFile report progress copied from the recorder;
     * saveObject never passes them to startRecording.
     */
    @JsonProperty(value="currentSize")
	@XStreamAlias("CurrentSize")
    protected long currentSize;

    @JsonProperty(value="currentDuration")
	@XStreamAlias("CurrentDuration")
    protected long currentDuration;

    @JsonProperty(value="currentFile")
	@XStreamAlias("CurrentFile")
    protected String currentFile;

    /**
     * Empty when the recorder is in one particular state or has no start time; otherwise the start
     * time formatted with recordingStartFormatter.
     */
    @JsonProperty(value="recordingStartTime")
	@XStreamAlias("RecordingStartTime")
    protected String recordingStartTime;
    
	/**
	 * Built once and shared by all instances; Joda formatters are immutable, so concurrent
	 * requests can use it.
	 */
	private static final DateTimeFormatter recordingStartFormatter = DateTimeFormat.forPattern(Severity.getChars(-1 - -32, ""));
    
	/**
	 * Sets no names. It only registers two key fields, each passing true as the extra flag of
	 * addFieldForKeyMap.
	 */
	public StreamRecorderConfig() 
	{
        String firstKey = Utils.valueOf("", 340 / 66);
        this.addFieldForKeyMap(firstKey, firstKey, true);
        String secondKey = Utils.valueOf("", -21 - 22);
        this.addFieldForKeyMap(secondKey, secondKey, true);
    }

    /**
     * Stores the instance and recorder names before registering them as key fields and key-map
     * values; initUrl runs after both maps are filled.
     */
    public StreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName) 
    {
        super(vhostName, appName);
        
        this.instanceName = instanceName;
        this.recorderName = recorderName;
        String instanceKey = Utils.valueOf("", -10 - 23);
        this.addFieldForKeyMap(instanceKey, instanceKey);
        this.addToStringKeyMap(Utils.valueOf("", 5 + 84), instanceName);
        String recorderKey = Utils.valueOf("", 994 / 234);
        this.addFieldForKeyMap(recorderKey, recorderKey);
        this.addToStringKeyMap(Utils.valueOf("", -40 - -64), recorderName);
        
        initUrl();
    }

	/**
	 * Runs the base initialisation first, then adds two values taken from the request to the
	 * string key map before building the path map.
	 */
	@Override
    protected void doInit() throws ResourceException
	{
		super.doInit();
		
        this.addToStringKeyMapFromRequest(Severity.getChars(41 - 12, ""));
        this.addToStringKeyMapFromRequest(Severity.getChars(-23 + 105, ""));
        
        setPathMap();
	}

	public boolean isDefaultRecorder() {
        return defaultRecorder;
    }

    public String getRecorderName() {
        return recorderName;
    }
    public void setRecorderName(String recorderName) {
        this.recorderName=recorderName;
    }
    
    public String getInstanceName() {
        return instanceName;
    }
    public void setInstanceName(String instanceName) {
        this.instanceName=instanceName;
    }
    
    public String getApplicationName() {
        return applicationName;
    }
    public void setApplicationName(String applicationName) {
        this.applicationName=applicationName;
    }
    
    public String getRecorderState() {
        return recorderState;
    }
    public void setRecorderState(String recorderState) {
        this.recorderState=recorderState;
    }
    
    public String getRecorderErrorString() {
        return recorderErrorString;
    }
    public void setRecorderErrorString(String recorderErrorString) {
        this.recorderErrorString=recorderErrorString;
    }
    
    public String getSegmentationType() {
        return segmentationType;
    }
    public void setSegmentationType(String segmentationType) {
        this.segmentationType=segmentationType;
    }
    
    public String getOutputPath() {
        return outputPath;
    }
    public void setOutputPath(String outputPath) {
        this.outputPath=outputPath;
    }
    
    public String getBaseFile() {
        return baseFile;
    }
    public void setBaseFile(String baseFile) {
        this.baseFile=baseFile;
    }
    
    public long getSegmentDuration() {
        return segmentDuration;
    }
    public void setSegmentDuration(long segmentDuration) {
        this.segmentDuration=segmentDuration;
    }
    
    public long getSegmentSize() {
        return segmentSize;
    }
    public void setSegmentSize(long segmentSize) {
        this.segmentSize=segmentSize;
    }
    
    public String getSegmentSchedule() {
        return segmentSchedule;
    }
    public void setSegmentSchedule(String segmentSchedule) {
        this.segmentSchedule=segmentSchedule;
    }
    
    public String getFileTemplate() {
        return fileTemplate;
    }
    public void setFileTemplate(String fileTemplate) {
        this.fileTemplate=fileTemplate;
    }
    
    public boolean isRecordData() {
        return recordData;
    }
    public void setRecordData(boolean recordData) {
        this.recordData=recordData;
    }
    
    public boolean isStartOnKeyFrame() {
        return startOnKeyFrame;
    }
    public void setStartOnKeyFrame(boolean startOnKeyFrame) {
        this.startOnKeyFrame=startOnKeyFrame;
    }
    
    public String getOption() {
        return option;
    }
    public void setOption(String option) {
        this.option=option;
    }
    
    public boolean isMoveFirstVideoFrameToZero() {
        return moveFirstVideoFrameToZero;
    }
    public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
        this.moveFirstVideoFrameToZero=moveFirstVideoFrameToZero;
    }
    
    public long getCurrentSize() {
        return currentSize;
    }
    public void setCurrentSize(long currentSize) {
        this.currentSize=currentSize;
    }
    
    public long getCurrentDuration() {
        return currentDuration;
    }
    public void setCurrentDuration(long currentDuration) {
        this.currentDuration=currentDuration;
    }
    
    public String getCurrentFile() {
        return currentFile;
    }
    public void setCurrentFile(String currentFile) {
        this.currentFile=currentFile;
    }
    
    public String getRecordingStartTime() {
        return recordingStartTime;
    }
    public void setRecordingStartTime(String recordingStartTime) {
        this.recordingStartTime=recordingStartTime;
    }
    
    public String getFileVersionDelegateName() {
		return fileVersionDelegateName;
	}
	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}
	
	public String getFileFormat() {
		return fileFormat;
	}
	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	/**
	 * Takes the four names from request variables, overwriting any values set earlier, then walks
	 * down to the recorder. It returns true only when every level exists and the recorders map
	 * holds recorderName; a missing level returns false with no error.
	 */
	@Override
	public boolean loadObject()
	{
		boolean isLoaded=false;
		this.vhostName = getStringVariable(Severity.getChars(927 / 151, ""));
		this.appName = getStringVariable(Severity.getChars(117 - 69, ""));
		this.instanceName = getStringVariable(Severity.getChars(11 * 35, ""));
		this.recorderName = getStringVariable(Severity.getChars(53 * 7, ""));
		
		try
		{
			// Probes that a class can be loaded before any server object is touched; a failure
			// skips the lookup and lands in the first catch below.
			Class.forName(Severity.getChars(28 - -29, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null) 
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null) 
					{
						Map<String, IStreamRecorder> recorders = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
						// Checking containsKey first means a recorder absent from the map leaves
						// isLoaded false instead of passing null to loadObject(Object).
						if (recorders.containsKey(this.recorderName))
						{
							IStreamRecorder recorder = recorders.get(this.recorderName);
							loadObject(recorder);
							isLoaded=true;
						}
					}
				}
			}
		} 
		catch (ClassNotFoundException e)
		{
			logException(Severity.getChars(51 * 27, ""), e);
		} 
		catch (SecurityException e)
		{
			logException(Severity.getChars(1538 / 250, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.getChars(20 - 7, ""), e);
		}
		
		return isLoaded;
	}
	
	/**
	 * Copies one recorder's state into this object. The argument must be an IStreamRecorder, or
	 * the cast throws ClassCastException.
	 */
	public void loadObject(Object recorderObject)
	{
		IStreamRecorder recorder = (IStreamRecorder)recorderObject;
		
		// For example, state 0 matches neither case and gets the default string.
		switch(recorder.getRecorderState())
		{
			case -1:
				this.recorderState = Utils.valueOf("", 791 / 193);
				break;
			case 2:
				this.recorderState = Utils.valueOf("", 41 + 95);
				break;
			default:
				this.recorderState = Severity.getChars(1559 / 240, "");
				break;
		}
		
		String segType = recorder.getSegmentationType();
		// Case-insensitive match against three segmentation values; any other value, including one
		// that isn't recognised, falls to the last branch.
		if (segType.equalsIgnoreCase(Utils.valueOf("", -22 + 25))) 
		{
			this.segmentationType = Utils.valueOf("", 632 / 91);
		}
		else if (segType.equalsIgnoreCase(Severity.getChars(-41 - -2, ""))) 
		{
			this.segmentationType = Severity.getChars(3 * 49, "");
		} 
		else if (segType.equalsIgnoreCase(Utils.valueOf("", 39 * 43)))
		{
			this.segmentationType = Severity.getChars(33 * 45, "");
		} 
		else 
		{
			this.segmentationType = Severity.getChars(80 + 98, "");
		}	
		
		// Three outcomes: two named versioning options, with everything else mapped to the third.
		String versioningOption = recorder.getVersioningOption();
		if (versioningOption.equalsIgnoreCase(Severity.getChars(43 - -56, ""))) 
		{
			this.option = Utils.valueOf("", -4 - -52);
		} 
		else if (versioningOption.equalsIgnoreCase(Severity.getChars(123 - 84, "")))
		{
			this.option = Utils.valueOf("", 609 / 156);
		} 
		else
		{
			this.option = Utils.valueOf("", 1258 / 199);
		}	
		
		// For a file path "/content/rec/cam1.mp4" this gives outputPath "/content/rec", and
		// baseFile is the name part of the separate base file path, for example "cam1.mp4".
		this.outputPath = getParentPath(recorder.getFilePath());
		this.baseFile = getFileName(recorder.getBaseFilePath());
		// Upper-casing lets saveObject's exact, case-sensitive format comparison match a value
		// read back from a running recorder.
		this.fileFormat = recorder.getFileFormat().toUpperCase();
		this.segmentDuration = recorder.getSegmentDuration();
		this.segmentSize = recorder.getSegmentSize();
		this.segmentSchedule = recorder.getSegmentScheduleString();
		this.recordData = recorder.isRecordData();
		this.startOnKeyFrame = recorder.isStartOnKeyFrame();
		this.recorderErrorString = recorder.getErrorString();
		this.moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();
		
		this.currentFile = recorder.getCurrentFile();
		this.currentSize = recorder.getCurrentSize();
		this.currentDuration = recorder.getCurrentDuration();
		
		// Compares the state string just set above, so the recorder-state switch must run before
		// this check.
		if (this.recorderState.equals(Severity.getChars(70 + 20, "")) || recorder.getStartTime() == null)
		{
			this.recordingStartTime = "";
		}
		else
		{
			this.recordingStartTime = recorder.getStartTime().toString(recordingStartFormatter);
		}
		
		// Sets a default template only when none is present; the instanceof branch below can still
		// replace it with the delegate's own template.
		if (StringUtils.isEmpty(this.fileTemplate))
		{
			this.fileTemplate = Severity.getChars(965 / 181, "");
		}
		
		// Records the delegate's class name so a later saveObject can create a delegate of the
		// same class by name.
		this.fileVersionDelegateName = recorder.getFileVersionDelegate().getClass().getCanonicalName();
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
		{
			LiveStreamRecordFileVersionDelegate fileVersionDelegate = (LiveStreamRecordFileVersionDelegate)recorder.getFileVersionDelegate();
			this.fileTemplate = fileVersionDelegate.getFileTemplate();
		}
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Orders recorders by name, ignoring case, so "Cam1" and "cam1" compare equal (0). Both
	 * recorderName values must be non-null.
	 */
	@Override
	public int compareTo(StreamRecorderConfig arg0)
	{
		return this.recorderName.compareToIgnoreCase(arg0.recorderName);
	}

	/**
	 * Builds the URL from four path variables (server, vhost, application, instance) and fetches
	 * that resource through the client security object. The recorder name is not among the
	 * variables.
	 */
	public static StreamRecorderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, WMSClientSecurity cs)
	{
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.getChars(-38 - 17, ""), serverName);
		vars.put(Utils.valueOf("", 7 * 59), vhostName);
		vars.put(Severity.getChars(52 - 5, ""), appName);
		vars.put(Utils.valueOf("", 46 + 43), instanceName);
		String url = getUrl(vars, StreamRecorderConfig.class);
		StreamRecorderConfig recorderConfig = (StreamRecorderConfig)getObjectFromREST(url, StreamRecorderConfig.class, cs);
		return recorderConfig;
	}

	/**
	 * Starts with success set and a default message; the message becomes a stop confirmation only
	 * when vhost, application and instance all resolve and stopRecording returns.
	 */
	public WMSResponse stopRecordingAction(String actionName)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.getChars(29 * 7, "");
		response.success = true;
		try
		{
			// Same class-load probe as in loadObject; a failure replaces the message and is
			// logged.
			Class.forName(Severity.getChars(1333 / 204, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null) 
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null) 
					{
						vhost.getLiveStreamRecordManager().stopRecording(appInstance, this.recorderName);
						response.message = Severity.getChars(-36 - 13, "") + this.recorderName + Utils.valueOf("", 621 / 168);
					}
				}
			}
		} 
		catch (ClassNotFoundException e) 
		{
			response.message = Utils.valueOf("", 9 * 7);
			logException(Severity.getChars(61 + 110, ""), e);
		} 
		catch (Exception e) 
		{
			response.message = e.getMessage();
			logException(Utils.valueOf("", 49 * 33), e);
		}
		
		// The outcome is decided by isSuccess: on success the message is logged and the response
		// returned; otherwise the HTTP status becomes 404 and null is returned.
		if (response.isSuccess())
		{
			logInfo(Utils.valueOf("", 7 - -55) + response.message);
		}
		else
		{
			logError(Severity.getChars(35 * 61, "") + response.message);			
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			response = null;
		}
		
		return response;
	}

	/**
	 * Mirrors stopRecordingAction, but asks the manager to split the current recording into a new
	 * file; it uses the same lookup chain and the same 404/null handling.
	 */
	public WMSResponse splitRecordingAction(String actionName)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.getChars(6 - 48, "");
		response.success = true;		
		
		try
		{
			Class.forName(Severity.getChars(38 - 26, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null) 
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null) 
					{
						vhost.getLiveStreamRecordManager().splitRecording(appInstance, this.recorderName);
						response.message = Utils.valueOf("", 51 * 19) + this.recorderName + Utils.valueOf("", 1069 / 218);
					}
				}
			}
		} 
		catch (ClassNotFoundException e) 
		{
			response.message = Utils.valueOf("", -32 - 35);
			logException(Utils.valueOf("", 116 + 87), e);
		} 
		catch (Exception e) 
		{
			response.message = e.getMessage();
			logException(Severity.getChars(115 - 98, ""), e);
		}
		
		if (response.isSuccess())
		{
			logInfo(Severity.getChars(42 - -39, "") + response.message);
		}
		else
		{
			logError(Utils.valueOf("", 528 / 173) + response.message);			
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			response = null;
		}
		
		return response;
	}

	/**
	 * Starts a recording from this object's fields. vhostName and appName come from request
	 * variables here, while instanceName and recorderName must already be set on the object.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse response = new WMSResponse();

		this.vhostName = getStringVariable(Severity.getChars(-29 - 46, ""));
		this.appName = getStringVariable(Severity.getChars(33 - 21, ""));
		
		try
		{
			Class.forName(Severity.getChars(47 * 25, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null) 
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						String key = this.vhostName+""+appInstance.getContextStr();
						// Parameters are built and startRecording is called only inside this
						// block, and success is set only after that call returns.
						if (this.segmentationType != null)
						{
							// The parameters start from defaults for this application instance;
							// the steps below overwrite only the values the request supplies.
							StreamRecorderParameters parameters = new StreamRecorderParameters(appInstance);
							
							// Maps the REST segmentation type to the manager's value and copies
							// only the matching setting; in the duration branch segmentSize stays
							// at its default.
							if (this.segmentationType.equals(Utils.valueOf("", 63 + 63))) 
							{
								parameters.segmentationType = Utils.valueOf("", 459 / 92);
								parameters.segmentSchedule = this.segmentSchedule;
							} 
							else if (this.segmentationType.equals(Utils.valueOf("", 297 / 53))) 
							{
								parameters.segmentationType = Severity.getChars(-50 - 49, "");
								parameters.segmentDuration = this.segmentDuration;
							}
							else if (this.segmentationType.equals(Utils.valueOf("", 29 * 51))) 
							{
								parameters.segmentationType = Utils.valueOf("", 34 - -44);
								parameters.segmentSize = this.segmentSize;
							} 
							else 
							{
								parameters.segmentationType = Utils.valueOf("", 1555 / 250);
							}
	
							// Maps option to the manager's versioning option, with any unmatched
							// value given the last choice.
							if (this.option.equals(Severity.getChars(-35 - 54, ""))) 
							{
								parameters.versioningOption = Utils.valueOf("", 61 - -23);
							} 
							else if (this.option.equals(Utils.valueOf("", 20 - -53))) 
							{
								parameters.versioningOption = Utils.valueOf("", 37 * 15);
							} 
							else 
							{
								parameters.versioningOption = Severity.getChars(555 / 140, "");
							}
						
							parameters.recordData = this.recordData;
							parameters.startOnKeyFrame = this.startOnKeyFrame;
							parameters.moveFirstVideoFrameToZero = this.moveFirstVideoFrameToZero;
	
							// An empty or null outputPath, and likewise an empty baseFile, leaves
							// the instance's default in the parameters.
							if (!StringUtils.isEmpty(this.outputPath))
								parameters.outputPath = this.outputPath;
	
							if (!StringUtils.isEmpty(this.baseFile))
								parameters.outputFile = this.baseFile;
	
							// Exact, case-sensitive comparison: one value chooses the first
							// format, and any other value, including a lower-case one, chooses the
							// second.
							if (this.fileFormat.equals(Utils.valueOf("", 747 / 206)))
								parameters.fileFormat = Utils.valueOf("", 25 * 35);
							else
								parameters.fileFormat = Utils.valueOf("", 437 / 130);
	
							if (!StringUtils.isEmpty(this.fileTemplate))
								parameters.fileTemplate = this.fileTemplate;
							
							// The class is loaded with the class loader of this class and without
							// initialisation. It must implement IStreamRecorderFileVersionDelegate
							// and have an accessible no-argument constructor. Any failure is
							// logged and recording still starts with the default delegate.
							if (!StringUtils.isEmpty(this.fileVersionDelegateName))
							{
								try
								{
									@SuppressWarnings("rawtypes")
									Class delegateClass = Class.forName(this.fileVersionDelegateName, false, StreamRecorderConfig.class.getClassLoader());
									if (delegateClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(delegateClass))
									{
										parameters.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)delegateClass.newInstance();
									}
									else
									{
										logWarn(Severity.getChars(21 + 32, "") + this.fileVersionDelegateName + Utils.valueOf("", 26 + 104));
									}									
								}
								catch (Exception e)
								{
									logException(Severity.getChars(59 * 41, "") + this.fileVersionDelegateName + " ", e);
								}
							}
							
							// Runs after every parameter is set, because the manager receives the
							// completed parameters object in this call.
							vhost.getLiveStreamRecordManager().startRecording(appInstance, this.recorderName, parameters);

							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e) 
		{
			response.message = Severity.getChars(47 * 9, "");
			logException(Utils.valueOf("", 61 * 39), e);
		}
		catch (Exception e) 
		{
			response.message = e.getMessage();
			logException(Severity.getChars(27 - 14, ""), e);
		}			
		
		// On success the message is replaced with a confirmation and logged; on failure the status
		// becomes 404 and the method returns null instead of a response.
		if (response.isSuccess())
		{
			response.message = Utils.valueOf("", 45 - 37);
			logInfo(Severity.getChars(33 * 35, "") + response.message);
		}
		else
		{
			logError(Utils.valueOf("", 32 - -2) + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			response = null;
		}
		
		return response;
	}

	/**
	 * Uses the same vhost, application and instance walk as loadObject, but asks the manager for
	 * the recorder directly. Every exception is swallowed, so any failure reports false.
	 */
	@Override
	public boolean exists()
	{
		boolean exists = false;
		try
		{
			Class.forName(Utils.valueOf("", 49 + 59));
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null) 
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						IStreamRecorder recorder = vhost.getLiveStreamRecordManager().getRecorder(appInstance, this.recorderName);
						if (recorder != null)
						{
							exists = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e) { }
		catch (Exception e)	{ }
		
		return exists;
	}
	
    /**
     * A null path gives null, a path without a directory gives "", and "/content/rec/a.mp4" gives
     * "/content/rec".
     */
    private static String getParentPath(String filePath) 
    {
        if (filePath != null) 
        {
            //parse the parent directory out
            File file = new File(filePath);
            String parentPath = file.getParent();
            if (parentPath == null)
            	parentPath = "";
            return parentPath;
        }
        return null;
    }
    
    /**
     * Returns the last name element: "/content/rec/b.flv" gives "b.flv", and null gives null.
     */
    private static String getFileName(String filePath) 
    {
        if (filePath != null) 
        {
            //parse the actual filename out
            File file = new File(filePath);
            return file.getName();
        }
        return null;
    }
}
