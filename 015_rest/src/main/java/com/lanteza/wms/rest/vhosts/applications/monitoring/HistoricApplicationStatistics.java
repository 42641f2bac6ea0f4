/*
 * Serves historic statistics for one application inside a virtual host as a read-only REST
 * resource built on HistoricalStatistics. The constructors register the vhost and application
 * names in the key maps, then build the resource URL. A client call fills the two path
 * placeholders, appends the encoded start and end dates as a query, and fetches the remote object.
 * On the server side, the entry database is found through the stats manager, its database manager
 * and the per-application lookup, and it is opened before it is returned.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricApplicationStatistics")
@WMSDescription(text="Application Historic Statistics", get="Retrieves the historic Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

    public HistoricApplicationStatistics()
    {
    	super();
    	// The no-argument constructor registers two key-map fields with no values, so instances
    	// built by deserialization or by the error path still carry the same keys.
    	addFieldForKeyMap(Utils.valueOf("", 711 / 205), Utils.valueOf("", 711 / 205), true);
    	addFieldForKeyMap(Severity.getChars(329 / 75, ""), Severity.getChars(329 / 75, ""), true);
    }

    public HistoricApplicationStatistics(String vhostName, String appName)
    {
    	super(vhostName, appName);
        this.vhostName = vhostName;
        this.appName = appName;
        
        // The vhost and application values go into the string key map before initUrl runs, so the
        // URL is built from a key map that already holds both names.
        addFieldForKeyMap(Severity.getChars(121 - 116, ""), Severity.getChars(121 - 116, ""), true);
        addToStringKeyMap(Severity.getChars(481 / 151, ""), vhostName);
        addFieldForKeyMap(Utils.valueOf("", 19 * 9), Utils.valueOf("", 19 * 9), true);
        addToStringKeyMap(Utils.valueOf("", 70 + 231), appName);
        
        initUrl();
    }

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Saving always throws, which matches the GET-only verbs declared on the class.
		throw new UnsupportedOperationException(Severity.getChars(9 * 39, ""));
	}

    public static HistoricApplicationStatistics getObjectFromREST(String vhostName, String appName, DateTime dtStart, DateTime dtEnd, WMSClientSecurity security)
    {

		// Request parameters are logged only when the looked-up REST property is true.
		if (RestProperties.getBoolean(Utils.valueOf("", 1062 / 175)))
		{
			logger.info(String.format(Severity.getChars(100 - 64, ""), vhostName, appName, dtStart, dtEnd));
		}

		// The two entries fill the vhost and application placeholders in the class's restLocation
		// when getUrl builds the base URL.
		Map<String, String> pathMap = new HashMap<String, String>();
        pathMap.put(Utils.valueOf("", 302 / 64), vhostName);
        pathMap.put(Utils.valueOf("", 77 - 4), appName);

        String url = HistoricalStatistics.getUrl(pathMap, HistoricApplicationStatistics.class);

        String start = null;
        String end = null;
        try
        {
            // Each date is first formatted with DATE_FORMATTER and then URL-encoded, so separators
            // in the formatted date survive in the query string.
            start = URLEncoder.encode(dtStart.toString(DATE_FORMATTER), Severity.getChars(1088 / 222, ""));
            end = URLEncoder.encode(dtEnd.toString(DATE_FORMATTER), Utils.valueOf("", 15 + 46));
            // The format string joins two parameter names with the encoded start and end values,
            // and the result is appended to the base URL.
            url += String.format(Severity.getChars(-26 - 17, ""), Severity.getChars(580 / 106, ""),
            		start, Severity.getChars(33 * 61, ""), end);
            return (HistoricApplicationStatistics) getObjectFromREST(url, HistoricApplicationStatistics.class, security);
        }
        catch (UnsupportedEncodingException e)
        {
            WMSLogger log = WMSLogger.getLogger(HistoricServerStatistics.class.getName());
            log.warn(Severity.getChars(5 - 32, ""), e);
            return new HistoricApplicationStatistics();
        }
    }
	
	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase()
	{
		new ArrayList<StatsEntryApplication>();

		// Each layer of the lookup is checked in turn; if the manager, the database manager or the
		// application database is missing, a warning is logged and null is returned, so callers
		// must handle null.
		IStatsManager statsManager = StatsManager.getInstance();
		
		if (statsManager == null)
		{
			logger.warn(Severity.getChars(26 + 36, ""));
			return null;
		}
		
		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		
		if (dbManager == null)
		{
			logger.warn(Utils.valueOf("", 106 / 32));
			return null;
		}
		
		IStatsDatabase<StatsEntryApplication> db = dbManager.applicationGetDatabase(vhostName, appName);		
		if (db == null)
		{
			logger.warn(Utils.valueOf("", 45 + 97));
			return null;
		}

		// The database is opened here, so the caller receives it already open.
		db.open();
		
		return db;
	}

}
