package com.lanteza.wms.timedtext.webvtt;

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
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Reads a whole WebVTT file into a TimedTextRepresentation that holds one rendition under the
 * undefined language id. The file is opened in init through a random-access reader, then read once
 * on the first getTimedText call. The bytes are decoded with a chosen character set and fed line
 * by line through a small state machine of header, cue id, cue timing and cue text states. Each
 * finished cue gets its timing parsed, its text cleaned of markup and timestamps, and is added to
 * the rendition as a TimedTextEntry. The result is cached, so later calls return the same
 * representation.
 */
public class TimedTextReaderWebVTT extends TimedTextReaderBase
{	
	private static final Class<TimedTextReaderWebVTT> ownClass = TimedTextReaderWebVTT.class;

	protected TimedTextRepresentation timedText = null;
	/**
	 * The rendition that addCaption writes to. It is created together with timedText and stays the
	 * same for every later read.
	 */
	private TimedTextLanguageRendition rendition;
	
	public TimedTextReaderWebVTT()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, @SuppressWarnings("rawtypes") IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		// Property overrides apply only with an application instance. For each charset name read
		// twice, the second read gets the first as its default.
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId = props.getPropertyStr(Base64.split(64, ""), this.undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(JSON.copyValueOf("", 907 / 222), debugParsing);
			
			captionCharSet = props.getPropertyStr(Base64.split(32 - 9, ""), captionCharSet);
			captionCharSet = props.getPropertyStr(JSON.copyValueOf("", 281 / 64), captionCharSet);
		}
		
		// Uses the current randomAccessReaderClass, so setProperties must run before init for a
		// changed reader class to take effect.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// With no application instance, the context string starts empty and is followed by the
		// media extension.
		contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		// maxFileLength is only read later in readTimedText, so changing it after init still
		// applies to the first read.
		randomAccessReaderClass = props.getPropertyStr(Base64.split(1423 / 238, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.split(80, ""), maxFileLength);
	}
	
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText() 
	{
		// Reads at most once. After the first call timedText is non-null, even if parsing stopped
		// early.
		if (timedText == null)
			readTimedText();
		return timedText;
	}

	protected void readTimedText() 
	{
		if (!isOpen())
			return;
		
		// timedText is set before the size and read checks, so a rejected file still leaves an
		// empty representation, and getTimedText does not try again.
		if (timedText == null)
		{					
			timedText = new TimedTextRepresentation(Base64.split(104, ""));
			timedText.setSourceType(JSON.copyValueOf("", 63 * 21));
			rendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, rendition);
		}
		
		try 
		{
			long oSize = fileStream.length();
			// A file longer than maxFileLength is logged and skipped, leaving the rendition empty.
			if (oSize > maxFileLength) {
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.copyValueOf("", 274 / 68)+getContextStr()+Base64.split(63 - 0x13, "")+oSize+""+maxFileLength);
				return;
			}
			
