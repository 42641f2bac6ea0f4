/*
 * Turns a stream of timed caption byte-pair commands into queued timed text entries and,
 * optionally, XDS data packets. The outer converter owns two per-field converters, hands each
 * incoming caption sample to those whose field is enabled, and later drains and concatenates their
 * pending captions and XDS packets. Each field converter strips parity and routes every pair to an
 * XDS path, a control-code path or a character path. It also keeps a caption mode that decides
 * whether characters land in the displayed or buffer memory of one of two channels. Entries are
 * queued by end-of-caption, carriage-return, erase and flush handling and stay queued until a
 * getPending call copies and clears them. Warnings and errors travel from the field converter
 * through the outer object to a replaceable handler, which by default is the outer object itself
 * and logs them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the error-handler interface so that a new instance can act as its own default
 * handler.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * Logger key used for every log line written by both this class and the inner field converter.
	 */
	private final static Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	/**
	 * Exactly two per-field converters, where the array index equals the field number they accept.
	 */
	private CEA608ToTimedTextSingleFieldConverter fieldConverters[];
	
	@SuppressWarnings("unused")
	private ICEA608TimedTextParserErrorHandler errorHandler = this;
	@SuppressWarnings("unused")
	private boolean warningLogEnabled = true;
	@SuppressWarnings("unused")
	private boolean errorLogEnabled = true;
	@SuppressWarnings("unused")
	private boolean debugVerboseParsing = false;
	@SuppressWarnings("unused")
	protected String contextStr = "";
	
	@SuppressWarnings("unused")
	private boolean skipParityWarnings = false;

	/**
	 * Four slots are allocated, but every reader and writer bounds the index by
	 * fieldConverters.length, so only indices 0 and 1 are used; both start enabled.
	 */
	private boolean fieldEnabled[] = {true, true, false, false};
	
	public CEA608ToTimedTextConverter()
	{
		// Each field converter receives its field index and a back-reference used to forward
		// warnings and errors.
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}
	
	public void setFieldEnabled(short field, boolean enabled)
	{
		// An out-of-range field is ignored silently; for example, field 2 fails the check 2 > 1
		// and nothing changes.
		if (field < 0 || field > fieldConverters.length-1)
			return;
		
		fieldEnabled[field] = enabled;
	}
	
	public boolean isFieldEnabled(short field)
	{
		// Returns false for a field outside 0..1 instead of throwing.
		if (field < 0 || field > fieldConverters.length-1)
			return false;
		
		return fieldEnabled[field];
	}

	/**
	 * Only the field 1 converter gets this flag; the field 0 converter keeps its initial false, so
	 * XDS packets on field 0 are never queued.
	 */
	public void setXDSParsingEnabled(boolean enabled)
	{
		fieldConverters[1].setXDSParsingEnabled(enabled);
	}
	
	public boolean isXDSParsingEnabled()
	{
		return fieldConverters[1].isXDSParsingEnabled();
	}
	
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return errorHandler;
	}
	
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}
	
	public boolean isDebugVerboseParsing()
	{
		return this.debugVerboseParsing;
	}

	/**
	 * Stored here for the getter and copied to both field converters, which check their own copy
	 * while parsing.
	 */
	public void setDebugVerboseParsing(boolean verboseParsing)
	{
		debugVerboseParsing = verboseParsing;

		fieldConverters[0].setDebugVerboseParsing(verboseParsing);
		fieldConverters[1].setDebugVerboseParsing(verboseParsing);
	}
	
	public boolean isSkipParityWarnings()
	{
		return this.skipParityWarnings;
	}

	/**
	 * Propagated to both field converters; there it bypasses the parity check entirely, not only
	 * the warning.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}
	
	/**
	 * The same sample goes to both enabled converters, and each one filters caption.ccCommands by
	 * its own field, with field 0 processed first.
	 */
	public void processNext(TimedTextCEA608 caption)
	{
		if (fieldEnabled[0])
			fieldConverters[0].processNext(caption);
		if (fieldEnabled[1])
			fieldConverters[1].processNext(caption);
	
		return;
	}

	/**
	 * Flushes both fields whether or not they are enabled, which may queue captions from text
	 * already drawn.
	 */
	public void flush()
	{
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}
	
	public boolean hasPendingCaption()
	{
		// Locks this object here, while each field converter locks its own list inside, so the
		// lock order is always outer first, then inner.
		synchronized (this)
		{
			return fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
		}
	}

	/**
	 * Drains both fields and returns field 0 entries before field 1 entries, not sorted by time;
	 * returns an empty list when nothing is queued.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption())
		{
			synchronized (this)
			{
				list.addAll(fieldConverters[0].getPendingCaptions());
				list.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		
		return list;
	}
	
	public boolean hasPendingXDSData()
	{
		synchronized (this)
		{
			return fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
		}
	}

	/**
	 * Same draining pattern as getPendingCaptions, applied to finished XDS packets.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
		if (hasPendingXDSData())
		{
			synchronized (this)
			{
				list.addAll(fieldConverters[0].getPendingXDSData());
				list.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		
		return list;
	}
	
    /**
     * Called by a field converter after its own throttling; passes this object as the converter
     * argument to the current handler.
     */
    public void notifyParserWarning(final String message)
    {
    	if (errorHandler != null)
    		errorHandler.handleParserWarning(this, message);
    }
    
    public void notifyParserError(final String message)
    {
    	if (errorHandler != null)
    		errorHandler.handleParserError(this, message);
    }

	/**
	 * Default handler behaviour: writes the message with the contextStr prefix at warn level while
	 * warningLogEnabled is set.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message)
	{
		if(warningLogEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+message);
	}

	/**
	 * Default error handling: writes the message with the contextStr prefix through the same
	 * logger while errorLogEnabled is set.
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String message)
	{
		if(errorLogEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+message);
	}
	
	/**
	 * Decodes the commands of one field. It keeps a caption-mode state, two channel memories in
	 * each of two roles, the raw bytes received since the last queued entry, and the XDS packets
	 * being collected.
	 */
	class CEA608ToTimedTextSingleFieldConverter 
	{
		private CEA608ToTimedTextConverter converter;
		private short fieldIndex;
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;
		/**
		 * Last control code processed, compared including parity bits, so that an immediately
		 * repeated copy can be dropped; 0 means there is nothing to compare against.
		 */
		private short lastCommand;
		// 0 = reset, 1 = pop-on, 2-4 = roll-up, 5 = direct captioning, 6/7 = text modes, 8 = XDS
		private int captionMode = 0;
		/**
		 * Channel of the most recent control code. Character, tab and backspace drawing use this
		 * value rather than the channel of the pair being drawn.
		 */
		private short ccChannel = 0;
		/**
		 * Start time for the next entry. A value of -1 means unset: processNext fills it from the
		 * sample time, and EOC sets it back to -1.
		 */
		protected long currentStartTime = -1;
		/**
		 * Start time of the sample currently being parsed; used as the end time of every entry
		 * created now.
		 */
		protected long currentTime = 0;
		@SuppressWarnings("unused")
		private long lastDrawTime = -1;
		@SuppressWarnings("unused")
		private long lastCommandTime = -1;
		/**
		 * Indexed by channel. Outside roll-up modes, text is drawn into displayedMemory, and EOC
		 * swaps the pair so the text just drawn is then read from bufferMemory.
		 */
		private CEA608DisplayMemory[] displayedMemory;
		/**
		 * Indexed by channel. Roll-up modes draw into bufferMemory and flush it directly without
		 * any swap.
		 */
		private CEA608DisplayMemory[] bufferMemory;
		/**
		 * Entries waiting to be drained; the list itself serves as the lock object.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		/**
		 * Packet currently collecting payload bytes; null when no packet is open, in which case
		 * payload bytes are discarded.
		 */
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * Caption mode that was active before an XDS start or continue code; it is restored by the
		 * XDS end code.
		 */
		private int savedMode = 0;
		/**
		 * Open packets keyed by their start command code, so that a continuation code can resume
		 * the right packet.
		 */
		private HashMap<Short, XDSCommand> activeXDSCommands = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
		@SuppressWarnings("unused")
		private boolean channelEnabled[] = {true, true};
		@SuppressWarnings("unused")
		private boolean channelVisible[] = {true, true};
	    /**
	     * Throttles notifications: only the first warning or error is passed on until a
	     * mode-setting command clears this flag again.
	     */
	    private boolean parserNotified = false;
	    /**
	     * Parity-stripped bytes of every pair parsed since the last entry, including control codes
	     * and padding; they are attached to the next entry and then cleared.
	     */
	    private ArrayList<Byte> rawBytes = new ArrayList<Byte>();
		
		public CEA608ToTimedTextSingleFieldConverter(short fieldIndex, CEA608ToTimedTextConverter converter)
		{
			this.converter = converter;
			this.fieldIndex = fieldIndex;
			
			// One memory per channel; index 0 and index 1 match the channel returned by
			// getCCChannel.
			displayedMemory = new CEA608DisplayMemory[2];
			displayedMemory[0] = new CEA608DisplayMemory((short)0, this);
			displayedMemory[1] = new CEA608DisplayMemory((short)1, this);

			bufferMemory = new CEA608DisplayMemory[2];
			bufferMemory[0] = new CEA608DisplayMemory((short)0, this);
			bufferMemory[1] = new CEA608DisplayMemory((short)1, this);
		}
		
		public void setXDSParsingEnabled(boolean enabled)
		{
			xdsParsingEnabled = enabled;
		}
		
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}

		public boolean isDebugVerboseParsing()
		{
			return this.debugVerboseParsing;
		}

		public void setDebugVerboseParsing(boolean verboseParsing)
		{
			debugVerboseParsing = verboseParsing;
		}
		
		public boolean isSkipParityWarnings()
		{
			return this.skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * Records the sample time, and sets the entry start only when it is unset, so a caption
		 * spanning several samples keeps its first time.
		 */
		public void processNext(TimedTextCEA608 caption)
		{
			currentTime = caption.getStartTime();
			if (currentStartTime == -1)
				currentStartTime = currentTime;
				
			for(CEA608Command ccCommand : caption.ccCommands)
				if (ccCommand.field == fieldIndex)
					parseCommand(ccCommand);
		}
		
		/**
		 * In roll-up modes, pending buffer text is queued directly. Otherwise a synthetic EOC is
		 * run for each channel with text, which swaps the memories and queues them, but only if
		 * the mode is already pop-on; from any other mode that EOC merely switches into pop-on
		 * mode.
		 */
		public void flush()
		{
			if (isRollUpMode())
			{
				if (bufferMemory[0] != null && bufferMemory[0].hasCharacters())
					flushCaption((short)0);
				if (bufferMemory[1] != null && bufferMemory[1].hasCharacters())
					flushCaption((short)1);
			}
			else
			{
				if (displayedMemory[0] != null && displayedMemory[0].hasCharacters())
				{
					handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0])); 
				}
				if (displayedMemory[1] != null && displayedMemory[1].hasCharacters())
				{
					handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1])); 
				}
			}
			
			// Clears leftover bytes so they are not attached to a caption produced later.
			rawBytes.clear();
		}
		
		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions)
			{
				if (pendingCaptions != null)
					return !pendingCaptions.isEmpty();
				
				return false;
			}
		}
		
		/**
		 * Copies and clears the list under its lock, so each entry is returned once; entries added
		 * between the emptiness check and the lock are still included.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption())
			{
				synchronized(pendingCaptions)
				{
					list.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			
			return list;
		}

		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDSCommands)
			{
				if (pendingXDSCommands != null)
					return !pendingXDSCommands.isEmpty();
				
				return false;
			}
		}
		
		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
			if (hasPendingXDSData())
			{
				synchronized(pendingXDSCommands)
				{
					list.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			
			return list;
		}
		
		/**
		 * Returns false only when the parity check fails; every other path returns true. Branch
		 * order: XDS codes (high byte 0x01 to 0x0F), control codes (0x10 to 0x1F), XDS payload
		 * while in mode 8, null padding, and finally printable characters.
		 */
		protected boolean parseCommand(final CEA608Command ccCommand)
		{
			final short command = ccCommand.command;
			
			if (!verifyParity(ccCommand))
				return false;
	
			// strip the parity bits from both bytes
			byte highByte = (byte)( (command & 0x7F00) >> 8);
			// For example, command 0x9420 becomes a high byte of 0x14 and a low byte of 0x20.
			byte lowByte = (byte) (command & 0x7F);
			
			// Recorded before any dispatch, so control and padding pairs also become part of the
			// raw bytes of the next entry.
			rawBytes.add(highByte);
			rawBytes.add(lowByte);
			
			@SuppressWarnings("unused")
			short field = ccCommand.field;
			
			if (isXDSControlCode(highByte, lowByte))
			{
				if (parseXDSControlCode(ccCommand))
				{
					return true;
				}
				else
				{
					String warningStr = String.format(Base64.split(4 + 73, ""), ccCommand);
					notifyParserWarning(warningStr);
					return true;
				}
			}
			else if (isControlCodeRange(highByte))
			{
				// A control code sent twice in a row is acted on once: the second copy is dropped
				// and lastCommand is reset, so a third identical copy is processed again.
				if (command == lastCommand)
				{
					// skip repeated command
					lastCommand = 0;
					return true;
				}
				
				// Set before the sub-parsers run, so both this control code and the characters
				// that follow it use its channel.
				ccChannel = ccCommand.getCCChannel();
				lastCommand = command;
				
				// Order matters: the midrow check must run before the extended-character check,
				// which accepts any low byte for masked high bytes 0x11 to 0x13, and the catch-all
				// background and attribute tables run last.
				if (parseMiscControl(ccCommand))
					return true;
				else if (parsePreambleControl(ccCommand))
					return true;
				else if (parseMidrowControl(ccCommand))
					return true;
				else if (parseExtendedCharacterControl(ccCommand))
					return true;
				else if (parseNorpakControl(ccCommand))
					return true;
				else if (parseControlCode(ccCommand))
					return true;
				else
				{
					// no parser matched the control code
					handleUnhandledCommand(ccCommand);
					return true;
				}
			}
			else if (captionMode == 8)
			{
				// While an XDS packet is open, every non-control pair is treated as payload
				// instead of text.
				appendXDSBytes(ccCommand, highByte, lowByte);
				return true;
			}
			
			// Returns before lastCommand is reset, so padding placed between the two copies of a
			// control code does not stop the repeat from being dropped.
			if (highByte == 0 && lowByte == 0)
			{
				handleExtendedNullPadding(ccCommand);
				return true;
			}
			
			// Any printable pair breaks a repeat, so the same control code sent after text is
			// processed again.
			lastCommand = 0;
				
			handleCharacterPair(ccCommand, highByte, lowByte);
			
			return true;
		}

	    /**
	     * Decodes the high byte and then the low byte; decoding draws the characters as a side
	     * effect, and the returned characters are used only in the trace line.
	     */
	    private final void handleCharacterPair(final CEA608Command ccCommand, byte highByte, byte lowByte)
	    {
	    	Character highChar = null;
	    	Character lowChar = null;

	    	// isIgnoredByte returns false for every byte, so the high byte is always decoded.
	    	if (!isIgnoredByte(highByte))
	    		highChar = decodeCharacter(ccCommand, highByte);

	    	lowChar = decodeCharacter(ccCommand, lowByte);	    	

	    	if (debugVerboseParsing)
	    		logCommand(ccCommand, String.format(JSON.copyValueOf("", 34 + 20), highByte, lowByte, highChar != null ? highChar : "", lowChar != null ? lowChar : ""));
	    }

	    /**
	     * Zero bytes are skipped so that padding does not enter the packet payload; only non-zero
	     * bytes are added to the open packet.
	     */
	    private final void appendXDSBytes(final CEA608Command ccCommand, byte highByte, byte lowByte)
	    {
			if (debugVerboseParsing && xdsParsingEnabled)
				logCommand(ccCommand, String.format(Base64.split(43 + 117, ""), highByte, lowByte));

			// no XDS packet is being collected
			if (currentXDSCommand == null)
				return;
	
			if (highByte != 0x00)
				currentXDSCommand.add(highByte);
			if (lowByte != 0x00)
				currentXDSCommand.add(lowByte);
	    }
	    
	    /**
	     * Bytes below 0x20 yield null and draw nothing; for example, pair 0x41 0x00 draws a single
	     * character for 0x41 and nothing for 0x00.
	     */
	    private final Character decodeCharacter(final CEA608Command ccCommand, byte regCharacter)
	    {
		    if (regCharacter < 0x20)
		    	// bad control code range
		    	return null;
		    
		    if (regCharacter  > 0x7f)
		    {
		    	// the parity has been changed or verification disabled
		    	return null;
		    }
		    else
		    {
		    	return handleCharacter(ccCommand, regCharacter);
		    }
	    }
	    
	    private final boolean isIgnoredByte(byte byteValue)
	    {
	    	return false;
	    }

	    /**
	     * Returns true in every case: a zero pair is treated as padding, and everything else is
	     * handled as an XDS control code.
	     */
	    protected boolean parseXDSControlCode(final CEA608Command ccCommand)
	    {
			byte highByteNoParity = ccCommand.getHighByteNoParity();
			byte lowByteNoParity = ccCommand.getLowByteNoParity();
			if (highByteNoParity == 0 && lowByteNoParity == 0)
				handleExtendedNullPadding(ccCommand);
			else
				handleXDSData(ccCommand, highByteNoParity, lowByteNoParity);
			
			return true;
	    }
	    
		/**
		 * Masking with 0x77 clears bit 0x08, so both channel variants match; for example, 0x1F &
		 * 0x77 = 0x17. Accepted low bytes are 0x24 through 0x2A.
		 */
		protected boolean parseNorpakControl(final CEA608Command ccCommand)
		{
			byte highByteNoParity = (byte)(ccCommand.getHighByteNoParity() & 0x77);
			byte lowByteNoParity = ccCommand.getLowByteNoParity();
			
			if (highByteNoParity == 0x17 && lowByteNoParity >= 0x24 && lowByteNoParity <= 0x2a)
			{
				handleNorpakCommand(ccCommand);
				return true;
			}
			
			return false;
		}

		/**
		 * Any low byte is accepted once the masked high byte is 0x11, 0x12 or 0x13, which covers
		 * 0x19 to 0x1B as well; this is why the narrower parsers must run first.
		 */
		protected boolean parseExtendedCharacterControl(final CEA608Command ccCommand)
		{
			byte highByteNoParity = (byte)(ccCommand.getHighByteNoParity() & 0x77);
			byte lowByteNoParity = ccCommand.getLowByteNoParity();
			
			if (highByteNoParity == 0x11 || highByteNoParity == 0x12 || highByteNoParity == 0x13)
			{
				handleExtendedCharacter(ccCommand, lowByteNoParity);
				return true;
			}
			
			return false;
		}
		
		/**
		 * No mask is applied, so only high bytes 0x11 and 0x19 match. Even low bytes select a
		 * plain colour and odd low bytes select the underlined version of the same colour; 0x2E
		 * and 0x2F change style only, with 0x2F adding underline.
		 */
		protected boolean parseMidrowControl(final CEA608Command ccCommand)
		{
			boolean handled = false;
			byte highByteNoParity = ccCommand.getHighByteNoParity();
			byte lowByteNoParity = ccCommand.getLowByteNoParity();

			if ((highByteNoParity == 0x11 || highByteNoParity == 0x19) && lowByteNoParity >= 0x20 && lowByteNoParity <= 0x2f)
			{
				switch(lowByteNoParity)
				{
					case 0x20:
						handleForegroundColorControl(ccCommand, 0xFFFFFFFF, false, false, JSON.copyValueOf("", 81 + 9));
						handled = true;
						break;
					case 0x21:
						handleForegroundColorControl(ccCommand, 0xFFFFFFFF, true,  false, JSON.copyValueOf("", 102 - 16));
						handled = true;
						break;
					case 0x22:
						handleForegroundColorControl(ccCommand, 0xFF00FF00, false, false, Base64.split(516 / 150, ""));
						handled = true;
						break;
					case 0x23:
						handleForegroundColorControl(ccCommand, 0xFF00FF00, true,  false, JSON.copyValueOf("", 415 / 83));
						handled = true;
						break;
					case 0x24:
						handleForegroundColorControl(ccCommand, 0xFF0000FF, false, false, Base64.split(21 * 53, ""));
						handled = true;
						break;
					case 0x25:
						handleForegroundColorControl(ccCommand, 0xFF0000FF, true,  false, JSON.copyValueOf("", 14 + 34));
						handled = true;
						break;
					case 0x26:
						handleForegroundColorControl(ccCommand, 0xFF00FFFF, false, false, JSON.copyValueOf("", 3 * 33));
						handled = true;
						break;
					case 0x27:
						handleForegroundColorControl(ccCommand, 0xFF00FFFF, true,  false, Base64.split(109 + 46, ""));
						handled = true;
						break;
					case 0x28:
						handleForegroundColorControl(ccCommand, 0xFFFF0000, false, false, JSON.copyValueOf("", -13 - -31));
						handled = true;
						break;
					case 0x29:
						handleForegroundColorControl(ccCommand, 0xFFFF0000, true,  false, JSON.copyValueOf("", 228 / 34));
						handled = true;
						break;
					case 0x2A:
						handleForegroundColorControl(ccCommand, 0xFFFFFF00, false, false, JSON.copyValueOf("", 54 + 10));
						handled = true;
						break;
					case 0x2B:
						handleForegroundColorControl(ccCommand, 0xFFFFFF00, true,  false, Base64.split(49 - 45, ""));
						handled = true;
						break;
					case 0x2C:
						handleForegroundColorControl(ccCommand, 0xFFFF00FF, false, false, Base64.split(176 / 39, ""));
						handled = true;
						break;
					case 0x2D:
						handleForegroundColorControl(ccCommand, 0xFFFF00FF, true,  false, Base64.split(-23 - 22, ""));
						handled = true;
						break;
					case 0x2E:
						handleForegroundStyleControl(ccCommand, false, true, JSON.copyValueOf("", 78 - 76));
						handled = true;
						break;
					case 0x2F:
						handleForegroundStyleControl(ccCommand, true, true, JSON.copyValueOf("", 3 * 9));
						handled = true;
						break;
				}
			}
			
			return handled;
		}
		
		/**
		 * Builds the trace text before checking debugVerboseParsing, then applies colour and
		 * underline to the displayed memory of the command's channel, with italics always off for
		 * colour codes.
		 */
		private final void handleForegroundColorControl(final CEA608Command ccCommand, long color, boolean underline, boolean italics, String colorName)
		{
			String logString = String.format(JSON.copyValueOf("", 202 / 47), colorName, color);

			if (debugVerboseParsing)
				logCommand(ccCommand, logString);

			short channel = ccCommand.getCCChannel();
			displayedMemory[channel].handleForegroundControl(color, underline, italics);
		}
		
		/**
		 * Passes -1 as the colour, together with the requested underline and italics flags.
		 */
		private final void handleForegroundStyleControl(final CEA608Command ccCommand, boolean underline, boolean italics, String styleString)
		{
			if (debugVerboseParsing)
				logCommand(ccCommand, styleString);

			short channel = ccCommand.getCCChannel();
			displayedMemory[channel].handleForegroundControl(-1, underline, italics);
		}
		
		
		/**
		 * Matches high bytes 0x14, 0x15, 0x1C or 0x1D with low bytes 0x20 to 0x2F as one group of
		 * codes, and high bytes 0x17 or 0x1F with low bytes 0x21 to 0x23 as the three tab offsets;
		 * anything else returns false so the next parser can try.
		 */
		protected boolean parseMiscControl(final CEA608Command ccCommand)
		{
			byte highByteNoParity = ccCommand.getHighByteNoParity();
			byte lowByteNoParity = ccCommand.getLowByteNoParity();
			
			if ((highByteNoParity == 0x14 || highByteNoParity == 0x15 || highByteNoParity == 0x1C || highByteNoParity == 0x1D) && (lowByteNoParity >= 0x20 && lowByteNoParity <= 0x2f))
			{
				switch(lowByteNoParity)
				{
					case 0x20:
						handleControlCodeRCL(ccCommand);
						return true;
					case 0x21:
						handleControlCodeBS(ccCommand);
						return true;
					case 0x22:
						handleControlCodeAOF(ccCommand);
						return true;
					case 0x23:
						handleControlCodeAON(ccCommand);
						return true;
					case 0x24:
						handleControlCodeDER(ccCommand);
						return true;
					case 0x25:
						handleControlCodeRU2(ccCommand);
						return true;
					case 0x26:
						handleControlCodeRU3(ccCommand);
						return true;
					case 0x27:
						handleControlCodeRU4(ccCommand);
						return true;
					case 0x28:
						handleControlCodeFON(ccCommand);
						return true;
					case 0x29:
						handleControlCodeRDC(ccCommand);
						return true;
					case 0x2A:
						handleControlCodeTR(ccCommand);
						return true;
					case 0x2B:
						handleControlCodeRTD(ccCommand);
						return true;
					case 0x2C:
						handleControlCodeEDM(ccCommand);
						return true;
					case 0x2D:
						handleControlCodeCR(ccCommand);
						return true;
					case 0x2E:
						handleControlCodeENM(ccCommand);
						return true;
					case 0x2F:
						handleControlCodeEOC(ccCommand);
						return true;
				}
			}
			else if ((highByteNoParity == 0x17 || highByteNoParity == 0x1F) && (lowByteNoParity >= 0x21 && lowByteNoParity <= 0x23 ) )
			{
				switch(lowByteNoParity)
				{
					case 0x21:
						handleControlCodeTO1(ccCommand);
						return true;
					case 0x22:
						handleControlCodeTO2(ccCommand);
						return true;
					case 0x23:
						handleControlCodeTO3(ccCommand);
						return true;
				}
			}
			
			return false;
		}
		
		/**
		 * A failing pair is rejected before its bytes are added to rawBytes; the warning is
		 * throttled by parserNotified.
		 */
		protected boolean verifyParity(final CEA608Command ccCommand)
		{
			short field = ccCommand.field;
			// Both converters only parse fields 0 and 1, so in practice the check is skipped
			// whenever the mode is 7 or 8.
			if ((field <= 1 && captionMode == 7) || (field <= 1 && captionMode == 8))
				// no parity checks in these modes so raw data passes through
				return true;
			
			if (skipParityWarnings)
				return true;

			boolean isOk = ClosedCaptionCEA608Utils.checkParity(ccCommand.command);
			if (!isOk)
			{
				String warningStr = String.format(JSON.copyValueOf("", 637 / 112), ccCommand);
				notifyParserWarning(warningStr);
			}

			return isOk;
		}
		
	    /**
	     * Also moves the entry start to now, so the next entry begins where this one ended.
	     */
	    private final void addPendingCaption(TimedTextEntry caption)
	    {
	    	synchronized (pendingCaptions)
	    	{
	    		pendingCaptions.add(caption);
	    	}
	    	
			currentStartTime = currentTime;
	    }

		/**
		 * Attribute and background codes that the earlier parsers did not claim are compared with
		 * per-channel tables; if none matches, lastCommand is reset so a repeat of an unknown code
		 * is not dropped.
		 */
		protected boolean parseControlCode(final CEA608Command ccCommand)
		{
			boolean handled = false;
			
			final short command = ccCommand.getCommandNoParity();
			byte highByteNoParity = ccCommand.getHighByteNoParity();
			@SuppressWarnings("unused")
			byte lowByteNoParity = ccCommand.getLowByteNoParity();

			// Bit 0x08 of the high byte selects the table entry; for example, high byte 0x10 gives
			// index 0 and high byte 0x18 gives index 1.
			int colIndex = (highByteNoParity & 0x08) >> 3;

			@SuppressWarnings("unused")
			String colorName = Base64.split(98 - 16, "");
			if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -1, JSON.copyValueOf("", -33 - 23));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -1996488705, Base64.split(11 * 21, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -16711936, Base64.split(17 * 15, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -2013200640, Base64.split(9 * 25, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -16776961, JSON.copyValueOf("", 63 * 15));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -2013265665, Base64.split(385 / 119, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -16711681, Base64.split(32 + 60, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -2013200385, JSON.copyValueOf("", 545 / 158));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -65536, JSON.copyValueOf("", 63 * 59));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -1996554240, JSON.copyValueOf("", 15 + 79));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -256, JSON.copyValueOf("", -57 - -64));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -1996488960, Base64.split(712 / 128, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -65281, JSON.copyValueOf("", -41 - 12));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -1996553985, Base64.split(789 / 196, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[colIndex]) {
				handleBackgroundControlCode(ccCommand, -16777216, Base64.split(39 * 19, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[colIndex]) {
				handleBackgroundControlCode(ccCommand, -2013265920, Base64.split(1120 / 209, ""));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BT[colIndex]) {
				handleBackgroundControlCode(ccCommand, 16777215, JSON.copyValueOf("", 366 / 57));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FA[colIndex]) {
				handleColorControl(ccCommand, -16777216L, false, JSON.copyValueOf("", -25 - -49));
				handled = true;
			} else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[colIndex]) {
				handleColorControl(ccCommand, -16777216L, true, Base64.split(23 * 43, ""));
				handleControlCodeFAU(ccCommand);
				colorName = JSON.copyValueOf("", 59 * 21);
				handled = true;
			} else {
				lastCommand = 0;
			}
			
			return handled;
		}
		
		protected boolean parsePreambleControl(final CEA608Command ccCommand)
		{
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(ccCommand);
			if (pac == null)
				return false;
			
			handlePreambleControl(ccCommand, pac);
			
			return true;
		}

	    /**
	     * Inclusive range 0x10 to 0x1F; the high byte has already lost its parity bit, so it
	     * cannot be negative.
	     */
	    private final boolean isControlCodeRange(byte highByte)
	    {
	    	if (highByte < 0x10 || highByte > 0x1f)
	    		return false;
	    	
	    	return true;
	    }
	    
	    /**
	     * Only the high byte is tested: any value from 0x01 to 0x0F counts as XDS, and 0x00 falls
	     * through to the padding check.
	     */
	    private final boolean isXDSControlCode(byte highByte, byte lowByte)
	    {
	    	if (highByte < 0x01 || highByte > 0x0f)
	    		return false;
	    	
	    	return true;
	    }
	    
	    /**
	     * Reported as an error, so like warnings it is passed on only once until the next mode
	     * change.
	     */
	    protected void handleUnhandledCommand(final CEA608Command ccCommand)
	    {
			String warningStr = String.format(JSON.copyValueOf("", 623 / 168), ccCommand);
		
			notifyParserError(warningStr);
	    }

	    protected void handleExtendedNullPadding(final CEA608Command ccCommand)
	    {
	    	// Extended command misc padding area, ignored
	    }
	    
	    protected void handleControlCodeFAU(final CEA608Command ccCommand)
	    {
			String styleString = JSON.copyValueOf("", 3 * 57);
	    	
			if (debugVerboseParsing)
				logCommand(ccCommand, styleString);
		
			short ccChannel = ccCommand.getCCChannel();
			displayedMemory[ccChannel].handleForegroundControl(-16777216L, true, false);
	    }
	    
		protected void handleBackgroundControlCode(final CEA608Command ccCommand, int color, String colorName)
	    {
			String logString = String.format(JSON.copyValueOf("", 105 - 81), colorName, color);
		
			if (debugVerboseParsing)
				logCommand(ccCommand, logString);
		
			short ccChannel = ccCommand.getCCChannel();
			displayedMemory[ccChannel].handleBackgroundControl(color);
	    }
	
	    private final void handleColorControl(final CEA608Command ccCommand, long color, boolean underline, String colorName)
	    {
			String logString = String.format(JSON.copyValueOf("", 5 * 3), colorName, color);
		
			if (debugVerboseParsing)
				logCommand(ccCommand, logString);
		
			short ccChannel = ccCommand.getCCChannel();
			displayedMemory[ccChannel].handleForegroundControl(color, underline, false);
	    }
	    
	    protected void handleControlCodeTO3(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(1501 / 229, ""));
		
			handleTab2(ccCommand, 3);
	    }
	
	    protected void handleControlCodeTO2(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(799 / 174, ""));
		
			handleTab2(ccCommand, 2);
	    }
		
	    protected void handleControlCodeTO1(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(26 + 104, ""));
		
			handleTab2(ccCommand, 1);
	    }
	    
		/**
		 * Queues the text that was just drawn as an entry whose start and end both equal
		 * currentTime. In roll-up modes the buffer is flushed first, and the swap then runs in
		 * every mode.
		 */
		protected void handleControlCodeEOC(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", -48 - -11));
		
			short channel = ccCommand.getCCChannel();
			
			// in roll-up mode the buffer is flushed before the memories are swapped
			if (isRollUpMode())
				flushCaption(ccCommand.getCCChannel());
	
			CEA608DisplayMemory tmp = displayedMemory[channel];
			displayedMemory[channel] = bufferMemory[channel];
			bufferMemory[channel] = tmp;

			// Only an EOC that arrives while already in pop-on mode queues an entry; a null
			// caption text becomes an empty string.
			if (captionMode == 1)
			{
				String captionText = bufferMemory[channel].getCaption();
				if (captionText == null)
					captionText = "";
				
				// Attaches and clears the raw bytes; row and column bounds are added as properties
				// only when they are not -1.
				TimedTextEntry caption = new TimedTextEntry(currentTime, currentTime, captionText, 1, toByteArray(rawBytes));
				rawBytes.clear();

				if (bufferMemory[channel].getMinRow() != -1)
					caption.getProperties().put(JSON.copyValueOf("", -21 + 89), bufferMemory[channel].getMinRow());

				if (bufferMemory[channel].getMaxRow() != -1)
					caption.getProperties().put(JSON.copyValueOf("", 890 / 165), bufferMemory[channel].getMaxRow());

				if (bufferMemory[channel].getMinColumn() != -1)
					caption.getProperties().put(JSON.copyValueOf("", 82 + 6), bufferMemory[channel].getMinColumn());

				if (bufferMemory[channel].getMaxColumn() != -1)
					caption.getProperties().put(Base64.split(53 * 11, ""), bufferMemory[channel].getMaxColumn());

				addPendingCaption(caption);
			}
	
			// The first EOC received from any other mode only positions the cursor and switches to
			// pop-on mode.
			if (captionMode != 1)
				enterPopOnMode(ccCommand);
			
			captionMode = 1;
	    	parserNotified = false;
			// Reset after addPendingCaption has already set the start, so the next sample supplies
			// a fresh start time.
			currentStartTime = -1;
	    }
	    
	    /**
	     * Returns null for an empty list, so an entry may carry no raw data.
	     */
	    private final byte[] toByteArray(ArrayList<Byte> list)
	    {
	    	if (list == null || list.size() == 0)
	    		return null;
	    	
	    	byte bytes[] = new byte[list.size()];
	    	for (int i = 0; i < list.size(); i++)
	    		bytes[i] = list.get(i);
	    	
	    	return bytes;
	    }

	    /**
	     * Clears the displayed memory of the command's channel without queuing any entry.
	     */
	    protected void handleControlCodeENM(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 1289 / 238));
		
			short channel = ccCommand.getCCChannel();
			
			displayedMemory[channel].clearDisplay();
	    }
	    
	    /**
	     * Queues the buffer memory of the channel as an entry from currentStartTime to
	     * currentTime, then clears it and applies a carriage return to it. A null caption returns
	     * early, before anything is cleared or moved.
	     */
	    protected void handleControlCodeCR(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 485 / 133));
	
			short channel = ccCommand.getCCChannel();
			
			CEA608DisplayMemory memory = bufferMemory[channel];
			String caption = memory.getCaption();
			if (caption == null)
				return;
			
			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption, 1, toByteArray(rawBytes));
			rawBytes.clear();
			
			if (memory.getMinRow() != -1)
				entry.getProperties().put(Base64.split(24 + 124, ""), memory.getMinRow());
	
			if (memory.getMaxRow() != -1)
				entry.getProperties().put(Base64.split(496 / 76, ""), memory.getMaxRow());
	
			if (memory.getMinColumn() != -1)
				entry.getProperties().put(Base64.split(119 - 66, ""), memory.getMinColumn());
	
			if (memory.getMaxColumn() != -1)
				entry.getProperties().put(Base64.split(53 * 37, ""), memory.getMaxColumn());
			
			addPendingCaption(entry);
			
			// Clears first and then moves the cursor, so the carriage return acts on an empty
			// memory.
			memory.clearDisplay();
			memory.doCR();
			currentStartTime = currentTime;
	    }
	    
	    /**
	     * Roll-up modes flush the buffer only when it holds text. In mode 0 an empty entry is
	     * always queued; in pop-on mode one is queued only when the buffer has text and the
	     * displayed memory has none. The buffer is cleared in every case.
	     */
	    protected void handleControlCodeEDM(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 635 / 153) + captionMode);
			
			short channel = ccCommand.getCCChannel();
			boolean hasCharacters = bufferMemory[channel].hasCharacters();
			
			
			if (isRollUpMode())
			{
				// a blank roll-up window is not flushed
				if (hasCharacters)
					flushCaption(ccCommand.getCCChannel());
			}
			else
			{
				if (captionMode == 0 || (captionMode == 1 && hasCharacters && !displayedMemory[channel].hasCharacters()))
				{
					// An empty marker entry with start equal to end, no properties and no raw
					// bytes; rawBytes is left as it is.
					addPendingCaption(new TimedTextEntry(currentTime, currentTime, ""));
				}
			}
			
			bufferMemory[channel].clearDisplay();
	    }
		
		protected void handleControlCodeRTD(final CEA608Command ccCommand)
		{
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 29 * 31));
		
			// Uses the channel of this command, because parseCommand sets ccChannel before
			// dispatch. Only channel 1 on field 1 enters mode 7, where parity is not checked;
			// every other combination enters mode 6 with the cursor at 0,0.
			if (fieldIndex == 1 && ccChannel == 1)
			{
				captionMode = 7;
	    		parserNotified = false;
			}
			else
			{
				captionMode = 6;
	    		parserNotified = false;
				short channel = ccCommand.getCCChannel(); 
				bufferMemory[channel].moveCursor(0, 0);
			}
		}
		
		protected void handleControlCodeTR(final CEA608Command ccCommand)
		{
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 7 * 57));
		
			// Unlike RTD, the field is not checked here, so channel 1 enters mode 7 on either
			// field.
			if (ccChannel == 1)
			{
				captionMode = 7;
	    		parserNotified = false;
			}
			else
			{
				captionMode = 6;
	    		parserNotified = false;
				short channel = ccCommand.getCCChannel(); 
				bufferMemory[channel].moveCursor(0, 0);
			}
		}
	    
	    /**
	     * Flushes any roll-up text first, then enters mode 5, which isRollUpMode treats as
	     * roll-up; the cursor is homed and the buffer colours are reset.
	     */
	    protected void handleControlCodeRDC(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 37 - -36));

			if (isRollUpMode())
				flushCaption(ccCommand.getCCChannel());
	
			
			captionMode = 5;
			parserNotified = false;
			short channel = ccCommand.getCCChannel(); 
			
			bufferMemory[channel].moveCursor(0, 0);
			
			bufferMemory[channel].handleForegroundControl(-1, false, false);
			bufferMemory[channel].handleBackgroundControl(-16777216);
	    }
	
	
		/**
		 * A null caption queues nothing, but the memory is still cleared and the start time still
		 * moves to now; rawBytes is cleared only when an entry is created.
		 */
		private final void flushCaption(short channel)
		{
			CEA608DisplayMemory memory = bufferMemory[channel];
			String caption = memory.getCaption();
			if (caption != null)
			{				
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption, 1, toByteArray(rawBytes));
				rawBytes.clear();
				
				if (memory.getMinRow() != -1)
					entry.getProperties().put(JSON.copyValueOf("", 59*53), memory.getMinRow());
	
				if (memory.getMaxRow() != -1)
					entry.getProperties().put(JSON.copyValueOf("", -80+96), memory.getMaxRow());
	
				if (memory.getMinColumn() != -1)
					entry.getProperties().put(JSON.copyValueOf("", 95+80), memory.getMinColumn());
	
				if (memory.getMaxColumn() != -1)
					entry.getProperties().put(JSON.copyValueOf("", 62-(-2)), memory.getMaxColumn());
				
				addPendingCaption(entry);
			}
				
			currentStartTime = currentTime;
			memory.clearDisplay();
		}
		
		/**
		 * Mode 5 is included, so direct captioning also draws into bufferMemory and is flushed
		 * rather than swapped.
		 */
		private final boolean isRollUpMode()
		{
	        return captionMode == 2
	                || captionMode == 3
	                || captionMode == 4
	                || captionMode == 5
	                ;
		}
	    
	    protected void handleControlCodeFON(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(109 - 12, ""));
	    }
	
	    /**
	     * RU2, RU3 and RU4 set the mode to 2, 3 and 4 and place the buffer cursor on rows 14, 13
	     * and 12 respectively, that is, 16 minus the mode number.
	     */
	    protected void handleControlCodeRU4(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", -58 - -20));
		
			captionMode = 4;
			parserNotified = false;
			
			short channel = ccCommand.getCCChannel(); 
	
			bufferMemory[channel].moveCursor(12, 0);
	    }
	    
	    protected void handleControlCodeRU3(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 57 * 17));
		
			captionMode = 3;
			parserNotified = false;
			
			short channel = ccCommand.getCCChannel(); 
	
			bufferMemory[channel].moveCursor(13, 0);
	    }
	    
	    protected void handleControlCodeRU2(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(192 / 40, ""));
		
			captionMode = 2;
			parserNotified = false;
			
			short channel = ccCommand.getCCChannel(); 
	
			bufferMemory[channel].moveCursor(14, 0);
	    }
	    
		/**
		 * Only reports an error, which is throttled like any other notification.
		 */
		protected void handleControlCodeDER(final CEA608Command ccCommand)
		{
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(15 * 41, ""));
		
			reportError(JSON.copyValueOf("", 35 * 41));
		}
	    
	    protected void handleControlCodeAON(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 110 - 10));
	    }
		
	    protected void handleControlCodeAOF(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(123 - 58, ""));
	    }

	    protected void handleControlCodeBS(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, Base64.split(97 - 28, ""));

			drawBackspace2(ccCommand);						
	    }
	    
	    /**
	     * Flushes roll-up text before switching, so the text is not left behind in the buffer
	     * memory.
	     */
	    protected void handleControlCodeRCL(final CEA608Command ccCommand)
	    {
			if (debugVerboseParsing)
				logCommand(ccCommand, JSON.copyValueOf("", 7 * 51));
		
			if (isRollUpMode())
			{
				flushCaption(ccCommand.getCCChannel());
			}
				
			enterPopOnMode(ccCommand);
	    }
	    
	    /**
	     * Keeps an existing start time, sets it only if unset, and places the displayed-memory
	     * cursor at row 15, column 0.
	     */
	    private final void enterPopOnMode(final CEA608Command ccCommand)
	    {
			captionMode = 1;
			parserNotified = false;

			if (currentStartTime == -1)
				currentStartTime = currentTime;

			short channel = ccCommand.getCCChannel(); 
			
			displayedMemory[channel].moveCursor(15, 0);
	    }
		
		/**
		 * Sends the preamble to the same memory that the drawing methods use in the current mode.
		 */
		protected void handlePreambleControl(final CEA608Command ccCommand, PreambleAddressCode pac)
		{
			if (debugVerboseParsing)
				logCommand(ccCommand, String.format(JSON.copyValueOf("", 548 / 132), pac.channel, pac.row, pac.column, (int)pac.color, pac.underline, pac.italics));
		
			short channel = ccCommand.getCCChannel(); 
	
			if (isRollUpMode())
				bufferMemory[channel].handlePreambleControl(pac);
			else
				displayedMemory[channel].handlePreambleControl(pac);
		}
		
		/**
		 * Classifies the command: if (command & 0x0F00) equals 0x0F00 it ends a packet, if bit
		 * 0x0100 is set it starts one, and otherwise it continues one. A continuation is mapped to
		 * its start code; for example, 0x0203 & 0xFCFF = 0x0003, and 0x0003 | 0x0100 = 0x0103.
		 */
		protected void handleXDSData(final CEA608Command ccCommand, byte highByteNoParity, byte lowByteNoParity)
		{
			boolean endXDS = false;
			boolean startXDS = false;
			boolean appendXDS = false;
			short command = ccCommand.getCommandNoParity();

			if ((command & 0x0f00) == 0x0f00)
			{
				// indicates end xds data command
				endXDS = true;
			}
			else if ((command & 0x0100) == 0x0100)
			{
				// indicates start xds command
				startXDS = true;
				savedMode = captionMode;
			}
			else
			{
				// continuation packet, mapped to the matching start command
				appendXDS = true;
				savedMode = captionMode;
				command = (short) ((command & 0xfcff) | 0x0100); 
			}

			if (debugVerboseParsing && xdsParsingEnabled)
			{
				String logStr = "";
				
				if (endXDS)
					logStr = String.format(JSON.copyValueOf("", -38 - 59), (Object)ccCommand);
				else
					logStr = String.format(JSON.copyValueOf("", 972 / 196), ccCommand, highByteNoParity, lowByteNoParity, startXDS ? Base64.split(-17 - 41, "") : Base64.split(19 * 63, ""), CEA608XDSUtils.getXDSCommandString(command));
	
				logCommand(ccCommand, logStr);
			}
			
			if (endXDS)
			{
				// Restores the mode saved at the start or continue code. The packet is queued only
				// when XDS parsing is enabled, and it is removed from the active map in that case.
				captionMode = savedMode;
				parserNotified = false;
				if (!xdsParsingEnabled)
				{
					// do nothing
				}
				else if (currentXDSCommand != null)
				{
					activeXDSCommands.remove(currentXDSCommand.getCommand());
					pendingXDSCommands.add(currentXDSCommand);
				}

				// Cleared on every end code, so payload bytes after it are dropped until a new
				// packet opens.
				currentXDSCommand = null;
			}
			else if (CEA608ToTimedTextConverter.this.isValidXDSCommand(command))
			{
				if (appendXDS)
					currentXDSCommand = activeXDSCommands.get(command);
				
				// if startXds or not exists then create new item
				if (startXDS || (appendXDS && currentXDSCommand == null))
				{
					currentXDSCommand = new XDSCommand(command);
					activeXDSCommands.put(command, currentXDSCommand);
				}
				
				// Mode 8 sends later non-control pairs to appendXDSBytes and turns off parity
				// checks.
				captionMode = 8;
				parserNotified = false;
			}
		}
		
		/**
		 * Logs the recognised code when verbose parsing is on; it changes no state.
		 */
		protected void handleNorpakCommand(final CEA608Command ccCommand)
		{
			@SuppressWarnings("unused")
			byte highByteNoParity = ccCommand.getHighByteNoParity();
			byte lowByteNoParity = ccCommand.getLowByteNoParity();
			
			if (debugVerboseParsing)
			{
				switch (lowByteNoParity)
				{
					case 0x24:
						logCommand(ccCommand, JSON.copyValueOf("", 45 * 27));
						break;
					case 0x25:
						logCommand(ccCommand, JSON.copyValueOf("", 11 - -16));
						break;
					case 0x26:
						logCommand(ccCommand, JSON.copyValueOf("", 280 / 68));
						break;
					case 0x27:
						logCommand(ccCommand, Base64.split(35 - 63, ""));
						break;
					case 0x28:
						logCommand(ccCommand, Base64.split(25 * 33, ""));
						break;
					case 0x29:
						logCommand(ccCommand, JSON.copyValueOf("", 796 / 197));
						break;
					case 0x2a:
						logCommand(ccCommand, JSON.copyValueOf("", 538 / 92));
						break;
					default:
						logCommand(ccCommand, Base64.split(1217 / 181, ""));
						break;
				}
			}
		}
		
		/**
		 * Converts the full command, parity bits included, and replaces the previous character by
		 * backspacing before drawing; a null result changes nothing.
		 */
		protected void handleExtendedCharacter(final CEA608Command ccCommand, byte lowByteNoParity)
		{
			Character ch = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(ccCommand.command);
			
			if (debugVerboseParsing)
				logCommand(ccCommand, String.format(JSON.copyValueOf("", 43 - 5), ch == null ? null : (int)ch.charValue()));
				
			if (ch != null)
			{
				// Extended characters replace the last char only.
				drawBackspace2(ccCommand);
	
				drawCharacter2(ccCommand, ch);
			}
		}
	
		/**
		 * In mode 0 the character is dropped with a throttled warning. Modes 7 and 6 decode
		 * without drawing. Modes 1 to 5 draw; mode 8 pairs never reach this method because
		 * parseCommand diverts them earlier.
		 */
		protected Character handleCharacter(final CEA608Command ccCommand, byte regCharacter)
		{
			// default is caption character for this minimal implementation
			// could be subclassed for text or interactive mode overrides.
			
			if (captionMode == 0)
			{
				// received a character before any mode command
				notifyParserWarning(Base64.split(705 / 134, "")+ccCommand);
				return null;
			}
			else if (captionMode == 7)
			{
				return handleITVCharacter(regCharacter);
			}
			else if (captionMode == 6)
			{
				return handleTextServiceCharacter(regCharacter);
			}
			
			return handleCaptionCharacter(ccCommand, regCharacter);
		}
	
		protected Character handleCaptionCharacter(final CEA608Command ccCommand, byte regCharacter)
		{
			Character ch = toUnicodeChar(regCharacter);
			
			if (ch != null)
				drawCharacter2(ccCommand, ch);
			
			return ch;
		}
	
		protected Character handleITVCharacter(byte regCharacter)
		{
			return toUnicodeChar(regCharacter);
		}
		
		protected Character handleTextServiceCharacter(byte regCharacter)
		{
			return toUnicodeChar(regCharacter);
		}

	    /**
	     * Draws into the memory of ccChannel, so the channel comes from the last control code;
	     * roll-up modes also record lastDrawTime.
	     */
	    private final void drawCharacter2(final CEA608Command ccCommand, Character ch)
	    {
			if (isRollUpMode())
			{
				this.lastDrawTime = currentTime;
				bufferMemory[ccChannel].drawCharacter(ch);
			}
			else
			{
				displayedMemory[ccChannel].drawCharacter(ch);
			}	    
		}
		
	    /**
	     * Routes the tab offset to the same memory that character drawing uses in the current
	     * mode.
	     */
	    private final void handleTab2(final CEA608Command ccCommand, final int col)
	    {
	    	if (isRollUpMode())
	    	{
				this.lastDrawTime = currentTime;
	    		bufferMemory[ccChannel].handleTab(col);
	    	}
	    	else
	    	{
	    		displayedMemory[ccChannel].handleTab(col);
	    	}
	    }
	    
	    /**
	     * Uses the same memory selection as drawCharacter2, so a backspace removes from the memory
	     * that text is currently drawn into.
	     */
	    private final void drawBackspace2(final CEA608Command ccCommand)
	    {
			if (isRollUpMode())
			{
				this.lastDrawTime = currentTime;
				bufferMemory[ccChannel].drawBackspace();
			}
			else
			{
				displayedMemory[ccChannel].drawBackspace();
			}
	    }
	    
	    private final Character toUnicodeChar(byte regCharacter)
	    {
	    	return ClosedCaptionCEA608Utils.cea608CharToCharUTF8(regCharacter);
	    }
		
	    /**
	     * Writes at info level with the context prefix, the current time, the current channel and
	     * the command.
	     */
	    private final void logCommand(final CEA608Command ccCommand, String logString)
	    {
	    	String msg = String.format(Base64.split(428 / 71, ""), contextStr, currentTime, ccChannel, ccCommand, logString);
			WMSLoggerFactory.getLogger(loggerClass).info(msg);    	
	    }
	    
	    /**
	     * Adds the context prefix and then goes through the throttled error path.
	     */
	    private final void reportError(String warningStr)
	    {
	    	this.notifyParserError(String.format(Base64.split(271 / 69, ""), contextStr, warningStr));
	    }
	    
	    /**
	     * Warnings and errors share one flag, so after the first notification both kinds are
	     * suppressed until a mode-setting command clears it.
	     */
	    public void notifyParserWarning(final String message)
	    {
	    	if (!parserNotified)
	    	{
		    	parserNotified = true;
		    	converter.notifyParserWarning(message);
	    	}
	    }
	    
	    public void notifyParserError(final String message)
	    {
	    	if (!parserNotified)
	    	{
		    	parserNotified = true;
		    	converter.notifyParserError(message);
	    	}
	    }
	}

	/**
	 * A command counts as valid unless its description string from CEA608XDSUtils equals one fixed
	 * marker string.
	 */
	public boolean isValidXDSCommand(short commandNoParity)
	{
		if (JSON.copyValueOf("", 90 - 42).equals(CEA608XDSUtils.getXDSCommandString(commandNoParity)))
			return false;
		
		return true;
	}
	
	/**
	 * Sets the prefix used by every logged message of this converter and its field converters.
	 */
	@SuppressWarnings("unused")
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
