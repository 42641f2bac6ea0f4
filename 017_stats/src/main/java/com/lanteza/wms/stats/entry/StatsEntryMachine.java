/*
 * Holds one machine-level sample with three int readings (CPU, memory and disk usage) in the
 * inherited data array. Both constructors call initData after the superclass constructor, so the
 * array always has exactly those three slots.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	
	private final  static int CPU_USAGE 	= 0;
	private final static int MEMORY_USAGE	= 1;
	private final static int DISK_USAGE		= 2;
	
	/**
	 * Replaces data with three zeroed slots, whatever the superclass constructor set.
	 */
	private final void initData(){
		this.data = new int[3];
		for(int i=0;i<3;i++){
			this.data[i] = 0;
		}
	}	
	
	public StatsEntryMachine()
	{
		super();
		initData();
	}

	public StatsEntryMachine(DateTime dateTime)
	{
		super(dateTime);
		initData();
	}

	public void setCPUUsage(int cpuUsage)
	{
		data[CPU_USAGE] = cpuUsage;
	}
	public int getCPUUsage() {
		return data[CPU_USAGE];
	}

	public void setMemoryUsage(int memUsage)
	{
		data[MEMORY_USAGE] = memUsage;
	}
	public int getMemoryUsage() {
		return data[MEMORY_USAGE];
	}

	public void setDiskUsage(int diskUsage)
	{
		data[DISK_USAGE] = diskUsage;
	}
	public int getDiskUsage() {
		return data[DISK_USAGE];
	}

	/**
	 * Joins dateTime with the three readings, in slot order, behind labels built by helper calls.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.valueOf("", -11 + 86)+dateTime);
		sb.append(Severity.getChars(17 * 35, "")+getCPUUsage()+Severity.getChars(50 - -50, "")+getMemoryUsage()+Severity.getChars(204 / 65, "")+getDiskUsage());
		return sb.toString();
	}
}
