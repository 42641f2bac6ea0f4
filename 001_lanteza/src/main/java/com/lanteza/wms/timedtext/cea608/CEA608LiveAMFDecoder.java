/*
 * Decodes CEA-608 byte pairs from caption packets received as byte arrays and feeds them to the
 * parser held by CEA608DecoderBase. Each call first flushes the parser if no caption has arrived
 * within idleTimeToFlushDecoder. It then builds one TimedTextCEA608 entry from the packet and
 * passes any finished captions and XDS data to the listeners. flush performs the same hand-off on
 * demand.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	@SuppressWarnings("rawtypes")
	private static final Class loggerClass = CEA608LiveAMFDecoder.class;
	
	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}
	
	public void flush(long ts)
	{
		parser.flush();
		if (parser.hasPendingCaption())
			notifyCaptionsAdded(parser.getPendingCaptions());

		if (parser.hasPendingXDSData())
			notifyXDSAdded(parser.getPendingXDSData());

		// Resetting the timestamp restarts the idle timer, so the next packet does not flush again
		// at once.
		lastCaptionDTS = ts;
	}
	
	public void parseCaption(long ts, byte[] buff)
	{
	 	boolean processChannel = true;		// all caption channels are processed
		try
		{
			
			if (log608AsRaw)
				WMSLoggerFactory.getLogger(null).info(String.format(Base64.split(-58 - -23, ""), stream.getContextStr(), ts, DebugUtils.formatBytesInSingleRow(buff, 0, buff.length)));

			// check to see if we should flush the decoder...
			if ( (lastCaptionDTS + idleTimeToFlushDecoder) <= ts)
			{
				parser.flush();
				lastCaptionDTS = ts;
			}

			int iLen = buff.length;
			// Data starts at byte 4. The flag byte there holds the active bit (0x40) and, in its
			// low five bits, the number of three-byte entries; 0x42 means active with 2 entries.
			int iOffset = 4;
			
			// get the first byte containing the channel and the meta information
			byte encByte = buff[iOffset++];
			boolean userDataIsActive = (encByte & 0x40) > 0;
			boolean hasVideoFormatSpecificData = (encByte & 0x20) > 0;
			int channel = (encByte & 0x1f);
			
			// if user data is not active, don't decode this frame
			if (userDataIsActive)
			{

				// skip the next byte
				iOffset++;
				
				// make sure we have enough bytes to parse the data completely
				if ((iOffset + (3 * channel)) > iLen)
				{
					// If there are too few bytes for the declared count, the whole packet is
					// dropped.
					channel = 0;
				}
				else
				{
					ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();

					for(int i=0;i<channel;i++)
					{
						// Each entry is a flag byte followed by two data bytes. Entries without
						// the 0x04 marker bit are skipped, and the low two bits become the
						// command's field.
						encByte = buff[iOffset++];
						boolean markerBitIsOne = (encByte & 0x04) > 0;
						short encCCType = (short)(encByte & 0x03);
						if (!markerBitIsOne)
						{
							// skip the next two bytes
							iOffset+=2;
							continue;
						}

						// The two bytes are joined big-endian, and the masks keep sign extension
						// out of the result; 0x94, 0x2C gives 0x942C.
						short char1 = (short) ( (((short)buff[iOffset++]) << 8) & 0xFF00);
						short char2 = (short) ( (((short)buff[iOffset++]) & 0xFF));
						commands.add(new CEA608Command(encCCType, (short)(char1 | char2)));

						// The idle timer restarts only for packets with at least one marked entry.
						lastCaptionDTS = ts;
					}
					
					if (processChannel && !commands.isEmpty())
					{
						// The start and end times both equal the packet timestamp.
						TimedTextCEA608 newEntry = new TimedTextCEA608(ts, ts, commands.toArray(new CEA608Command[commands.size()]));
						if (log608AsSCC)
						{
							if (newEntry.hasParseableCommands())
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(4 + 31, ""), stream.getContextStr(), newEntry.getSCCRepresentation()));
						}

						parser.processNext(newEntry);
					}

					// Output finished by earlier calls is handed on here even when this packet
					// added no commands.
					if (parser.hasPendingCaption())
						notifyCaptionsAdded(parser.getPendingCaptions());
					
					if (parser.hasPendingXDSData())
						notifyXDSAdded(parser.getPendingXDSData());
				}

			}
		}
		catch(Exception e)
		{
			// Any exception, such as an out-of-range index on a short buffer, is logged and the
			// packet is dropped.
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 33 * 57), e);
			e.printStackTrace();
		}
	}
}
