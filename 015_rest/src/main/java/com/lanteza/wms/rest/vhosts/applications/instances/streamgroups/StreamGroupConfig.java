/*
 * Represents one named stream group of an application instance for the REST API, filled from the
 * live MediaStreamMap of the running server. A caller builds it from the vhost, application,
 * instance and group names, then calls loadObject(), which finds the group and copies its name,
 * transcode flag and sorted member rendition names. The reset, disconnect and remove action
 * methods act on those fields, and reset and disconnect walk members, so the load must succeed
 * first. StreamGroupsConfig builds one per group through loadObject(Object), and the Comparable
 * order lets lists of them be sorted by name.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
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
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * RESTful manager for a specific StreamGroup
 * <pre>
 * Response Codes: Returns the following error codes in the event of an error:
 * 404 - StreamGroup Not Found (if the StreamGroup does not exist)
 * 
 * Response Fields: The response package consists of the following fields:
 * groupName - the group name
 * members - the renditions that are a member of this group, such as "myStream_240p"
 * 
 * </pre>
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamGroup")
@WMSDescription(text = "Application Instance Stream Group", get = "Retrieves the specified StreamGroup configuration", put = "Updates the specified StreamGroup configuration")
@WMSConfig(
    restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}",
    restVerbs = "GET",
    xmlFilename = "Application.xml")
public class StreamGroupConfig extends ApplicationConfigBase
implements Comparable<StreamGroupConfig>
{
	@XStreamAlias("GroupName")
	@JsonProperty("groupName")
	protected String groupName;

	@XStreamAlias("InstanceName")
	@JsonProperty("instanceName")
	protected String instanceName;

	/**
	 * Rendition names from the first segment of the group's media list, with the first four
	 * characters cut off when a name starts with either of two prefixes, sorted
	 * case-insensitively; null until loadObject(Object) runs.
	 */
	@XStreamAlias("Members")
	@JsonProperty("members")
	protected List<String> members;

	@XStreamAlias("IsTranscodeResult")
	@JsonProperty("isTranscodeResult")
	protected boolean isTranscodeResult;
	
	/**
	 * Registers the instance and group keys in the key maps, and only then calls initUrl.
	 */
	public StreamGroupConfig(String vhostName, String appName, String instanceName, String groupName) {
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.groupName = groupName;
		addFieldForKeyMap(com.lanteza.wms.rest.Severity.getChars(38 + 19, ""), com.lanteza.wms.rest.Severity.getChars(38 + 19, ""));
		addToStringKeyMap(com.lanteza.wms.rest.Utils.valueOf("", 15 * 27), instanceName);
		addFieldForKeyMap(com.lanteza.wms.rest.Utils.valueOf("", 19 * 53), com.lanteza.wms.rest.Utils.valueOf("", 19 * 53));
		addToStringKeyMap(com.lanteza.wms.rest.Severity.getChars(60 - 40, ""), groupName);
		initUrl();
	}
	
	/**
	 * The no-argument form registers only the two key fields; their values are taken from the
	 * request in doInit.
	 */
	public StreamGroupConfig() {
		addFieldForKeyMap(com.lanteza.wms.rest.Severity.getChars(5 * 13, ""), com.lanteza.wms.rest.Severity.getChars(5 * 13, ""));
		addFieldForKeyMap(com.lanteza.wms.rest.Utils.valueOf("", 25 - 3), com.lanteza.wms.rest.Utils.valueOf("", 25 - 3));
	}

	/**
	 * After the base initialization, fills the key maps from two request attributes and then
	 * builds the path map from them.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(com.lanteza.wms.rest.Utils.valueOf("", 758 / 133));
		this.addToStringKeyMapFromRequest(com.lanteza.wms.rest.Utils.valueOf("", 27 * 59));
		setPathMap();
	}

	public String getGroupName() {
		return groupName;
	}

	public List<String> getMembers() {
		return members;
	}

	public boolean isTranscodeResult() {
		return isTranscodeResult;
	}

    @Override
    public boolean loadObject()
    {
    	// Stays false unless a group with the requested name exists, which StreamGroupAction turns
    	// into a 404.
    	boolean rval = false;
    	try
        {
        	// If this class cannot be loaded, the ClassNotFoundException is logged below and the
        	// method returns false.
        	Class.forName(com.lanteza.wms.rest.Severity.getChars(53 * 63, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						// Groups are matched by exact, case-sensitive name; the loop does not stop
						// at a match, so if more than one group had the same name the last one
						// visited would be loaded.
						Set<MediaStreamMapGroup> regGroups = mediaStreamMap.getNameGroups();
						if (regGroups != null) {
							for (MediaStreamMapGroup mediaStreamMapGroup : regGroups) {
								if(mediaStreamMapGroup.getName().equals(groupName)) {
									loadObject(mediaStreamMapGroup);
									rval = true; //ready to go
								}
							}
						}
					}
				}
			}
    	}
        catch(ClassNotFoundException e)
        {
            logException(com.lanteza.wms.rest.Utils.valueOf("", 9 * 11), e);
        }
    	return rval;
    }
    
    /**
     * Copies a MediaStreamMapGroup into this object's fields; the argument is cast without a
     * check, so any other type throws ClassCastException. members is always replaced with a new
     * list, so a group with no media list or no first segment ends up with an empty members list.
     */
    public void loadObject(Object object)
    {
		MediaStreamMapGroup mediaStreamMapGroup = (MediaStreamMapGroup)object;

		members = new ArrayList<String>();
        groupName = mediaStreamMapGroup.getName();
        isTranscodeResult = mediaStreamMapGroup.isTranscodeResult();
        
         MediaList mediaList = mediaStreamMapGroup.getMediaList();
        if (mediaList != null) {
	        MediaListSegment segment = mediaList.getFirstSegment();
	        if (segment != null) {
	        	List<MediaListRendition> renditions = segment.getRenditions();
	    		for(MediaListRendition rendition : renditions) {
	    			String rName = rendition.getName();
	    			// When a name starts with either prefix, its first four characters are dropped
	    			// whatever the prefix length; other names are kept whole.
	    			if (rName.startsWith(com.lanteza.wms.rest.Severity.getChars(126 - 78, "")) || rName.startsWith(com.lanteza.wms.rest.Severity.getChars(-22 - -46, ""))) {
	    				rName = rName.substring(4);
	    			}
	    			members.add(rName);
	    		}
	        	// Case-insensitive order, so for example b_720p and A_360p are listed as A_360p,
	        	// b_720p.
	        	Collections.sort(members,String.CASE_INSENSITIVE_ORDER);
	        }
        }
        
    }

	/**
	 * Resets each member stream through HTTPStreamManager for this vhost, application and
	 * instance; the parameter is not read. Success is set inside the loop, so an empty members
	 * list leaves success false, and the method logs an error, sets 404 and returns null. members
	 * must have been loaded first.
	 */
	public WMSResponse resetGroupAction(String valueOf) {
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = com.lanteza.wms.rest.Utils.valueOf("", 23 + 38);
		wmsResponse.success = false;
        try
        {
        	Class.forName(com.lanteza.wms.rest.Utils.valueOf("", 6 - 45));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null){
				for(String streamName :  members){
					HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
					// The success message is rebuilt with the group name on every pass; only the
					// last write is kept.
					wmsResponse.message = com.lanteza.wms.rest.Utils.valueOf("", 7 * 29) + groupName + com.lanteza.wms.rest.Severity.getChars(88 - 79, "");
					wmsResponse.success = true;
				}
		    }
        }
        catch(ClassNotFoundException e)
        {
        	wmsResponse.message = com.lanteza.wms.rest.Severity.getChars(39 - 10, "");
            logException(com.lanteza.wms.rest.Utils.valueOf("", 0 + 88), e);
        }
		catch (Exception e)
		{
        	wmsResponse.message = e.getMessage();
            logException(com.lanteza.wms.rest.Severity.getChars(118 + 49, ""), e);
		}
        // Failures of any kind reach the client as 404 with no body; the message only goes to the
        // log.
        if (wmsResponse.isSuccess()) {
            logInfo(com.lanteza.wms.rest.Severity.getChars(68 + 100, "") + wmsResponse.message);
        	return wmsResponse;
        }
        logError(com.lanteza.wms.rest.Severity.getChars(26 - -19, "") + wmsResponse.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return null;
	}

	/**
	 * Tears the group down in two steps: it first removes the stream group, addressed by its id as
	 * a string rather than by its name, then deletes every member stream by name. Success needs
	 * only the group to exist in the live map, so an empty members list still succeeds.
	 */
	public WMSResponse disconnectGroupAction(String valueOf) {
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = com.lanteza.wms.rest.Utils.valueOf("", 15 * 43) + groupName + com.lanteza.wms.rest.Utils.valueOf("", -33 - 59);
		wmsResponse.success = false;
        try
        {
        	Class.forName(com.lanteza.wms.rest.Utils.valueOf("", 39 * 53));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null){
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						MediaStreamMapGroup streamMapGroup = mediaStreamMap.getNameGroupByGroupName(groupName);
						if (streamMapGroup != null) {
							// Concatenating with the empty literal turns the id into a string
							// whatever its type.
							String streamMapGroupName = "" + streamMapGroup.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, streamMapGroupName);
							// Uses members from the earlier loadObject call, not from
							// streamMapGroup, so the deleted streams are those listed when this
							// object was loaded.
							for(String streamName :  members){
								HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
							}
							wmsResponse.success = true;
						}
					}
				}
		    }
        }
        catch(ClassNotFoundException e)
        {
        	wmsResponse.message = com.lanteza.wms.rest.Severity.getChars(21 + 92, "");
            logException(com.lanteza.wms.rest.Severity.getChars(38 - 5, ""), e);
        }
		catch (Exception e)
		{
        	wmsResponse.message = e.getMessage();
            logException(com.lanteza.wms.rest.Severity.getChars(19 * 51, ""), e);
		}
        if (wmsResponse.isSuccess()) {
            logInfo(com.lanteza.wms.rest.Severity.getChars(-1 - -23, "") + wmsResponse.message);
        	return wmsResponse;
        }
        logError(com.lanteza.wms.rest.Severity.getChars(62 - 36, "") + wmsResponse.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return null;
	}

	/**
	 * Same lookup as disconnectGroupAction, but only removes the stream group by its id; member
	 * streams are left alone and members is not read.
	 */
	public WMSResponse removeGroupAction(String valueOf) {
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = com.lanteza.wms.rest.Severity.getChars(11 * 51, "") + groupName + com.lanteza.wms.rest.Utils.valueOf("", 9 - 21);
		wmsResponse.success = false;
        try
        {
        	Class.forName(com.lanteza.wms.rest.Severity.getChars(107 - 18, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null){
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						MediaStreamMapGroup streamMapGroup = mediaStreamMap.getNameGroupByGroupName(groupName);
						if (streamMapGroup != null) {
							String streamMapGroupName = "" + streamMapGroup.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, streamMapGroupName);
							wmsResponse.success = true;
						}
					}
				}
		    }
        }
        catch(ClassNotFoundException e)
        {
        	wmsResponse.message = com.lanteza.wms.rest.Utils.valueOf("", 33 * 61);
            logException(com.lanteza.wms.rest.Severity.getChars(204 / 47, ""), e);
        }
		catch (Exception e)
		{
        	wmsResponse.message = e.getMessage();
            logException(com.lanteza.wms.rest.Utils.valueOf("", -43 - 16), e);
		}
        if (wmsResponse.isSuccess()) {
            logInfo(com.lanteza.wms.rest.Severity.getChars(41 * 21, "") + wmsResponse.message);
        	return wmsResponse;
        }
        logError(com.lanteza.wms.rest.Utils.valueOf("", 62 + 25) + wmsResponse.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return null;
	}


	/**
	 * Orders by group name ignoring case; a null groupName on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(StreamGroupConfig other) {
		return this.groupName.compareToIgnoreCase(other.groupName);
	}

	/**
	 * Builds the URL from the vhost and application names alone, passes it with the given security
	 * settings to the inherited getObjectFromREST, and casts the result; the instance and group
	 * parts of the path get no value from this map.
	 */
	public static StreamGroupConfig getObjectFromREST(String vhostName, String applicationName, WMSClientSecurity wmsClientSecurity)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(com.lanteza.wms.rest.Utils.valueOf("", 35 * 57), vhostName);
		params.put(com.lanteza.wms.rest.Utils.valueOf("", 18 - -18), applicationName);
		return (StreamGroupConfig) getObjectFromREST(getUrl(params, StreamGroupConfig.class), StreamGroupConfig.class, wmsClientSecurity);
	}

}
