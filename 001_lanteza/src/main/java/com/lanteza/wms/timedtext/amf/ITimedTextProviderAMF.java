/*
 * Gives a language's AMF timed text: its rendition, and the entries between start and end times.
 */
package com.lanteza.wms.timedtext.amf;


public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language);

	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime);

}
