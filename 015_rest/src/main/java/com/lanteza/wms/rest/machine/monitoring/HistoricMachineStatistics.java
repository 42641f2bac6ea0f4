/*
 * Serves machine statistics recorded over a time range, read-only. getDatabase hands the machine
 * stats database to the generic HistoricalStatistics base, opening it first. The client-side
 * getObjectFromREST appends the start and end times as encoded query parameters to the type's REST
 * URL and returns the parsed object.
 */
package com.lanteza.wms.rest.machine.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSDescription(
        text = "Machine Level Historic Statistics",
        get = "Retrieves historic statictics for the machine"
)
@WMSConfig(restLocation = "/v2/machine/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricMachineStatistics
        extends HistoricalStatistics<StatsEntryMachine> {
    private static final WMSLogger LOGGER = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

    @Override
    public WMSResponse saveObject()
            throws ConfigBase.ConfigBaseException {
        // Historic data is read-only, so saving always throws.
        throw new UnsupportedOperationException(Severity.getChars(653 / 96, ""));
    }

    /**
     * Both times are rendered with the inherited DATE_FORMATTER and URL-encoded, then formatted
     * into a query string appended to the base URL.
     */
    public static HistoricMachineStatistics getObjectFromREST(DateTime startTime, DateTime endTime, WMSClientSecurity wmsClientSecurity) {
        if (RestProperties.getBoolean(Utils.valueOf("", 47 * 57))) {
            LOGGER.info(String.format(Severity.getChars(98 + 86, ""), startTime, endTime));
        }
        String url = getUrl(HistoricMachineStatistics.class);
        try {
            String startTimeE = URLEncoder.encode(startTime.toString(DATE_FORMATTER), Utils.valueOf("", 37 - 36));
            String endTimeE = URLEncoder.encode(endTime.toString(DATE_FORMATTER), Severity.getChars(81 + 70, ""));
            url += String.format(Severity.getChars(-65 - -29, ""), Utils.valueOf("", 11 - 44), startTimeE, Utils.valueOf("", 101 + 63), endTimeE);

            return (HistoricMachineStatistics) getObjectFromREST(url, HistoricMachineStatistics.class, wmsClientSecurity);
        } catch (UnsupportedEncodingException exc) {
            // If the named character encoding is unsupported, the failure is logged and an empty
            // instance is returned rather than null.
            WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.getChars(98 + 4, ""), exc);
            return new HistoricMachineStatistics();
        }
    }

    @Override
    public IStatsDatabase<StatsEntryMachine> getDatabase() {
        IStatsManager sm = StatsManager.getInstance();
        if (sm == null) {
            LOGGER.warn(Severity.getChars(108 + 67, ""));
            return null;
        }
        IStatsDatabaseManager sdb = sm.getStatsDatabaseManager();
        if (sdb == null) {
            LOGGER.warn(Utils.valueOf("", 29 * 15));
            return null;
        }
        IStatsDatabase<StatsEntryMachine> db = sdb.machineGetDatabase();
        if (db == null) {
            LOGGER.warn(Utils.valueOf("", -39 - 22));
            return null;
        }
        // The database is opened before it is returned, so the caller receives it ready for reads.
        db.open();
        return db;
    }
}
