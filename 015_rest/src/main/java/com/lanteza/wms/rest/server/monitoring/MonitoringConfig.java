/*
 * Holds the server monitoring settings: one enable flag and two debug flags, mapped to the server
 * XML file and to the REST representation at the monitoring URL. Loading reads the central
 * configuration document when one is in use and otherwise falls back to the base file loader;
 * exists reports true whenever central configuration is used. Saving first persists through the
 * base class, then applies the flags to the stats manager and stats database manager singletons.
 * When enabled it calls a reflectively looked-up method chain; when disabled it calls stopManager.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * Provides methods to configure this servers stats manager and stats database manager.
 * 
 *
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Monitoring")
@WMSDescription(text = "Server Monitoring", get = "Retrieves the server monitoring configuration", put = "Updates the server monitoring configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class MonitoringConfig extends ConfigBase
{
	private static final WMSLogger logger = WMSLoggerFactory
			.getLogger(MonitoringConfig.class);

	/**
	 * Determines whether server monitoring is enabled
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;

	/**
	 * Determines whether the statsManager debug logging is enabled
	 */
	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;

	/**
	 * Determines whether the statsDatabaseManager debug logging is enabled
	 */
	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig()
	{
		// Sets up the REST URL in the constructor so that getUrl and saving work on any new
		// instance.
		initUrl();
	}

	public boolean isEnabled()
	{
		return this.enable;
	}

	/**
	 * @see #enable
	 * 
	 */
	public void setEnabled(boolean enable)
	{
		this.enable = enable;
	}

	/**
	 * @see #statsManagerDebugEnable
	 */
	public boolean isStatsManagerDebugEnabled()
	{
		return statsManagerDebugEnable;
	}

	public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable)
	{
		this.statsManagerDebugEnable = statsManagerDebugEnable;
	}

	/**
	 * @see #statsDatabaseManagerDebugEnable
	 */
	public boolean isStatsDatabaseManagerDebugEnabled()
	{
		return statsDatabaseManagerDebugEnable;
	}

	public void setStatsDatabaseManagerDebugEnabled(
			boolean statsDatabaseManagerDebugEnable)
	{
		this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
	}

	/**
	 * Get the monitoring configuration.
	 */
	public static MonitoringConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class),
				MonitoringConfig.class, security);
	}

	/**
	 * @see ConfigBase#exists()
	 * 
	 */
	@Override
	public boolean exists()
	{
		// The base check always runs, but its result is ignored when central configuration is in
		// use.
		boolean fileExists = super.exists();

		if (usesCentralConfig())
		{
			return true;
		}

		return fileExists;
	}

	/**
	 * @see ConfigBase#loadObjectFromFile(String)
	 * 
	 */
	@Override
	protected boolean loadObjectFromFile(String vhostName)
	{
		// Stays false when the central document cannot be obtained. Parse errors are logged with
		// the vhost name, other failures through logException, and neither is rethrown.
		boolean result = false;

		Document doc = null;

		if (usesCentralConfig())
		{
			try
			{
				doc = getDocumentFromCentralConfig(getXMLFilename());
			}
			catch (SAXParseException e)
			{
				logError(Utils.valueOf("", 52 - -34) + vhostName
						+ Severity.getChars(971 / 180, "") + e);
			}
			catch (Exception e)
			{
				logException(Severity.getChars(25 * 61, ""), e);
			}

			if (doc != null)
			{
				result = loadXMLDocument(doc, vhostName);
			}
		}
		else
		{
			result = super.loadObjectFromFile(vhostName);
		}

		return result;
	}

	/**
	 * @see ConfigBase#saveObject()
	 * 
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The base save runs first; if it throws ConfigBaseException, the running managers are
		// left untouched.
		WMSResponse response = super.saveObject();

		try
		{
			// If a class lookup here fails, the empty catch skips every remaining step but the
			// saved response is still returned. If the second lookup fails, the stats manager has
			// already been updated while the database manager has not.
			Class.forName(Severity.getChars(1347 / 236, ""));
			IStatsManager statsManager = StatsManager.getInstance();

			statsManager.setDebugLogging(statsManagerDebugEnable);

			if (enable == true)
			{
				// Failures inside the inner try are only logged as warnings, so the database
				// manager's debug flag is still applied afterwards.
				Class<?> reflectedClass = Class
						.forName(Utils.valueOf("", 77 + 21));

				// Looked up reflectively: a static no-arg method yields an object whose no-arg method is then called
				try
				{
					Method staticMethod = reflectedClass.getMethod(
							Utils.valueOf("", 54 - -20),
							(Class[]) null);

					Object result = staticMethod.invoke(null,
							(Object[]) null);

					Method instanceMethod = result.getClass()
							.getMethod(Severity.getChars(1015 / 196, ""),
									(Class[]) null);
					instanceMethod.invoke(result, (Object[]) null);
				}
				catch (Exception e)
				{
					logger.warn(Utils.valueOf("", -37 - 25), e);
				}
			}
			else
			{
				statsManager.stopManager();
			}

			Class.forName(Severity.getChars(32 + 99, ""));

			IStatsDatabaseManager statsDatabaseManager = StatsDatabaseManager
					.getInstance();

			statsDatabaseManager.setDebugLogging(statsDatabaseManagerDebugEnable);
		}
		catch (ClassNotFoundException e)
		{
		}

		return response;
	}
}
