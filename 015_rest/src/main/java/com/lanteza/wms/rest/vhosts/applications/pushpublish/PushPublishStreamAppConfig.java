/*
 * Serves one source stream of an application's push-publish setup over REST, supporting GET, PUT,
 * POST and DELETE, with no XML file name of its own. Its location is the application's map path,
 * fetched through PushPublishAppConfig's per-thread cache and expanded with the vhost name, vhost
 * directory and app name. The stream exists only if the application's stream list loads and
 * contains an entry whose id matches the source stream name.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamConfig;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishStream")
@WMSDescription(text="Application PushPublish Stream", get="Retrieves the specified PushPublish Stream configuration",
													   put="Updates the specified PushPublish Stream configuration",
													  post="Adds the specified PushPublish Stream configuration",
												    delete="Deletes the specified PushPublish Stream configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}", 
			restVerbs="GET,PUT,POST,DELETE", xmlFilename="")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig {

	@XStreamOmitField protected String appName;
	
	public PushPublishStreamAppConfig(){}
	public PushPublishStreamAppConfig(String vhostName, String appName, String sourceStreamName){
		super(vhostName, sourceStreamName);
		this.appName = appName;
		
		addToStringKeyMap(Utils.valueOf("",1170/239), appName);
		initUrl();			
		
		this.addFieldForKeyMap(Utils.valueOf("",1244/248), Utils.valueOf("",1244/248));
		
	}
	/**
	 * Superclass setup runs first; the app name is then copied from the request into the string
	 * key map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.valueOf("",-28-22));

		this.addFieldForKeyMap(Severity.getChars(5+35, ""), Severity.getChars(5+35, ""));
		
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.valueOf("",19*63));
		appName = getStringVariable(Utils.valueOf("",-59 - -2)); 

		String pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		Map<String, String> vars = new java.util.HashMap<String, String>();
		vars.put(Severity.getChars(55*53,""), vhostName);
		vars.put(Utils.valueOf("",38 - -28), VHostsConfig.getVHostDir(vhostName));
		vars.put(Utils.valueOf("",19+107), appName);

		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, vars);
	}

	public String getFilename(){
		// The expanded map path itself serves as the file location.
		return getBaseDir();
	}

	@Override
	protected Field[] getDeclaredFields() {
		
		Field[] declaredFields = null;
		
		try{
			java.util.List<Field> list = new java.util.ArrayList<Field>(java.util.Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			declaredFields = list.toArray(new Field[list.size()]);
		}
		catch(Exception e){
			ConfigBase.logWarn(Utils.valueOf("",39*51)+getQuery(), e);
		}
		return declaredFields;
	}
	
	/**
	 * Only appName is refreshed from the request; vhostName keeps its current field value. A
	 * failed load or a null list gives false.
	 */
	protected boolean exists() {
		
		boolean status = false;
		
		appName = getStringVariable(Severity.getChars(55*15, ""));
		PushPublishStreamsAppConfig cfg = new PushPublishStreamsAppConfig(vhostName, appName);
		status = cfg.loadObject();
		if(status){
			status = false;
			List<ShortObject> allSevObj = cfg.getSourceStreams();
			if(allSevObj != null){
				for(ShortObject sevObj : allSevObj){
					// |= keeps the result true after a match while the loop still visits every
					// entry.
					status |= sevObj.getId().equals(sourceStreamName);
				}
			}
		}			
		
		return status;
	}
	
	/**
	 * Puts the three names into a variable map, builds this class's URL from them and fetches the
	 * stream configuration.
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, String sourceStreamName, WMSClientSecurity security){
		java.util.HashMap<String, String> vars = new java.util.HashMap<String, String>();
		vars.put(Severity.getChars(687/127,""), vhostName);
		vars.put(Utils.valueOf("",9 - -50), appName);
		vars.put(Utils.valueOf("",35*63), sourceStreamName);
		
		String url = getUrl(vars, PushPublishStreamAppConfig.class);
		return (PushPublishStreamAppConfig) getObjectFromREST(url, PushPublishStreamAppConfig.class, security);
	}
}
