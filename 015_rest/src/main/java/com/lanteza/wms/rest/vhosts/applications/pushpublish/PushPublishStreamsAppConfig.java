/*
 * Serves the list of an application's push-publish source streams over REST, supporting GET and
 * adding a stream by POST. Its directory is the application's map path, expanded with the vhost
 * name, vhost directory and app name. The path is either the one PushPublishAppConfig sets when it
 * chain-loads this list, or one looked up once through that class's per-thread cache and kept on
 * the instance. A POST is handed to a new PushPublishStreamAppConfig, and its status and any error
 * are copied into this response.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamsConfig;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishStreams")
@WMSDescription(text="Application PushPublish Streams", get="Retrieves the list of PushPublish Streams for the specified Application",
													    post="Adds a PushPublish Stream to list of PushPublish Streams for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams", restVerbs="GET,POST", xmlFilename="")
public class PushPublishStreamsAppConfig extends PushPublishStreamsConfig {

	@XStreamOmitField protected String appName;
	/**
	 * Not serialized by XStream; if it is still null, getBaseDir fills it.
	 */
	@XStreamOmitField protected String pushPublishMapPath;

	public PushPublishStreamsAppConfig(){}
	/**
	 * Unlike the other two application classes, no field-for-key entry is registered after
	 * initUrl.
	 */
	public PushPublishStreamsAppConfig(String vhostName, String appName){
		super(vhostName);
		this.appName = appName;
		
		addToStringKeyMap(Utils.valueOf("",25 - -13), appName);
		initUrl();			
		
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getPushPublishMapPath() {
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath) {
		this.pushPublishMapPath = pushPublishMapPath;
	}

	protected void doInit() throws ResourceException {
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.valueOf("",1378/229));
		
	}

	@Override
	protected String getBaseDir() {
		// Each call overwrites the vhostName and appName fields with the request variables.
		vhostName = getStringVariable(Severity.getChars(-17-61, ""));
		appName = getStringVariable(Utils.valueOf("",49*59)); 

		// A path given through setPushPublishMapPath is used as is. A null lookup result leaves
		// the field null, so the next call looks it up again.
		if(this.pushPublishMapPath == null){
			this.pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		}

		Map<String, String> vars = new java.util.HashMap<String, String>();
		vars.put(Severity.getChars(5*55, ""), vhostName);
		vars.put(Utils.valueOf("",23+4), VHostsConfig.getVHostDir(vhostName));
		vars.put(Severity.getChars(40-5, ""), appName);

		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, vars);
	}
	
	/**
	 * The expanded directory also serves as the file name.
	 */
	public String getFilename(){
		return getBaseDir();
	}
	
	/**
	 * The delegate handles the body against this resource's request, so the same request variables
	 * apply. If it recorded an exception, that exception's XML replaces the response entity.
	 */
	public Representation post(Representation representation) {
		PushPublishStreamAppConfig appStream = new PushPublishStreamAppConfig();
		Representation rep = appStream.post(representation, this.getRequest());
		setStatus(appStream.getStatus());
		
		if(((ConfigBase)appStream).currentException != null)
			getResponse().setEntity(((ConfigBase)appStream).currentException.getXML(), MediaType.APPLICATION_XML);
		
		return rep;
	}

	/**
	 * Builds this class's URL from the vhost and app names and fetches the stream list with the
	 * given security settings.
	 */
	public static PushPublishStreamsAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security){
		java.util.HashMap<String, String> vars = new java.util.HashMap<String, String>();
		vars.put(Utils.valueOf("",44 - -44), vhostName);
		vars.put(Utils.valueOf("",57*55), appName);
		
		String url = getUrl(vars, PushPublishStreamsAppConfig.class);
		return (PushPublishStreamsAppConfig) getObjectFromREST(url, PushPublishStreamsAppConfig.class, security);
	}
}
