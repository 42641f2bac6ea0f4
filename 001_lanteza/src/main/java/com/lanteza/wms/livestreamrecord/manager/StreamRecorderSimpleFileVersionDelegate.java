/*
 * Builds a recording's file name for an IStreamRecorder from the recorder's base file path alone,
 * using the inherited single-argument createFileName.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

@SuppressWarnings("deprecation")
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath());
	}
}
