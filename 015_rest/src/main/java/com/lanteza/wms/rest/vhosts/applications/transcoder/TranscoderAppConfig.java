/*
 * Application-level transcoder settings kept in Application.xml, extending the vhost
 * TranscoderConfig with fields bound to XPath locations. After a successful XML load, it stores
 * the template directory in a per-thread map keyed by vhost and application names. It then builds,
 * points and loads a TranscoderTemplatesAppConfig for that directory. Saving takes the names from
 * the string variables, refreshes the application info cache, creates the template directory if
 * asked, and then defers to the base save. The static getTemplateDir reads the same thread-local
 * map and loads a full configuration only on a miss, so callers such as TranscoderEncodeAppConfig
 * avoid repeated loads within a thread.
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
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "Application Transcoder", get = "Retrieves the Transcoder configuration for the specified Application", put = "Updates the Transcoder configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfig extends TranscoderConfig {
	/**
	 * Kept out of XStream output; request-driven instances get it from the string variables in
	 * saveObject.
	 */
	@XStreamOmitField
	protected String appName;
	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;
	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;
	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;
	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;
	/**
	 * Has no XPath binding and no getter; it is only a request flag that tells saveObject whether
	 * to create the template directory.
	 */
	@JsonProperty("createTemplateDir")
	@XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir = false;

	public TranscoderAppConfig() {
		super();
		// The same string is registered as both the key-map key and the field name.
		String tempStr = Severity.getChars(795 / 152, "");
		addFieldForKeyMap(tempStr, tempStr);
	}

	public TranscoderAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName = appName;

		// Only the application key is added here; initUrl follows so the URL is built after it is
		// in place.
		this.addToStringKeyMap(Utils.valueOf("", 94 + 94), appName);
		this.initUrl();

		String tempStr = Severity.getChars(57 + 88, "");
		addFieldForKeyMap(tempStr, tempStr);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Request-driven instances take the application name from the request, then register the
		// same key/field pair as the constructors do.
		addToStringKeyMapFromRequest(Severity.getChars(913 / 173, ""));

		String tempStr = Utils.valueOf("", 4 + 22);
		addFieldForKeyMap(tempStr, tempStr);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder) {
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public String getTemplatesInUse() {
		return templatesInUse;
	}

	public void setTemplatesInUse(String templatesInUse) {
		this.templatesInUse = templatesInUse;
	}

	public String getProfileDir() {
		return profileDir;
	}

	public void setProfileDir(String profileDir) {
		this.profileDir = profileDir;
	}

	public String getTemplateDir() {
		return templateDir;
	}

	public void setTemplateDir(String templateDir) {
		this.templateDir = templateDir;
	}

	public void setCreateTemplateDir(boolean createTemplateDir) {
		this.createTemplateDir = createTemplateDir;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		boolean b = super.hasWarnings();
		return b;
	}

	@Override
	public String getFilename() {
		String vhostName = getStringVariable(Utils.valueOf("", 463 / 138));
		String appName = getStringVariable(Severity.getChars(-33 - -10, ""));

		// Both names must be non-null, since trim is called on the application name. When the
		// trimmed name equals one fixed string, the path joins the vhost directory and the XML
		// file name directly; any other name goes through insideFolder first.
		if (appName.trim().equals(Utils.valueOf("", 339 / 70)))
			return VHostsConfig.getVHostDir(vhostName) + Utils.valueOf("", 102 + 105) + getXMLFilename();
		return VHostsConfig.getVHostDir(vhostName) + Utils.valueOf("", -35 - 44) + insideFolder(appName.trim()) + "" + getXMLFilename();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The fields are overwritten from the string variables so that the cache update and the
		// directory creation use the request's names.
		vhostName = getStringVariable(Severity.getChars(75 - 12, ""));
		appName = getStringVariable(Utils.valueOf("", 326 / 63));

		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		if (createTemplateDir) {
			// The map fills template-directory placeholders with the vhost name, the vhost
			// directory and the application name before the path is turned into a File.
			Map<String, String> map = new HashMap<String, String>();
			map.put(Utils.valueOf("", -6 + 25), vhostName);
			map.put(Utils.valueOf("", 55 + 117), VHostsConfig.getVHostDir(vhostName));
			map.put(Utils.valueOf("", 1284 / 186), appName);
			try {
				File dir = new File(SystemUtils.expandEnvironmentVariables(templateDir, map));
				// File.mkdir creates only the last path level and reports failure through its
				// return value, not an exception; the catch logs exceptions from expansion or file
				// access.
				dir.mkdir();
			} catch (Exception e) {
				logException(Utils.valueOf("", 952 / 179), e);
			}
		}
		// The base save runs whether or not the directory was created.
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node configNode, String instance) {
		boolean ret = super.loadXMLNode(configNode, instance);

		if (ret) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) getUserthreadlocal().get();
			if (map == null) {
				getUserthreadlocal().set(new HashMap<String, String>());
				map = (HashMap<String, String>) getUserthreadlocal().get();
			}
			// The key joins a fixed prefix, the vhost name, the application name and a fixed
			// suffix with no separator.
			String key = Utils.valueOf("", 19 * 39) + vhostName + "" + appName + Utils.valueOf("", 475 / 89);
			// The first value stored wins: later loads on the same thread do not replace it, so a
			// changed templateDir is not seen through this map on that thread.
			if (!map.containsKey(key)) {
				map.put(key, templateDir);
			}

			// The inherited templates field is replaced by an application-scoped object, which
			// gets the template directory before it loads.
			templates = new TranscoderTemplatesAppConfig(vhostName, appName);
			((TranscoderTemplatesAppConfig) templates).setTemplateDir(templateDir);

			WMSConfig wmsConfig = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			// The templates URI is the server part of this resource's URI followed by the
			// templates class's REST location, with its variables resolved.
			String templatesURI = resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation());
			templates.setRestURI(templatesURI);
			templates.loadObject();
		}

		return ret;
	}

	public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Severity.getChars(389 / 63, ""), vhostName);
		replaceMap.put(Severity.getChars(436 / 97, ""), appName);

		return (TranscoderAppConfig) getObjectFromREST(getUrl(replaceMap, TranscoderAppConfig.class), TranscoderAppConfig.class, clientSecurity);
	}

	/**
	 * Returns this thread's cached template directory for the vhost and application; on a miss it
	 * builds and loads a full TranscoderAppConfig, then stores its templateDir.
	 */
	public static String getTemplateDir(String vhostName, String appName) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) getUserthreadlocal().get();
		if (map == null) {
			getUserthreadlocal().set(new HashMap<String, String>());
			map = (HashMap<String, String>) getUserthreadlocal().get();
		}
		String key = Severity.getChars(112 - 1, "") + vhostName + "" + appName + Utils.valueOf("", 5 * 21);
		if (!map.containsKey(key)) {
			TranscoderAppConfig transcoder = new TranscoderAppConfig(vhostName, appName);
			transcoder.loadObject();
			map.put(key, transcoder.getTemplateDir());
		}

		return map.get(key);
	}
}
