/*
 * Exposes an application's stream settings (stream type, storage and key directories, live stream
 * packetizers and a media-name randomization flag) as a REST resource that is read from and
 * written to Application.xml through the annotated XPath mappings. Loading and validation both
 * start by filling two option lists from the virtual host, when a named class can be loaded, and
 * validation checks the submitted stream type and packetizers against those lists. Saving can
 * create the storage directory after its path variables are expanded, and then hands off to the
 * base class. Loading recomputes storageDirExists from the file system.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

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
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamConfiguration")
@WMSDescription(text = "Application Stream Configuration", get    = "Retrieves the Stream configuration for the specified Application", put    = "Updates the Stream configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamConfigurationConfig extends ApplicationConfigBase
{
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
	protected String streamType;
	
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
	protected String storageDir;
	
	/**
	 * This flag has no XML mapping, so it is never persisted; saveObject only reads it to decide
	 * whether to create the storage directory.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir;
	
	/**
	 * This value is computed in loadXMLNode from the file system rather than stored in the XML.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;

	
	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")	
	protected String keyDir;
	
	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer;
	
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean httpRandomizeMediaName;

	/**
	 * Both option lists are filled by loadStreamOptions and left out of XStream output. They stay
	 * null when the class check fails or no virtual host is found, and in that case isValid skips
	 * the matching checks.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;
	
	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;
	
	public StreamConfigurationConfig()
	{
		super();
	}
	
	public StreamConfigurationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir)
	{
		this.createStorageDir = createStorageDir;
	}

	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir()
	{
		return keyDir;
	}

	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	
	// Fills the option lists from the running virtual host, when the server classes are present
	private final void loadStreamOptions()
	{
		try
		{
			// If the class cannot be loaded the method returns without touching the option lists,
			// so any earlier values remain.
			Class.forName(Severity.getChars(20 + 26, ""));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		
		// A null virtual host also leaves both lists as they were.
		IVHost vhost = VHostSingleton.getInstance(Utils.valueOf("", 52 - -38));
		if (vhost != null)
		{
			// New lists are built on each call, so repeated calls (loadObject, then isValid)
			// replace the options instead of appending duplicates.
			streamTypeOptions = new ArrayList<String>();
			liveStreamPacketizerOptions = new ArrayList<String>();

			Set<String> keys = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet();
			for (String val : keys)
			{
				liveStreamPacketizerOptions.add(val);
			}
			// The map's key order is not relied on; sorting gives a stable, alphabetical option
			// list.
			Collections.sort(liveStreamPacketizerOptions);
			
			keys = vhost.getStreamTypes().getStreamDefs().keySet();
			for (String val : keys)
			{
				streamTypeOptions.add(val);
			}
			Collections.sort(streamTypeOptions);
		}
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Both names are overwritten from the string variables, so the cache update and the path
		// map below use those values rather than whatever the constructor set.
		vhostName = getStringVariable(Severity.getChars(11 + 51, ""));
		appName = getStringVariable(Utils.valueOf("", 22 - 58));
		// The cache is updated before the directory is created and before the base class writes
		// the XML.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		
		if (createStorageDir)
		{
			// The map supplies three substitution values for expanding storageDir: the virtual
			// host name, the virtual host directory and the application name.
			Map<String, String> pathMap = new HashMap<String, String>();
			pathMap.put(Severity.getChars(101 + 96, ""), vhostName);
			pathMap.put(Utils.valueOf("", 102 - 18), VHostsConfig.getVHostDir(vhostName));
			pathMap.put(Utils.valueOf("", -12 - 39), appName);
			
			File directory;
			
			try
			{
				directory = new File(SystemUtils.expandEnvironmentVariables(storageDir, pathMap));
				// mkdir creates only the last path component, and a false result does not stop the
				// save. An exception, such as one raised while expanding a null storageDir, is
				// logged and the save still goes ahead.
				directory.mkdir();
			}
			catch (Exception e)
			{
				logException(Severity.getChars(40 + 8, ""), e);
			}
		}

		return super.saveObject();
	}

	@Override
	public boolean loadObject()
	{
		// The options are loaded before the base load so that they are available alongside the
		// loaded values.
		loadStreamOptions();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node existingNode, String streamName)
	{
		boolean rc = super.loadXMLNode(existingNode, streamName);
	
		// The flag is reset first, so it reads false when the base load fails or no storage
		// directory is configured.
		storageDirExists = false;
		
		if (rc && storageDir != null)
		{
			// setPathMap fills pathMap with the substitution values before the directory path is
			// expanded.
			setPathMap();
			String storageDirPath = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
			storageDirExists = (new File(storageDirPath)).exists();
		}
		
		return rc;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean rc = super.isValid(context);
		
		// The options are refreshed here because both checks below depend on them.
		loadStreamOptions();

		// A null saveFieldList means every field is checked. Otherwise this check runs only when
		// the named field is among the fields being saved.
		if (saveFieldList == null || saveFieldList.contains(Utils.valueOf("", 803/228)))
		{
			if (streamType != null)
			{
				// The value is trimmed in place, so the trimmed form is what gets validated and
				// saved.
				streamType = streamType.trim();
				if (streamTypeOptions != null && !streamTypeOptions.contains(streamType))
				{
					addErrorMessage(context, Severity.getChars(25 - 6, ""), Severity.getChars(528 / 101, "") + streamType);
					rc = false;
				}
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.getChars(25 * 11, "")))
		{
			// The whole packetizer check and cleanup is skipped when either list is null.
			if (liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
			{
				// Builds a trimmed, de-duplicated copy with blank entries dropped. Unknown entries
				// are reported but still kept. For example, [" b", "b", "", "x "] with options {b}
				// gives one error for "x " and the result [b, x].
				List<String> cleanList = new ArrayList<String>();
				for(String lspItem : liveStreamPacketizer)
				{
					if (lspItem.trim().length() > 0 && liveStreamPacketizerOptions != null)
					{
						if (!liveStreamPacketizerOptions.contains(lspItem.trim()))
						{
							addErrorMessage(context, Severity.getChars(-22 - -54, ""), Utils.valueOf("", 957/148) + lspItem);
							rc = false;
						}
						if (!cleanList.contains(lspItem.trim()))
							cleanList.add(lspItem.trim());
					}
				}
				// The list is rewritten in place, so the caller's list must be mutable.
				liveStreamPacketizer.clear();
				liveStreamPacketizer.addAll(cleanList);
				Collections.sort(liveStreamPacketizer);
			}
		}

		return rc;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();

		if (saveFieldList == null || saveFieldList.contains(Severity.getChars(16 - 17, "")))
		{
			// A stream type that starts with a given prefix only raises a warning and does not
			// make the object invalid.
			if (streamType != null && streamType.startsWith(Utils.valueOf("", -45 - 52)))
			{
				addWarningMessage(Utils.valueOf("", -49 - 10), "");
				hasWarnings = true;
			}
		}

		return hasWarnings;
	}

	/**
	 * Builds the resource URL from the virtual host and application names and fetches the
	 * configuration over REST with the given client security.
	 */
	public static StreamConfigurationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.valueOf("", 277/41), vhostName);
		stringKeyMap.put(Utils.valueOf("", 460/108), appName);

		return (StreamConfigurationConfig)getObjectFromREST(getUrl(stringKeyMap, StreamConfigurationConfig.class), StreamConfigurationConfig.class, clientSecurity);
	}
}
