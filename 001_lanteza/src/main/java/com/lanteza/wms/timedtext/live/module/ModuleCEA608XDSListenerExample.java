/*
 * Logs the XDS commands that a CEA-608 decoder extracts from each live stream, and ignores the
 * captions. onAppStart reads three decoder logging flags from the application properties.
 * onStreamCreate builds a decoder for the stream with field 2 and XDS parsing turned on and
 * attaches a new XDSListener. The decoder passes batches of XDS commands to onXDSAdded. It masks
 * each command code, picks one of three formatters by that code and writes one log line per
 * command.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens to the XDS commands parsed by the CEA608LiveSEIMessageDecoder and logs them.
 */
public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	/**
	 * Only the XDS callback does any work; each command in a batch produces exactly one log line.
	 */
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean logXdsCommands = false;
		private boolean logXdsBytes = false;
		private boolean logXdsRaw = false;

		private int maximumWarnMessages = 20;
		
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		private int idleTimeToFlushDecoder = 250;
		
		private long lastCommandId = -1;

		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			// captions are not used by this listener
		}

		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> newXDSCommands)
		{
			// The size is read once because the list is only read here, never changed.
			int size = newXDSCommands.size();
			for(int i=0; i< size; i++)
			{
				XDSCommand xdsCommand = newXDSCommands.get(i);
				processCommand(xdsCommand);
			}
		}
				
		private final void processCommand(XDSCommand xdsCommand)
		{
			xdsCommand.toString();
			
			String logStr = "";
			
			// clear the high bit of each command byte
			int command = xdsCommand.getCommand() & 0x7F7F;
			// For example, a raw code of 0x8183 masks to 0x0103, which is 259, and is logged
			// through formatBytesCommand.
			switch(command)
			{
				// Every code in this group, including the later ones up to 2306, falls through to
				// the byte-string formatter.
				case 259:
				case 272:
				case 273:
				case 274:
				case 275:
				case 276:
				case 277:
				case 278:
				case 279:
				
				case 771:
				case 784:
				case 785:
				case 786:
				case 787:
				case 788:
				case 789:
				case 790:
				case 791:
							
				case 1281:
				case 1282:
				case 2306:
					logStr = formatBytesCommand(xdsCommand);					
					break;
				// These two codes get their data bytes turned into program-type names.
				case 260:
				case 772:		
					logStr = formatProgramTypeCommand(xdsCommand);					
					break;
					
				// Any other code, including an unknown one, is logged with its bytes one by one.
				default:
					logStr = formatRawCommand(xdsCommand);
					break;
			}			
			
			// The logger is looked up with a null argument for every command, not through the
			// module's getLogger.
			WMSLoggerFactory.getLogger(null).info(logStr);
		}

		private final String formatBytesCommand(XDSCommand xdsCommand)
		{
			String logStr;
			// The name lookup gets the unmasked code from getCommand, not the masked value the
			// switch used.
			String xdsCommandStr = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());
						
			String dataBytes = xdsCommand.getBytesAsString();
			logStr = xdsCommandStr + Base64.split(400 / 66, "") + dataBytes + "";

			return logStr;
		}

		private  final String formatRawCommand(XDSCommand xdsCommand)
		{
			String logStr;
			String xdsCommandStr = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());
			
			// log the raw data as well
			ArrayList<Byte> dataBytes = xdsCommand.getBytes();
			// With no data bytes, only the command name and a fixed suffix are logged.
			if (dataBytes.isEmpty())
			{
				logStr = xdsCommandStr + Base64.split(55 * 53, "");
			}
			else
			{
				logStr = xdsCommandStr + JSON.copyValueOf("", 5 - -51);
				// Each pass formats the string built so far together with the next byte, so three
				// bytes take three format calls.
				for (Byte databyte : dataBytes)
				{
					logStr = String.format(Base64.split(106 - 41, ""), logStr, databyte);
				}
				logStr += "";
			}
			return logStr;
		}
		
		private  final String formatProgramTypeCommand(XDSCommand xdsCommand)
		{
			String logStr;
			String xdsCommandStr = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());
			
			// log the program types
			ArrayList<Byte> dataBytes = xdsCommand.getBytes();
			if (dataBytes.isEmpty())
			{
				logStr = xdsCommandStr + Base64.split(31 * 33, "");
			}
			else
			{
				logStr = xdsCommandStr + JSON.copyValueOf("", 51 * 35);
				// Each Byte is unboxed to byte here, so a null element in the list would throw
				// NullPointerException.
				for (byte databyte : dataBytes)
				{
					// Each byte is turned into a program-type name, and the names are appended in
					// list order.
					String progamType = CEA608XDSUtils.getProgamTypeAsString(databyte);			
					logStr = String.format(Base64.split(-4 - -46, ""), logStr, progamType);
				}
				
			}
			return logStr;
		}
	}

	

	private IApplicationInstance applicationInstance = null;
	/**
	 * These flags are set in onAppStart and applied to each decoder in onStreamCreate.
	 */
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		WMSProperties appProps = appInstance.getProperties();
		
		// Only the application properties are read here, not the timed-text properties, with false
		// as the default for each flag.
		log608AsSCC = appProps.getPropertyBoolean(Base64.split(19 * 5, ""), log608AsSCC);
		verboseLogging = appProps.getPropertyBoolean(JSON.copyValueOf("", 735 / 181), verboseLogging);
		log608AsRaw = appProps.getPropertyBoolean(JSON.copyValueOf("", 122 + 24), log608AsRaw);

		getLogger().info(JSON.copyValueOf("", 522 / 75) + appInstance.getContextStr() + Base64.split(887 / 151, "") + log608AsSCC);
		getLogger().info(Base64.split(-35 + 59, "") + appInstance.getContextStr() + JSON.copyValueOf("", 1171 / 172) + log608AsRaw);
		getLogger().info(JSON.copyValueOf("", 5 - 58) + appInstance.getContextStr() + Base64.split(-38 - 1, "") + verboseLogging);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{	
		getLogger().info(JSON.copyValueOf("", 99 + 38) + appInstance.getContextStr() + "");
	}

	
    
	public void onStreamCreate(IMediaStream stream)
	{	
		// Only the settings below are applied; field 1, the idle flush time and the warning limit
		// are left at the decoder's own defaults.
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		// Field 2 and XDS parsing are turned on whatever the properties say.
		decoder.setEnableField2(true);
		decoder.setXDSParsingEnabled(true);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);

		XDSListener xdsListener = new XDSListener();
		decoder.addCaptionListener(xdsListener);								// add the listener to receive the parsed caption and XDS data
	}	
}
