/*
 * Decodes CEA-608 captions from each live stream's SEI data and sends each caption back on that
 * stream as an AMF data message. onAppStart reads every setting twice, first from the timed-text
 * properties and then from the application properties, and logs the values it ends up with.
 * onStreamCreate builds a decoder from those settings and attaches a new
 * ClosedCaptionStreamHandler to it. The decoder hands the handler batches of decoded captions. The
 * handler packs each caption's text, language and track number into an AMFDataObj, sends it
 * directly and then processes the stream's pending direct messages. Settings are copied into each
 * decoder and handler when the stream is created, so a stream created before onAppStart runs gets
 * the field defaults.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Parses CEA-608 captions from live SEI messages and sends them as onTextData messages on the stream.
 * XDS data is not parsed by this module.
 */
public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Passed to every decoder through setMaximumWarnMessages, unless a property overrides it.
	 */
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;

	/**
	 * By default field 1 is decoded and field 2 is not; both flags go to the decoder in
	 * createDecoder.
	 */
	public static final boolean DEFAULT_ENABLEFIELD1 = true;

	public static final boolean DEFAULT_ENABLEFIELD2 = false;

	// caption listener handles the caption messages
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		
		/**
		 * These are the handler's own copies of the module settings; onStreamCreate sets each one
		 * right after construction, so these initial values matter only if that step is skipped.
		 */
		private boolean logCaption = false;
		/**
		 * This is the three-letter ISO language code of the JVM default locale, for example eng
		 * for an English locale.
		 */
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		// send each caption as an onTextData message
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			// One try block covers the whole batch, so an exception on one caption is logged once
			// and the captions after it in the same list are not sent.
			try
			{
				for (TimedTextEntry caption : captions)
				{
					// A null entry is skipped and the rest of the batch continues.
					if (caption == null)
						continue;
					
					String captionText = caption.getText();
					// When StringUtils.isEmpty reports the text as empty, it is replaced by an
					// empty string, so the replaceAll below and the AMF item always receive a
					// string.
					if (StringUtils.isEmpty(captionText))
						captionText = "";
						
					// The target stream is taken from the decoder, not stored in the handler, so
					// captions go back out on the stream their decoder was built for.
					IMediaStream stream = decoder.getStream();
					if (logCaption)
					{
						// Line breaks are removed only for the log line, so "HELLO\nWORLD" is
						// logged as "HELLOWORLD" while the sent text keeps its break.
						String captionLog = captionText.replaceAll("\n", "");
						// The format string takes three arguments: a prefix, the stream context
						// and the flattened caption.
						getLogger().info(String.format(Base64.split(789 / 159, ""), Base64.split(1028 / 229, ""), stream.getContextStr(), captionLog));
					}

					// create the message
					OnTextData textData = new OnTextData(captionText);
									
					// send the message on the stream
					sendTextDataMessage(stream, textData);						
				}
			}
			catch(Exception e)
			{
				getLogger().error(JSON.copyValueOf("", 28 - 5), e);
			}
		}

		/**
		 * Nothing is done here; createDecoder also turns XDS parsing off, so this callback is not
		 * expected to carry data.
		 */
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
		{
			// XDS data is not used
		}

		// send the message 
		public void sendTextDataMessage(IMediaStream stream, OnTextData textData)
		{
				
			try
			{
				// The object carries three entries, the caption text, the language ID and the
				// track number, under keys produced by the string helpers.
				AMFDataObj obj = new AMFDataObj();
				obj.put(JSON.copyValueOf("", 13 * 39), new AMFDataItem(textData.text));
				obj.put(JSON.copyValueOf("", 1381 / 233), new AMFDataItem(languageID));
				obj.put(Base64.split(-2 - 24, ""), new AMFDataItem(trackNumber));
							
				
				// After sendDirect, the stream is cast to MediaStream so its pending direct
				// messages can be processed at once; a stream of another type throws
				// ClassCastException, which the catch below logs.
				stream.sendDirect(JSON.copyValueOf("", 126 + 122), obj);
				((MediaStream) stream).processSendDirectMessages();
			}
			catch (Exception e)
			{
				// Send failures are logged with the stream context and are not rethrown, so they
				// never reach the catch in onCaptionsAdded and the loop goes on.
				getLogger().error(JSON.copyValueOf("", 444 / 87) + stream.getContextStr() + "", e);
			}	
		}
		
		public String getLanguageID()
		{
			return languageID;
		}

		public void setLanguageID(String languageID)
		{
			this.languageID = languageID;
		}

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber)
		{
			this.trackNumber = trackNumber;
		}
		
		public boolean isLogCaption()
		{
			return logCaption;
		}
		

		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}
	}

	private IApplicationInstance applicationInstance = null;
	/**
	 * Module-wide defaults, overwritten in onAppStart and then copied into each new decoder and
	 * handler.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;
	private int maximumWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionCounter = 0;
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	private boolean logCaptions = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * This value is passed unchanged to the decoder's setIdleTimeToFlushDecoder, in whatever units
	 * the decoder uses.
	 */
	private int idleTimeToFlushDecoder = 250;				// idle time before the decoder is flushed

	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		WMSProperties props = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		// The application property is read with the timed-text result as its default, so it takes
		// precedence when present, and the field's initial value applies only when neither is set;
		// every setting below follows this two-step pattern.
		logCaptions = props.getPropertyBoolean(JSON.copyValueOf("", -35 - -15), logCaptions);
		logCaptions = appProps.getPropertyBoolean(Base64.split(908 / 186, ""), logCaptions);

		log608AsSCC = props.getPropertyBoolean(Base64.split(818 / 127, ""), log608AsSCC);
		log608AsSCC = appProps.getPropertyBoolean(Base64.split(-23 - 19, ""), log608AsSCC);

		verboseLogging = props.getPropertyBoolean(JSON.copyValueOf("", 47 * 33), verboseLogging);
		verboseLogging = appProps.getPropertyBoolean(Base64.split(456 / 87, ""), verboseLogging);
		
		log608AsRaw = props.getPropertyBoolean(JSON.copyValueOf("", 75 - 3), log608AsRaw);
		log608AsRaw = appProps.getPropertyBoolean(JSON.copyValueOf("", 1260 / 208), log608AsRaw);

		languageID = props.getPropertyStr(JSON.copyValueOf("", 114 + 56), languageID);
		languageID = appProps.getPropertyStr(JSON.copyValueOf("", 19 * 35), languageID);

		trackNumber = props.getPropertyInt(JSON.copyValueOf("", 336 / 81), trackNumber);
		trackNumber = appProps.getPropertyInt(JSON.copyValueOf("", 118 + 115), trackNumber);

		maximumWarnMessages = props.getPropertyInt(JSON.copyValueOf("", 47 * 41), maximumWarnMessages);
		maximumWarnMessages = appProps.getPropertyInt(Base64.split(58 - 37, ""), maximumWarnMessages);

		enableField1 = props.getPropertyBoolean(JSON.copyValueOf("", -30 - -47), enableField1);
		enableField1 = appProps.getPropertyBoolean(JSON.copyValueOf("", 41 - 54), enableField1);

		enableField2 = props.getPropertyBoolean(JSON.copyValueOf("", 63 - -21), enableField2);
		enableField2 = appProps.getPropertyBoolean(Base64.split(5 + 8, ""), enableField2);

		idleTimeToFlushDecoder = props.getPropertyInt(JSON.copyValueOf("", 27 * 7), idleTimeToFlushDecoder);
		idleTimeToFlushDecoder = appProps.getPropertyInt(JSON.copyValueOf("", 24 - -43), idleTimeToFlushDecoder);

		// These lines log the effective values after both property reads, one line per setting,
		// each with the application context.
		getLogger().info(JSON.copyValueOf("", 111 + 14) + appInstance.getContextStr() + Base64.split(45 * 29, "") + languageID);
		getLogger().info(Base64.split(107 + 126, "") + appInstance.getContextStr() + JSON.copyValueOf("", 1029 / 228) + trackNumber);
		getLogger().info(JSON.copyValueOf("", -55 - 47) + appInstance.getContextStr() + Base64.split(1047 / 230, "") + enableField1 + "" + enableField2);
		getLogger().info(Base64.split(-33 - -36, "") + appInstance.getContextStr() + Base64.split(103 - 19, "") + idleTimeToFlushDecoder);
		getLogger().info(Base64.split(235 / 56, "") + appInstance.getContextStr() + JSON.copyValueOf("", 17 * 3) + log608AsSCC);
		getLogger().info(JSON.copyValueOf("", 937 / 178) + appInstance.getContextStr() + JSON.copyValueOf("", 61 * 51) + log608AsRaw);
		getLogger().info(Base64.split(1386 / 224, "") + appInstance.getContextStr() + JSON.copyValueOf("", 75 + 89) + verboseLogging);
		getLogger().info(JSON.copyValueOf("", 778 / 139) + appInstance.getContextStr() + JSON.copyValueOf("", 638 / 167) + maximumWarnMessages);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{	
		getLogger().info(Base64.split(107 - 86, "") + appInstance.getContextStr() + "");
	}

	
	/**
	 * This is protected so a subclass can configure the decoder differently; XDS parsing is always
	 * turned off here, whatever the properties say.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maximumWarnMessages);
		
		return decoder;
	}
	
	/**
	 * Each new stream gets its own decoder and handler, and the module keeps no reference to
	 * either.
	 */
	public void onStreamCreate(IMediaStream stream)
	{	
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);

		// The handler receives the module's current settings, so later changes to the module
		// fields do not reach this stream.
		ClosedCaptionStreamHandler cch = new ClosedCaptionStreamHandler();
		cch.setLogCaption(logCaptions);
		cch.setLanguageID(languageID);
		cch.setTrackNumber(trackNumber);
		decoder.addCaptionListener(cch);				
	}	
	
	/**
	 * A plain holder for one caption's text between onCaptionsAdded and sendTextDataMessage.
	 */
	class OnTextData
	{
		// captions as a string
		String text = "";
		
		public OnTextData(String text)
		{
			this.text = text;
		}
	}	
}
