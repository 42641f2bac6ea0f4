/*
 * Serves a GET request for a virtual host's live statistics and also lets a client fetch them over
 * REST. On the server, loadObject reads the vhost name from the request and looks the host up. It
 * then fills the connection map from connection counters 0 to 7, sums the same counters into
 * totalConnections, and reads uptime and byte totals. Only fields marked with JsonProperty are
 * written to JSON. Saving is refused, and exists always reports true.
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

/**
 * With auto-detection off, Jackson serializes only the annotated fields, so getters and setters
 * add nothing to the JSON output.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(
	text="VHost Current Statistics",
	get = "Retrieves the current VHost statistics"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current",
	restVerbs="GET",
	xmlFilename=""
)
public class CurrentVHostStatistics extends ConfigBase
{
	/**
	 * Set by the one-argument constructor or by loadObject from the request. It is left out of
	 * JSON but still shown by toString.
	 */
	@JsonIgnore
	protected String vhostName;
	
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;

	/**
	 * Starts as an empty map so loadObject can put into it directly. A repeated load overwrites
	 * the same keys instead of adding new ones.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

	/**
	 * Registers one field/key pair without the extra flag that the one-argument constructor
	 * passes.
	 */
	public CurrentVHostStatistics()
	{
		super();
		addFieldForKeyMap(Utils.valueOf("", 1755), Utils.valueOf("", 1755));
	}
	
	/**
	 * Client-side constructor; initUrl runs only after vhostName and both key-map entries are in
	 * place.
	 */
	public CurrentVHostStatistics(String vhostName)
	{
		super();
		
		this.vhostName = vhostName;

		addFieldForKeyMap(Utils.valueOf("", 166), Utils.valueOf("", 166), true);
		addToStringKeyMap(Severity.getChars(855, ""), vhostName);
		
		initUrl();
	}
	
	/**
	 * After the base setup, a value from the incoming request is copied into the toString key map.
	 */
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.valueOf("", 1599));
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException 
	{
		throw new UnsupportedOperationException(Utils.valueOf("", 101));
	}

	/**
	 * A missing vhost is not caught here; it shows up later as loadObject returning false.
	 */
	@Override
	protected boolean exists() 
	{
		return true;
	}

	/**
	 * Returns false when no vhost has the requested name; otherwise it fills every statistic field
	 * and returns true.
	 */
	@Override
	public boolean loadObject() 
	{
		vhostName = this.getStringVariable(Severity.getChars(6, ""));

		if(RestProperties.getBoolean(Utils.valueOf("", 2703)))
		{
			logger.info(Utils.valueOf("", 3477)+vhostName);
		}

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		
		// On a fresh instance every statistic stays null, and the map stays empty.
		if(vhost == null)
			return false;

		// Each counter index is paired with a fixed label, so changing an index or a label changes
		// what clients see under that key.
		connectionCount.put(Severity.getChars(109, ""), vhost.getConnectionCounter(2).getCurrent());
		connectionCount.put(Severity.getChars(507, ""), vhost.getConnectionCounter(7).getCurrent());
		connectionCount.put(Severity.getChars(107, ""), vhost.getConnectionCounter(6).getCurrent());
		connectionCount.put(Severity.getChars(1845, ""), vhost.getConnectionCounter(4).getCurrent());
		connectionCount.put(Utils.valueOf("", 4), vhost.getConnectionCounter(3).getCurrent());
		connectionCount.put(Severity.getChars(111, ""), vhost.getConnectionCounter(5).getCurrent());
		connectionCount.put(Severity.getChars(81, ""), vhost.getConnectionCounter(0).getCurrent());
		connectionCount.put(Utils.valueOf("", -104), vhost.getConnectionCounter(1).getCurrent());

		// sum over all eight connection counters
		totalConnections = (long)0;
		// The counters are read a second time here, so a counter that changes between reads can
		// make the total differ from the sum of the map values. For example, counters
		// 3,0,1,0,0,0,2,0 give a total of 6.
		for(int i = 0; i < 8; i++)
		{
			totalConnections += vhost.getConnectionCounter(i).getCurrent();
		}

		uptime = (long)vhost.getTimeRunningSeconds();

		// Both byte totals come from the vhost's IO performance counter, fetched once for each
		// value.
		bytesIn = vhost.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = vhost.getIoPerformanceCounter().getMessagesOutBytes();

		if(RestProperties.getBoolean(Utils.valueOf("", 2)))
		{
			logger.info(Utils.valueOf("", 38) + toString());
		}
		
		return true;
	}
	
	/**
	 * Builds this resource's URL for the given vhost and has the base class fetch and deserialize
	 * it.
	 */
	public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity sec)
	{
		return (CurrentVHostStatistics)getObjectFromREST(getUrl(Utils.valueOf("", 119),vhostName,CurrentVHostStatistics.class), CurrentVHostStatistics.class, sec);
	}
	
	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public Long getUptime()
	{
		return uptime;
	}

	public Long getBytesIn() 
	{
		return bytesIn;
	}

	public Long getBytesOut() 
	{
		return bytesOut;
	}

	/**
	 * Returns the live map, so changes made by the caller alter this object.
	 */
	public Map<String,Long> getConnectionCount() 
	{
		return connectionCount;
	}

	public Long getTotalConnections() 
	{
		return totalConnections;
	}
	
	public void setTotalConnections(Long totalConnections) 
	{
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn) 
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) 
	{
		this.bytesOut = bytesOut;
	}
	
	public void setConnectionCount(Map<String,Long> connectionCount) 
	{
		this.connectionCount = connectionCount;
	}

	/**
	 * The connection map is printed in HashMap order, which is not fixed.
	 */
	@Override
	public String toString()
	{
		return Utils.valueOf("", -16)+vhostName
				+Severity.getChars(4, "")+uptime
				+Utils.valueOf("", 4)+bytesIn
				+Utils.valueOf("", 4)+bytesOut
				+Severity.getChars(-24, "")+totalConnections
				+Utils.valueOf("", 34)+connectionCount
				+ "";
	}
}
