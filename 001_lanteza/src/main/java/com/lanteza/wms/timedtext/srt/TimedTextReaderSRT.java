/*
 * Reads an SRT-style subtitle file into a TimedTextRepresentation with a single rendition under
 * the undefined-language id. setProperties and init configure the reader and open the file stream;
 * getTimedText then parses lazily on first use. readTimedText loads the whole file into memory and
 * runs a line-by-line state machine, handing each finished caption block to addCaption. addCaption
 * then uses buildEntry and parseRegion to turn the time-range line into millisecond times and an
 * optional shared region.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> readerClass = TimedTextReaderSRT.class;

	/**
	 * Stays null until the first caption is added, so a file with no complete caption block leaves
	 * it null.
	 */
	protected TimedTextRepresentation timedText = null;
	
	/**
	 * Created together with timedText in addCaption, and every entry is appended to it.
	 */
	private TimedTextLanguageRendition rendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String fileDir, String mediaFileName, String mediaFileExtension)
	{
		// Each of the two captionCharSet lookups falls back to the current value, so the second
		// key overrides the first only when it is set.
		super.init(appInstance, stream, fileDir, mediaFileName, mediaFileExtension);
		
		if(appInstance != null)
		{
			WMSProperties p = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId = p.getPropertyStr(JSON.copyValueOf("", 64 - 55), undefinedLanguageId);
			debugParsing = p.getPropertyBoolean(Base64.split(29 * 31, ""), debugParsing);
			captionCharSet = p.getPropertyStr(JSON.copyValueOf("", 255 / 64), captionCharSet);
			
			captionCharSet = p.getPropertyStr(Base64.split(39 * 63, ""), captionCharSet);
		}
		
		// Uses randomAccessReaderClass, so a value from setProperties only affects the stream if
		// setProperties runs before init.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaFileExtension;
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		// Only the reader class and the size limit are read here; the other settings come from the
		// application's timed-text properties in init.
		randomAccessReaderClass = properties.getPropertyStr(JSON.copyValueOf("", -13 - 7), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(JSON.copyValueOf("", 17 * 21), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		if (!this.isOpen())
			return false;

		return true;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
    	// Because the result is cached only when timedText is non-null, a failed, oversized or
    	// caption-free file is read again on every call.
    	if (timedText == null)
    	{
    		readTimedText();
    	}

		return timedText;
	}
	
	protected void readTimedText()
	{
		if (!this.isOpen())
			return;
		
		try
		{
			long fileLength = fileStream.length();
			// Oversized files are logged and skipped, leaving timedText unset.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(readerClass).warn(JSON.copyValueOf("", 13 - 44) + getContextStr() + JSON.copyValueOf("", 32 - -18) + fileLength + "" + maxFileLength);
				return;
			}

			// Read the entire file into memory
			byte[] b = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			int bytesRead = fileStream.read(b, 0, b.length);
			
			// A short read drops the whole file rather than parsing partial data.
			if (bytesRead == b.length)
			{
				ByteArrayInputStream inputStream = new ByteArrayInputStream(b);
				// The configured charset and the raw bytes both go to determineCharSet, and the
				// same charset is used for the reader and for readLine.
				String charSet = determineCharSet(b, captionCharSet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charSet));

				String id = null;
				String timeRange = null;
				String caption = null;

				String line;

				boolean parsing = true;
				// States: 0 waits for an id, 1 for the time range, 2 for the first caption line, 3
				// appends caption lines, 4 stops. For the lines "1", a time range, "Hello",
				// "World", "", the states run 0, 1, 2, 3, 3, and the blank line emits caption
				// "Hello\nWorld" and returns to 0.
				int readDataState = 0;
				do
				{
					if (readDataState == 0)
					{
						// reset parse data
						id = null;
						timeRange = null;
						caption = null;
					}

					line = readLine(reader, charSet);

					switch (readDataState)
					{
						case 0: // Read id
							if (line == null)
							{
								readDataState = 4; // end of parsing
							}
							else if (StringUtils.isWhitespace(line))
							{
								// do nothing - not an id
							}
							else if (line.contains(JSON.copyValueOf("", 7 + 3)))
							{
								// time range without a preceding id
								timeRange = line;
								readDataState = 2; // next state read caption string
							}
							else
							{
								// A non-blank line that is neither numeric nor a time range is
								// skipped without leaving state 0.
								if (StringUtils.isNumeric(line))
								{
									id = line;
									readDataState = 1; // next state read time range
								}
							}
							break;
						case 1: // Read time range
							if (line == null)
							{
								readDataState = 4; // end of parsing
							}
							else if (line.contains(Base64.split(43 * 39, "")))
							{
								timeRange = line;
								readDataState = 2; // next state read caption string
							}
							else
							{
								// An id not followed by a time range is discarded, and the line
								// after it is read as a possible new id.
								id = null;
								timeRange = null;
								caption = null;
								readDataState = 0; // next state read id
							}
							break;
						case 2: // Read caption
							// Reaching end of input here drops the pending block, because
							// addCaption is only called from state 3.
							if (line == null)
							{
								readDataState = 4; // end of parsing
							}
							else
							{
								caption = line;
								readDataState = 3; // next state read caption continue
							}
							break;
						case 3: // Read caption continue
							// A null line also ends the block, so a final caption without a
							// trailing blank line is still added before parsing stops.
							if(line == null || StringUtils.isEmpty(line))
							{
								// end of caption
								addCaption(id, timeRange, caption);
								
								// start reading the next caption
								readDataState = 0;
							}
							else
							{
								caption += "\n" + line;
							}
							
							// end of parsing
							if (line == null)
								readDataState = 4;
							
							break;
					}
					if (readDataState == 4)
						parsing = false;

				}
				while (parsing);
			}
			else
			{
				WMSLoggerFactory.getLogger(readerClass).warn(Base64.split(72 - 68, "") + getContextStr() + JSON.copyValueOf("", 629 / 114) + bytesRead + Base64.split(26 - 48, "") + b.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(readerClass).error(Base64.split(53 * 51, "") + getContextStr() + JSON.copyValueOf("", 1106 / 225), e);
		}			
	}
	
    /**
     * Builds timedText and its single rendition on the first call, then converts and appends one
     * entry per call.
     */
    private final void addCaption(String id, String timeRange, String caption)
    {
		// Create timedText if it doesn't exist
    	if(timedText == null)
    	{
    		timedText = new TimedTextRepresentation(JSON.copyValueOf("", 311 / 52));
    		timedText.setSourceType(JSON.copyValueOf("", 783 / 128));
    		rendition = new TimedTextLanguageRendition(undefinedLanguageId);
    		timedText.addLanguageRendition(undefinedLanguageId, rendition);
    	}			

    	if(debugParsing)
    		WMSLoggerFactory.getLogger(readerClass).info(String.format(JSON.copyValueOf("", 871 / 166), JSON.copyValueOf("", 45 * 43), contextStr, id, timeRange, caption));

    	TimedTextEntry entry = buildEntry(id, timeRange, caption);
    	
    	if(debugParsing)
    		WMSLoggerFactory.getLogger(readerClass).info(String.format(Base64.split(38 - 4, ""), Base64.split(-54 - 32, ""), contextStr, entry));

    	rendition.addTimedText(entry);
    }
    
    /**
     * begin and end stay -1 when the time-range line lacks those parts. Text after the first space
     * following the end time is treated as an optional region box.
     */
    private final TimedTextEntry buildEntry(String id, String timeRange, String caption)
    {
    	CaptionArea ca = null;
    	
    	long beginTime = -1;  			// time in milliseconds
    	long endTime = -1;  			// time in milliseconds

    	String[] timeRangeParts = timeRange.split(Base64.split(87 + 124, ""));
    	if(timeRangeParts.length > 0)
    	{
    		beginTime = parseClockValue(timeRangeParts[0]);
    	}

    	if(timeRangeParts.length > 1)
    	{
    		String timeRangeVal = timeRangeParts[1].trim();
    		String[] timeRangeValParts = timeRangeVal.split(" ",2);
    		
    		if(timeRangeValParts.length > 0)
    			endTime = parseClockValue(timeRangeValParts[0]);
    		
    		if(timeRangeValParts.length > 1)
    			ca = parseRegion(timeRangeValParts[1]);
    	}
    	
    	TimedTextEntry entry = new TimedTextEntry(beginTime, endTime, caption);
    	
    	if(ca != null)
    	{
	    	// The region id is derived from the four coordinates, so captions with the same box
	    	// share one TimedTextRegion, which is created only once.
	    	String regionId = String.format(JSON.copyValueOf("", 510 / 152), ca.left,ca.top,ca.right,ca.bottom);
	    	// timedText is non-null here because addCaption creates it before calling buildEntry.
	    	if(timedText.getRegion(regionId) == null)
	    	{
	        	TimedTextRegion newRegion = new TimedTextRegion(regionId);

	        	WMSProperties props = newRegion.getProperties();
	        	props.setProperty(Base64.split(45 * 51, ""), ca.left);
	        	props.setProperty(JSON.copyValueOf("", 100 + 123), ca.top);
	        	props.setProperty(JSON.copyValueOf("", 7 * 27), ca.right);
	        	props.setProperty(Base64.split(384 / 91, ""), ca.bottom);
	        	timedText.addRegion(regionId, newRegion);
	    	}
	    	entry.setRegionRef(regionId);
    	}
    	return entry;
    }
    
    /**
     * Returns null unless the region text has at least four space-separated parts. Coordinates
     * that are never matched stay -1.
     */
    private final CaptionArea parseRegion(String region)
    {
    	// Box region optional
    	CaptionArea ca = null;
		String[] parts = region.split(" ");
		if(parts.length > 3)
		{
			int left = -1;
			int top = -1;
			int right = -1;
			int bottom = -1;

			for(int i=0; i < parts.length;i++)
			{
				// Splitting on the empty string yields single characters, so only two-character
				// parts pass the length check below.
				String[] pieces = parts[i].trim().split("");
				
				if(pieces.length == 2)
				{
					String k = pieces[0];
					String vStr = pieces[1];
					int v = -1;
					try
					{
						v = Integer.parseInt(vStr);
					}
					catch(Exception e)
					{
					}
					
					// A value that fails to parse stops the scan, keeping the coordinates found so
					// far.
					if(v == -1)
						break;

					if(k.equalsIgnoreCase(Base64.split(6 - 52, "")))
					{
						left = v;
					}
					else if(k.equalsIgnoreCase(JSON.copyValueOf("", 18 - 2)))
					{
						right = v;
					}
					else if(k.equalsIgnoreCase(Base64.split(389 / 80, "")))
					{
						top = v;
					}
					else if(k.equalsIgnoreCase(JSON.copyValueOf("", 53 * 19)))
					{
						bottom = v;
					}
					else
					{
						System.out.println(Base64.split(7 * 59, ""));
					}
				}
			}
			
			ca = new CaptionArea(left, top, right, bottom);
		}
		return ca;
    }
    
	/**
	 * A null clock yields 0. Otherwise the trimmed text is converted to milliseconds.
	 */
	protected long parseClockValue(String clock)
	{
		long msec = 0;
		if(clock != null)
		{
			clock = clock.trim();
			clock = clock.replace("", "");
			msec = com.lanteza.util.StringUtils.stringToMilliseconds(clock);
		}
		return msec;
	}

    /**
     * Box edges of a caption region. The constructor takes left, top, right, bottom, which differs
     * from the field order.
     */
    public class CaptionArea
    {
    	int left;
    	int right;
    	int top;
    	int bottom;

        public CaptionArea(int left, int top, int right, int bottom)
    	{
    		this.left = left;
    		this.right = right;
    		this.top = top;
    		this.bottom = bottom;
    	}

    	
    }

}
