/*
 * Turns caption data that arrives as AMF data packets on a live stream into timed-text entries,
 * which it serves as AMF or WebVTT and also sends back on the stream. onIngestDataPacket parses
 * each packet and picks a path by its handler name. handleCaptionInfo either records a language
 * for each caption index or passes encoded CEA-608 bytes to a decoder that is created on first
 * use. handleCaptionText stores each caption text directly. Both paths store entries through
 * addGenericCaption and send them with sendOnTextDataMessage, and onIngestAVPacket flushes the
 * decoder once media time has moved idleFlushTime past the last decoded caption. init must run
 * first, because it reads the properties and builds the converters that the getter methods depend
 * on.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> logClass = LiveCaptionProviderOnCaption.class;

	/**
	 * Both converters stay null until init builds them, and while a converter is null the getter
	 * that needs it returns null.
	 */
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	
	// configurable parameters
	protected String onCaptionString = com.lanteza.util.Base64.split(396/106,"");
	protected String onCaptionInfoString = com.lanteza.util.JSON.copyValueOf("",43*21);

	protected boolean debugIngestCaption = false;

	/**
	 * Maps a caption's position in the incoming text array to its language. handleCaptionInfo
	 * fills it and handleCaptionText reads it; an index is overwritten when it is sent again and
	 * is never removed.
	 */
	private Map<Integer, String> captionLanguages = new HashMap<Integer, String>();
	
	/**
	 * Stays null until the first CEA-608 payload arrives; parseCaptionInfo then creates it through
	 * createDecoder.
	 */
	private CEA608LiveAMFDecoder decoder;
	/**
	 * These field flags, and the logging and timing settings below, are copied into the decoder
	 * only when it is created, so values read later do not reach an existing decoder.
	 */
	private boolean enableField1 = true;
	private boolean enableField2 = false;

	private int maxWarnMessages = 20;
	
	/**
	 * Defaults to the three-letter ISO language code of the JVM's default locale.
	 */
	private String language = Locale.getDefault().getISO3Language();
	private int maxTrackId = 99;
	/**
	 * Idle gap in the units of packet absolute timecodes; onIngestAVPacket uses it for flushing
	 * and createDecoder also hands it to the decoder.
	 */
	private int idleFlushTime = 250;
	
	private boolean verboseLogging = false;
	private boolean logAsScc = false;
	private boolean logAsRaw = false;

	/**
	 * A value of -1 means no decoded caption is waiting to be flushed; parseCaptionInfo sets it
	 * and onIngestAVPacket resets it after a flush.
	 */
	private long lastCaptionTime = -1;
	
	public LiveCaptionProviderOnCaption()
	{
		super();
	}	

	public void init(String name, LiveTimedTextProviderItem providerItem, TimedTextLiveContext ctx)
	{
		// Runs the base init first, which the reads of ctx and the inherited settings below depend
		// on.
		super.init(name, providerItem, ctx);
		// Without a context or application instance every default stays, and the converters are
		// still created below.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			// Caching the context string here lets getLogContext return at once without rebuilding
			// it.
			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr += ""+ctx.streamName;
			
			undefinedLanguageId = props.getPropertyStr(com.lanteza.util.Base64.split(25+61,""), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(com.lanteza.util.JSON.copyValueOf("",39+60), undefinedTrackID);
			
			// Each pair of reads offers two property keys: the first result becomes the default of
			// the second read, so the second key wins when both are set.
			converterAMFClass = props.getPropertyStr(com.lanteza.util.Base64.split(98+103,""), converterAMFClass);
			converterAMFClass = props.getPropertyStr(com.lanteza.util.JSON.copyValueOf("",38+16), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(com.lanteza.util.Base64.split(53 * 11,""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(com.lanteza.util.Base64.split(-30-(-24),""), converterWebVTTClass);
			
			maximumCaptionDuration = props.getPropertyInt(com.lanteza.util.Base64.split(53 * 37,""), maximumCaptionDuration);
			
			onCaptionInfoString = props.getPropertyStr(com.lanteza.util.JSON.copyValueOf("",1-(-42)), onCaptionInfoString);
			onCaptionString = props.getPropertyStr(com.lanteza.util.Base64.split(92+12,""), onCaptionString);
			
			language = props.getPropertyStr(com.lanteza.util.JSON.copyValueOf("",-6-14), language);
			maxTrackId = props.getPropertyInt(com.lanteza.util.JSON.copyValueOf("",29 * 39), maxTrackId);
			maxWarnMessages = props.getPropertyInt(com.lanteza.util.JSON.copyValueOf("",5 * 23), maxWarnMessages);
			
			enableField1 = props.getPropertyBoolean(com.lanteza.util.JSON.copyValueOf("",49 - 28), enableField1);
			enableField2 = props.getPropertyBoolean(com.lanteza.util.Base64.split(1248/187,""), enableField2);
			
			idleFlushTime = props.getPropertyInt(com.lanteza.util.JSON.copyValueOf("",53 * 11), idleFlushTime);

			// The same two-key rule applies here; the second key overrides the first.
			debugIngestCaption = props.getPropertyBoolean(com.lanteza.util.JSON.copyValueOf("",25 * 23), debugIngestCaption);
			debugIngestCaption = props.getPropertyBoolean(com.lanteza.util.JSON.copyValueOf("",-30 - -48), debugIngestCaption);

			verboseLogging = props.getPropertyBoolean(com.lanteza.util.Base64.split(499/155,""), verboseLogging);
			logAsScc = props.getPropertyBoolean(com.lanteza.util.JSON.copyValueOf("",711/109), logAsScc);
			logAsRaw = props.getPropertyBoolean(com.lanteza.util.JSON.copyValueOf("",104-56), logAsRaw);
			

			// Builds a common prefix for the info lines that log the effective settings.
			String logPrefix = String.format(com.lanteza.util.JSON.copyValueOf("",221/43), com.lanteza.util.Base64.split(67-45,""), ctx.appInstance.getContextStr());
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.JSON.copyValueOf("",-55-(-11)), logPrefix, com.lanteza.util.Base64.split(14+26,""), language));
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.Base64.split(13-(-40),""), logPrefix, com.lanteza.util.Base64.split(20-31,""), maxTrackId));
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.JSON.copyValueOf("",125+29), logPrefix, com.lanteza.util.JSON.copyValueOf("",568/142), maxWarnMessages));
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.JSON.copyValueOf("",27 * 61), logPrefix, com.lanteza.util.JSON.copyValueOf("",-44 - 44), enableField1));
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.Base64.split(25 * 49,""), logPrefix, com.lanteza.util.Base64.split(107-25,""), enableField2));
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.Base64.split(-55-(-38),""), logPrefix, com.lanteza.util.JSON.copyValueOf("",16 - 40), idleFlushTime));
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.JSON.copyValueOf("",1460 / 225), logPrefix, com.lanteza.util.JSON.copyValueOf("",6 - -47), verboseLogging));
		}
				
		// These run outside the context check, so a factory may receive a null ctx.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
			
	}
	
	/**
	 * Returns null when there is no AMF converter; otherwise it passes the stored captions for the
	 * language through the converter and returns a rendition that carries only the language.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (converterAmf == null)
			return null;

		List timedText = getGenericCaptions(language);
			
		converterAmf.convertTimedTextToAMF(this.timedText, language, timedText);
		return new TimedTextLanguageRenditionAMF(language);
	}

	/**
	 * Limits the captions to the window from startTime to endTime before converting them to AMF
	 * entries.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		if (converterAmf == null)
			return null;

		List timedText = getGenericCaptions(language, startTime, endTime);
			
		List<TimedTextAMF> amfTimedText = converterAmf.convertTimedTextToAMF(this.timedText, language, timedText);
		return new TimedTextAMFDataSet(amfTimedText);
	}

	/**
	 * Same windowed lookup as the AMF path, wrapped with its language as a WebVTT data set.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		if (converterWebVTT == null)
			return null;

		List timedText = getGenericCaptions(language, startTime, endTime);
			
		List webVTTRenditionItemList = converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, timedText);
		return new TimedTextWebVTTDataSet(language, webVTTRenditionItemList);
	}
	
	public void onIngestDataPacket(AMFPacket dataPacket)
	{
		try
		{
			byte[] amfData = dataPacket.getData();
			// The size check uses getSize, not the array length; packets of two bytes or fewer are
			// ignored.
			if (amfData == null || dataPacket.getSize() <= 2)
			{
				return;
			}
			
			int offset = 0;
			
			// skip AMF3-encoding byte prefix
			if (amfData[offset] == 0x00)
			{
				offset++;
			}

			// Parses from the chosen offset to the end of the byte array.
			AMFDataList amfList = new AMFDataList(amfData, offset, amfData.length - offset);

			// check if this is a meta data packet (string handler name or object payload)
			if (amfList.size() <= 1 || (amfList.get(0).getType() != 2 && amfList.get(1).getType() != 3))
				return;
			
			String handler = amfList.getString(0);
			// Names are matched exactly and case-sensitively. The info name is tested first, so if
			// both configured names were equal, every match would take the info path.
			if (handler.equals(onCaptionInfoString))
			{
				handleCaptionInfo(dataPacket.getAbsTimecode(), amfList);
			}
			else if (handler.equals(onCaptionString))
			{
				handleCaptionText(dataPacket.getAbsTimecode(), amfList);
			}			
		}
		catch (Exception e)
		{
			// A packet that fails to parse is logged and dropped, and later packets are still
			// processed.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(com.lanteza.util.Base64.split(49 * 57,""), com.lanteza.util.JSON.copyValueOf("",25 * 23), getLogContext()), e);
		}
	}

	public void onIngestAVPacket(AMFPacket avPacket)
	{
		try
		{
			// Without pending decoded captions, AV packets do nothing.
			if (lastCaptionTime == -1)
				return;
			
			long timecode = avPacket.getAbsTimecode();
			// Example: with lastCaptionTime 1000 and idleFlushTime 250, a packet at 1249 does
			// nothing and one at 1250 flushes. Resetting to -1 afterwards means the next flush
			// waits for new caption data.
			if (timecode >= (lastCaptionTime + idleFlushTime))
			{
				if (verboseLogging)
					WMSLoggerFactory.getLogger(null).info(String.format(com.lanteza.util.JSON.copyValueOf("",371 / 102), com.lanteza.util.JSON.copyValueOf("",11 * 31), getLogContext(), timecode));
				
				flushCaptions(timecode);
				lastCaptionTime = -1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(com.lanteza.util.Base64.split(583 / 175,""), com.lanteza.util.Base64.split(11 * 11,""), getLogContext()), e);
		}
	}

	
	/////////////////////////////////
	
	protected CEA608LiveAMFDecoder createDecoder()
	{
		// The stream is looked up by name once, when the decoder is built, and given to the
		// decoder.
		IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
		
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(stream);

		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);

		// XDS parsing is turned off, which matches the empty onXDSAdded below.
		decoder.setXDSParsingEnabled(false);

		decoder.setIdleTimeToFlushDecoder(idleFlushTime);

		decoder.setVerboseLogging(verboseLogging);
		decoder.setLog608AsRaw(logAsRaw);
		decoder.setLog608AsSCC(logAsScc);

		decoder.setMaximumWarnMessages(maxWarnMessages);
		
		// Decoded 608 entries do not use captionLanguages; each one is stored and sent with the
		// undefined language and track id.
		ICEA608CaptionListener captionListener = new ICEA608CaptionListener() {

			@Override
			public void onCaptionsAdded(ICEA608Decoder cea608Decoder, ArrayList<TimedTextEntry> timedTextEntryList)
			{
				if (timedTextEntryList == null || timedTextEntryList.isEmpty())
					return;
					
				for(TimedTextEntry timedTextEntry : timedTextEntryList)
				{
					String language = undefinedLanguageId;
					int trackId = undefinedTrackID;
					
					if (verboseLogging)
						WMSLoggerFactory.getLogger(null).info(String.format(com.lanteza.util.Base64.split(13 * 61,""), com.lanteza.util.Base64.split(40+62,""), getLogContext(), timedTextEntry.getStartTime(), trackId, language, timedTextEntry.getText()));
					
					addGenericCaption(language, timedTextEntry);
					
					// The stream is looked up again for every entry before the entry is sent out.
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(stream, language, trackId, timedTextEntry.getText());
				}				
			}

			@Override
			public void onXDSAdded(ICEA608Decoder cea608Decoder, ArrayList<XDSCommand> xdsCommands)
			{
			}
		};
		
		decoder.addCaptionListener(captionListener);
		
		return decoder;
	}
	
	/**
	 * Reads two items from the object and returns silently if either is missing. It decodes the
	 * second item's text as Base64 into 608 bytes, creates the decoder on first use, and feeds it
	 * the bytes at this timecode.
	 */
	private final void parseCaptionInfo(long timecode, AMFDataObj amfObj)
	{
		try
		{
			AMFDataItem amfType = (AMFDataItem) amfObj.get(com.lanteza.util.Base64.split(88-16,""));
			AMFDataItem amfData = (AMFDataItem) amfObj.get(com.lanteza.util.Base64.split(15 * 35,""));

			if (amfType == null || amfData == null)
				return;
			
			if (verboseLogging)
				WMSLoggerFactory.getLogger(null).info(String.format(com.lanteza.util.Base64.split(612/144,""), com.lanteza.util.Base64.split(45-57,""), getLogContext(), timecode, amfType, amfData));

			byte[] cc608Data = com.lanteza.util.Base64.decode(amfData.toString());
			
			if (decoder == null)
			{
				decoder = createDecoder();
			}
			
			decoder.parseCaption(timecode, cc608Data);
			
			// Set only after parseCaption succeeds, so that AV packets later flush what the
			// decoder holds; an exception leaves the previous value.
			lastCaptionTime = timecode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(com.lanteza.util.JSON.copyValueOf("",740 / 115), com.lanteza.util.JSON.copyValueOf("",41 * 27), getLogContext()), e);
		}
		
	}
	
	/**
	 * Does nothing before any 608 data has created a decoder.
	 */
	private final void flushCaptions(long timecode)
	{
		if (decoder == null)
			return;
		
		decoder.flush(timecode);
	}
	
	/**
	 * Takes the object at index 1. If its type item equals the fixed 608 marker, the object goes
	 * to the decoder. Otherwise a language array, when present, fills captionLanguages.
	 */
	private final void handleCaptionInfo(long timecode, AMFDataList amfList)
	{
		try
		{
			@SuppressWarnings("unused")
			String handler = amfList.getString(0);
			
			AMFDataObj amfObj = amfList.getObject(1);
			
			if (amfObj == null)
				return;

			// embedded caption data of this type is handed to the CEA-608 decoder
			AMFDataItem captionType = (AMFDataItem)amfObj.get(com.lanteza.util.JSON.copyValueOf("",42 - 24));
			if (captionType != null && com.lanteza.util.Base64.split(59 * 19,"").equals(captionType.toString()))
			{
				parseCaptionInfo(timecode, amfObj);
				return;
			}
			
			AMFDataArray embeddedVideoDataArray = (AMFDataArray)amfObj.get(com.lanteza.util.JSON.copyValueOf("",42 + 110));
			AMFDataArray embeddedVideoCaptionLang = (AMFDataArray)amfObj.get(com.lanteza.util.JSON.copyValueOf("",1195 / 177));
			
			if (embeddedVideoCaptionLang != null)
			{
				// The position in this array becomes the key. Example: descriptors [A, B] give {0:
				// A, 1: B}, so text at index 1 later gets language B.
				for(int i=0;i<embeddedVideoCaptionLang.size();i++)
				{
					AMFData amfCaptionVersion = embeddedVideoCaptionLang.get(i);

					if (debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.split(112+61,"")+getLogContext()+com.lanteza.util.Base64.split(925/226,"")+i+com.lanteza.util.Base64.split(65 - 8,"")+amfCaptionVersion);
					
					// Elements that are not objects are skipped, so their index keeps any language
					// it had before.
					if (amfCaptionVersion instanceof AMFDataObj)
					{
						AMFDataObj amfCaptionVersionObj = (AMFDataObj)amfCaptionVersion;
						String language = amfCaptionVersionObj.get(com.lanteza.util.JSON.copyValueOf("",47*21)).toString();
						// An empty language falls back to undefinedLanguageId.
						if (StringUtils.isEmpty(language))
							language = undefinedLanguageId;
						captionLanguages.put(i, language);
					}
				}
				
				return;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(com.lanteza.util.Base64.split(59 - 57,""), com.lanteza.util.JSON.copyValueOf("",811 / 158), getLogContext()), e);
		}
	}

	/**
	 * Acts only when the handler also matches a fixed name, compared here without regard to case,
	 * and when the payload at index 1 is an array. Each text becomes an entry at the packet
	 * timecode.
	 */
	private final void handleCaptionText(long timecode, AMFDataList amfList)
	{
		try
		{
			String handler = amfList.getString(0);
			
			if (!com.lanteza.util.JSON.copyValueOf("",47 - (-58)).equalsIgnoreCase(handler))
				return;
			
			AMFData amfCaptionData = amfList.get(1);
			if (amfCaptionData instanceof AMFDataArray)
			{
				AMFDataArray captionTexts = (AMFDataArray)amfCaptionData;
				for(int i=0;i<captionTexts.size();i++)
				{
					AMFData amfVTT = captionTexts.get(i);
					// A null element ends the method, so later entries in the same array are
					// skipped.
					if (amfVTT == null)
						return;
					
					String text = amfVTT.toString();

					String language = undefinedLanguageId;
					// An index that has no recorded language uses undefinedLanguageId.
					if (captionLanguages.containsKey(i))
					{
						language = captionLanguages.get(i);
					}
					
					if (debugIngestCaption)
					{
						WMSLoggerFactory.getLogger(null).info(String.format(com.lanteza.util.Base64.split(3 * 3,""), com.lanteza.util.Base64.split(-28-45,""), getLogContext(), i, language, amfVTT.toString()));
					}
					
					// Start and end are both set to the packet timecode.
					TimedTextEntry genericCaption = new TimedTextEntry(timecode, timecode, text);
					addGenericCaption(language, genericCaption);
					// The array index is sent as the numeric type, matching the key used for the
					// language lookup.
					sendOnTextDataMessage(ctx.appInstance.getStreams().getStream(ctx.streamName), language, i, text);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(com.lanteza.util.Base64.split(53 - 33,""), com.lanteza.util.JSON.copyValueOf("",31 * 41), getLogContext()), e);
		}
	}

	/**
	 * Packs the text, language and numeric type into one AMF object under three fixed keys and
	 * sends it on the stream with sendDirect under a fixed handler name. Failures are logged at
	 * info level together with the stream's context.
	 */
	public void sendOnTextDataMessage(IMediaStream stream, String vttLang, int vttType, String vttMsg)
	{
		try
		{
			AMFDataObj amfDataObj = new AMFDataObj();
			AMFDataItem vttMsgObj = new AMFDataItem(vttMsg);
			AMFDataItem vttName = new AMFDataItem(vttLang);
			AMFDataItem vttTypeObj = new AMFDataItem(vttType);
			
			amfDataObj.put(com.lanteza.util.Base64.split(41 * 9,""), vttMsgObj);
			amfDataObj.put(com.lanteza.util.Base64.split(286/57,""), vttName);
			amfDataObj.put(com.lanteza.util.JSON.copyValueOf("",832/167), vttTypeObj);
			
			stream.sendDirect(com.lanteza.util.Base64.split(19 * 59,""), amfDataObj);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.copyValueOf("",996 / 149) + stream.getContextStr() + "", e);
		}		
	}

	/**
	 * Returns the cached string when there is one. It returns an empty string without a context or
	 * application instance, and otherwise builds the string once and stores it in contextStr.
	 */
	private final String getLogContext()
	{
		if (contextStr != null)
			return contextStr;
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";
		
		// store context in a field so the concatenated string won't get re-created on every call
		contextStr = ctx.getAppInstance().getContextStr();
		if (ctx.streamName != null)
			contextStr += ""+ctx.streamName;
		
		return contextStr;
	}
	
	/**
	 * Formats a fixed label with the provider name and sourceType.
	 */
	public String toString()
	{
		return String.format(com.lanteza.util.Base64.split(44-(-46),""), com.lanteza.util.Base64.split(91 + 24,""), name, sourceType);
	}
}
