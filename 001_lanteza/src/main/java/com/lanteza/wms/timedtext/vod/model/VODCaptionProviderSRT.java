/*
 * Serves captions for a video stream from a companion caption file, in CEA-608, AMF and WebVTT
 * form. init overrides the inherited settings from the application's timed-text properties,
 * including the CEA-608 converter class, and then creates the three converters through their
 * factories. indexTimedText reads the caption file into the inherited timedText field and
 * afterwards always calls buildAMFRenditions, which fills convertedAMF per language when text
 * exists. The getters work from what indexing stored: CEA-608 requests look back by
 * maximumCaptionDuration and then keep only captions that start inside the window, AMF is sliced
 * from the prebuilt map, and WebVTT is converted per request.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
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

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	// Macros for logging classes
	static final Class<VODCaptionProviderSRT> ownerClass = VODCaptionProviderSRT.class;

	// timed text cea608
	protected ITimedTextCEA608Converter converterCea608;

	// timed text AMF
	protected ITimedTextAMFConverter		converterAmf;
	/**
	 * AMF renditions by language id from buildAMFRenditions; an empty map makes getTimedTextAMF
	 * convert per request.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF  = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	// timed text webVTT
	protected ITimedTextWebVTTConverter	converterWebVTT;
	/**
	 * While this map is empty, getTimedTextWebVTT converts the requested window on each call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT  = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	@Override
	public void init(String streamName, VODTimedTextProviderItem ctx, IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
		// The base init runs first, because the lookups below read this.ctx and keep the current
		// values as defaults.
		super.init(streamName, ctx, mediaReader, context);
		
		mediaReaderType = JSON.copyValueOf("",200);

		// With no application instance every setting, including the converter class names, keeps
		// its current value, and the converters are still created below.
		if (context != null && context.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();

			contextStr = context.appInstance.getContextStr() + "" + context.mediaName;

			undefinedLanguageId = props.getPropertyStr(JSON.copyValueOf("",4), undefinedLanguageId);
			// Two keys name the CEA-608 converter class; the first lookup's result is the second's
			// default, so the second key wins when both are present.
			converterCea608Class = props.getPropertyStr(JSON.copyValueOf("",6), converterCea608Class);
			converterCea608Class = props.getPropertyStr(JSON.copyValueOf("",3), converterCea608Class);

			// The AMF and WebVTT class names follow the same two-key override order.
			converterAMFClass = props.getPropertyStr(JSON.copyValueOf("",3717), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.split(2773,""), converterAMFClass);

			converterWebVTTClass = props.getPropertyStr(Base64.split(-16,""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.copyValueOf("",5), converterWebVTTClass);
			
	   		captionPathNamingRule = props.getPropertyStr(JSON.copyValueOf("",1023),captionPathNamingRule);
	 		captionFileNamingRule = props.getPropertyStr(JSON.copyValueOf("",2679),captionFileNamingRule);
	   		// This value sets how far getCEA608Data looks back before the requested start.
	   		maximumCaptionDuration = props.getPropertyInt(JSON.copyValueOf("",3),maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(JSON.copyValueOf("",-13),captionCharSet);
			
			// The second debug key overrides the first only when it is set.
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.copyValueOf("",1711),debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.copyValueOf("",199),debugCaptionFileDetermination);

			debugIndexingTime = props.getPropertyBoolean(JSON.copyValueOf("",-15),debugIndexingTime);
		}

		// instantiate CEA 608 specific converter
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, this.converterCea608Class);

		// instantiate AMF specific converter
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(context, this.converterAMFClass);

		// instantiate WebVTT specific converter
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, this.converterWebVTTClass);
	}

	/**
	 * Synchronized so that concurrent indexing cannot interleave writes to timedText and
	 * convertedAMF.
	 */
	@Override
	public synchronized void indexTimedText()
	{

		// Only index video files for captions
		if (mediaReader instanceof MediaReaderH264 == false)
			return;

		Date start = new Date();

		ITimedTextReader captionReader = getCompanionCaptionFile();
		// With no caption file the method returns before logging or building AMF renditions.
		if (captionReader == null)
			return;
		
		// read the timed text
		try
		{
			// Opened only when not already open; the finally block always closes it.
			if (captionReader.isOpen() == false)
				captionReader.open();

			// If reading throws, timedText keeps its previous value, and that value is what the
			// AMF build below converts.
			this.timedText = captionReader.getTimedText();

		}
		catch (Exception e)
		{
			// The exception is logged with its message and not rethrown, so the timing log and the
			// AMF build still run.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.copyValueOf("",45), Base64.split(6,""), e.getMessage()), e);
		}
		finally
		{
			captionReader.close();
		}

		// log the time to index the file
		if (this.debugIndexingTime)
		{
			Date end = new Date();
			// Elapsed time is end minus start in milliseconds; a start of 1200 and an end of 1500
			// logs 300.
			WMSLoggerFactory.getLogger(ownerClass).info(
				String.format(JSON.copyValueOf("",44), 
				Base64.split(7,""), this.contextStr, Long.valueOf(end.getTime()-start.getTime())));
		}
		
		// Runs after success and after failure alike; buildAMFRenditions itself returns early when
		// the AMF converter or timedText is null.
		buildAMFRenditions();

	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTimecode, long endTimecode)
	{
		// Returns null, not an empty set, when no CEA-608 converter exists.
		if (this.converterCea608 == null)
			return null;

		// query from maximumCaptionDuration before startTimecode so captions that began
		// earlier are converted as well
		List genericCaptions =  this.getGenericCaptions(languageId, Math.max(0, startTimecode-this.maximumCaptionDuration), endTimecode);
		
		// convert to Cea 608
		List<TimedTextCEA608> cea608s = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, genericCaptions);

		// only keep cea608s that start within the request
		List<TimedTextCEA608> includedCea608s = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 c : cea608s)
		{
			// Both bounds are inclusive and only the start time is tested. With a window of 3000
			// to 8000, a caption starting at 2500 that the wider query pulled in is dropped, while
			// captions starting at 3000 or 8000 are kept, even if the one at 8000 runs past the
			// end.
			if (c.getStartTime()>=startTimecode && c.getStartTime()<=endTimecode)
				includedCea608s.add(c);
		}

		// return result
		TimedTextCEA608Set result = new TimedTextCEA608Set(includedCea608s);
		return result;
	}


	 /**
	 * Converts the captions of every language to AMF renditions
	 */
		private final void buildAMFRenditions() {

			// make sure converter is available 
			if (this.converterAmf == null)
				return;
					
			// init
			if(this.timedText == null)
				return;
		
			// Languages with a null rendition or no captions get no entry; because the map is
			// never cleared, an entry from an earlier indexing run survives for such a language.
			for (String key : this.timedText.getLanguageKeys()) 
			{
				TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(key);
				if(rendition != null){
					if(rendition.getNumberCaptions() > 0){
				 		// convert AMF 
						List captions = rendition.getTimedText();
						if (captions != null && ! captions.isEmpty() ){
							// Each language is converted in full once, so windowed AMF requests
							// later only slice the stored list.
							List convertedTimedTexts = this.converterAmf.convertTimedTextToAMF(this.timedText, key, captions);	
							TimedTextLanguageRenditionAMF rendition_converted = new TimedTextLanguageRenditionAMF(key);
							rendition_converted.addTimedText(convertedTimedTexts);
							this.convertedAMF.put(key,rendition_converted);	
						}
					}
				}
			 }
		}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String key){
		if(this.convertedAMF == null)
			return null;		
		return this.convertedAMF.get(key);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode){			

		// make sure converter is available 
		if (this.convertedAMF.isEmpty()){
			if(this.converterAmf == null)
				return null;
	
			// convert AMF 
			List captions = this.getGenericCaptions(languageId, startTimecode, endTimecode);
			List convertedTimedTexts = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, captions);	
			TimedTextAMFDataSet listamf = new TimedTextAMFDataSet(convertedTimedTexts);

			return listamf;
		}else{
			List listamf;
			// When at least one language was prebuilt, an unknown language id returns an empty
			// data set rather than converting on demand.
			if(!this.convertedAMF.containsKey(languageId))
				return new TimedTextAMFDataSet();
			// The stored rendition applies the time bounds itself.
			listamf = this.convertedAMF.get(languageId).getTimedText(startTimecode, endTimecode);
			return new TimedTextAMFDataSet(listamf);
		}

	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode)
	{			

		// make sure converter is available 
		if (this.convertedWebVTT.isEmpty()){
			if(this.converterWebVTT == null)
				return null;
	
			// convert webVTT 
			List captions = this.getGenericCaptions(languageId, startTimecode, endTimecode);
			// The converted WebVTT captions are wrapped together with the requested language id.
			List convertedTimedTexts = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, captions);
			TimedTextWebVTTDataSet listwebvtt = new TimedTextWebVTTDataSet(languageId, convertedTimedTexts);		
			
			return listwebvtt;
		}else{
			List listWVTT;
			listWVTT = this.convertedWebVTT.get(languageId).getTimedText(startTimecode, endTimecode);
			return new TimedTextWebVTTDataSet(languageId, listWVTT);
		}
		
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		// reject requests for file extensions this provider does not support
		if (this.ctx != null && this.ctx.captionRequest != null)
		{
			// A file name whose extension is not supported rejects the request; a missing name or
			// extension falls through to the caption file check.
			String filename = this.ctx.captionRequest.getFilename();
			if (filename != null)
			{
				String ext = getFileExtension(filename);
				if (ext != null)
					if (supportsFileExtension(ext) == false)
						return false;
			}
		}

		// Only the existence of a caption file is checked; the reader is neither opened nor closed
		// here.
		ITimedTextReader captionReader = getCompanionCaptionFile();

		return captionReader != null;
	}
	
	@Override
	public String toString()
	{
		// The description includes the supported language ids and file extensions.
		return String.format(Base64.split(4,""), Base64.split(5,""), 
				StringUtils.toStringList(getSupportedLanguageIDs()),
				StringUtils.toStringList(getFileExtensions()));
	}


}
