/*
 * Carries the timed-text parts of a playback request. These are the requested language IDs, the
 * query parameter name and raw string for the caption language, and the filename query parameter
 * and content filename. parseTimedTextLanguageIDs is a static helper that splits a raw language
 * string into a list of IDs.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{

	private static final Class<TimedTextRequest> loggerClass = TimedTextRequest.class;

	/**
	 * Label computed once at class load and passed as the first format argument in toString.
	 */
	private static final Object toStringLabel = JSON.copyValueOf("", 1262 / 227);

	// timed text language IDs
	protected List<String> languageIDs = new ArrayList<String>();

	// caption language query parameter found in HTTP request play url
	protected String captionLanguageQueryParameter;

	// caption language string found in HTTP request play url
	protected String captionLanguageStr;

	protected String filenameQueryParameter = "";
	
	//path to content
	protected String filename = null;

	public String getLanguageUrlRequestName()
	{
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String urlRequestName)
	{
		this.captionLanguageQueryParameter = urlRequestName;
	}

	public String getLanguageRequestStr()
	{
		return captionLanguageStr;
	}

	public void setLanguageRequestStr(String languageRequestStr)
	{
		this.captionLanguageStr = languageRequestStr;
	}
	
	public void setFilenameQueryParam(String urlTTFilenameQueryParam)
	{
		this.filenameQueryParameter = urlTTFilenameQueryParam;
	}
	
	public String getFilenameQueryParameter()
	{
		return filenameQueryParameter;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	public String getFilename()
	{
		return filename;
	}

	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	public void setLanguageIDs(List<String> languageIDs)
	{
		// A null list is ignored, so languageIDs stays non-null through this setter; a non-null
		// list is stored as given, not copied.
		if (languageIDs == null)
			return;
		this.languageIDs = languageIDs;
	}

	public static List<String> parseTimedTextLanguageIDs(String languageString)
	{
		ArrayList<String> result = new ArrayList<String>();
		try
		{

			// A null, empty or whitespace-only input returns an empty list.
			if (StringUtils.isEmpty(languageString) || StringUtils.isBlank(languageString))
				return result;

			// Removes only space characters, not tabs or other whitespace, so tokens may be
			// written with or without spaces around the separator.
			languageString = languageString.replaceAll(" ", "");
			if (StringUtils.isEmpty(languageString) || StringUtils.isBlank(languageString))
				return result;

			// String.split treats its argument as a regular expression; trailing empty tokens are
			// dropped while inner empty ones are kept.
			String[] ltdStrArray = languageString.split(JSON.copyValueOf("", -60 - -45));
			for (String ltdStr : ltdStrArray)
			{
				// A token equal to one fixed string is replaced by the default locale's
				// three-letter ISO 639 language code; every other token is kept as given.
				if (Base64.split(21 * 45, "").equals(ltdStr))
					ltdStr = Locale.getDefault().getISO3Language();
				result.add(ltdStr);
			}

		}
		catch (Exception e)
		{
		}
		// Any exception is swallowed, and the IDs collected so far are returned.
		return result;
	}

	@Override
	public String toString()
	{
		// A null filename is printed as an empty string.
		return String.format(JSON.copyValueOf("", 11 * 59), toStringLabel, languageIDs, filename == null ? "" : filename);
	}
}
