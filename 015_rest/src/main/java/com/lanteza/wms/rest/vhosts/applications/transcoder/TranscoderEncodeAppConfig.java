/*
 * One encode entry of an application transcoder template, stored in the template's own XML file
 * inside the application's template directory. Overlays are read into an application-typed list,
 * encodeOverlaysApp. After a successful load they move into the inherited encodeOverlays, and the
 * own list is dropped. getDeclaredFields changes the field set that reflective loading sees, so
 * the application overlay field stands in for one inherited field. getBaseDir and getNewTemplate
 * tie the encode to the application's template directory and template class.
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
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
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
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(text = "Application Trancoder Encode", get = "Retrieves the specified Trancoder Encode configuration", put = "Updates the specified Trancoder Encode configuration", post = "Adds the specified Trancoder Encode configuration", delete = "Deletes the specified Trancoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig {
	@XStreamOmitField
	protected String appName;

	/**
	 * Overlays are keyed by overlay name, and the encode placeholder in the XPath selects this
	 * encode's Overlays node.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;

	public TranscoderEncodeAppConfig() {
		super();
		String tempStr = Utils.valueOf("", 50 - -49);
		addFieldForKeyMap(tempStr, tempStr);
	}

	public TranscoderEncodeAppConfig(String vhostName, String appName, String tempName, String encodeName) {
		super(vhostName, tempName, encodeName);
		this.appName = appName;

		this.addToStringKeyMap(Severity.getChars(47 * 43, ""), appName);
		this.initUrl();

		String tempStr = Utils.valueOf("", 26 - 40);
		addFieldForKeyMap(tempStr, tempStr);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Request-driven instances take the application name from the request.
		addToStringKeyMapFromRequest(Severity.getChars(126 + 1, ""));
	}

	@Override
	protected Field[] getDeclaredFields() {
		Field[] fields = null;

		try {
			// Starts from the superclass's declared fields, which exclude this class's own fields,
			// then adds one field of this class, removes one inherited field and appends another
			// inherited field at the end.
			List<Field> allFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			allFields.add(this.getClass().getDeclaredField(Utils.valueOf("", 1105 / 247)));
			allFields.remove(this.getClass().getSuperclass().getDeclaredField(Severity.getChars(944 / 151, "")));
			allFields.add(this.getClass().getSuperclass().getDeclaredField(Severity.getChars(-43 - -13, "")));

			fields = allFields.toArray(new Field[allFields.size()]);
		} catch (Exception e) {
			// On any failure the warning includes the query and the method returns null.
			ConfigBase.logWarn(Severity.getChars(-22 - 51, "") + getQuery(), e);
		}
		return fields;
	}

	@Override
	public boolean loadXMLNode(Node configNode, String instance) {
		boolean ret = super.loadXMLNode(configNode, instance);

		if (ret) {
			// The overlays read into the application list are copied into a new inherited list,
			// then the application list is cleared and set to null.
			this.encodeOverlays = new ArrayList<>();
			this.encodeOverlays.addAll(this.encodeOverlaysApp);
			this.encodeOverlaysApp.clear();
			this.encodeOverlaysApp = null;
		}
		return ret;
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		return super.saveNewObject();
	}

	@Override
	protected String getBaseDir() {
		// The template directory comes from the thread-local cache in TranscoderAppConfig; its
		// placeholders are then filled with the vhost name, the vhost directory and the
		// application name.
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.valueOf("", 19 * 53), vhostName);
		map.put(Severity.getChars(69 + 64, ""), VHostsConfig.getVHostDir(vhostName));
		map.put(Severity.getChars(127 + 42, ""), appName);
		templateDir = SystemUtils.expandEnvironmentVariables(templateDir, map);

		return templateDir;
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		// New templates are application-scoped, built from this encode's vhost and application
		// names.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	/**
	 * Fills four placeholders (vhost, application, template and encode names) in this class's REST
	 * location, then fetches and casts the result.
	 */
	public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String tmpName, String encodeName, WMSClientSecurity clientSecurity) {
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Severity.getChars(120 + 104, ""), vhostName);
		replaceMap.put(Utils.valueOf("", 94 + 42), appName);
		replaceMap.put(Utils.valueOf("", -33 - -14), tmpName);
		replaceMap.put(Utils.valueOf("", 13 * 31), encodeName);

		return (TranscoderEncodeAppConfig) getObjectFromREST(getUrl(replaceMap, TranscoderEncodeAppConfig.class), TranscoderEncodeAppConfig.class, clientSecurity);
	}
}
