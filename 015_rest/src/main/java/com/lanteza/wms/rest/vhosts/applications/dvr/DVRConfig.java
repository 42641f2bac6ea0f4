/*
 * Exposes an application's DVR settings as a bean that is served over REST and stored in
 * Application.xml. Most fields map to JSON, to XStream, and to either a named property under an
 * XML root or an XPath text node. The licenseType and inUse fields have no XML mapping;
 * loadXMLNode fills them from the thread-local server status before the base class reads the XML.
 * On save, the vhost and application names are re-read from stored variables and the application
 * info cache is updated before the base save runs. getObjectFromREST builds the resource URL from
 * the two names and fetches a populated instance.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSDescription(
        text = "Application DVR",
        get = "Retrieves the DVR configuration for the specified Application",
        put = "Updates the DVR configuration for the specified Application")
@WMSConfig(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr",
        restVerbs = "GET,PUT",
        xmlFilename = "Application.xml"
)
public class DVRConfig extends ApplicationConfigBase
{
	/**
	 * Has no XML annotation, so it is never read from or written to Application.xml; only
	 * loadXMLNode assigns it.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Like licenseType, has no XML mapping and is only set by loadXMLNode from the server status.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	/**
	 * Stored as a named property under the Manager root rather than the DVR root, and reads as
	 * false when the property is absent.
	 */
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(
			root = "/Root/Application/Manager",
			name = "DVREnable",
			defaultValue = "false")
	protected boolean dvrEnable;

	/**
	 * Bound to the text node of the DVR/Recorders element, unlike the property-style fields that
	 * use a root and a name.
	 */
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Recorders/text()")
	protected String recorders;

	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Store/text()")
	protected String store;

	/**
	 * Held as an int, so the XML text must parse as a whole number.
	 */
	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
	
	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	

	/**
	 * Also stored under the Manager root, with a default of false.
	 */
	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(
			root = "/Root/Application/Manager",
			name = "DVROnlyStreaming",
			defaultValue = "false")
	protected boolean dvrOnlyStreaming;

	/**
	 * The XML property name starts in lower case while the XStream alias is capitalised, so the
	 * two spellings must be kept apart. This is the only boolean here that defaults to true.
	 */
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(
			root = "/Root/Application/DVR",
			name = "startRecordingOnStartup",
			defaultValue = "true")
	protected boolean startRecordingOnStartup;

	/**
	 * DVRConfigAdv.loadObject removes this setting from its advanced list, so it is edited only
	 * through this class.
	 */
	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(
			root = "/Root/Application/DVR",
			name = "dvrEncryptionSharedSecret",
			defaultValue = "")
	protected String dvrEncryptionSharedSecret;

	/**
	 * Also removed from the advanced list by DVRConfigAdv.loadObject.
	 */
	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(
			root = "/Root/Application/DVR",
			name = "dvrMediaCacheEnabled",
			defaultValue = "false")
	protected boolean dvrMediaCacheEnabled;
	
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(
			root = "/Root/Application/DVR",
			name = "httpRandomizeMediaName",
			defaultValue = "false")
	protected boolean httpRandomizeMediaName;


	/**
	 * No-argument constructor, used when the object is built from JSON or XML before any names are
	 * known.
	 */
	public DVRConfig()
	{

	}

	/**
	 * Passes the vhost and application names to the base class, which uses them to find the
	 * application's configuration.
	 */
	public DVRConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public boolean isDvrEnable()
	{
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable)
	{
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders()
	{
		return recorders;
	}

	public void setRecorders(String recorders)
	{
		this.recorders = recorders;
	}

	public String getStore()
	{
		return store;
	}

	public void setStore(String store)
	{
		this.store = store;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}


	public boolean isDvrOnlyStreaming()
	{
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming)
	{
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret()
	{
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret)
	{
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled)
	{
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Only delegates, so DVR fields get no checks beyond those the base class applies.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Only delegates, so DVR fields add no warnings of their own.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Both names are taken from stored string variables, overwriting whatever the constructor
		// set, so the cache update uses the same names as the saved variables.
		vhostName = getStringVariable(Utils.valueOf("", 19 * 63));
		appName = getStringVariable(Utils.valueOf("", -6 - 61));

		// The cache is updated before the base save runs, so it already holds this object even
		// when super.saveObject throws ConfigBaseException.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node parentElement, String baseXPath)
	{
		try
		{
			// License information is only filled in when the DVR classes are present
			Class.forName(Utils.valueOf("", 788 / 157));
			// The license fields are read from a server status object bound to the current thread,
			// so that object must be set for this thread before loading.
			ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject();
			if(serverStatusConfig.isDvrLicensed())
			{
				// A licensed server supplies its own license type.
				licenseType = serverStatusConfig.getLicenseType();
			}
			else
			{
				// Without a DVR license, licenseType is set to a fixed value from Utils.valueOf
				// instead of the server's value.
				licenseType = Utils.valueOf("", 57 * 11);
			}
			inUse = serverStatusConfig.isDvrInUse();
		}
		catch (ClassNotFoundException e)
		{
		}

		// Runs whether or not the class lookup succeeded. When it fails, the exception is
		// swallowed and licenseType and inUse keep their previous values, which are null and false
		// on a new object.
		return super.loadXMLNode(parentElement, baseXPath);
	}

	public static DVRConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// Maps two keys from Utils.valueOf to the given names; getUrl combines this map with the
		// class to form the request URL.
		HashMap arrMap = new HashMap<>();
		arrMap.put(Utils.valueOf("", 59 * 15), vhostName);
		arrMap.put(Utils.valueOf("", 93 - 60), appName);

		String url = getUrl(arrMap, DVRConfig.class);

		// The cast holds because the same class is passed to the generic fetch.
		return (DVRConfig) getObjectFromREST(url, DVRConfig.class, security);
	}
}
