/*
 * Holds one virtual host's stats sample: the vhost name plus three int readings in the inherited
 * data array. The readings are bandwidth in and out, in bits per second, and a connection count.
 * Jackson's automatic detection is turned off for this class.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry
{
	protected String vhost = null;
	
	/**
	 * Unlike the other entry types, there is only this no-argument constructor, and it sets up
	 * data itself as three zeroed slots.
	 */
	public StatsEntryVHost()
	{
		this.data = new int[3];
		for(int i=0;i<3;i++){
			this.data[i] = 0;
		}
	}
	
	/**
	 * The slot indices into data; each must stay below the array length of 3.
	 */
	private final static int BANDWIDTH_IN 		= 0;
	private final static int BANDWIDTH_OUT 		= 1;
	private final static int CONNECTION_COUNT	= 2;
	
	public void setVHost(String vhost){
		this.vhost = vhost;
	}

	public String getVHost(){
		return this.vhost;
	}	

	/**
	 * Named with a capital W, unlike the matching getter, so callers must use this exact name.
	 */
	public void setBandWidthIn(int bitsPerSecond)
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
	
	public void setConnectionCount(int connectionCount)
	{
		data[CONNECTION_COUNT] = connectionCount;
	}
	public int getConnectionCount() {
		return data[CONNECTION_COUNT];
	}
	
	/**
	 * Joins dateTime with both bandwidth values and the connection count, behind labels built by
	 * helper calls.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Severity.getChars(7 * 35, "")+dateTime);
		sb.append(Severity.getChars(17 - 15, "")+getBandwidthIn()+Utils.valueOf("", 57 * 45)+getBandwidthOut());
		sb.append(Utils.valueOf("", 21 + 44)+getConnectionCount());
		return sb.toString();
	}	

}
