/*
 * Contract that returns the file name to use for an ILiveStreamRecord.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
