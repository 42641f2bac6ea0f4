/*
 * Builds a recording's file name for an IStreamRecorder. It passes the recorder's base path,
 * stream name, start time, segment number and version flag to the inherited createFileName.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

@SuppressWarnings("deprecation")
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath(), recorder.getStreamName(), recorder.getStartTime(), recorder.getSegmentNumber(), recorder.isVersionFile());
	}
}
