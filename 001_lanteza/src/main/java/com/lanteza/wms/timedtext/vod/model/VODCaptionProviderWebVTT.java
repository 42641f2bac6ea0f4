/*
 * Serves captions for a video-on-demand item from a companion caption file, in CEA-608, AMF and
 * WebVTT forms. init reads timed-text settings from the application instance and builds one
 * converter per output form. indexTimedText runs for any media reader: it reads the companion file
 * into the inherited timedText field, logs the optional timing, then pre-converts each language to
 * AMF in convertedAMF. The getters serve from that cache, or convert the requested window on every
 * call while the cache is empty. canProvideTimedText decides from the requested file extension and
 * the presence of a companion file.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<VODCaptionProviderWebVTT> ownerClass = VODCaptionProviderWebVTT.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Keyed by the language keys of timedText and filled only by convertLanguageRenditionsToAMF.
	 * When it is empty, getTimedTextAMF converts on each call instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * When this map is empty, getTimedTextWebVTT converts on each call instead of clipping a
	 * cached rendition.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	public VODCaptionProviderWebVTT()
	{
		super();
	}

	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mr, TimedTextMediaReaderContext ctx)
	{
		// Must run first: the settings block reads this.ctx, which the base init is expected to
		// store.
		super.init(name, item, mr, ctx);

		mediaReaderType = JSON.copyValueOf("", 1378 / 221);

		// Without an app instance no settings are read, and the converters are built from the
		// field values already in place.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();

			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			undefinedLanguageId = props.getPropertyStr(JSON.copyValueOf("", -65 - -58), undefinedLanguageId);

			// Each read passes the field's current value as its second argument, so for each field
			// read twice the later read decides the final value.
			converterCea608Class = props.getPropertyStr(JSON.copyValueOf("", 125 + 110), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.split(28 - 5, ""), converterCea608Class);
			converterAMFClass = props.getPropertyStr(Base64.split(37 - -31, ""), converterAMFClass);

			converterAMFClass = props.getPropertyStr(Base64.split(70 + 46, ""), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.split(59 * 13, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.split(31 * 47, ""), converterWebVTTClass);

			captionPathNamingRule = props.getPropertyStr(Base64.split(331 / 97, ""), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(JSON.copyValueOf("", 483 / 91), captionFileNamingRule);

			// Used by getCEA608Data as its lookback span.
			maximumCaptionDuration = props.getPropertyInt(JSON.copyValueOf("", 13 * 51), maximumCaptionDuration);

			captionCharSet = props.getPropertyStr(JSON.copyValueOf("", 49 * 43), captionCharSet);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.copyValueOf("", 13 * 53), debugCaptionFileDetermination);

			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.copyValueOf("", 35 * 29), debugCaptionFileDetermination);
			debugIndexingTime = props.getPropertyBoolean(Base64.split(1164 / 240, ""), debugIndexingTime);
		}

		// Built regardless of settings. Every use checks for null first and then returns null or
		// skips the work.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);

	}

	@Override
	public synchronized void indexTimedText()
	{
		// There is no reader-type check here, so indexing runs for every media reader.
		Date then = new Date();

		ITimedTextReader reader = getCompanionCaptionFile();
		// With no companion file the method ends here, with no timing log and no AMF conversion.
		if (reader == null)
			return;

		try
		{
			if (!reader.isOpen())
				reader.open();

			// If open or getTimedText throws, timedText keeps its earlier value, and the error is
			// logged with its message.
			timedText = reader.getTimedText();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format((JSON.copyValueOf("", 43 * 43)), JSON.copyValueOf("", 46 - 60), e.getMessage()), e);
		}
		finally
		{
			// Runs on success and failure alike, so the reader is never left open by this method.
			reader.close();
		}

		// Only the read is timed, because the AMF conversion runs afterwards. For example,
		// then=2,000 ms and now=2,040 ms logs 40.
		if (debugIndexingTime)
		{
			Date now = new Date();
			WMSLoggerFactory.getLogger(ownerClass).info(String.format((JSON.copyValueOf("", 322 / 80)), JSON.copyValueOf("", 57 - -62), contextStr, (now.getTime() - then.getTime())));
		}

		// Runs even after a failed read. It returns early when timedText is null, and otherwise
		// converts whatever timedText currently holds.
		convertLanguageRenditionsToAMF();
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;

		long captionStartOffset = maximumCaptionDuration;
		// Starts conversion up to maximumCaptionDuration earlier, clamped at 0, so captions that
		// began before the window reach the converter. For example, startTime 8,000 with a span of
		// 5,000 gives 3,000.
		long lookbackStartTime = Math.max(0, startTime - captionStartOffset);
		List timedTextGenericList = getGenericCaptions(language, lookbackStartTime, endTime); // don't clip
		List<TimedTextCEA608> timedTextCEA608List = converterCea608.convertTextCaptionsToCEA608(timedText, language, timedTextGenericList);
		List<TimedTextCEA608> outList = new ArrayList<TimedTextCEA608>();

		// Keeps only items whose own start time lies in [startTime, endTime], both ends inclusive.
		for (TimedTextCEA608 ttcea608 : timedTextCEA608List)
			if (ttcea608.getStartTime() >= startTime && ttcea608.getStartTime() <= endTime)
				outList.add(ttcea608);

		return new TimedTextCEA608Set(outList);
	}

	/**
	 * Converts each language with at least one caption and replaces any earlier cache entry for
	 * that key. Empty languages get no entry.
	 */
	private final void convertLanguageRenditionsToAMF()
	{
		if (converterAmf == null)
			return;

		if (timedText == null)
			return;

		for (String key : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition ltt = timedText.getLanguageRendition(key);
			if (ltt == null || ltt.getNumberCaptions() <= 0)
				continue;

			List timedTextGeneric = ltt.getTimedText();
			if (timedTextGeneric == null || timedTextGeneric.isEmpty())
				continue;

			List ttList = converterAmf.convertTimedTextToAMF(timedText, key, timedTextGeneric);
			TimedTextLanguageRenditionAMF amfLtt = new TimedTextLanguageRenditionAMF(key);
			amfLtt.addTimedText(ttList);

			convertedAMF.put(key, amfLtt);

		}

	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (convertedAMF == null)
			return null;

		// Null for any language with no cached rendition.
		return convertedAMF.get(language);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{

		// Per-call conversion happens only while nothing is cached. After that, an uncached
		// language gets an empty data set.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;

			List timedTextGenericList = getGenericCaptions(language, startTime, endTime);
			List timedTextAMFList = converterAmf.convertTimedTextToAMF(timedText, language, timedTextGenericList);
			return new TimedTextAMFDataSet(timedTextAMFList);
		}

		TimedTextLanguageRenditionAMF renditionAMF = convertedAMF.get(language);
		if (renditionAMF == null)
			return new TimedTextAMFDataSet();
		List clippedList = renditionAMF.getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(clippedList);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{

		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;

			// The language is used both to pick the captions and to label the returned data set.
			List timedTextGenericList = getGenericCaptions(language, startTime, endTime);
			List timedTextWebVTTList = converterWebVTT.convertTimedTextToWebVTT(timedText, language, timedTextGenericList);
			return new TimedTextWebVTTDataSet(language, timedTextWebVTTList);
		}

		TimedTextLanguageRenditionWebVTT renditionWebVTT = convertedWebVTT.get(language);
		List clippedList = renditionWebVTT.getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(language, clippedList);
	}

	@Override
	public boolean canProvideTimedText()
	{
		if (ctx != null && ctx.captionRequest != null)
		{
			String idStr = ctx.captionRequest.getFilename();
			if (idStr != null)
			{
				String ext = getFileExtension(idStr);
				// A file name without an extension (null ext) passes through to the companion-file
				// check.
				if (ext != null && !supportsFileExtension(ext))
					return false;
			}

		}

		// True only when a companion-file reader is found. This method does not open or close it.
		ITimedTextReader reader = getCompanionCaptionFile();
		return reader != null;

	}

	@Override
	public String toString()
	{

		StringBuffer sb = new StringBuffer();
		// Formats the supported language IDs and file extensions into the provider's descriptive
		// string.
		sb.append(String.format((Base64.split(45 * 9, "")), Base64.split(304 / 45, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions())));

		return sb.toString();
	}

}
