/*
 * Exposes the stream recorders of one application instance as a list resource. For GET, loadObject
 * resolves the vhost, application and instance from request variables and asks the vhost's live
 * stream record manager for that instance's recorders. It wraps each one in a StreamRecorderConfig
 * keyed by its stream name, then sorts the list. A POST is handed to a fresh StreamRecorderConfig,
 * and its status and any error are copied onto this resource's response.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamRecorders")
@WMSDescription(
		text = "Application Instance Stream Recorders",
		get = "Retrieves the list of Stream Recorders for the specified Application Instance",
		post = "Creates a new Stream Recorder in the specified Application Instance and starts recording"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders",
		restVerbs = "GET,POST", xmlFilename = "")
public class StreamRecordersConfig extends ApplicationConfigBase {
	
	/**
	 * Holds the instance whose recorders are listed; loadObject overwrites it from the request.
	 */
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	/**
	 * Null until loadObject runs, then filled with one entry per live recorder.
	 */
	@JsonProperty("streamrecorder")
	@XStreamImplicit(itemFieldName="streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;
	
	/**
	 * Registers one key-map field, with true as a third argument, unlike the three-argument
	 * constructor.
	 */
	public StreamRecordersConfig() {
		addFieldForKeyMap(Severity.getChars(781/148, ""), Severity.getChars(781/148, ""), true);
	}
	
	/**
	 * Registers the instance name for toString as well, and calls initUrl only after all
	 * identifiers and keys are set.
	 */
	public StreamRecordersConfig(String vhostName, String appName, String instanceName) {
		super(vhostName,appName);
		this.instanceName = instanceName;
		addFieldForKeyMap( Severity.getChars(65+104, ""), Severity.getChars(65+104, ""));
		addToStringKeyMap(Severity.getChars(35+11, ""), instanceName);
		initUrl();

	}
	
	/**
	 * Returns the field itself. loadObject assigns a new list, so a list obtained earlier does not
	 * reflect later loads.
	 */
	public List<StreamRecorderConfig> getStreamRecorders() {
		return streamRecorders;
	}


	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean loadObject() {

		boolean replyStatus = false;

		vhostName = getStringVariable(Severity.getChars(-61- -32,""));
		appName = getStringVariable( Utils.valueOf("",-38- -61));
		instanceName = getStringVariable(Severity.getChars(47*49,""));

		// Reset on every call so entries never pile up across loads, and so the sort below always
		// receives a non-null list.
		streamRecorders = new ArrayList<StreamRecorderConfig>();

		try {

			// Only ClassNotFoundException is caught; runtime errors from the lookups below
			// propagate to the caller.
			Class.forName( Utils.valueOf("",128/36));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						
						// The raw List cast skips compile-time element checks, so an element of
						// another type would fail with ClassCastException in the loop.
						List<IStreamRecorder> recorders = (List<IStreamRecorder>) (List) vhost.getLiveStreamRecordManager().getRecordersList(appInstance);
						
						
						for(IStreamRecorder recorder : recorders){
							
							// The stream name serves as the recorder name, so each entry matches
							// the single-recorder resource path.
							StreamRecorderConfig streamRecorderConfig = new StreamRecorderConfig(vhostName, appName, instanceName, recorder.getStreamName());
							streamRecorderConfig.loadObject(recorder);
							
							streamRecorders.add(streamRecorderConfig);
						}
						
						// True even when the instance has no recorders, which yields an empty
						// list.
						replyStatus = true;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			logException( Severity.getChars(1013/154,""), e);
		} 
		
		// Runs on failure too, when it sorts an empty list. Ordering comes from
		// StreamRecorderConfig's natural order.
		Collections.sort(streamRecorders);

		return replyStatus;
	}
	

	public Representation post(Representation data)
	{
		// Creation is delegated entirely; this resource only forwards the request and mirrors the
		// result.
		StreamRecorderConfig streamRecorderConfig = new StreamRecorderConfig();
		Representation postRepresentation = streamRecorderConfig.post(data, this.getRequest());
		
		this.setStatus(streamRecorderConfig.getStatus());
		// When the child recorded an exception, its XML becomes the response entity, but the
		// method still returns the child's representation.
		if (((ConfigBase) streamRecorderConfig).currentException != null)
			this.getResponse().setEntity(((ConfigBase) streamRecorderConfig).currentException.getXML(), MediaType.APPLICATION_XML);
		
		return postRepresentation;
	}
	


    /**
     * Puts two path variables into the map before getUrl fills the restLocation template.
     */
    public static StreamRecordersConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClient)
    {
    	Map<String,String> variableMap = new HashMap<String, String>();
    	variableMap.put( Severity.getChars(-20- -30,""), vhostName);
    	variableMap.put(Utils.valueOf("",14- -19), appName);
    	
    	
    	String streamrecordersUrl = getUrl(variableMap, StreamRecordersConfig.class);
    	return (StreamRecordersConfig) getObjectFromREST(streamrecordersUrl,StreamRecordersConfig.class,wmsClient);
    }

}
