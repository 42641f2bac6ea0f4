/*
 * Holds one application's stats sample: its vhost and application name, plus ten int readings kept
 * in the inherited data array. Each getter and setter pair reads or writes one fixed slot of that
 * array, chosen by the constants below. The bandwidth slots hold bits per second, and the other
 * eight hold connection counts for the named protocols. The JsonAutoDetect setting turns off
 * Jackson's automatic detection for this class, so these getters are not picked up by their names.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry
{
	protected String vhost = null;
	protected String applicationName = null;
	
	/**
	 * These values fix the slot layout of data. Changing one moves that reading to a different
	 * place in the array, and each must stay below the array length of 10.
	 */
	private final static int BANDWIDTH_IN				= 0;
	private final static int BANDWIDTH_OUT				= 1;
	private final static int RTMP_CONNECTION_COUNT		= 2;
	private final static int RTSP_CONNECTION_COUNT		= 3;
	private final static int SAN_JOSE_CONNECTION_COUNT	= 4;
	private final static int CUPERTINO_CONNECTION_COUNT	= 5;
	private final static int SMOOTH_CONNECTION_COUNT	= 6;
	private final static int WEBRTC_CONNECTION_COUNT	= 7;
	private final static int WEBM_CONNECTION_COUNT		= 8;
	private final static int MPEGDASH_CONNECTION_COUNT  = 9;
	
	/**
	 * Sizes data to hold exactly the ten slots, indices 0 to 9, with every slot starting at 0.
	 */
	public StatsEntryApplication()
	{
		data = new int[10];
		for(int i=0;i<10;i++)
		{
			data[i] = 0;
		}
	}
	
	public void setVHost(String vhost){
		this.vhost = vhost;
	}

	public String getVHost(){
		return this.vhost;
	}	

	public void setApplicationName(String applicationName){
		this.applicationName = applicationName;
	}

	public String getApplicationName(){
		return this.applicationName;
	}	

	public void setRTMPConnectionCount(int connectionCount)
	{
		data[RTMP_CONNECTION_COUNT] = connectionCount;
	}
	public int getRTMPConnectionCount()
	{
		return data[RTMP_CONNECTION_COUNT];
	}

	public void setRTSPConnectionCount(int connectionCount)
	{
		data[RTSP_CONNECTION_COUNT] = connectionCount;
	}
	public int getRTSPConnectionCount()
	{
		return data[RTSP_CONNECTION_COUNT];
	}

	public void setSanJoseConnectionCount(int connectionCount)
	{
		data[SAN_JOSE_CONNECTION_COUNT] = connectionCount;
	}
	public int getSanJoseConnectionCount() 
	{
		return data[SAN_JOSE_CONNECTION_COUNT];
	}

	public void setCupertinoConnectionCount(int connectionCount)
	{
		data[CUPERTINO_CONNECTION_COUNT] = connectionCount;
	}
	public int getCupertinoConnectionCount() 
	{
		return data[CUPERTINO_CONNECTION_COUNT];
	}

	public void setSmoothConnectionCount(int connectionCount)
	{
		data[SMOOTH_CONNECTION_COUNT] = connectionCount;
	}
	public int getSmoothConnectionCount() 
	{
		return data[SMOOTH_CONNECTION_COUNT];
	}
	
	public void setWebRTCConnectionCount(int connectionCount)
	{
		data[WEBRTC_CONNECTION_COUNT] = connectionCount;
	}
	public int getWebRTCConnectionCount() 
	{
		return data[WEBRTC_CONNECTION_COUNT];
	}
	
	public void setWebMConnectionCount(int connectionCount)
	{
		data[WEBM_CONNECTION_COUNT] = connectionCount;
	}
	public int getWebMConnectionCount() 
	{
		return data[WEBM_CONNECTION_COUNT];
	}
	
	public void setMPEGDashConnectionCount(int connectionCount)
	{
		data[MPEGDASH_CONNECTION_COUNT] = connectionCount;
	}
	/**
	 * Reads the MPEGDASH slot, index 9; its name differs from the setter's.
	 */
	public int getMPEGDashCConnectionCount() 
	{
		return data[MPEGDASH_CONNECTION_COUNT];
	}
	

	public void setBandwidthIn(int bitsPerSecond)
	{
		data[BANDWIDTH_IN] = bitsPerSecond;
	}
	public int getBandwidthIn() {
		return data[BANDWIDTH_IN];
	}

	public void setBandwidthOut(int bitsPerSecond)
	{
		data[BANDWIDTH_OUT] = bitsPerSecond;
	}
	public int getBandwidthOut() {
		return data[BANDWIDTH_OUT];
	}
	
	/**
	 * Joins the inherited dateTime with every reading, each placed after a label string built by a
	 * helper call, in slot order except that the bandwidth pair comes first.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.valueOf("", 390 / 60)+dateTime);
		sb.append(Utils.valueOf("", 37 * 59)+getBandwidthIn()+Utils.valueOf("", 226 / 59)+getBandwidthOut());
		sb.append(Utils.valueOf("", 27 * 61)+getRTMPConnectionCount()+Utils.valueOf("", 842 / 222)+getRTSPConnectionCount());
		sb.append(Utils.valueOf("", 890 / 166)+getSanJoseConnectionCount()+Utils.valueOf("", 48 + 102)+getCupertinoConnectionCount());
		sb.append(Utils.valueOf("", -49 - -61)+getSmoothConnectionCount()+Severity.getChars(29 * 37, "")+getWebRTCConnectionCount());
		sb.append(Utils.valueOf("", 19 * 63)+getWebMConnectionCount()+Utils.valueOf("", -12 - -30)+getMPEGDashCConnectionCount());
		return sb.toString();
	}	

}
