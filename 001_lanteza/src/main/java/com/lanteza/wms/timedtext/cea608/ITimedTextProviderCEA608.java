/*
 * Gives one language's CEA-608 data between start and end times.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime);
}
