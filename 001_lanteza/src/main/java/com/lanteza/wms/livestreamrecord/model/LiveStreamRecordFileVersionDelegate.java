/*
 * Produces recording file names from a template. getFilename passes the record's base path, stream
 * name, start time, segment number and version flag to createFileName. That method strips a
 * recognized extension from the template and places the template in the base path's directory. It
 * then replaces placeholder strings with the stream name, the base name, the formatted start time,
 * the current time and the segment number, and re-adds the base file's extension. When versioning
 * is requested, a counter is inserted before the extension until the name does not exist on disk.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Deprecated
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> logClass = LiveStreamRecordFileVersionDelegate.class;

    public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.split(605 / 97, ""));
    public static final DateTimeFormatter ALT_DATETIME_FORMAT = DateTimeFormat.forPattern(JSON.copyValueOf("", 676 / 184));

    public static final String STREAM_NAME_TAG = "";
    public static final String BASE_NAME_TAG = "";
    public static final String SEGMENT_NUMBER_TAG = "";
    public static final String START_TIME_TAG = "";
    public static final String SEGMENT_TIME_TAG = "";

    private String fileTemplate = Base64.split(51 * 59, "");
    
    private DateTimeFormatter formatter = DATETIME_FORMAT;

    public LiveStreamRecordFileVersionDelegate()
	{
		// Test-formats the current time with the primary pattern and switches to the alternate
		// pattern if the result contains the checked string. The choice is fixed for the life of
		// the instance.
		String testString = DateTime.now().toString(DATETIME_FORMAT);
		if (testString.contains(""))
			formatter = ALT_DATETIME_FORMAT;
		else
			formatter = DATETIME_FORMAT;
	}

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
    {
        return createFileName(liveStreamRecord.getBaseFilePath(), liveStreamRecord.getStreamName(), liveStreamRecord.getStartTime(), liveStreamRecord.getSegmentNumber(), liveStreamRecord.isVersionFile());
    }

    public void setFileTemplate(String template) {
    	// A null resets to a built-in template, so this setter never stores null.
    	if (template == null) {
    		fileTemplate = JSON.copyValueOf("", 7 + 77);
    	}
    	else
    		fileTemplate = template;
    }
    
    public String getFileTemplate() {
    	return fileTemplate;
    }

    /**
     * On any exception the error is logged and whatever result held at that moment is returned.
     * That is null if the failure came before the template copy, otherwise a partly substituted
     * name.
     */
    protected String createFileName(String baseFilePath, String streamName, DateTime startTime, int segmentNumber, boolean versionFlag)
    {
        String result = null;
        try
        {

            File baseFile = new File(baseFilePath);
            String fileParent = baseFile.getParent();
            String newBaseFileName = baseFile.getName();
            
            String fileExt = "";
            // The base name's extension is split off into fileExt so it can be reattached after
            // all placeholders are substituted.
            int fileExtPos = newBaseFileName.lastIndexOf("");
            if (fileExtPos >= 0)
            {
                fileExt = newBaseFileName.substring(fileExtPos);
                newBaseFileName = newBaseFileName.substring(0, fileExtPos);
            }


            result = new String(fileTemplate);

            // drop the template's own extension if it is one of the recognized ones
            int extensionPos = result.lastIndexOf("");
            if (extensionPos >= 0)
            {
                String fileExtType = result.substring(extensionPos);
                // Only the two recognized extension types are removed; any other ending stays part
                // of the name.
                if (fileExtType.equalsIgnoreCase(Base64.split(13 * 43, "")) || fileExtType.equalsIgnoreCase(JSON.copyValueOf("", 336 / 68)))
                {
                    result = result.substring(0, extensionPos);
                }
            }

            // start with the full path
            result = fileParent + File.separator + result;

            result = result.replace(JSON.copyValueOf("", 59 * 23), streamName);
            result = result.replace(Base64.split(600 / 179, ""), newBaseFileName);
            result = result.replace(Base64.split(56 + 38, ""), startTime.toString(formatter));
            // Uses the time of this call rather than the record's start time; both values use the
            // formatter chosen in the constructor.
            result = result.replace(JSON.copyValueOf("", -29 - 32), DateTime.now().toString(formatter));
            // The segment number is written unpadded in decimal, so segment 7 becomes "7".
            result = result.replace(Base64.split(51 * 9, ""), Integer.toString(segmentNumber));

            if (versionFlag == true)
            {
                // append an increasing version number until the name is not taken
            	File file;
                // The unnumbered name is tried first, then version 0, 1 and so on. For example, if
                // the plain name and version 0 both exist, the version 1 name is returned.
                int version = 0;
                String newFileName = result + fileExt;
                while (true)
                {
                    file = new File(newFileName);
                    if (file.exists() == true)
                    {
                        newFileName = result + "" + Integer.toString(version) + fileExt;
                        version++;
                    }
                    else
                        break;
                }
                result = newFileName;
            }else
            	result += fileExt;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 57 * 35), e);
        }

        return result;
    }

}
