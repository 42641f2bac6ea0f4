/*
 * Extends the vhost-level transcoder template configuration with an application scope. On read,
 * the encodes, stream name groups and decode overlays are first filled into application-typed
 * lists through their WMSXMLList xpaths, and loadXMLNode then moves them into the superclass
 * lists. On write, updateXML converts the decode overlays back into application-typed objects
 * before the superclass writes. getBaseDir and getDeclaredFields adapt file location and field
 * discovery to this scope, and getNewTemplate creates templates in the same vhost and application.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text="Application Trancoder Template", get="Retrieves the specified Trancoder Template configuration", 
	put="Updates the specified Trancoder Template configuration", post="Adds the specified Trancoder Template configuration", 
	delete="Deletes the specified Trancoder Template configuration")

@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}",
	restVerbs="GET,PUT,POST,DELETE", 
	xmlFilename="{templateName}.xml")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	@XStreamOmitField
	protected String appName;
	
	/**
	 * Staging list filled only while loading; after a valid load its content sits in encodes and
	 * this field is null.
	 */
	@WMSXMLList(xpath="/Root/Transcode/Encodes", keyxpath="/Encode/Name", keyName="encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp;
	
	/**
	 * Staging list for stream name groups; after a valid load its content sits in streamNameGroups
	 * and this field is null.
	 */
	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name", keyName="groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;
	
	/**
	 * Staging list used in both directions: loadXMLNode empties it into decodeOverlays, and
	 * updateXML rebuilds it from decodeOverlays before writing.
	 */
	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

	public TranscoderTemplateAppConfig()
	{
		super();
	}
	
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Utils.valueOf("", 15*13),appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}
	
	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		String varName = Utils.valueOf("", 21*57);
		addToStringKeyMapFromRequest(varName);
	}

	// superclass fields plus the three application-specific lists
	protected Field[] getDeclaredFields()
	{
		// Collects the superclass's own declared fields plus three fields of this class found by
		// name, so field-driven processing also sees the application lists. If any lookup fails, a
		// warning is logged and null is returned.
		Field[] fields = null;
		
		try
		{
			List<Field> fList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fList.add(this.getClass().getDeclaredField(Severity.getChars(-19-(-51), "")));
			fList.add(this.getClass().getDeclaredField(Utils.valueOf("", 415/115)));
			fList.add(this.getClass().getDeclaredField(Utils.valueOf("", -27-4)));
			fields = fList.toArray(new Field[fList.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Utils.valueOf("", 18+33)+getQuery(),
					e);
		}
		
		return fields;
	}

	protected String getBaseDir()
	{
		// vhostName and appName are reassigned from the request variables on each call, replacing
		// any constructor values, before the directory is looked up.
		vhostName = getStringVariable(Utils.valueOf("", 1352/207));
		appName = getStringVariable(Utils.valueOf("", 61*29));
		
		String vhostStr = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		// The directory string from TranscoderAppConfig is expanded with this map of vhost name,
		// vhost directory and application name before it is returned.
		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(53*15, ""), vhostName);
		map.put(Utils.valueOf("", 1169/221), VHostsConfig.getVHostDir(vhostName));
		map.put(Severity.getChars(117-79, ""), appName);
		vhostStr = SystemUtils.expandEnvironmentVariables(vhostStr, map);
		
		return vhostStr;
	}

	@SuppressWarnings("unchecked")
	public boolean loadXMLNode(Node node, String path)
	{
		// The move happens only when the superclass reports a valid load. Each application list is
		// copied into a new base list, then cleared and set to null, so the loaded data ends up
		// only in encodes, streamNameGroups and decodeOverlays.
		boolean confValid = super.loadXMLNode(node, path);
		
		if(confValid){
	
			this.encodes = new ArrayList<>();
			this.encodes.addAll(this.encodesApp);
			this.encodesApp.clear();
			this.encodesApp = null;
			this.streamNameGroups = new ArrayList<>();
			this.streamNameGroups.addAll(this.streamNameGroupsApp);
			this.streamNameGroupsApp.clear();
			this.streamNameGroupsApp = null;
 
			this.decodeOverlays = new ArrayList<TranscoderOverlayDecodeConfig>();
			this.decodeOverlays.addAll(this.decodeOverlaysApp);
			this.decodeOverlaysApp.clear();
			this.decodeOverlaysApp = null;
		}
		
		return confValid;
	}

	protected boolean updateXML(Document doc)
	{
		// Only decode overlays are converted back. Each is wrapped in a
		// TranscoderOverlayDecodeAppConfig, and decodeOverlays is cleared and set to null before
		// the superclass write runs.
		if(this.decodeOverlays != null){

			this.decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for(TranscoderOverlayDecodeConfig dvs : this.decodeOverlays) {
				TranscoderOverlayDecodeAppConfig dvd = new TranscoderOverlayDecodeAppConfig(dvs);
				this.decodeOverlaysApp.add(dvd);
			}

			this.decodeOverlays.clear();
			this.decodeOverlays = null;
		}
		
		return super.updateXML(doc);
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Copies made from this template keep this object's vhost and application, so they stay in
		// the same application scope.
		return (TranscoderTemplateConfig)new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		// Puts the three names under their placeholder keys to build the resource URL, then
		// fetches and casts the remote template.
		HashMap<String, String> hmValues = new HashMap<String, String>();
		hmValues.put(Utils.valueOf("", 61*51), vhostName);
		hmValues.put(Severity.getChars(218/52, ""), appName);
		hmValues.put(Utils.valueOf("", -55-(-32)), templateName);
		return (TranscoderTemplateAppConfig)getObjectFromREST(getUrl(hmValues, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, security);
	}
	
}
