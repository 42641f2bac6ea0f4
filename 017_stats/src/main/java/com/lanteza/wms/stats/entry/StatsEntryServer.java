/*
 * Holds one server-level sample with four int readings in the inherited data array: bandwidth in
 * and out, connection count and heap memory. Both constructors call initData after the superclass
 * constructor, so the array always has four slots. Jackson's automatic detection is turned off for
 * this class, so its getters are not picked up by their names.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry
{
	
	/**
	 * Replaces data with four zeroed slots, one for each index constant below.
	 */
	private final void initData(){
		this.data = new int[4];
		for(int i=0;i<4;i++){
			this.data[i] = 0;
		}
	}
	public StatsEntryServer()
	{
		super();
		initData();
	}
	
	public StatsEntryServer(DateTime dateTime){
		super(dateTime);
		initData();
	}
	
	/**
	 * The constants are declared out of order: connection count uses slot 2 and heap memory slot
	 * 3, so the layout follows these values, not the order of the lines.
	 */
	private final  static int BANDWIDTH_IN 		= 0;
	private final static int BANDWIDTH_OUT		= 1;
	private final static int HEAP_MEMORY 		= 3;
	private final static int CONNECTION_COUNT 	= 2;	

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

	public void setHeapMemory(int heapMem)
	{
		data[HEAP_MEMORY] = heapMem;
	}
	public int getHeapMemory() {
		return data[HEAP_MEMORY];
	}

	public void setConnectionCount(int connectionCount)
	{
		data[CONNECTION_COUNT] = connectionCount;
	}
	public int getConnectionCount() {
		return data[CONNECTION_COUNT];
	}

	/**
	 * Joins dateTime with both bandwidth values, then the heap memory and connection count, behind
	 * labels built by helper calls.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.valueOf("", -57 - 17)+dateTime);
		sb.append(Severity.getChars(3 * 5, "")+getBandwidthIn()+Utils.valueOf("", 164 / 46)+getBandwidthOut());
		sb.append(Utils.valueOf("", 29 - 13)+getHeapMemory()+Severity.getChars(7 * 7, "")+getConnectionCount());
		return sb.toString();
	}

}