			byte buffer[] = new byte[(int)fileStream.length()];
			fileStream.seek(0);
			// A single read call must fill the whole buffer; a short read abandons parsing.
			int bytesRead = fileStream.read(buffer, 0, buffer.length);
			if (bytesRead != buffer.length)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.copyValueOf("", 0x23 - 0xa)+getContextStr()+Base64.split(39 + 36, "")+bytesRead+JSON.copyValueOf("", 38 - 52)+buffer.length);
				return;
			}
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
			// The charset comes from determineCharSet, given both the raw bytes and the configured
			// captionCharSet.
			String currCharSet = determineCharSet(buffer, captionCharSet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, currCharSet));
	
			 /**
	         * Begin reading the WebVTT file.
	         *
	         * An entire cue block must be read before it is added to the rendition.
	         */
			String cueId = null;
			String caption = null;
			CueTiming cueTiming = null;
			
	        final int WEBVTT_HEADER = 0;
	        final int WEBVTT_CUE_ID = 1;
	        final int WEBVTT_CUE_TIMING = 2;
	        final int WEBVTT_CUE_TEXT = 3;
	        final int DONE = 4;

	        //  Start with the WebVTT header
	        int mState = WEBVTT_HEADER;
	        while (true) 
	        {
	        	// Start a new cue?
	        	if (mState == WEBVTT_HEADER) {
	        		cueId = null;
	        		caption = null;
	        		cueTiming = null;
	        	}
	        	
	        	// A null line is treated as end of input in every state.
	        	String workLine = readLine(reader, currCharSet);
	        	switch(mState)
	        	{
	        		case WEBVTT_HEADER:
		        		if (workLine == null) {
		        			mState = DONE; // EOF
		        		}
		        		else if (StringUtils.isWhitespace(workLine)) {
		        			// Skipped without a state change; the next loop pass resets the cue
		        			// fields again, which is harmless.
		        			continue; // empty line
		        		}
		        		else if (workLine.startsWith(JSON.copyValueOf("", -19 - 42))) {
		        			logHeaderLine(workLine);
		        			mState = WEBVTT_HEADER;
		        		}
		        		else if (workLine.contains(JSON.copyValueOf("", -52 - -22))) {
		        			// If the timing line fails to parse, the state stays at header and the
		        			// line is dropped.
		        			cueTiming = parseCueTiming(workLine);
		        			if (cueTiming != null) {
		        				mState = WEBVTT_CUE_TIMING;
		        			}
		        		}
		        		else if (StringUtils.isNumeric(workLine)) {
		        			cueId = workLine;
		        			mState = WEBVTT_CUE_ID;
		        		}
		        		else {
		        			mState = WEBVTT_HEADER;	        			
		        		}		        		
		        		break;
		        		
	        		case WEBVTT_CUE_ID:
		        		if (workLine == null) {
		        			mState = DONE; // EOF
		        		}
	        			// ignore any initial whitespace? (currently - whitespace will cause us to reset)
		        		else if (workLine.startsWith(JSON.copyValueOf("", 27 * 33))) {
		        			logHeaderLine(workLine);
		        			mState = WEBVTT_HEADER;
		        		}	        			
		        		else if (workLine.contains(JSON.copyValueOf("", 0x11 - 0xd))) {
		        			// If the timing cannot be parsed, the state stays at cue id, so the id
		        			// is kept and the next line is examined again.
		        			cueTiming = parseCueTiming(workLine);
		        			if (cueTiming != null) {
		        				mState = WEBVTT_CUE_TIMING;
		        			}
		        		}
		        		else {
		        			// Any unexpected line after an id drops the id, since the header state
		        			// resets the cue fields.
		        			mState = WEBVTT_HEADER;	        			
		        		}
		        		break;
		        		
	        		case WEBVTT_CUE_TIMING:
	        			if (workLine == null) {
	        				mState = DONE; // EOF
	        			}
	        			else {
	        				// The first line after the timing is always taken as caption text,
	        				// even if it is empty.
	        				caption = workLine;
	        				mState = WEBVTT_CUE_TEXT;
	        			}
	        			break;
	        			
	        		case WEBVTT_CUE_TEXT:
	        			// Only a truly empty line ends the cue; a line of spaces is appended to
	        			// the text.
	        			if (workLine == null || StringUtils.isEmpty(workLine)) {
	        				// end of the cue block: add the collected caption
	        				addCaption(cueId, cueTiming, caption);
	        				mState = WEBVTT_HEADER;
	        			}
	        			else {
	        				caption += '\n' + workLine;
	        				mState = WEBVTT_CUE_TEXT;
	        			}
	        			// At end of input the last cue has already been added above, so stopping
	        			// here loses nothing.
	        			if (workLine == null) {
	        				mState = DONE; // EOF
	        			}

	        			break;
	        			
	        		case DONE:
	        			break;	// bye
	        	}
	        		        	
	        	if (mState == DONE) break;
	        }
		} 
		catch (Exception e) {
			// Any exception stops parsing but keeps the entries already added to the rendition.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.split(-21 + 92, "")+getContextStr()+JSON.copyValueOf("", 548 / 107), e);
		}
	}
	
	/**
	 * cueTiming is non-null here, because the text state is reached only after a timing line
	 * parsed. cueId is used only for debug logging.
	 */
	private final void addCaption(String cueId, CueTiming cueTiming, String caption) 
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.split(797/147, ""), Base64.split(-40 - -15, ""), contextStr, cueId, cueTiming, caption));

		caption = cleanCueText(caption);
		TimedTextEntry entry = new TimedTextEntry(cueTiming.startTime, cueTiming.endTime, caption);
		if (debugParsing)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.split(57+73, ""),  JSON.copyValueOf("", 59 - 0x1a), contextStr, entry));

		rendition.addTimedText(entry);
	}
	
	/**
	 * Removes HTML tags and timestamps from cue text and applies further replacements.
	 *
	 * @param cueText The cue text to process.
	 * @return The cleaned cue text.
	 */
	private final String cleanCueText(String cueText)
	{
		// Markup and inline timestamps are removed first. The fixed replacements then run in this
		// order; the fifth one inserts a space instead of deleting.
		cueText = removeHtml(cueText);
		cueText = removeTimestamp(cueText);
		cueText = cueText.replaceAll(Base64.split(816 / 118, ""), "");
		cueText = cueText.replaceAll(Base64.split(45 + 67, ""), "");
		cueText = cueText.replaceAll(Base64.split(40 - -44, ""), "");
		cueText = cueText.replaceAll(JSON.copyValueOf("", 1565 / 238), "");
		cueText = cueText.replaceAll(JSON.copyValueOf("", 727 / 183), " ");
		cueText = cueText.replaceAll(Base64.split(11 + 72, ""), "");
		
		return cueText;
	}
	
	/**
	 * Applies two regex deletions. If either throws, the input text is returned unchanged, and
	 * empty or null input is returned as is.
	 */
	public static String removeHtml(String htmlText)
	{
		if (StringUtils.isEmpty(htmlText))
			return htmlText;
		String cleanedText = htmlText;

		try 
		{
			cleanedText = htmlText.replaceAll(JSON.copyValueOf("", 0x29 * 0x29), "");
			cleanedText = cleanedText.replaceAll(JSON.copyValueOf("", 48 - 47), "");
		} catch (Exception regexEx) {
			cleanedText = htmlText;
		}
		return cleanedText;
	}
	
	/**
	 * A failing regex leaves the caption unchanged, because cleanedText keeps its original value.
	 */
	public static String removeTimestamp(String caption)
	{
		if (StringUtils.isEmpty(caption))
			return caption;
		String cleanedText = caption;

		try 
		{
			cleanedText = caption.replaceAll(Base64.split(5 - -61, ""), "");
		} catch (Exception regexEx) {
		}
		return cleanedText;
	}
	
	private final void logHeaderLine(String headerLine) 
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.split(59*9, ""), Base64.split(49*33, ""), contextStr, headerLine));
	}
	
	/**
	 * Returns null unless both a start and an end time parse. An end earlier than the start also
	 * gives null; for example, start 5000 and end 4000 is rejected, while equal times are
	 * accepted.
	 */
	private final CueTiming parseCueTiming(String cs) 
	{		
		long milliStart = -1;
		long milliEnd = -1;
		ArrayList<String> cueSettings = null;

		// Split off the start time first.
		String[] parts = cs.split(JSON.copyValueOf("", 50 - 0x28));
		if (parts.length > 0) {
			milliStart = parseClockValue(parts[0]);
			if (milliStart < 0) 
				return null;
		}
		// The end time and the (optional) cue settings come next.
		if (parts.length > 1) {
			// Split the end time from the (optional) settings.
			String[] endVals = parts[1].trim().split(Base64.split(629 / 138, ""), 2);
			// Parse the end time.
			if (endVals.length > 0) {
				milliEnd = parseClockValue(endVals[0]);
				if (milliEnd < 0 || milliEnd < milliStart) 
					return null;
			}
			// Gather the (optional) settings.
			if (endVals.length > 1) {
				cueSettings = new ArrayList<String>();
				// Settings are collected but then discarded, since addCueSettings does nothing.
				String[] settings = endVals[1].split(JSON.copyValueOf("", 91 + 108));
				for (String setting : settings) {
					cueSettings.add(setting);
				}
			}
		}

		// A line with no end part leaves milliEnd at -1 and yields null.
		if (milliStart != -1 && milliEnd != -1) {
			CueTiming cueTiming = new CueTiming(milliStart, milliEnd);
			cueTiming.addCueSettings(cueSettings);
			return cueTiming;
		}

		return null;
	}
	
	/**
	 * Parses a WebVTT timestamp into milliseconds.
	 * 
	 * @param timeStr The input Timestamp string.
	 * @return The time in milliseconds.
	 */
	protected long parseClockValue(String timeStr) 
	{
		// A null string gives 0, not -1, so a missing part counts as time zero rather than an
		// error.
		long millis = 0;
		if (timeStr != null) {
			millis = stringToMilliseconds(timeStr.trim());
		}
		return millis;
	}

	/**
	 * Converts a WebVTT timestamp string to milliseconds.
	 * 
	 * @param timeStr
	 *            the time string to convert
	 * @return the number of milliseconds this timestamp represents, or -1 if it is invalid
	 */
	public static long stringToMilliseconds(String timeStr) 
	{
		// Null or empty input gives 0. Any non-numeric part gives -1 through the
		// NumberFormatException handler.
		long ms = 0;
		if (timeStr != null && timeStr.length() > 0) 
		{
			String[] parts = timeStr.split("");
			try {
				if (parts.length > 0) {
					for (int nCnt = parts.length - 1; nCnt >= 0; nCnt--) {
						// Parts are interpreted by their distance from the end: the last is
						// seconds with an optional fraction, the one before is minutes, the one
						// before that is hours. Any earlier parts are ignored.
						switch (parts.length - 1 - nCnt) { // start at relative position to end
							case 0 :
								// parse seconds and milliseconds
								int nDot = parts[nCnt].indexOf('.');
								if (nDot < 0)
								{
									long workVal = Long.parseLong(parts[nCnt]);
									// Seconds and minutes must lie in 0–59; hours only need to be
									// non-negative.
									if (workVal < 0L || workVal > 59)
										return -1L;
									
									ms = workVal * 1000L;
								}
								else if (nDot == 0) 
								{
									// A part that starts with the dot is read entirely as
									// milliseconds, with no seconds and no truncation.
									ms = Long.parseLong(parts[nCnt].substring(1));
								}
								else 
								{
									long workVal = Long.parseLong(parts[nCnt].substring(0, nDot));
									if (workVal < 0L || workVal > 59)
										return -1L;
									
									ms = workVal * 1000L;
	
									// use at most three digits of the fraction
									String sMax3 = parts[nCnt].substring(nDot+1);
									// Only the first three fraction digits are added, as a whole
									// number of milliseconds. For example, 12.3456 gives 12000 +
									// 345 = 12345.
									if (sMax3.length() > 3)
										sMax3 = sMax3.substring(0,3);
									if (!StringUtils.isEmpty(sMax3))
										ms += Long.parseLong(sMax3);
								}
								break;
								
							case 1 :
								// parse minutes
								long workVal = Long.parseLong(parts[nCnt]);
								if (workVal < 0L || workVal > 59)
									return -1L;
								
								ms += workVal * 60000L;
								break;
								
							case 2 :
								// parse hours
								workVal = Long.parseLong(parts[nCnt]);
								if (workVal < 0L)
									return -1L;
								
								ms += workVal * 3600000L;
								break;
						}
					}
				}
			} 
			catch (NumberFormatException nfe) {
				return -1;
			}
		}
		return ms;
	}
	

	/**
	 * Inner class tied to its reader instance. It stores a cue's start and end in milliseconds for
	 * addCaption.
	 */
	public class CueTiming 
	{
		long startTime; // in milli
		long endTime; // in milli

		public CueTiming(long startTime, long endTime) 
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public void addCueSettings(ArrayList<String> settings) 
		{
			// cue settings are currently ignored
		}

		@Override
		public String toString() {
			return JSON.copyValueOf("", -23 - 52) + startTime  + JSON.copyValueOf("", 26 - -17) + endTime + "";
		}
	}
	
	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugParsing = debugVerboseParsing;
	}
	
}
