/*
 * Serves a virtual host's application list over REST: GET builds sorted AppShortObject summaries
 * and POST passes creation to ApplicationConfig. The list comes from a static cache keyed by vhost
 * name and then application name, which holds loaded ApplicationConfig objects. The cache is
 * filled the first time a vhost is used, by loading every application folder the vhost reports.
 * The updateAppplicationInfoCache overloads insert a config or replace one section of a cached
 * config (DRM, DVR, transcoder, modules, stream configuration), and deleteAppplicationInfoCache
 * removes an application, so later lists show these changes without reloading the files.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "Applications")
@WMSDescription(//
text = "Application Operations", //
get = "Retrieves the list of Applications for the specifed vhost", //
post = "Adds an Application to the list of Applications  for the specifed vhost"//
)
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications", restVerbs = "GET,POST")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Jackson writes this as "applications"; XStream writes each entry as an Application element
	 * with no wrapping element.
	 */
	@JsonProperty(value = "applications")
	@XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applications = new ArrayList<AppShortObject>();

	/**
	 * Shared by all instances; an entry for a vhost exists only after initApplicationInfoCache has
	 * found that vhost through VHostSingleton.
	 */
	@XStreamOmitField
	protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();

	public ApplicationsConfig()
	{
	}

	public ApplicationsConfig(String vhostName)
	{
		this.vhostName = vhostName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 47 + 59));
		// Read only after the request key has been added to the string key map.
		vhostName = getStringVariable(Utils.valueOf("", 9 * 19));
	}

	public List<AppShortObject> getApplicationsList()
	{
		return applications;
	}

	public void setApplicationsList2(List<AppShortObject> applications)
	{
		this.applications = applications;
	}

	@Override
	public String getFilename()
	{
		// Null because the list is built from the cache, not from a file of its own.
		return null;
	}

	@Override
	public boolean loadObject()
	{
		// Falls back to the string variable when neither the constructor nor doInit has set the
		// vhost name.
		if (vhostName == null)
			vhostName = this.getStringVariable(Severity.getChars(59 + 14, ""));

		initApplicationInfoCache(vhostName);

		// Cleared before rebuilding so that repeated loads don't duplicate entries, and left empty
		// when the vhost is not cached.
		applications.clear();
		HashMap<String, ApplicationConfig> appMap = applicationInfoCache.get(vhostName);
		if (appMap == null)
		{
			// Happens when VHostSingleton returned null for this name or the class lookup failed,
			// so the request reports failure.
			return false;
		}

		List<String> appList = new ArrayList<String>(appMap.keySet());
		// Sorting gives alphabetical order whatever the map order is; for example, cached names
		// "vod" and "live" are listed as "live", "vod".
		Collections.sort(appList);

		for (String appName : appList)
		{
			// Each summary's URI is restURI followed directly by the application name, since the
			// join string is empty.
			applications.add(new AppShortObject(appName, applicationInfoCache.get(vhostName).get(appName), restURI + "" + appName));
		}

		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		ApplicationConfig config = new ApplicationConfig();
		// ApplicationConfig handles the posted entity; its status is copied so the client sees the
		// outcome.
		Representation response = config.post(entity, getRequest());
		setStatus(config.getStatus());

		if (config.currentException != null)
		{
			// When the config recorded an exception, its XML form is set as the response entity.
			getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return response;
	}

	public static ApplicationsConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// getUrl builds the address from a string, the vhost name and this class, and the generic
		// fetch then runs with the given client security.
		String url = getUrl(Severity.getChars(-58 - -1, ""), vhostName, ApplicationsConfig.class);
		return (ApplicationsConfig) ApplicationsConfig.getObjectFromREST(url, ApplicationsConfig.class, security);
	}

	public static void initApplicationInfoCache(String vhostName)
	{
		try
		{
			// Loads once per vhost: after an entry exists, later calls return at once, even if the
			// entry is empty. A vhost that VHostSingleton doesn't return gets no entry, so it is
			// tried again on every call.
			if (!applicationInfoCache.containsKey(vhostName))
			{
				// the named class is loaded before the vhost is queried
				Class.forName(Utils.valueOf("", 5 + 35));
				// Reached only if the class lookup succeeds; a ClassNotFoundException is caught
				// with no action, so the vhost stays uncached.
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost != null)
				{
					// The empty map is stored before the loop because updateAppplicationInfoCache
					// calls this method again. With the key already present, that nested call
					// returns at once instead of starting a second load.
					applicationInfoCache.put(vhostName, new HashMap<String, ApplicationConfig>());
					List<String> appList = vhost.getApplicationFolderNames();
					Collections.sort(appList);

					for (String appName : appList)
					{
						ApplicationConfig config = new ApplicationConfig(vhostName, appName);
						// Applications whose config fails to load are left out of the cache and so
						// out of the list.
						if (config.loadObject())
						{
							updateAppplicationInfoCache(vhostName, appName, config);
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}

	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, ApplicationConfig config)
	{
		// Calling init first means the first change to a vhost loads its applications from disk
		// before this config is stored; put then adds or replaces the entry, including a name not
		// cached before.
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName))
		{
			applicationInfoCache.get(vhostName).put(appName, config);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, DRMConfig config)
	{
		initApplicationInfoCache(vhostName);
		// Only an application already cached is updated; an unknown vhost or application is
		// ignored, while the ApplicationConfig overload would insert it.
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			applicationInfoCache.get(vhostName).get(appName).setDrmConfig(config);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, DVRConfig config)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			applicationInfoCache.get(vhostName).get(appName).setDvrConfig(config);
		}
	}


	public static void updateAppplicationInfoCache(String vhostName, String appName, TranscoderAppConfig config)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			applicationInfoCache.get(vhostName).get(appName).setTranscoderConfig(config);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, ModulesConfig config)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			applicationInfoCache.get(vhostName).get(appName).setModules(config);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, StreamConfigurationConfig config)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appName))
		{
			applicationInfoCache.get(vhostName).get(appName).setStreamConfig(config);
		}
	}

	public static void deleteAppplicationInfoCache(String vhostName, String appName)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName))
		{
			// Removing a name that isn't there does nothing; the vhost entry stays even when
			// emptied, so the vhost is not loaded again.
			applicationInfoCache.get(vhostName).remove(appName);
		}
	}

}
