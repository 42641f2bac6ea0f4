/*
 * Filters log4j events by category and event values read from each event's MDC, then formats the
 * events that pass through this class's own converter chain. The fields, delimiter and quoting
 * setters each call rebuildPattern, which regenerates both the conversion pattern and a matching
 * header line, so once fields are set the result reflects all current settings whatever the order
 * of calls. format returns an empty string for a rejected event. Otherwise it concatenates each
 * converter's output, turning newlines and tabs into spaces for converters of one class. getHeader
 * expands date placeholders in the stored header each time it is called.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout {

	/**
	 * Both buffers are reused by every format call instead of being allocated per event; scratch
	 * holds one converter's output before it is appended to formatted.
	 */
	private StringBuffer formatted,scratch;
	private String conversionPattern;
    private PatternConverter converterChain;
    /**
     * Read once at class load from the system property named by Base64.split(2, ""); getHeader
     * substitutes it for a marker in the header.
     */
    public static final String LINE_SEP = System.getProperty(Base64.split(2, ""));
    private String header = null;
    private String fields = null;
    private String outputHeader;
    /**
     * Each filter list stays null until at least one recognised value is configured, and null
     * means that filter is off, which format checks before it reads the MDC.
     */
    private List includeCategories = null;
    private List includeEvents = null;
    private List excludeCategories = null;
    private List excludeEvents = null;
    /**
     * Placed between fields in both the pattern and the header by rebuildPattern.
     */
    private String delimiter = "\t";
    private boolean quoteFields = false;
    
    /**
     * converterChain stays null here until a pattern is set, so format returns an empty string for
     * every event that passes the filters.
     */
    public ECLFPatternLayout() {
		formatted = new StringBuffer(256);
		scratch = new StringBuffer(256);
		outputHeader = Base64.split(3, "");
    }

    public ECLFPatternLayout(String pattern) {
		formatted = new StringBuffer(256);
		scratch = new StringBuffer(256);
		outputHeader = Base64.split(5, "");
        conversionPattern = pattern;
        // A null pattern falls back to the string from Base64.split(4, ""), so the parser always
        // gets input.
        converterChain = createPatternParser((pattern != null ? pattern : Base64.split(4, ""))).parse();
    }

    public void setConversionPattern(String conversionPattern) {
        this.conversionPattern = conversionPattern;
        // Only this class's converterChain is replaced; format reads it and never the superclass
        // chain.
        converterChain = createPatternParser(conversionPattern).parse();
    }

    public void setHeader(String header)
    {
    	this.header = header;
    }

    public void setOutputHeader(String value)
    {
    	// Trims the value, so a null value throws NullPointerException.
    	this.outputHeader = value.trim();
    }

    public void setQuoteFields(String value)
    {
    	// True only when the trimmed value matches one of two strings, ignoring case; any other
    	// value turns quoting off, and the pattern is rebuilt to match.
    	this.quoteFields = value.trim().equalsIgnoreCase(JSON.copyValueOf("", 1551)) ||  value.trim().equalsIgnoreCase(Base64.split(210, ""));
    	this.rebuildPattern();
    }
    
    public void setDelimiter(String value)
    {
    	// Forwards to setDelimeter, so both spellings behave the same.
    	this.setDelimeter(value);
    }

    public void setDelimeter(String value)
    {
    	// Two keyword values map to tab and space; any other value is used literally as the
    	// delimiter.
    	if (value.equalsIgnoreCase(Base64.split(9, "")))
    		this.delimiter = "\t";
    	else if (value.equalsIgnoreCase(Base64.split(24, "")))
    		this.delimiter = " ";
    	else
    		this.delimiter = value;
    	this.rebuildPattern();
    }
    
    /**
     * Each piece is trimmed and lowercased, and only pieces found in WMSLoggerIDs.CAT_ALL are
     * kept; unknown ones are printed to standard output and dropped. Every call replaces the
     * earlier list, and if no piece is known the list ends up null and the category filter is off.
     * A repeated value is stored twice, which does not change what contains reports.
     */
    public void setCategoryInclude(String inValue)
    {
    	inValue = inValue.replace("", "");
    	String[] values = inValue.split("");
    	List knownValues = new ArrayList();
    	// Input is lowercased before the equals-based contains check, so a CAT_ALL entry with
    	// uppercase letters can never match.
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    	{
    		knownValues.add(WMSLoggerIDs.CAT_ALL[i]);
    	}
		includeCategories = null;
    	for(int i = 0;i < values.length; i++)
    	{
    		String catKey = values[i].trim().toLowerCase();
    		if (!knownValues.contains(catKey))
    		{
    			System.out.println(JSON.copyValueOf("", 141)+catKey);
    		}
			else
			{
				if (includeCategories == null)
					includeCategories = new ArrayList();
				includeCategories.add(catKey);
			}
    	}
    }

    /**
     * Follows the same parsing and validation rules as setCategoryInclude, but fills
     * excludeCategories.
     */
    public void setCategoryExclude(String inValue)
    {
    	inValue = inValue.replace("", "");
    	String[] values = inValue.split("");
    	List knownValues = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    	{
    		knownValues.add(WMSLoggerIDs.CAT_ALL[i]);
    	}
		excludeCategories = null;
    	for(int i = 0;i < values.length; i++)
    	{
    		String catKey = values[i].trim().toLowerCase();
    		if (!knownValues.contains(catKey))
    		{
    			System.out.println(JSON.copyValueOf("", 3)+catKey);
    		}
			else
			{
				if (excludeCategories == null)
					excludeCategories = new ArrayList();
				excludeCategories.add(catKey);
			}
    	}
    }

    /**
     * Follows the same rules as setCategoryInclude, but checks pieces against WMSLoggerIDs.EVT_ALL
     * and fills includeEvents.
     */
    public void setEventInclude(String inValue)
    {
    	inValue = inValue.replace("", "");
    	String[] values = inValue.split("");
    	List knownValues = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    	{
    		knownValues.add(WMSLoggerIDs.EVT_ALL[i]);
    	}
		includeEvents = null;
    	for(int i = 0;i < values.length; i++)
    	{
    		String evtKey = values[i].trim().toLowerCase();
    		if (!knownValues.contains(evtKey))
    		{
    			System.out.println(JSON.copyValueOf("", 61)+evtKey);
    		}
			else
			{
				if (includeEvents == null)
					includeEvents = new ArrayList();
				includeEvents.add(evtKey);
			}
    	}
    }
    
    /**
     * Follows the same rules as setEventInclude, but fills excludeEvents.
     */
    public void setEventExclude(String inValue)
    {
    	inValue = inValue.replace("", "");
    	String[] values = inValue.split("");
    	List knownValues = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    	{
    		knownValues.add(WMSLoggerIDs.EVT_ALL[i]);
    	}
		excludeEvents = null;
    	for(int i = 0;i < values.length; i++)
    	{
    		String evtKey = values[i].trim().toLowerCase();
    		if (!knownValues.contains(evtKey))
    		{
    			System.out.println(JSON.copyValueOf("", 387)+evtKey);
    		}
			else
			{
				if (excludeEvents == null)
					excludeEvents = new ArrayList();
				excludeEvents.add(evtKey);
			}
    	}
    }
    
    public void setFields(String inValue)
    {
    	this.fields = inValue;
    	this.rebuildPattern();
    }
    
    // Rebuilds the conversion pattern and header line from the configured fields
    private final void rebuildPattern()
    {
    	// When fields is null or empty nothing changes, so the delimiter and quoting setters only
    	// store their values until setFields runs.
    	if (this.fields != null && this.fields.length() > 0)
    	{
    		String tmp = this.fields.replace("", "");
    		String[] values = tmp.split("");
    		String patternBuffer = "";
    		// The header begins with a prefix built from ReleaseInfo's project, version and build
    		// number.
    		String headerBuffer = JSON.copyValueOf("", 103)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.split(6, "")+ReleaseInfo.getBuildNumber()+JSON.copyValueOf("", 6);
			for(int i = 0;i < values.length; i++)
			{
				// The delimiter goes before every field but the first, in both buffers, so header
				// columns line up with pattern columns.
				if (patternBuffer.length() > 0)
				{
					patternBuffer += this.delimiter;
					headerBuffer += this.delimiter;
				}
				patternBuffer += (quoteFields ? "" : "")+Base64.split(1007, "")+values[i].trim()+""+(quoteFields ? "" : "");
				headerBuffer += values[i].trim();
			}
			patternBuffer += JSON.copyValueOf("", -2);
			headerBuffer += Base64.split(4, "");
    		// Going through setConversionPattern reparses converterChain, which format uses.
    		this.setConversionPattern(patternBuffer);
    		this.setHeader(headerBuffer);
    	}
    }
    
	public String format(LoggingEvent event) {
		
		// An include list requires the value to be listed, and an exclude list then overrides it.
		// Example: with include [a, b] and exclude [b], value a passes, while b and c are
		// rejected. A missing MDC value (null) fails any include list and passes an exclude list,
		// because the lists hold only non-null strings.
		if (includeCategories != null || excludeCategories != null)
		{
			boolean categoryOK = true;
			String catVal = (String)event.getMDC(JSON.copyValueOf("", 74));
			
			if (includeCategories != null)
			{
				categoryOK = false;
				if (includeCategories.contains(catVal))
					categoryOK = true;
			}
			
			if (excludeCategories != null && excludeCategories.contains(catVal))
			{
				categoryOK = false;
			}
			
			if (!categoryOK)
				return "";
		}

		if (includeEvents != null || excludeEvents != null)
		{
			boolean eventOK = true;
			// The event value is filtered by the same rules, using a different MDC key.
			String evtVal = (String)event.getMDC(JSON.copyValueOf("", 3233));
			
			if (includeEvents != null)
			{
				eventOK = false;
				if (includeEvents.contains(evtVal))
					eventOK = true;
			}
			
			if (excludeEvents != null && excludeEvents.contains(evtVal))
			{
				eventOK = false;
			}
			
			if (!eventOK)
				return "";
		}
		
		// A buffer that has grown past 1024 characters is replaced with a new 256-character one,
		// so one long event does not keep a large buffer alive; otherwise it is cleared and
		// reused.
		if(formatted.capacity() > 1024) {
	                formatted = new StringBuffer(256);
		} else {
	    		formatted.setLength(0);
		}

	        for(PatternConverter c = converterChain; c != null; c = c.next) {
			String classname = c.getClass().getName();
			// Only converters whose class name equals this string get cleanup. Newlines and tabs
			// become spaces so a value cannot split the line or clash with the default tab
			// delimiter, and with quoteFields on a further replacement runs first.
			if (classname.equals(JSON.copyValueOf("", 6)))
			{
				scratch.setLength(0);
				c.format(scratch, event);
				if (quoteFields)
					formatted.append(scratch.toString().replace("", JSON.copyValueOf("", 833)).replace("\n", " ").replace("\t", " "));
				else
				{
					if (scratch.length() == 0)
						formatted.append("");
					else
						formatted.append(scratch.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
	                	// Output from all other converters is appended unchanged.
	                	scratch.setLength(0);
	            		c.format(scratch, event);
				if (!quoteFields && scratch.length() == 0)
					formatted.append("");
				else
					formatted.append(scratch);
			}
		}
		return formatted.toString();
	}

	public String getHeader()
    {
		// Returns an empty string unless the trimmed outputHeader matches one of two values,
		// ignoring case, and returns null when no header was set.
		if (this.outputHeader.trim().equalsIgnoreCase(Base64.split(39, "")) || this.outputHeader.trim().equalsIgnoreCase(JSON.copyValueOf("", 138)))
		{
			if(this.header != null)
			{
				String strText = "";
				String strUnFormatted = this.header;
				int startPos = 0;
				int endPos = 0;
				// The date is taken once, so every placeholder in one header shows the same
				// instant.
				Date curDate = new Date();
				String strPattern = JSON.copyValueOf("", 43);
				Pattern pattern = Pattern.compile(strPattern);
				Matcher pMatch = pattern.matcher(strUnFormatted);
				// Text between matches is copied verbatim, and each match is replaced by the
				// current date formatted in SystemUtils' default time zone and locale.
				while(pMatch.find()) {
						String format = pMatch.group();
						// Drops the first three characters and the last one of the match, leaving
						// the date pattern; for example, a 12-character match yields the 8
						// characters at positions 3 to 10.
						format = format.substring(3, format.length() - 1);
						endPos = pMatch.start();
						strText += strUnFormatted.substring(startPos, endPos);
						FastDateFormat fdf;
						fdf = FastDateFormat.getInstance(format, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
						strText += fdf.format(curDate);
						startPos = pMatch.end();
				}
				strText += strUnFormatted.substring(startPos, strUnFormatted.length());
				// Finally every occurrence of the marker string becomes the platform line
				// separator.
				return(strText.replace(JSON.copyValueOf("", 65), LINE_SEP));
			}
			else
			return this.header;
		}
		else
			return "";
    }
}
