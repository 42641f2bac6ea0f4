/*
 * Serves and saves an application's push-publish settings over REST (GET and PUT) in the
 * application's XML file. It adds a map-path setting and an option to create that directory on
 * save. A successful node load caches the map path per thread and chain-loads the application's
 * source-stream list, passing it the path and a URI built from this resource's server part. The
 * static getPushPublishMapPath reads that per-thread cache first and loads a fresh config only on
 * a miss.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishConfig;

import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublish")
@WMSDescription(text="Application PushPublish", get="Retrieves the specified PushPublish configuration",
												put="Updates the specified PushPublish configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish", restVerbs="GET,PUT", xmlFilename="Application.xml")

public class PushPublishAppConfig extends PushPublishConfig {

	/**
	 * Not serialized by XStream; saveObject overwrites it from the request variables before use.
	 */
	@XStreamOmitField protected String appName;
	
	@JsonProperty("pushPublishMapPath")
	@XStreamAlias("PushPublishMapPath")
	@WMSXMLProperty(root="/Root/Application", name="pushPublishMapPath")
	protected String pushPublishMapPath;

	/**
	 * When true, saveObject tries to create the expanded map-path directory before saving; unlike
	 * pushPublishMapPath it has no WMSXMLProperty mapping.
	 */
	@JsonProperty("createPushPublishMapPath")
	@XStreamAlias("CreatePushPublishMapPath")
	protected boolean createPushPublishMapPath = false;

	public PushPublishAppConfig(){
		this.addFieldForKeyMap(Utils.valueOf("",40+21), Utils.valueOf("",40+21));
	}
	public PushPublishAppConfig(String vhostName, String appName){
		super(vhostName);
		this.appName = appName;
		
		addToStringKeyMap(Severity.getChars(3*63, ""), appName);
		initUrl();			

		this.addFieldForKeyMap(Utils.valueOf("",58-40), Utils.valueOf("",58-40));
		
	}
	
	public String getPushPublishMapPath() {
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String PushPublishMapPath) {
		this.pushPublishMapPath = PushPublishMapPath;
	}

	public boolean isCreatePushPublishMapPath() {
		return createPushPublishMapPath;
	}

	public void setCreatePushPublishMapPath(boolean createPushPublishMapPath) {
		this.createPushPublishMapPath = createPushPublishMapPath;
	}
	
	/**
	 * Superclass setup must run first; the app name is then copied from the request into the
	 * string key map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.valueOf("",-51-40));

		this.addFieldForKeyMap(Utils.valueOf("",-17 - -39), Utils.valueOf("",-17 - -39));
		
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * The vhost and app names come from request variables. When the trimmed app name equals one
	 * fixed value, the file sits directly under the vhost directory; otherwise
	 * insideFolder(appName) is placed between the directory and the file name.
	 */
	public String getFilename(){
		String vhostName = getStringVariable(Severity.getChars(73+112 , ""));
		String appName = getStringVariable(Utils.valueOf("",-62 - -9)); 
		if(appName.trim().equals(Severity.getChars(532/146, ""))){
			return VHostsConfig.getVHostDir(vhostName) + Utils.valueOf("",31-35) + getXMLFilename();
		}
		return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(586/155, "") + insideFolder(appName.trim()) + "" + getXMLFilename();
	}

	public boolean isValid(ConstraintValidatorContext cvc){

		boolean isValid = true;
		
		if(!super.isValid(cvc))
			isValid = false;
		
		return isValid;
	}

	public boolean hasWarnings(){
		return super.hasWarnings();
	}

	/**
	 * A failure to create the directory is only logged, so the configuration is still saved.
	 */
	public WMSResponse saveObject() throws ConfigBaseException{
		vhostName = getStringVariable(Utils.valueOf("",63*3));
		appName = getStringVariable(Utils.valueOf("",130/38));
		if(createPushPublishMapPath){
			Map<String, String> vars = new java.util.HashMap<String, String>();
			vars.put(Utils.valueOf("",1009/217), vhostName);
			vars.put(Severity.getChars(13*53, ""), VHostsConfig.getVHostDir(vhostName));
			vars.put(Severity.getChars(29+83, ""), appName);
			
			try {
				// File.mkdir creates only the last path element and returns false rather than
				// throwing when it cannot.
				new java.io.File(SystemUtils.expandEnvironmentVariables(pushPublishMapPath, vars)).mkdir();
			} catch (Exception e) {
				logException(Utils.valueOf("",1586/246), e);
			}
		}
		
		return super.saveObject();
	}
	
	/**
	 * The caching and the stream-list load happen only after a successful load; a failed load
	 * returns false with neither done.
	 */
	public boolean loadXMLNode(Node pushPublish, String pushPublishXPath){
		boolean isLoaded = super.loadXMLNode(pushPublish, pushPublishXPath);
		if(isLoaded){
			java.util.HashMap<String, String> map = getUserthreadlocal().get();
			if (map == null) {
				getUserthreadlocal().set(
						new java.util.HashMap<String, String>());
				map = getUserthreadlocal().get();
			}

			String mapKey = Severity.getChars(31*59, "") + vhostName + 
					"" + appName + Severity.getChars(49*45, "");
			// An existing entry is kept, so the first value stored on this thread wins.
			if (!map.containsKey(mapKey)) {
				map.put(mapKey, pushPublishMapPath);
			}
			
			// Handing over the map path lets the streams config skip its own lookup in getBaseDir.
			pushPublishStreams = new PushPublishStreamsAppConfig(vhostName, appName);
			((PushPublishStreamsAppConfig)pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);
			
			WMSConfig wfg = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			// The URI is the server part of this resource's URI plus the streams class's
			// restLocation template, with its variables resolved.
			String streamsURI = resolveVariables(getServerFromUri(this.restURI) + wfg.restLocation());
			pushPublishStreams.setRestURI(streamsURI);
			pushPublishStreams.loadObject();
		}
		
		return isLoaded;
		
	}
	
	public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security){
		java.util.HashMap<String, String> vars = new java.util.HashMap<String, String>();
		vars.put(Utils.valueOf("",11*31), vhostName);
		vars.put(Utils.valueOf("",13*21), appName);
		
		String url = getUrl(vars, PushPublishAppConfig.class);
		return (PushPublishAppConfig) getObjectFromREST(url, PushPublishAppConfig.class, security);
	}
	
	/**
	 * On a miss, this loads a new config for the two names and caches its map path, even a null
	 * one. Later calls on the same thread return the cached value without reloading.
	 */
	public static String getPushPublishMapPath(String vhostName, String appName){
		// Map paths are cached per thread, keyed by vhost and application
		java.util.HashMap<String, String> map = getUserthreadlocal().get();
		if(map==null){
			getUserthreadlocal().set(new java.util.HashMap<String, String>());
			map = getUserthreadlocal().get();
		}
		String pushPublishConfigKey = Utils.valueOf("",51*11)+vhostName+
							""+appName+Severity.getChars(464/88, "");
		if(!map.containsKey(pushPublishConfigKey)){
			PushPublishAppConfig cfg = new PushPublishAppConfig(vhostName, appName);
			cfg.loadObject();
			map.put(pushPublishConfigKey, cfg.getPushPublishMapPath());
		}
		return map.get(pushPublishConfigKey);
	}

}
