/*
 * Converts timed text entries into CEA-608 caption command blocks, one block per entry, with a
 * clear block placed in each gap between entries and after the last one. For each entry, the text
 * is split on HTML breaks, stripped of markup and wrapped to charsPerLine; the lines are then
 * encoded as mode and preamble commands, a row address per line, the character bytes packed two
 * per command, and two closing commands. init copies color, line width and character set from the
 * application's timed text properties, so it should run before any conversion.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
	public static final int DEFAULT_COLOR = 0;
	
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = DEFAULT_COLOR;
	protected String characterSet = Base64.split(3 * 59, "");
	protected ITimedTextContext timedTextReaderContext = null;
	
	
	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;
		// A failure while reading properties is only logged, and any setting not yet read keeps
		// its default.
		try
		{
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				WMSProperties timedTextProperties = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				// Each lookup passes the current field value as the default, so an absent property
				// leaves the setting unchanged.
				this.color = timedTextProperties.getPropertyInt(JSON.copyValueOf("", 40 + 3), this.color);
				this.charsPerLine = timedTextProperties.getPropertyInt(Base64.split(73 + 107, ""), this.charsPerLine);
				this.characterSet = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 250 / 49), this.characterSet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 483 / 90), JSON.copyValueOf("", 32 - -50), e.getMessage()), e);
		}
	}
	
	public int getChannel()
	{
		return channel;
	}
	
	public void setChannel(int channel)
	{
		this.channel = channel;
	}
	
	public int getCharsPerLine()
	{
		return charsPerLine;
	}
	
	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}
	
	public int getColor()
	{
		return color;
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public String getCharacterSet()
	{
		return characterSet;
	}
	
	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}
	
	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String language, List<TimedTextEntry> entries)
	{
		List<TimedTextCEA608> captions = new ArrayList<TimedTextCEA608>();
		
		if (entries == null || entries.isEmpty())
			return captions;
		
		// -1 means no entry seen yet. A clear block is added only when the gap is strictly
		// positive: entries 0–2000 and 3000–4000 give entry, clear at 2000, entry, clear at 4000,
		// while back-to-back entries get no clear between them.
		long lastCaptionEndTime = -1;
		
		for (TimedTextEntry entry : entries)
		{
			if (lastCaptionEndTime != -1 && lastCaptionEndTime < entry.getStartTime())
				captions.add(createClearCaption(lastCaptionEndTime));
			// The conversion context is looked up again for every entry and is null whenever the
			// context, application instance or vhost is missing.
			captions.add(toCEA608Entry(getConversionContext(timedTextReaderContext), entry));
			lastCaptionEndTime = entry.getEndTime();
		}
		// The trailing clear block makes sure the last caption is removed at its end time.
		captions.add(createClearCaption(lastCaptionEndTime));
		
		return captions;
	}
	
	private final CEACaptionConversionContext getConversionContext(ITimedTextContext timedTextContext)
	{
		CEACaptionConversionContext conversionContext = null;
		if (timedTextContext == null)
			return conversionContext;
		IApplicationInstance appInstance = timedTextContext.getAppInstance();
		if (appInstance == null)
			return conversionContext;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return conversionContext;
		return vhost.getCEACaptionConversionContext();
	}
	
	private final TimedTextCEA608 toCEA608Entry(CEACaptionConversionContext convContext, TimedTextEntry captionEntry)
	{
		List<String> lines = splitTextLines(captionEntry.getText());
		// Character set number 0 is passed for every entry.
		CEA608Command[] commands = encodeCaptionLines(convContext, lines, characterSet, channel, (short) 0);
		if (ArrayUtils.isEmpty(commands))
			return null;
		return new TimedTextCEA608(captionEntry.getStartTime(), captionEntry.getEndTime(), commands);
	}
	
	private final List<String> splitTextLines(String text)
	{
		List<String> lines = new ArrayList<String>();
		// Each segment between HTML breaks is wrapped on its own, so a break always starts a new
		// line.
		for (String segment : TimedTextConversionUtils.breakOnHtmlBreaks(text))
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(segment), charsPerLine));
		return lines;
	}
	
	private final TimedTextCEA608 createClearCaption(long timestamp)
	{
		CEA608Command[] clearCaptions = new CEA608Command[] { new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]), new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]) };
		// The clear block has zero duration: its start and end are the same timestamp.
		return new TimedTextCEA608(timestamp, timestamp, clearCaptions);
	}
	
	private final CEA608Command[] encodeCaptionLines(CEACaptionConversionContext convContext, List<String> lines, String characterSet, int channel, short characterSetNum)
	{
		int preambleCXCommandsSize = 3;
		int carriageReturnCommandsSize = 2 * lines.size();
		int endCommandsSize = 2;
		
		int messageBytesSize = countEncodedBytes(convContext, lines, characterSet, channel);
		
		// The array is sized exactly: 3 opening commands, 2 per line, one per packed byte pair,
		// and 2 closing commands. For one line "Hi" (2 bytes) that is 3 + 2 + 1 + 2 = 8.
		CEA608Command commands[] = new CEA608Command[preambleCXCommandsSize + carriageReturnCommandsSize + messageBytesSize / 2 + endCommandsSize];
		
		int i = 0;
		
		commands[i++] = new CEA608Command(characterSetNum, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[i++] = new CEA608Command(characterSetNum, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[i++] = new CEA608Command(characterSetNum, (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));
		
		// Lines are placed at the bottom of the 15 rows: 2 lines start at row 13 and fill rows 13
		// and 14; more than 15 lines clamp the start at 0.
		int startRow = 15 - lines.size();
		if (startRow < 0)
			startRow = 0;
		
		for (int l = 0; l < Math.min(lines.size(), 15); l++)
		{
			int cmdPreample = ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][startRow + l] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][startRow + l];
			commands[i++] = new CEA608Command(characterSetNum, (short) (cmdPreample & 0xffff));
			commands[i++] = new CEA608Command(characterSetNum, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			
			String line = lines.get(l);
			
			int byteCount = 0;
			
			for (int c = 0; c < line.length(); c++)
			{
				byte[] utf8CharBytes = encodeCharacter(convContext, line, c, characterSet, channel);
				for (int u = 0; u < utf8CharBytes.length; u++)
				{
					// A byte below 0x20 may not go in the low half of a command. If a byte is
					// already waiting in the high half, the low half is padded with 0x80 and the
					// command is finished, so the control byte starts a new pair.
					if ((utf8CharBytes[u] & 0xFF) < 0x20 && byteCount % 2 > 0)
					{
						commands[i].command |= 0x80;// terminate and advance cmd to next i
						byteCount++;
						i++;
					}
					if (byteCount % 2 > 0)
					{
						// Odd count: the byte fills the low half and completes the command, so the
						// index advances.
						commands[i].command |= utf8CharBytes[u];
						byteCount++;
						i++;
					}
					else
					{
						// Even count: a new command is started with this byte shifted into the
						// high 8 bits, and the index stays put until the low half is filled.
						commands[i] = new CEA608Command((short) 0, (short) utf8CharBytes[u]);
						byteCount++;
						commands[i].command <<= 8;
					}
				}
			}
			
			// A line that ends with half a pair is padded with 0x80, so every line uses whole
			// commands.
			if (byteCount % 2 > 0)
			{
				commands[i].command |= 0x80;// terminate and advance cmd to next i
				i++;
			}
		}
		
		// cc dump
		commands[i++] = new CEA608Command(characterSetNum, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[i++] = new CEA608Command(characterSetNum, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		
		return commands;
	}
	
	private final byte[] encodeCharacter(CEACaptionConversionContext convContext, String line, int lineCharPos, String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(convContext, line, lineCharPos, characterSet, channel);
	}
	
	/**
	 * Repeats the packing rules of encodeCaptionLines exactly, so both methods must change
	 * together or the array will be too small or left partly empty. Example: bytes 0x41, 0x11,
	 * 0x42 count 1, then 1 pad plus 1, then 1, giving 4 bytes, which is 2 commands.
	 */
	private final int countEncodedBytes(CEACaptionConversionContext convContext, List<String> lines, String characterSet, int channel)
	{
		int messageBytes = 0;
		
		for (String line : lines)
		{
			int lineBytes = 0;
			for (int c = 0; c < line.length(); c++)
			{
				byte[] utf8CharBytes = encodeCharacter(convContext, line, c, characterSet, channel);
				for (int u = 0; u < utf8CharBytes.length; u++)
				{
					if ((utf8CharBytes[u] & 0xFF) < 0x20 && lineBytes % 2 > 0)
						lineBytes++;
					lineBytes++;
				}
			}
			if (lineBytes % 2 > 0)
				lineBytes++;
			messageBytes += lineBytes;
		}
		
		return messageBytes;
	}
	
}
