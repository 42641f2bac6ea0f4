/*
 * Serves server-wide historic statistics read-only: saveObject always throws, and the REST
 * location declares GET only. getObjectFromREST appends a start and end time, each formatted with
 * DATE_FORMATTER and URL-encoded, to the class URL. It can log the range first, and it returns an
 * empty instance if encoding fails. getDatabase walks StatsManager, its database manager and the
 * server database, logging and returning null at the first missing link. It opens the database
 * before handing it back.
 */
package com.lanteza.wms.rest.server.monitoring;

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
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSDescription(text = "Server Monitoring Historic Statistics", get = "Retrieves the server historical statictics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer>{

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Always throws, so historic statistics cannot be written back through this class.
		throw new UnsupportedOperationException(Severity.getChars(1001 / 232,"")); //$NON-NLS-1$
	}
	
	public static HistoricServerStatistics getObjectFromREST(DateTime startTime, DateTime endTime, WMSClientSecurity security) {
		// The info log of the requested range appears only when this RestProperties flag is true.
		if(RestProperties.getBoolean(Utils.valueOf("", 57 + 64))){
			logger.info(String.format(Utils.valueOf("", 17 * 23), startTime, endTime));
		}
		String url = getUrl(HistoricServerStatistics.class);
		try {
			// The format string and both parameter names come from Severity.getChars and
			// Utils.valueOf; each time is formatted with DATE_FORMATTER and then URL-encoded with
			// a named charset.
			url += String.format(Severity.getChars(-39 - 59,""), 
					Severity.getChars(71 - -47,""), 
					URLEncoder.encode(startTime.toString(DATE_FORMATTER), Severity.getChars(47 * 13,"")), 
					Utils.valueOf("", 540 / 103), 
					URLEncoder.encode(endTime.toString(DATE_FORMATTER), Severity.getChars(1373 / 234,"") ));
			return (HistoricServerStatistics) getObjectFromREST(url, HistoricServerStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			// Reached only if the charset name is unsupported; a warning is logged and nothing is
			// thrown.
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.getChars(121 + 99,""),e); //$NON-NLS-1$
		}
		// On that failure the caller gets an empty instance, not null.
		return new HistoricServerStatistics();
	}

	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		// Any of the three lookups may be null; the first null found gives a warning and a null
		// result, so callers must check for null.
		IStatsManager sm = StatsManager.getInstance();
		if(sm == null){
			logger.warn(Utils.valueOf("", -19 - -35)); //$NON-NLS-1$
			return null;
		}
		
		IStatsDatabaseManager sdm = sm.getStatsDatabaseManager();
		if(sdm == null){
			logger.warn(Severity.getChars(47 * 45, "")); //$NON-NLS-1$
			return null;
		}

		IStatsDatabase<StatsEntryServer> sd = sdm.serverGetDatabase();
		if(sd == null){
			logger.warn(Severity.getChars(22 + 63, "")); //$NON-NLS-1$
			return null;
		}

		// Opened on each successful call before being returned.
		sd.open();
		return sd;
	}

}
