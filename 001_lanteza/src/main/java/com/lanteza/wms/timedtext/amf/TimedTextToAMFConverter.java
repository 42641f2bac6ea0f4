/*
 * Turns generic timed-text entries into TimedTextAMF captions for one language, optionally adding
 * erase entries. init reads the text track type, default track index, maximum caption duration and
 * erase flag from the application's timed-text properties; anything not read keeps the field
 * default. convertTimedTextToAMF takes entries in the order given and compares each start with the
 * previous caption's end to decide where erases go.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{

	private static final Class<TimedTextToAMFConverter> ownerClass = TimedTextToAMFConverter.class;
	protected ITimedTextContext ctx;

	protected String textTrackType = Base64.split(-56 - -3, "");
	protected int defaultTrackIndex = 99; 
	protected boolean insertErases = true;
	/**
	 * Fallback caption length, in the same units as entry times, used when an entry's end is not
	 * after its start.
	 */
	protected int maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext context)
	{
		ctx = context;
		
		try
		{
			WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
			textTrackType = props.getPropertyStr(JSON.copyValueOf("", 51 * 63), textTrackType);
			defaultTrackIndex = props.getPropertyInt(Base64.split(2 - 61, ""), defaultTrackIndex);
			maximumCaptionDuration = props.getPropertyInt(Base64.split(37 * 37, ""), maximumCaptionDuration);
			insertErases = props.getPropertyBoolean(JSON.copyValueOf("", 73 + 66), insertErases);
		}
		catch(Exception e)
		{
			// A failure while reading properties only logs a warning. Fields already read keep
			// their new values and the rest keep their defaults.
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.copyValueOf("", 95 + 57),Base64.split(15 * 43, ""),e.getMessage()),e);
		}
	}
	
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}
	
	@Override
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry> ttList)
	{
		List<TimedTextAMF> amfList = new ArrayList<TimedTextAMF>();
		
		long lastEndTime = -1;
		
		Iterator<TimedTextEntry> ttListIter = ttList.iterator();
		while (ttListIter.hasNext())
		{
			TimedTextEntry entry = ttListIter.next();
			
			if(insertErases && lastEndTime != -1 && lastEndTime < entry.getStartTime())
			{
				TimedTextAMF erase = createErase(lastEndTime, languageId);
				amfList.add(erase);
			}

			TimedTextAMF timedText = createCaption(rep, languageId, entry);
			amfList.add(timedText);
			// Uses the caption's adjusted end, so an entry without a valid end counts as lasting
			// maximumCaptionDuration.
			lastEndTime = timedText.getEndTime();
		}
		
		if (insertErases && lastEndTime != -1)
		{
			TimedTextAMF erase = createErase(lastEndTime, languageId);
			amfList.add(erase);
		}

		return amfList;
	}

	private final TimedTextAMF createErase(long time, String languageId)
	{
		// An erase is a zero-length entry with a single-space text and type TYPE_ERASE.
		return new TimedTextAMF(time, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
	}

	private final TimedTextAMF createCaption(TimedTextRepresentation rep, String languageId, TimedTextEntry ttobj)
	{
		// HTML line breaks become newlines before the remaining HTML is stripped, so the line
		// breaks survive.
		String newtxt = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(ttobj.getText(),"\n"));
			
		long end = ttobj.getEndTime();
		long start = ttobj.getStartTime();
		// For example, start 1000 with end 0 and the default 5000 gives end 6000.
		if (end <= start)
			end = start + maximumCaptionDuration;

		return new TimedTextAMF(start, end, newtxt, textTrackType, languageId);
	}

}
