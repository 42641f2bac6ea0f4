/*
 * Registers with the stream for H.264 video packets and their SEI messages. It keeps the messages
 * that CEA608SEIMessageUtils identifies as CEA-608 captions and decodes them into CEA608Command
 * entries for the parser. Messages are queued by display time (decode time plus composition
 * offset). Each packet releases, in time order, those due at or before its decode time. Afterwards
 * the parser is flushed if captions have been idle for idleTimeToFlushDecoder, and finished
 * captions and XDS data go to the listeners.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	@SuppressWarnings("rawtypes")
	private static final Class loggerClass = CEA608LiveSEIMessageDecoder.class;
	
	/**
	 * The map is sorted by display time so a flush can stop at the first later key. Messages that
	 * share a time share one entry.
	 */
	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();
	
	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		stream.addVideoH264SEIListener(this);
	}
	
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		// Only FLV video codec id 7 (AVC) is handled.
		if (FLVUtils.getVideoCodec(videoPacket) != 7)
			return;

		try
		{
			long currentAbsDTS = videoPacket.getAbsTimecode();
			long currentDTS = currentAbsDTS;
			
			// offset the cts to get the display time code of this frame.
			byte[] videoPacketBytes = videoPacket.getData();
			if (videoPacketBytes.length >= 5)
			{
				// Bytes 2 to 4 of the tag body hold the composition offset. Adding it turns decode
				// time into display time, so decode time 1000 with offset 66 is queued at 1066.
				long cts = BufferUtils.byteArrayToLong(videoPacketBytes, 2, 3);
				currentDTS += cts;
			}

			if (seiMessages.getMessageCount() > 0)
			{
				for(int messageIndex=0;messageIndex<seiMessages.getMessageCount();messageIndex++)
				{
					H264SEIMessage message = seiMessages.getMessage(messageIndex);
					if (CEA608SEIMessageUtils.isCEA608Caption(message))
					{
						// The idle timer uses decode time, while the queue key uses display time.
						lastCaptionDTS = currentAbsDTS;
						addPendingMessage(currentDTS, message);
					}
				}
			}
			
			// A message with a positive offset stays queued until a later packet's decode time
			// reaches its display time.
			flushMessagesUpTo(currentAbsDTS);

			long videoPacketTS = videoPacket.getAbsTimecode();
			if ( (lastCaptionDTS + idleTimeToFlushDecoder) <= videoPacketTS)
				parser.flush();

			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());

			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 5 - 3) + e.toString(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Appends to the list for that time and creates the list on first use.
	 */
	private final void addPendingMessage(long timeStamp, H264SEIMessage message)
	{
		H264SEIMessages messages = pendingMessages.get(timeStamp);
		if (messages == null)
		{
			messages = new H264SEIMessages();
			pendingMessages.put(timeStamp, messages);
		}
		
		messages.addMessage(message);
	}

	/**
	 * Due keys are collected before any are removed, because removing from the map while iterating
	 * its key set would break the iterator. For example, keys 1000, 1033 and 1066 with time 1040
	 * decode the first two and keep 1066.
	 */
	private final void flushMessagesUpTo(long currentAbsTimeStamp)
	{
		if (pendingMessages.isEmpty())
			return;
		
		Set<Long> keys = pendingMessages.keySet();

		List<Long> keysToRemove = new ArrayList<Long>();
		
		Iterator<Long> iter = keys.iterator();

		// find the timestamps for the pendingMessages that should be processed before the current timestamp...
		while(iter.hasNext())
		{
			long timeStamp = iter.next();
			if (timeStamp > currentAbsTimeStamp)
				break;

			keysToRemove.add(timeStamp);
		}

		// walk through the timestamps, and pop off the H264SEIMessages contained in the list that we should process, and also parse through all the nodes...
		iter = keysToRemove.iterator();
		while(iter.hasNext())
		{
			long timeStamp = iter.next();
			if (timeStamp > currentAbsTimeStamp)
				break;
			
			H264SEIMessages messages = pendingMessages.remove(timeStamp);
			if (messages.isEmpty())
				continue;
			
			int numMessages = messages.getMessageCount();
			for(int messageIndex=0;messageIndex<numMessages;messageIndex++)
			{
				H264SEIMessage message = messages.getMessage(messageIndex);
				decodeSEIMessage(timeStamp, message);
			}
		}
	}
	
	/**
	 * Requires at least 10 bytes from the payload offset. It skips seven header bytes and the type
	 * byte, then reads the same layout as the AMF decoder: the flag byte, one skipped byte, and
	 * three bytes per entry.
	 */
	private final void decodeSEIMessage(long timeStamp, H264SEIMessage message)
	{
	 	boolean processChannel = true;		// all caption channels are processed
		try
		{
			byte[] buff = message.getPayloadBuffer();
			int iLen = buff.length;
			int iOffset = message.getPayloadOffset();

			if (log608AsRaw)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(String.format(JSON.copyValueOf("", -61 - 30), stream.getContextStr(), DebugUtils.formatBytesInSingleRow(buff, iOffset, iLen)));
				WMSLoggerFactory.getLogger(loggerClass).info(sb.toString());
			}

			boolean decodeSuccess = false;
			
			if (iOffset + 10 > iLen)
				decodeSuccess = false;
			else
			{
				// Skip the country code, provider code, and user Identifier...
				iOffset += 7;
				
				// get the user data type code (should be 0x03)
				@SuppressWarnings("unused")
				byte userDataTypeCode = buff[iOffset++];
				
				// read the next byte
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
						// A payload too short for its declared count is dropped entirely.
						channel = 0;
					}
					else
					{
						ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();

						for(int i=0;i<channel;i++)
						{
							// Entries without marker bit 0x04 are skipped. The low two bits become
							// the field, and the two data bytes are joined big-endian.
							encByte = buff[iOffset++];
							boolean markerBitIsOne = (encByte & 0x04) > 0;
							short encCCType = (short)(encByte & 0x03);
							if (!markerBitIsOne)
							{
								// skip the next two bytes
								iOffset+=2;
								continue;
							}

							short char1 = (short) ( (((short)buff[iOffset++]) << 8) & 0xFF00);
							short char2 = (short) ( (((short)buff[iOffset++]) & 0xFF));
							commands.add(new CEA608Command(encCCType, (short)(char1 | char2)));
						}

						// process channel if specified
						if (processChannel)
						{
							if (!commands.isEmpty())
							{
								// The entry's start and end are both the message's display time.
								TimedTextCEA608 newEntry = new TimedTextCEA608(timeStamp, timeStamp, commands.toArray(new CEA608Command[commands.size()]));
								if (log608AsSCC)
								{
									if (newEntry.hasParseableCommands())
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(49 * 49, ""), stream.getContextStr(), newEntry.getSCCRepresentation()));
								}

								parser.processNext(newEntry);
							}
						}
						else if (maximumWarnMessages <= 0 || numLogMessages < maximumWarnMessages)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(-17 - -51, ""), JSON.copyValueOf("", 50 - -6), stream.getContextStr(), DebugUtils.formatBytes(buff, message.getPayloadOffset(), message.getPayloadLen(), false)));
							numLogMessages++;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are caught per message, so the other queued messages still decode.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(51 * 53, "") + e.toString(), e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stream passed to the constructor, as the listener interface requires.
	 */
	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

}
