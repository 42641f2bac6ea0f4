/*
 * Reports live statistics for one application through a GET-only REST resource: uptime, byte
 * totals and rates, per-type connection counts and their sum. loadObject resolves the vhost and
 * application names from variables and looks up the vhost. It reads counters only when the
 * application is loaded. A missing or unloaded application produces all-zero values rather than a
 * failure, while an unknown vhost makes the load return false. Saving always throws. The static
 * getObjectFromREST fetches the same data from a REST endpoint, and toString joins every metric
 * for the log lines loadObject may write.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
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
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "CurrentApplicationStatistics")
@WMSDescription(text = "Application Current Statistics", get = "Retrieves the current Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase {

	/**
	 * Kept out of JSON. The two-argument constructor and loadObject fill it.
	 */
	@JsonIgnore
	private String applicationName;

	@JsonProperty(value = "uptime")
	@XStreamAlias(value = "Uptime")
	protected Long uptime;

	@JsonProperty(value = "bytesIn")
	@XStreamAlias(value = "BytesIn")
	protected Long bytesIn;

	@JsonProperty(value = "bytesOut")
	@XStreamAlias(value = "BytesOut")
	protected Long bytesOut;

	/**
	 * Rates are primitive longs, so they default to 0 and never serialize as null. The boxed
	 * totals stay null until loadObject runs.
	 */
	@JsonProperty(value = "bytesInRate")
	@XStreamAlias(value = "BytesInRate")
	protected long bytesInRate;

	@JsonProperty(value = "bytesOutRate")
	@XStreamAlias(value = "BytesOutRate")
	protected long bytesOutRate;	

	@JsonProperty(value = "totalConnections")
	@XStreamAlias(value = "TotalConnections")
	protected Long totalConnections;

	/**
	 * loadObject puts eight keyed counts into this map, one for each connection counter index from
	 * 0 to 7, or zeros when the application is not loaded.
	 */
	@JsonProperty(value = "connectionCount")
	@XStreamAlias(value = "ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	/**
	 * Deserialization constructor: registers two key-map fields, each with the same string as key
	 * and value and with the flag true.
	 */
	public CurrentApplicationStatistics() {
		super();
		String key = Severity.getChars(809 / 168, "");
		addFieldForKeyMap(key, key, true);
		String key1 = Severity.getChars(354 / 72, "");
		addFieldForKeyMap(key1, key1, true);
	}

	/**
	 * Registers the two key-map fields and records the vhost and application names in the toString
	 * key map. initUrl runs only after all of these are filled.
	 */
	public CurrentApplicationStatistics(String vhostName, String applicationName) {
		super(vhostName, applicationName);
		this.vhostName = vhostName;
		this.applicationName = applicationName;
		String key = Utils.valueOf("", -37 - -28);
		addFieldForKeyMap(key, key, true);
		addToStringKeyMap(Utils.valueOf("", -12 - -14), vhostName);
		String key2 = Utils.valueOf("", 1567 / 243);
		addFieldForKeyMap(key2, key2, true);
		addToStringKeyMap(Utils.valueOf("", -37 - 36), applicationName);

		this.initUrl();
	}

	/**
	 * The resource only supports GET, so any save attempt throws instead of returning a response.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		throw new UnsupportedOperationException(Severity.getChars(1007 / 200, ""));
	}

	@Override
	public boolean loadObject() {
		// Names come from variables and replace whatever the constructor stored.
		vhostName = getStringVariable(Utils.valueOf("", -11 - -32));
		applicationName = getStringVariable(Utils.valueOf("", -56 + 88));
		// A boolean rest property controls this log line and the one written after loading.
		if (RestProperties.getBoolean(Severity.getChars(-7 - -10, "")))
			logger.info(Severity.getChars(47 + 120, "") + vhostName + Severity.getChars(53 * 17, "") + applicationName);

		// An unknown vhost is the only case that returns false.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return false;
		
		// app stays null unless the vhost reports the application as loaded, so an unloaded
		// application takes the zero branch below.
		IApplication app = null;
		if
		(vhost.isApplicationLoaded(applicationName))
			app = vhost.getApplication(applicationName);

		// No running application: every metric, the map included, is set to zero so the response
		// holds numbers instead of nulls.
		if (app == null) {
			this.connectionCount.put(Utils.valueOf("", 117 + 102), Long.valueOf(0L));
			this.connectionCount.put(Utils.valueOf("", 23 * 5), Long.valueOf(0L));
			this.connectionCount.put(Utils.valueOf("", -23 - 16), Long.valueOf(0L));
			this.connectionCount.put(Severity.getChars(26 + 56, ""), Long.valueOf(0L));
			this.connectionCount.put(Severity.getChars(-73 + 74, ""), Long.valueOf(0L));
			this.connectionCount.put(Utils.valueOf("", -34 - 30), Long.valueOf(0L));
			this.connectionCount.put(Severity.getChars(7 * 63, ""), Long.valueOf(0L));
			this.connectionCount.put(Severity.getChars(13 * 37, ""), Long.valueOf(0L));
			this.totalConnections = Long.valueOf(0L);
			this.uptime = Long.valueOf(0);
			this.bytesIn = Long.valueOf(0L);
			this.bytesOut = Long.valueOf(0L);
			this.bytesInRate = 0;
			this.bytesOutRate = 0;
		} else
		{

			// Each key takes the current value of one connection counter, covering indices 0 to 7
			// exactly once, in a different sequence from the index numbering.
			this.connectionCount.put(Severity.getChars(929 / 221, ""),
					Long.valueOf(app.getConnectionCounter(2).getCurrent()));
			this.connectionCount.put(Severity.getChars(40 + 51, ""),
					Long.valueOf(app.getConnectionCounter(7).getCurrent()));
			this.connectionCount.put(Severity.getChars(577 / 171, ""),
					Long.valueOf(app.getConnectionCounter(6).getCurrent()));
			this.connectionCount.put(Severity.getChars(1025 / 164, ""),
					Long.valueOf(app.getConnectionCounter(4).getCurrent()));
			this.connectionCount.put(Severity.getChars(53 + 64, ""),
					Long.valueOf(app.getConnectionCounter(3).getCurrent()));
			this.connectionCount.put(Utils.valueOf("", 62 - -58),
					Long.valueOf(app.getConnectionCounter(5).getCurrent()));
			this.connectionCount.put(Utils.valueOf("", 950 / 191),
					Long.valueOf(app.getConnectionCounter(0).getCurrent()));
			this.connectionCount.put(Severity.getChars(5 * 55, ""),
					Long.valueOf(app.getConnectionCounter(1).getCurrent()));

			// Starting from 0L matters because += unboxes totalConnections, which would throw on
			// null. The loop reads the eight counters again instead of summing the map. For
			// example, current values 3, 0, 2, 0, 0, 1, 0, 0 give 6.
			this.totalConnections = Long.valueOf(0L);
			for (int i = 0; i < 8; i++) {
				this.totalConnections += Long.valueOf(app.getConnectionCounter(i).getCurrent());
			}

			// The (long) casts drop any fractional part, so a rate of 1234.9 is stored as 1234.
			this.uptime = (long) app.getTimeRunningSeconds();
			this.bytesIn = app.getIoPerformanceCounter().getMessagesInBytes();
			this.bytesOut = app.getIoPerformanceCounter().getMessagesOutBytes();
			this.bytesInRate = (long)app.getIoPerformanceCounter().getMessagesInBytesRate();
			this.bytesOutRate = (long)app.getIoPerformanceCounter().getMessagesOutBytesRate();
			
		}
		// This log line adds the full toString output after the names.
		if (RestProperties.getBoolean(Utils.valueOf("", 89 + 70))) {
			logger.info(Utils.valueOf("", 13 * 41) + vhostName + Utils.valueOf("", 2 + 25) + applicationName
					+ Severity.getChars(62 - -20, "") + toString());
		}
		return true;
	}

	/**
	 * Places the vhost and application names under two variable keys, builds the URL with getUrl,
	 * and casts the fetched object.
	 */
	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String appName, WMSClientSecurity dataConfigLogin) {
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Severity.getChars(1214 / 197, ""), vhostName);
		variables.put(Utils.valueOf("", 717 / 151), appName);

		return (CurrentApplicationStatistics) ConfigBase.getObjectFromREST(getUrl(variables, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, dataConfigLogin);
	}

	public Long getUptime() {
		return uptime;
	}

	public Long getBytesIn() {
		return bytesIn;
	}

	public Long getBytesOut() {
		return bytesOut;
	}

	public Long getTotalConnections() {
		return totalConnections;
	}

	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}

	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String, Long> connections) {
		this.connectionCount = connections;
	}

	public long getBytesInRate() {
		return bytesInRate;
	}

	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate) {
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate) {
		this.bytesOutRate = bytesOutRate;
	}

	/**
	 * Joins labelled values of every metric in a fixed sequence. Boxed fields print as null before
	 * loading, and the map prints through HashMap.toString, whose entry order is not fixed.
	 */
	@Override
	public String toString() {
		return Severity.getChars(19 * 9, "") + this.uptime + Severity.getChars(25 - 30, "") + this.bytesIn + Utils.valueOf("", 324 / 106)
				+ this.bytesOut + Utils.valueOf("", 23 * 23) + this.bytesInRate + Utils.valueOf("", 116 + 44) + this.bytesOutRate + Utils.valueOf("", 51 * 17) + this.totalConnections
				+ Severity.getChars(125 + 116, "") + this.connectionCount + "";
	}
}
