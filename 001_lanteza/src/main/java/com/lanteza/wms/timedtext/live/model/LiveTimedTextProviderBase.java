/*
 * Holds the caption store shared by live timed-text providers: one representation split into
 * per-language renditions. addGenericCaption fills the store and the getGenericCaptions variants
 * read it. init must run before a provider uses name, item or ctx. When a caption is added, the
 * previous caption in the same language gets an end time derived from the new one. purgeCaptions
 * drops entries that ended before a given time. Rendition lookup and getTimedTextRepresentation
 * are synchronized on the provider; adding and purging are not.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	static final Class<LiveTimedTextProviderBase>	baseClass						= LiveTimedTextProviderBase.class;

	protected String										 name;
	protected LiveTimedTextProviderItem	 item;
	protected String										 sourceType;
	protected TimedTextLiveContext							ctx;
	protected String										converterAMFClass			= Base64.split(63*59, "");
	protected String										converterWebVTTClass		= Base64.split(29*25, "");
	/**
	 * Language used when a caption carries none. It defaults to the three-letter ISO language code
	 * of the JVM's default locale.
	 */
	protected String										undefinedLanguageId			= Locale.getDefault().getISO3Language();
	protected int												undefinedTrackID				= 99;
	protected TimedTextRepresentation 			timedText								 = new TimedTextRepresentation(JSON.copyValueOf("",289/91));
	/**
	 * Upper bound added to a caption's start time when addGenericCaption fills in its end.
	 */
	protected int												maximumCaptionDuration	= 5000;
	protected String											contextStr						= "";
	private List<String>									expectedLanguages;
	protected boolean										adjustCaptionEndTimes	= true;

	@Override
	public void init(String name,LiveTimedTextProviderItem item,TimedTextLiveContext ctx)
	{
		this.name = name;
		this.item = item;
		this.ctx = ctx;
	}

	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
	{
		if (timedText == null)
			return null;

		return timedText.getLanguageRendition(language);
	}

	synchronized public TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	public int getNumberCaptions(String language)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return 0;

		return rendition.getNumberCaptions();
	}

	public boolean supportsInterface(Class<?> intfC)
	{
		if (intfC == null)
			return false;

		return intfC.isInstance(this);
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns a new empty list instead of null when the language has no rendition, so callers can
	 * pass the result straight to a converter.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();

		return rendition.getTimedText();
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String language,long startTime,long endTime)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();

		return rendition.getTimedText(startTime,endTime);
	}
	
	/**
	 * Unlike the list variants, this returns null when the language has no rendition.
	 */
	protected TimedTextEntry getGenericCaption(String language,long timecode)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return null;

		return rendition.getTimedText(timecode);
	}

	@Override
	public List<String> getExpectedLanguages()
	{
		return expectedLanguages;
	}

	@Override
	public void setExpectedLanguages(List<String> langugages)
	{
		expectedLanguages = langugages;
	}

	/**
	 * Creates the language's rendition on first use, so the first caption in a language has no
	 * previous entry to adjust.
	 */
	public void addGenericCaption(String language, TimedTextEntry tt)
	{
		TimedTextLanguageRendition tlr = timedText.getLanguageRendition(language);
		if (tlr == null)
		{
			tlr = new TimedTextLanguageRendition(language);
			timedText.addLanguageRendition(language, tlr);
		}
		
		if (adjustCaptionEndTimes)
		{
			TimedTextEntry lastTT = tlr.getLastTimedText();
			if (lastTT!=null)
			{
				long endTime = lastTT.getStartTime();
				// Only a previous entry whose end is not after its start is treated as open.
				// Example: the previous caption starts and ends at 1000, the new one starts at
				// 3000, and maximumCaptionDuration is 5000. The end becomes min(6000, 2999) =
				// 2999, and an entry from 1000 to 2999 with the old text is added before the new
				// caption.
				if (lastTT.getEndTime() <= endTime)
				{
					endTime = Math.min(endTime+this.maximumCaptionDuration, tt.getStartTime()-1);
					internalAddTimedText(tlr, new TimedTextEntry(lastTT.getStartTime(),endTime,lastTT.getText()));
				}
			}
		}

		// The new caption is added as given, so it stays open until a later caption closes it.
		internalAddTimedText(tlr, tt);
	}

	/**
	 * Every entry reaches a rendition through this method, so a subclass can override it.
	 */
	protected void internalAddTimedText(TimedTextLanguageRendition rendition, TimedTextEntry tt)
	{
		rendition.addTimedText(tt);
	}
	
	/**
	 * Only captions that start before time are examined, and of those only ones that also end
	 * before time are removed, by their start time. Example with time 10000: an entry from 9000 to
	 * 9500 is removed, while one from 9000 to 12000 stays.
	 */
	public void purgeCaptions(long time)
	{
		if (timedText == null)
			return;
		
		List<String> languages = timedText.getLanguageKeys();
		if (languages==null || languages.isEmpty())
			return;
		
		for(String lang: languages)
		{
			TimedTextLanguageRendition tlr = timedText.getLanguageRendition(lang);
			List<TimedTextEntry> captions = tlr.getTimedText(0,time-1);
			if (captions==null || captions.isEmpty())
				continue;
			
			for(TimedTextEntry caption: captions)
			{
				if (caption.getEndTime() < time)
					tlr.removeTimedText(caption.getStartTime());
			}
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("",63*27),
				JSON.copyValueOf("", 43*57),
				name,
				sourceType);
	}
}
