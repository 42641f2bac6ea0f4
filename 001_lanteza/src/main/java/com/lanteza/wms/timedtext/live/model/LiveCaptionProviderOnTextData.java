/*
 * Turns caption text carried in live data packets into timed-text entries, and serves them as AMF
 * or WebVTT data. init reads timed-text properties from the application instance, which override
 * the defaults from the base class. It then builds one converter for each output format from the
 * resulting class names. Each ingested data packet whose first AMF value matches amfIDString and
 * whose second is an object yields one caption, stored under its language. The getters later read
 * captions from the shared base-class store and hand them to the matching converter, returning
 * null when that converter was not created.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnTextData>	captionProviderClass		= LiveCaptionProviderOnTextData.class;

	/**
	 * The first AMF string of a data packet must match this identifier, ignoring case, or the
	 * packet is skipped; init may replace it from a property.
	 */
	protected String									amfIDString				= Base64.split(32+122, "");
	protected ITimedTextAMFConverter		converterAmf;
	protected ITimedTextWebVTTConverter		converterWebVTT;
	protected boolean									adjustCaptionEndTimes	= true;
	private boolean										debugEnabled			= false;

	/**
	 * The base init runs first so that name, item and ctx are set before the properties are read.
	 * Each property read passes the current value as its default, so a missing property keeps the
	 * earlier value. Where two keys feed the same field, the second read wins when both are set.
	 */
	public void init(String name,LiveTimedTextProviderItem item,TimedTextLiveContext ctx)
	{
		super.init(name, item, ctx);
		
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr();
			undefinedLanguageId = props.getPropertyStr(JSON.copyValueOf("",561/141), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.split(826/160, ""), undefinedTrackID);
			converterAMFClass = props.getPropertyStr(JSON.copyValueOf("",31-13), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.split(782/135, ""), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.split(54+99, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.copyValueOf("",61*41), converterWebVTTClass);

			maximumCaptionDuration = props.getPropertyInt(Base64.split(29*39, ""), maximumCaptionDuration);

			debugEnabled = props.getPropertyBoolean(Base64.split(35-6, ""), debugEnabled);
			debugEnabled = props.getPropertyBoolean(JSON.copyValueOf("",281/47), debugEnabled);

			amfIDString = props.getPropertyStr(Base64.split(61+45, ""), amfIDString);
		}

		// The converters are created even when ctx or its application instance is null, using
		// whatever class names are current at this point.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx,converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx,converterWebVTTClass);
	}

	/**
	 * All captions of the language are passed to the AMF converter, with no time window.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (converterAmf == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(language);

		converterAmf.convertTimedTextToAMF(timedText, language, captions);

		return new TimedTextLanguageRenditionAMF(language);
	}

	/**
	 * Only captions of this language that fall in the startTime to endTime window are converted.
	 * An unknown language hands the converter an empty list rather than null.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language,long startTime,long endTime)
	{
		if (converterAmf == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(language,startTime,endTime);

		List amfText = converterAmf.convertTimedTextToAMF(timedText, language, captions);

		return new TimedTextAMFDataSet(amfText);
	}

	/**
	 * Uses the same window and empty-list rules as getTimedTextAMF, but sends the captions to the
	 * WebVTT converter.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language,long startTime,long endTime)
	{
		if (converterWebVTT == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(language,startTime,endTime);
		
		List webVTTData = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);
		
		return new TimedTextWebVTTDataSet(language,webVTTData);
	}

	/**
	 * Audio and video packets carry no captions for this provider, so they are ignored.
	 */
	public void onIngestAVPacket(AMFPacket packet)
	{
	}

	public void onIngestDataPacket(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Packets of two bytes or fewer are ignored. The size check uses the packet's size, while
		// parsing covers the whole data array.
		if (data != null && packet.getSize() > 2)
		{
			int pos = 0;
			// skip a leading zero byte before the AMF data
			if (data[pos] == 0)
				pos++;

			AMFDataList list = new AMFDataList(data, pos, data.length - pos);
			if (list.size() > 1)
			{
				// check for [String] [Object] with the AMF text
				int firstType = list.get(0).getType();
				int secondType = list.get(1).getType();
				// In AMF0, type marker 2 is a string and 3 is an object, so this matches a name
				// followed by a property object.
				if (firstType == 2 && secondType == 3)
				{
					if (list.getString(0).equalsIgnoreCase(amfIDString))
					{
						AMFDataObj obj = list.getObject(1);

						// The caption text comes from a single property of the object; without it
						// the packet is dropped.
						AMFDataItem value = (AMFDataItem) obj.get(JSON.copyValueOf("",546/111));
						if (value != null)
						{
							String text = value.toString();

							// The language falls back to undefinedLanguageId when the object has
							// no language property.
							String lang = undefinedLanguageId;
							AMFDataItem dataItem = (AMFDataItem) obj.get(Base64.split(14-(-13), ""));
							if (dataItem != null)
								lang = dataItem.toString();

							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",-26-45) + describeContext() + JSON.copyValueOf("",20-11) + value.toString());

							// Start and end are both set to the packet's absolute timecode.
							// addGenericCaption fills in this entry's end once the next caption in
							// the same language arrives.
							addGenericCaption(lang, new TimedTextEntry(packet.getAbsTimecode(), packet.getAbsTimecode(), text));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no context or application instance, so the debug log
	 * line can still be built.
	 */
	final private  String describeContext()
	{
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";
		return ctx.getAppInstance().getContextStr();
	}

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("",-20-22),
				Base64.split(1188/188, ""),
				name,
				sourceType);
	}
}
