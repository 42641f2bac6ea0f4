/*
 * Turns the record's base path into a File, passes it to FileUtils.versionFile, and returns that
 * File's absolute path. Because a File's path does not change, the result is the base path made
 * absolute.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> logClass = LiveStreamRecordSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return createFileName(liveStreamRecord.getBaseFilePath());
	}

    protected String createFileName(String baseFilePath)
    {
        String result = null;
        Object fileExt = null;

        try
        {
            File file = new File(baseFilePath);
            FileUtils.versionFile(file);
            result = file.getAbsolutePath();
        }
        catch (Exception e)
        {
            // Any failure is logged and null is returned instead of a path.
            WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 5 * 59), e);
        }

        return result;
    }

}
