package com.lanteza.wms.stats.entry;

import org.joda.time.DateTime;

/**
 * One row of stats: its time and its fields, as the stats database stores them.
 */
public class StatsEntry
{
	protected DateTime dateTime = null;
	protected int[] data = null;

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] data)
	{
		this.data = data;
	}

	public int getFieldCount()
	{
		return data == null ? 0 : data.length;
	}
}
