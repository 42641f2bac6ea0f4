/*
 * Serves a GET request for a virtual host's statistics over a time range, reading the entries from
 * that host's stats database. The shared range handling comes from HistoricalStatistics; this
 * class supplies getDatabase and the client-side fetch. getObjectFromREST puts the vhost name into
 * the URL path and appends start and end times, formatted with DATE_FORMATTER and URL-encoded.
 * Saving is refused.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(
	text="VHost Historic Statistics",
	get = "Retrieves the historic VHost statistics"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic",
	restVerbs="GET",
	xmlFilename="Application.xml"
)
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);
	
	/**
	 * Also the empty result that getObjectFromREST returns when encoding fails.
	 */
	public HistoricVHostStatistics()
	{
		super();
		addFieldForKeyMap(Utils.valueOf("", 6), Utils.valueOf("", 6), true);
	}
	
	/**
	 * Passes the name to the parent and also assigns the inherited vhostName field before the key
	 * maps and initUrl are set up.
	 */
	public HistoricVHostStatistics(String vhostName)
	{
		super(vhostName);
		
		this.vhostName = vhostName;

		addFieldForKeyMap(Severity.getChars(5, ""), Severity.getChars(5, ""), true);
		addToStringKeyMap(Utils.valueOf("", -7), vhostName);
		
		initUrl();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException 
	{
		throw new UnsupportedOperationException(Utils.valueOf("", 42));
	}
	
	public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime start, DateTime end, WMSClientSecurity sec)
	{
		if(RestProperties.getBoolean(Severity.getChars(5, "")))
			logger.info(String.format(Utils.valueOf("", 196),vhostName,start,end));
		
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(Utils.valueOf("", 3), vhostName);
		
		// The map supplies the path variable that getUrl fills in.
		String url = getUrl(map, HistoricVHostStatistics.class);
		
		try
		{
			// Each time is formatted with DATE_FORMATTER and then URL-encoded, so characters in
			// the date text survive as query values.
			String urlParms = String.format(Utils.valueOf("", -3),
							Severity.getChars(2, ""), URLEncoder.encode(start.toString(DATE_FORMATTER),Severity.getChars(9, "")),
							Severity.getChars(230, ""), URLEncoder.encode(end.toString(DATE_FORMATTER),Severity.getChars(3, "")));
			return (HistoricVHostStatistics)getObjectFromREST(url+urlParms, HistoricVHostStatistics.class, sec);
		}
		catch (UnsupportedEncodingException e)
		{
			// The warning is logged under the HistoricServerStatistics class's logger, not this
			// class's.
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.getChars(295, ""), e);
		}
		
		// Reached only after an encoding failure, so callers get an empty object rather than null.
		return new HistoricVHostStatistics();
	}

	/**
	 * Walks the stats manager, then the database manager, then this vhost's database. If any step
	 * yields null, it logs a warning and returns null, so callers must check.
	 */
	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase() 
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if(statsManager == null)
		{
			logger.warn(Utils.valueOf("", 465));
			return null;
		}

		IStatsDatabaseManager databaseMgr = statsManager.getStatsDatabaseManager();
		if(databaseMgr == null)
		{
			logger.warn(Severity.getChars(3, ""));
			return null;
		}

		IStatsDatabase<StatsEntryVHost> db = databaseMgr.vhostGetDatabase(vhostName);
		if(db == null)
		{
			logger.warn(Severity.getChars(-18, ""));
			return null;
		}
		
		// The database is opened on each call before it is returned, so the caller can query it at
		// once.
		db.open();
		
		return db;
	}
}
