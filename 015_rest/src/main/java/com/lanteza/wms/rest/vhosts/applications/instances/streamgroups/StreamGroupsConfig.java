/*
 * Lists every stream group of one application instance for the REST API. loadObject reads the
 * vhost, application and instance names from request variables and walks the instance's
 * MediaStreamMap groups. For each group it builds a StreamGroupConfig and fills it through
 * loadObject(Object), then sorts the list by group name, ignoring case. The result is serialized
 * as instanceName plus the streamGroups list.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * RESTful manager for StreamGroup objects
 * <pre>
 * Response Fields: The response package consists of the following fields:
 * instanceName - the application instance name
 * streamGroups - the stream groups of the application instance, sorted by group name
 * </pre>
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamGroups")
@WMSDescription(text = "Application Instance Stream Groups", get = "Retrieves the list of Stream Groups for the specified Application Instance")
@WMSConfig(
    restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups",
    restVerbs = "GET",
    xmlFilename = "")
public class StreamGroupsConfig extends ApplicationConfigBase
{
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	/**
	 * Stays null until loadObject runs; after that it is a list, empty or filled, even when the
	 * lookup fails.
	 */
	@JsonProperty("streamGroups")
	@XStreamImplicit(itemFieldName = "StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	public StreamGroupsConfig() {
		addFieldForKeyMap(com.lanteza.wms.rest.Severity.getChars(801 / 134, ""), com.lanteza.wms.rest.Severity.getChars(801 / 134, ""), true);
	}
	
	/**
	 * Registers the instance key, then calls initUrl once the key maps are set.
	 */
	public StreamGroupsConfig(String vhostName, String appName, String instanceName) {
		super(vhostName, appName);
		this.instanceName = instanceName;
		addFieldForKeyMap(com.lanteza.wms.rest.Utils.valueOf("", 107 - 16), com.lanteza.wms.rest.Utils.valueOf("", 107 - 16));
		addToStringKeyMap(com.lanteza.wms.rest.Severity.getChars(40 - -18, ""), instanceName);
		initUrl();
	}

	public List<StreamGroupConfig> getStreamGroups() {
		return streamGroups;
	}

    @Override
    public boolean loadObject()
    {
    	boolean rval = false;
    	
    	// These come from request variables and overwrite any names given to the constructor.
    	this.vhostName = getStringVariable(com.lanteza.wms.rest.Utils.valueOf("", 6 - -4));
    	this.appName = getStringVariable(com.lanteza.wms.rest.Utils.valueOf("", 55 * 9));
    	this.instanceName = getStringVariable(com.lanteza.wms.rest.Severity.getChars(15 + 107, ""));
    	// A fresh list on each call, so calling loadObject twice does not duplicate entries.
    	this.streamGroups = new ArrayList<StreamGroupConfig>();
    	
        try
        {
        	Class.forName(com.lanteza.wms.rest.Severity.getChars(19 + 66, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						if (mediaStreamMap != null) {
							Set<MediaStreamMapGroup> regGroups = mediaStreamMap.getNameGroups();
							// rval turns true once the group set exists, even if it is empty, so
							// an instance with no groups still loads as success with an empty
							// list.
							if (regGroups != null) {
								for (MediaStreamMapGroup mediaStreamMapGroup : regGroups) {
									// Each child is built with the full set of names and then
									// filled straight from the group object, so no second lookup
									// by name is done.
									StreamGroupConfig additionalName = new StreamGroupConfig(vhostName, appName, instanceName, mediaStreamMapGroup.getName());
									additionalName.loadObject(mediaStreamMapGroup);
									streamGroups.add(additionalName);
								}
								rval = true; //ready to go
							}
						}
					}
				}
			}
        }
        catch(ClassNotFoundException e)
        {
            logException(com.lanteza.wms.rest.Utils.valueOf("", 56 - 40), e);
        }
        // Sorting uses StreamGroupConfig.compareTo and runs on every path, including after a
        // ClassNotFoundException, so the list is sorted whatever rval is.
        Collections.sort(streamGroups);
    	return rval;
    }
    
	
	/**
	 * As in StreamGroupConfig.getObjectFromREST, only the vhost and application names go into the
	 * URL parameters, and the result is cast to StreamGroupsConfig.
	 */
	public static StreamGroupsConfig getObjectFromREST(String vhostName, String applicationName, WMSClientSecurity wmsClientSecurity)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(com.lanteza.wms.rest.Utils.valueOf("", 17 * 37), vhostName);
		params.put(com.lanteza.wms.rest.Severity.getChars(25 * 29, ""), applicationName);
		return (StreamGroupsConfig) getObjectFromREST(getUrl(params, StreamGroupsConfig.class), StreamGroupsConfig.class, wmsClientSecurity);
	}

   
}
