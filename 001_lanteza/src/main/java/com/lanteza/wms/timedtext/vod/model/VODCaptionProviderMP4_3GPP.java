/*
 * Turns the timed text tracks of an MP4/3GPP file, read through an H.264 media reader, into
 * caption entries grouped by language, and serves them as CEA-608, AMF or WebVTT data. init reads
 * settings and creates one converter per output format. canProvideTimedText probes the file with
 * its own reader. indexTimedText fills the inherited timedText model: one rendition per language,
 * plus a style and region taken from the track's text sample description. It then pre-converts
 * every rendition to AMF into convertedAMF, which the getters use once it has entries, so indexing
 * must run before they return indexed data.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One provider serves three output formats: CEA-608, AMF and WebVTT. All three read the same
 * timedText entries, and each has its own converter.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Used as the logger category for every log call in this class.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> ownerClass = VODCaptionProviderMP4_3GPP.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Filled by convertCaptionsToAMF and keyed by the same language id as timedText. While it is
	 * empty, getTimedTextAMF converts on each request instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Read only in getTimedTextWebVTT. While it is empty, that method converts captions on each
	 * request.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String uniqueId, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(uniqueId, item, mediaReader, ctx);

		// Without an application instance, every setting keeps its inherited default and
		// contextStr stays unset. The converters below are still created from the default class
		// names.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			// Prefixes log messages through getContextStr, so log lines name the application and
			// the media file.
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			// Each lookup passes the field's current value as the default, so a missing property
			// leaves the field unchanged.
			undefinedLanguageId = props.getPropertyStr(Base64.split(59 + 94, ""), undefinedLanguageId);
			// Two keys feed the same field. The second lookup wins when it is set, and otherwise
			// falls back to the result of the first. The AMF and WebVTT pairs below work the same
			// way.
			converterCea608Class = props.getPropertyStr(Base64.split(-10 - 52, ""), converterCea608Class);
			converterCea608Class = props.getPropertyStr(JSON.copyValueOf("", 398 / 130), converterCea608Class);
			converterAMFClass = props.getPropertyStr(JSON.copyValueOf("", 436 / 128), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.copyValueOf("", 59 * 15), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.split(85 + 82, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.copyValueOf("", -41 - -14), converterWebVTTClass);
			// In milliseconds as used here: it sets the end of the last caption in each track and
			// widens the CEA-608 lookup window.
			maximumCaptionDuration = props.getPropertyInt(JSON.copyValueOf("", 25 * 19), maximumCaptionDuration);
			// Character set used to decode each caption sample's bytes into text.
			captionCharSet = props.getPropertyStr(Base64.split(33 * 63, ""), captionCharSet);

			debugParsing = props.getPropertyBoolean(JSON.copyValueOf("", 19 * 33), debugParsing);
			debugIndexingTime = props.getPropertyBoolean(JSON.copyValueOf("", 5 * 57), debugIndexingTime);

		}

		// The getters treat a null converter as no support for that format and return null rather
		// than failing.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public boolean canProvideTimedText()
	{
		boolean bIsText = false;
		boolean hasText = false;

		// Only an H.264 reader exposes the track atoms used here; any other reader type returns
		// false at once.
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 h264MediaReader = (MediaReaderH264) mediaReader;

			// A separate reader on the same file, opened only for this probe and closed in the
			// finally block.
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (reader != null && reader.exists())
			{
				try
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.copyValueOf("", 15 * 63), JSON.copyValueOf("", -35 - -62), ctx.basePath, ctx.mediaName, e.getMessage()));
						return false;
					}

					int numTracks = h264MediaReader.getTrackCountData();
					for (int i = 0; i < numTracks; i++)
					{
						QTAtomtrak track = h264MediaReader.getTrackDataAtom(i);

						List<String> types = track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String type : types)
						{
							// A track counts as text only when one of its sample data types
							// matches this fixed value.
							if (type.equals(Base64.split(605 / 172, "")))
								bIsText = true;
						}

						if (bIsText)
						{
							QTMediaCursor mediaCursor = new QTMediaCursor(track);
							long numSamples = mediaCursor.getSampleCount();
							// A text track with zero samples does not count, and the scan moves on
							// to the next track.
							if (numSamples > 0)
							{
								hasText = true;
								break;
							}
						}
					}
				}
				finally
				{
					try
					{
						// Close only if open, since the open attempt above may have failed.
						if (reader.isOpen())
							reader.close();

					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.split(304 / 78, ""), JSON.copyValueOf("", 7 * 57), ctx.basePath, ctx.mediaName), e);
					}
				}
			}
		}
		else
			return false;

		return bIsText && hasText;
	}

	@Override
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 h264MediaReader = (MediaReaderH264) mediaReader;
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			Date startTime = new Date();

			try
			{
				// Returning here still runs the finally block, but it skips the timing log and the
				// AMF conversion below.
				if (reader == null || !reader.exists())
					return;

				try
				{
					reader.open();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.copyValueOf("", 25 * 37), JSON.copyValueOf("", 14 - -24), ctx.basePath, ctx.mediaName), e);
				}

				int numTracks = h264MediaReader.getTrackCountData();
				for (int i = 0; i < numTracks; i++)
				{
					String languageId = h264MediaReader.getTrackLanguageData(i);
					String languageId3 = languageId;
					// An empty id or either of two fixed values maps to undefinedLanguageId. Any
					// other id is resolved to an ISO 639 three-letter code.
					if (StringUtils.isEmpty(languageId) || JSON.copyValueOf("", 49 - 42).equals(languageId) || JSON.copyValueOf("", 73 + 116).equals(languageId))
						languageId3 = undefinedLanguageId;
					else
						languageId3 = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(languageId);

					// verify if language already exists
					TimedTextLanguageRendition captionLanguage = timedText.getLanguageRendition(languageId3);
					// Only the first track for each resolved language is indexed. A later track
					// with the same language is skipped, with an optional warning.
					if (captionLanguage != null)
					{
						if (debugParsing)
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.copyValueOf("", 45 * 49), JSON.copyValueOf("", -4 - 1), getContextStr(), languageId3, languageId));
						continue;
					}

					captionLanguage = new TimedTextLanguageRendition(languageId3);
					// The rendition is registered before its entries are built, so it stays in
					// timedText even if sample reading fails later.
					timedText.addLanguageRendition(languageId3, captionLanguage);

					h264MediaReader.getTrackDataTrackId(i);
					QTAtomtrak track = h264MediaReader.getTrackDataAtom(i);
					long timeScale = track.getMdiaAtom().getTimescale();
					long duration = track.getMdiaAtom().getDuration();
					int trackIndex = track.getTrackIndex();

					// Records track index, timescale and duration on the rendition for later use
					// by other code.
					captionLanguage.getProperties().put(JSON.copyValueOf("", -13 - -35), trackIndex);
					captionLanguage.getProperties().put(JSON.copyValueOf("", 47 + 35), timeScale);
					captionLanguage.getProperties().put(Base64.split(60 - 32, ""), duration);

					List<String> types = track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for (String type : types)
					{
						// Only data types matching this value carry a text sample description,
						// which is copied into one style and one region.
						if (type.equals(JSON.copyValueOf("", 391 / 111)))
						{
							QTTX3GData tx3gData = track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();

							if (tx3gData == null)
								continue;

							// Fixed id, so every indexed track uses the same style id and region
							// id.
							String styleId = JSON.copyValueOf("", -57 - -11);

							TimedTextStyle textStyle = new TimedTextStyle(styleId);
							WMSProperties state = textStyle.getProperties();
							state.setProperty(JSON.copyValueOf("", 57 * 51), tx3gData.displayFlags);
							state.setProperty(JSON.copyValueOf("", 778 / 219), tx3gData.justificationHoriz);
							state.setProperty(Base64.split(-28 - 16, ""), tx3gData.justificationVert);
							state.setProperty(JSON.copyValueOf("", 7 - -9), tx3gData.backgroundColor);
							state.setProperty(JSON.copyValueOf("", 55 * 15), tx3gData.startChar);
							state.setProperty(JSON.copyValueOf("", 39 + 88), tx3gData.endChar);
							state.setProperty(JSON.copyValueOf("", 1109 / 192), tx3gData.fontId);
							state.setProperty(JSON.copyValueOf("", 139 / 39), tx3gData.faceStyleFlags);
							state.setProperty(JSON.copyValueOf("", 114 - 108), tx3gData.fontSize);
							state.setProperty(Base64.split(29 - 5, ""), tx3gData.textColor);

							String regionId = Base64.split(612 / 165, "");

							TimedTextRegion region = new TimedTextRegion(regionId);
							WMSProperties regionState = region.getProperties();
							regionState.setProperty(Base64.split(-17 - 30, ""), tx3gData.textBox[0]);
							regionState.setProperty(JSON.copyValueOf("", 1243 / 178), tx3gData.textBox[3]);
							regionState.setProperty(Base64.split(-44 - 4, ""), tx3gData.textBox[1]);
							regionState.setProperty(Base64.split(-18 - 39, ""), tx3gData.textBox[2]);

							if (tx3gData.fonts.size() > 0)
							{
								Iterator<Integer> fontKeys = tx3gData.fonts.keySet().iterator();
								while (fontKeys.hasNext())
								{
									Integer key = fontKeys.next();
									QTTX3GFont font = (QTTX3GFont) tx3gData.fonts.get(key);
								}
							}

							timedText.addStyle(styleId, textStyle);
							timedText.addRegion(regionId, region);
						}
					}

					QTMediaCursor mediaCursor = new QTMediaCursor(track);

					long numSamples = mediaCursor.getSampleCount();
					if (debugParsing)
						WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.split(30 + 122, ""), JSON.copyValueOf("", -14 + 56), getContextStr(), numSamples, languageId3, languageId));

					if (numSamples > 0)
					{
						// Keyed by start time, so the entries come out sorted. A second entry with
						// the same start replaces the first.
						TreeMap<Long, TimedTextEntry> timedTextEntries = new TreeMap<Long, TimedTextEntry>();

						// -1 means no caption is pending. Otherwise startMS and text hold the last
						// decoded sample, which is still open.
						long startMS = -1;
						String text = null;
						for (int j = 0; j < numSamples; j++)
						{
							long timeMS = mediaCursor.getTimeMillis();

							try
							{
								// Each sample's time closes the previous caption. For samples at
								// 0, 2000 and 5000 ms, this yields [0,2000) and [2000,5000), and
								// the last caption is closed after the loop.
								if (startMS != -1)
								{
									TimedTextEntry r = new TimedTextEntry(startMS, timeMS, text);
									timedTextEntries.put(startMS, r);
									if (debugParsing)
										WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.split(1052 / 243, ""), Base64.split(1 - -36, ""), getContextStr(), j - 1, r));
								}

								long fileloc = mediaCursor.getFileLoc();
								long sampleSize = mediaCursor.getSize();

								// An empty sample leaves startMS unchanged, so the pending caption
								// is put again at the next sample with a later end. For "A" at 0,
								// an empty sample at 2000 and "B" at 5000, the result is A over
								// [0,5000).
								if (sampleSize > 0)
								{
									byte sample[] = new byte[(int) sampleSize];
									int sizeRead = 0;
									reader.seek(fileloc);
									sizeRead = reader.read(sample, 0, (int) sampleSize);
									// A short read leaves the previous caption pending, as an
									// empty sample does.
									if (sizeRead == sampleSize)
									{
										// Drops the two-byte text length that starts a 3GPP text
										// sample. A one-byte sample gives a negative array size,
										// which the catch below logs, and that sample is skipped.
										byte result[] = new byte[sizeRead - 2];
										System.arraycopy(sample, 2, result, 0, sizeRead - 2);
										text = new String(result, captionCharSet);
										startMS = timeMS;
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.split(249 / 73, ""), JSON.copyValueOf("", 21 * 31), getContextStr(), trackIndex, j, e.getMessage()), e);
							}
							// Outside the try, so the cursor advances even when a sample fails.
							// Otherwise the loop would re-read the same sample.
							mediaCursor.moveNextSample();
						}

						if (startMS != -1)
						{
							// No later sample closes the last caption, so it lasts
							// maximumCaptionDuration, capped at the track duration when that lies
							// beyond the start. For start 58000, max 4000 and duration 60000, the
							// end is 60000.
							long endMS = startMS + maximumCaptionDuration;
							if (duration > startMS)
							{
								endMS = Math.min(endMS, duration);
							}

							TimedTextEntry r = new TimedTextEntry(startMS, endMS, text);
							timedTextEntries.put(startMS, r);

							if (debugParsing)
								WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.split(63 * 27, ""), JSON.copyValueOf("", 45 - -32), getContextStr(), numSamples - 1, r));
						}

						// add sorted caption entries to language rendition
						for (TimedTextEntry l : timedTextEntries.values())
							captionLanguage.addTimedText(l);
					}

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.split(17 + 73, ""), Base64.split(7 * 11, ""), getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if (reader != null && reader.isOpen())
						reader.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.split(17 * 33, ""), JSON.copyValueOf("", 110 - 56), ctx.basePath, ctx.mediaName), e);
				}
			}

			if (debugIndexingTime)
			{
				Date endTime = new Date();
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.copyValueOf("", 68 - 35), JSON.copyValueOf("", 363 / 84), getContextStr(), (endTime.getTime() - startTime.getTime())));
			}

			// Runs after all tracks are indexed, so each language with captions gets one AMF
			// rendition.
			convertCaptionsToAMF();

		}
	}

	/**
	 * A null from the resolver maps to undefinedLanguageId. Otherwise the three-letter code is
	 * returned, and both cases are logged when debugParsing is on.
	 */
	protected String resolveLanguage(String val)
	{
		String lang = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(val);
		if (lang == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.copyValueOf("", -32 - -9), JSON.copyValueOf("", 17 * 23), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;

		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.copyValueOf("", 181 / 60), Base64.split(78 + 114, ""), getContextStr(), val, lang));
		}

		return lang;
	}

	/**
	 * Builds one AMF rendition per language that has captions, and skips empty renditions. Does
	 * nothing without an AMF converter or a timedText model.
	 */
	private final void convertCaptionsToAMF()
	{
		if (converterAmf == null)
			return;

		if (timedText == null)
			return;

		List<String> keys = timedText.getLanguageKeys();

		for (String key : keys)
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(key);
			if (rendition != null && rendition.getNumberCaptions() > 0)
			{
				List<TimedTextEntry> captions = rendition.getTimedText();
				if (captions != null && !captions.isEmpty())
				{
					List amf = converterAmf.convertTimedTextToAMF(timedText, key, captions);

					TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(key);
					amfRendition.addTimedText(amf);
					convertedAMF.put(key, amfRendition);
				}
			}
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{

		if (convertedAMF == null)
			return null;

		// Null for a language that was never converted.
		return convertedAMF.get(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		// Nothing pre-converted means indexing has not produced AMF data. Captions for the window
		// are then converted on demand, or null is returned when no AMF converter exists.
		if (convertedAMF.isEmpty())
		{

			if (converterAmf == null)
				return null;
			// use the generic implementation to convert data to AMF if pre-converted data is not found
			List<TimedTextEntry> captions = getGenericCaptions(language, startTime, endTime);

			List amf = converterAmf.convertTimedTextToAMF(timedText, language, captions);

			return new TimedTextAMFDataSet(amf);
		}

		// Other languages are converted, but this one is not, so an empty data set is returned
		// rather than null.
		if (!convertedAMF.containsKey(language))
			return new TimedTextAMFDataSet();

		List amf = convertedAMF.get(language).getTimedText(startTime, endTime);

		return new TimedTextAMFDataSet(amf);

	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;

		// Starts the lookup maximumCaptionDuration earlier, never below 0, so captions that began
		// before startTime are included in the conversion. For startTime 3000 and a maximum of
		// 5000, captions are fetched from 0.
		List<TimedTextEntry> captions = getGenericCaptions(language, Math.max(0, startTime - maximumCaptionDuration), endTime);

		List<TimedTextCEA608> cea608 = converterCea608.convertTextCaptionsToCEA608(timedText, language, captions);

		List<TimedTextCEA608> cea608Data = new ArrayList<TimedTextCEA608>();
		Iterator<TimedTextCEA608> it = cea608.iterator();

		while (it.hasNext())
		{
			TimedTextCEA608 data = it.next();
			// Only converted items whose start falls within startTime to endTime, with both ends
			// included, are returned.
			if ((data.getStartTime() >= startTime) && (data.getStartTime() <= endTime))
				cea608Data.add(data);
		}

		return new TimedTextCEA608Set(cea608Data);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		// While nothing is pre-converted, captions for the window are converted on each call, or
		// null is returned without a WebVTT converter.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;

			List<TimedTextEntry> captions = getGenericCaptions(language, startTime, endTime);

			List webvtts = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);

			return new TimedTextWebVTTDataSet(language, webvtts);
		}

		List webvtts = convertedWebVTT.get(language).getTimedText(startTime, endTime);

		return new TimedTextWebVTTDataSet(language, webvtts);
	}

	protected String getContextStr()
	{
		// Fallback for when init ran without an application instance and contextStr was never set.
		return contextStr != null ? contextStr : JSON.copyValueOf("", 61 * 3);
	}

	@Override
	public String toString()
	{
		// Includes the supported file extensions, formatted as a list.
		return String.format(Base64.split(35 * 11, ""), JSON.copyValueOf("", 55 * 43), StringUtils.toStringList(getFileExtensions()));
	}

}
