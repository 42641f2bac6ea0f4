/*
 * Holds a duration and a start time; toString prints startTime before duration, the reverse of the
 * constructor's argument order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{

	public long duration = 0;
	public long startTime = 0;

	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString()
	{
		return String.format(Base64.split(869 / 159, ""), startTime, duration);
	}

}
