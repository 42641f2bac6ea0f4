/*
 * Turns the transport packets of one PID into PES data. processMpeg2Packet handles each packet's
 * adaptation field. When the packet starts a new unit, it searches for the 00 00 01 start code,
 * hands any bytes before it to handlePESData as the tail of the previous PES packet, then parses
 * the PES header with processPESHeader and passes the remaining payload along with that header.
 * The packet being worked on is held in currentPacket only for the duration of one
 * processMpeg2Packet call, so checkContinuity, findPESHeader and processPESHeader depend on being
 * called from inside it. The listener is dereferenced without null checks for logging and
 * adaptation field delivery.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

/**
 * @see MPEG2PESPacket
 */
public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Marks PID and continuityCounter as not yet known.
	 */
	public static final int INVALID = -1;
	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;
	protected IMPEG2StreamListener listener = null;
	/**
	 * Holds the codec and acts as the outer instance for every PESHeader that processPESHeader
	 * creates.
	 */
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	private boolean verboseLogging = false;
	/**
	 * When true, adaptation fields are parsed and handed to the listener; when false, they are
	 * skipped using their length byte.
	 */
	private boolean adaptationHeadersEnabled = false;
	/**
	 * Set at the start of processMpeg2Packet and set back to null at its end; the helper methods
	 * read their payload bytes from it.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

	@Override
	public void notifyAdaptationHeaders(boolean enable)
	{
		adaptationHeadersEnabled = enable;
	}
	
	public void setCodec(int codec)
	{
		this.pesPacket.setCodec(codec);
	}
	
	public int getCodec()
	{
		return this.pesPacket.getCodec();
	}
	
	// Receives PES payload data; the header is passed when a new PES packet starts, otherwise it is null
	public abstract void handlePESData(int bufferLength, MPEG2PESPacket.PESHeader pesHeader);

	// Since its possible to not get all the packet that is expected from this specific PID, keep track of continuity 
	public void checkContinuity()
	{
		// TODO set boolean error if this is not the next expected packet
		continuityCounter = currentPacket.continuityCounter;
	}
	
	// Returns the number of payload bytes before the 00 00 01 start code, or all bytes read if none is found
	public int findPESHeader() {
    	// Counts every byte consumed, including the three start code bytes, which are subtracted
    	// on a match. Example: payload AA 00 00 01 gives byteCnt 4 at the 01 byte, and 1 is
    	// returned.
    	int byteCnt = 0;
		int readByte;
		int prefixCnt = 0;
		// Any exception from payloadRead ends the scan, and byteCnt, counting every byte read, is
		// returned.
		try {
    		while (true)
    		{
				readByte = currentPacket.payloadRead();
    			byteCnt++;
    			if (readByte == 0)
    			{
					prefixCnt++;
    			}
    			else if (readByte == 1)
    			{
    				// A match needs the run of zero bytes to be exactly two when a 01 byte
    				// arrives; any other byte resets the run.
    				if (prefixCnt == 2)
    				{
    					// Removes the 00 00 01 from the count so that only the bytes before the
    					// start code are reported.
    					byteCnt -= 3;
    					if (listener.logThrottleDoLog())
    						listener.logDebug(String.format(JSON.copyValueOf("", 3),currentPacket.PID,byteCnt));
    					return byteCnt;
    				}
    				prefixCnt = 0;
				}
    			else
    			{
					prefixCnt = 0;
				}
    		}
		}
		catch (Exception e)
		{
			
		}

    	return byteCnt;
	}

	/**
	 * Called from the transport packet manager for this specific PID
	 * @param packet
	 * @throws IOException
	 * @see MPEG2MPTS 
	 */
	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		// Must be set before checkContinuity and the header parsing, because both read from it.
		currentPacket = packet;
		MPEG2PESPacket.PESHeader pesHeader = null;

		checkContinuity();

		// Bit 0x2 of adaptationFieldControl means an adaptation field sits ahead of the payload;
		// it is consumed here so that later reads begin at PES bytes.
		if ((packet.adaptationFieldControl & 0x2) == 0x2)
		{
			if (adaptationHeadersEnabled)
			{
				AdaptationField adaptationField = packet.adaptationFieldRead();
				listener.adaptationFieldAvailable(adaptationField);
			}
			else
			{
				// The first byte is the field length; a length of zero skips nothing.
				int adaptationFieldLength = packet.payloadRead();
				if (adaptationFieldLength > 0)
					packet.payloadSkip(adaptationFieldLength);
			}
    	}

		// mark the payload start so it can be reset after the start code search
		packet.payloadMark();
		
		// The payload unit start flag means a new PES packet begins somewhere in this payload.
		if(packet.PUSI)
		{
			int i = findPESHeader();
			// Rewinds to the mark so the bytes consumed by the scan can be read again.
			// processPESHeader then reads from wherever handlePESData leaves the position, so that
			// call has to consume exactly those i bytes first.
			packet.payloadReset();
			
			if (i > 0)
			{
				handlePESData(i,null);
			}
			// If no start code was found, i covered the whole payload, so usually nothing is left
			// and no header is parsed.
			if (packet.payloadAvailable() > 0)
			{
				pesHeader = processPESHeader();
			}
		}

		// pesHeader is null here when the packet has no unit start or no header could be parsed,
		// which tells the subclass the data continues the current PES packet.
		if (packet.payloadAvailable() > 0)
		{
			handlePESData(packet.payloadAvailable(), pesHeader);
		}

		// Keeps the packet from being used once processing ends.
		currentPacket = null;
	}
	
	// process the PES Header
	public MPEG2PESPacket.PESHeader processPESHeader() 
	{
		MPEG2PESPacket.PESHeader pesHeader = this.pesPacket.new PESHeader();

		// packetStartCodePrefix, should be on the PES packet start
		pesHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0xffffff); 
		// A prefix other than 1 only causes a throttled warning; parsing continues with the bytes
		// that follow.
		if (pesHeader.startCodePrefix != 1)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(Base64.split(224, "") + currentPacket.PID + Base64.split(69, "") + pesHeader.startCodePrefix);
		}
		
		// stream ID
		pesHeader.streamId = currentPacket.payloadRead();

		// packet length (16 bits), bytes following this field
		pesHeader.length = currentPacket.payloadReadInt(2, 0xffff);
		
		// these stream ids carry no optional PES header
		if ((pesHeader.streamId == 0xBC) || (pesHeader.streamId == 0xBE) || (pesHeader.streamId == 0xBF) || (pesHeader.streamId == 0xF0) || (pesHeader.streamId == 0xF1) || (pesHeader.streamId == 0xFF) || (pesHeader.streamId == 0xF2) || (pesHeader.streamId == 0xF8))
		{
			// Padding (0xBE) is skipped by its length. The other listed stream ids have their
			// length bytes copied raw into packetDataBytes without an optional header.
			if (pesHeader.streamId == 0xBE)
			{
				// present N bytes of stuffing
				currentPacket.payloadSkip(pesHeader.length);
			}
			else
			{
				pesHeader.packetDataBytes = new byte[pesHeader.length];
				currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);
			}
		}
		else
	    {
			// optional PES header
			int cbEnd = currentPacket.payloadRead();

			// The first flag byte holds two scrambling bits and then four single-bit flags, from
			// priority down to originalOrCopy.
			pesHeader.scramblingControl = (cbEnd >> 4) & 0x03;
			pesHeader.priority 			= (cbEnd & 0x08) == 0x08;
			pesHeader.dataAlignment 	= (cbEnd & 0x04) == 0x04;
			pesHeader.copyright 		= (cbEnd & 0x02) == 0x02;
			pesHeader.originalOrCopy 	= (cbEnd & 0x01) == 0x01;

			int flags1 = currentPacket.payloadRead();
			pesHeader.PTSDTSFlags 		= (flags1 >> 6) & 0x03;
			pesHeader.ESCRFlag  		= (flags1 & 0x20) == 0x20;
			pesHeader.ESRateFlag 		= (flags1 & 0x10) == 0x10;
			pesHeader.DSMTrickMode 		= (flags1 & 0x08) == 0x08;
			pesHeader.additionalCopyInfoFlag = (flags1 & 0x04) == 0x04;
			pesHeader.CRCFlag 			= (flags1 & 0x02) == 0x02;
			pesHeader.extFlag 			= (flags1 & 0x01) == 0x01;
			
			// Counts the optional header bytes still unread; each field read below subtracts its
			// size so that the leftover can be skipped.
			int hlen 	= currentPacket.payloadRead();
			// Changes length to mean payload bytes after the optional header by removing the two
			// flag bytes, the length byte and hlen. Example: length 256 with hlen 5 gives 248.
			// Negative results are clamped to 0.
			pesHeader.length -= hlen+3;
			if (pesHeader.length < 0)
				pesHeader.length = 0;

			if (verboseLogging)
				listener.logInfo(Base64.split(3717, "") + Integer.toHexString(flags1));
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", -37) + pesHeader.startCodePrefix);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 138) 	+ Integer.toHexString(pesHeader.streamId));
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 238) + pesHeader.length);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 1653) + pesHeader.scramblingControl);
			if (verboseLogging)
				listener.logInfo(Base64.split(301, "") + pesHeader.priority);
			if (verboseLogging)
				listener.logInfo(Base64.split(109, "") + pesHeader.dataAlignment);
			if (verboseLogging)
				listener.logInfo(Base64.split(1173, "") + pesHeader.copyright);
			if (verboseLogging)
				listener.logInfo(Base64.split(-33, "") + pesHeader.originalOrCopy);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 4) + pesHeader.PTSDTSFlags);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 37) + pesHeader.ESCRFlag);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 51) + pesHeader.ESRateFlag);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 1325) + pesHeader.DSMTrickMode);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", -51) + pesHeader.additionalCopyInfoFlag);
			if (verboseLogging)
				listener.logInfo(Base64.split(1281, "") + pesHeader.CRCFlag);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 525) + pesHeader.extFlag);
			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 2907) + hlen);

			// PTS/DTS: 33 bit values spread over 5 bytes with marker bits
			if ((pesHeader.PTSDTSFlags & 0x02) == 0x02)
			{
				// Builds the 33-bit PTS from 3+8+7+8+7 bits, dropping marker bits. Example: bytes
				// 21 00 05 00 03 give ((2<<8)+0)<<7 + 1 = 65537.
				pesHeader.PTS  = 0;
				pesHeader.PTS += (currentPacket.payloadRead()>>1) & 0x07;
				hlen--;
				pesHeader.PTS <<= 8;
				pesHeader.PTS += (currentPacket.payloadRead() & 0xFF);
				hlen--;
				pesHeader.PTS <<= 7;
				pesHeader.PTS += (currentPacket.payloadRead()>>1) & 0x7F;
				hlen--;
				pesHeader.PTS <<= 8;
				pesHeader.PTS += (currentPacket.payloadRead() & 0xFF);
				hlen--;
				pesHeader.PTS <<= 7;
				pesHeader.PTS += (currentPacket.payloadRead()>>1) & 0x7F;
				hlen--;
	
				// A DTS is read only when both flag bits are set (value 3), and it always comes
				// after the PTS.
				if ((pesHeader.PTSDTSFlags & 0x01) == 0x01)
				{
					pesHeader.DTS  = 0;
					pesHeader.DTS += (currentPacket.payloadRead()>>1) & 0x07;
					hlen--;
					pesHeader.DTS <<= 8;
					pesHeader.DTS += (currentPacket.payloadRead() & 0xFF);
					hlen--;
					pesHeader.DTS <<= 7;
					pesHeader.DTS += (currentPacket.payloadRead()>>1) & 0x7F;
					hlen--;
					pesHeader.DTS <<= 8;
					pesHeader.DTS += (currentPacket.payloadRead() & 0xFF);
					hlen--;
					pesHeader.DTS <<= 7;
					pesHeader.DTS += (currentPacket.payloadRead()>>1) & 0x7F;
					hlen--;
				}
			}

			if (verboseLogging)
				listener.logInfo(	JSON.copyValueOf("", 3) + Integer.toHexString(currentPacket.PID) + JSON.copyValueOf("", 171) + pesHeader.PTSDTSFlags + Base64.split(75, "") + pesHeader.PTS + Base64.split(-41, "") + pesHeader.DTS);

			// ESCR: 6 bytes, base (3+15+15 bits) and extension (9 bits) separated by marker bits
			if (pesHeader.ESCRFlag)
			{
				// Reads the 6 ESCR bytes into escrBuf, then takes 2 reserved bits, 3, 15 and 15
				// base bits separated by markers, and a 9-bit extension, adding them into the
				// header's ESCR fields.
				currentPacket.payloadRead(pesHeader.escrBuf,0, 6);
				hlen -= 6;
				BitReader reader = new BitReader(pesHeader.escrBuf);
				reader.skip(2);
				pesHeader.ESCRBase += reader.getInt(3);
				pesHeader.ESCRBase<<=15;
				reader.skip(1); // mkb
				pesHeader.ESCRBase += reader.getInt(15);
				pesHeader.ESCRBase<<=15;
				reader.skip(1); // mkb
				pesHeader.ESCRBase += reader.getInt(15);

				reader.skip(1); // mkb
				pesHeader.ESCRExt += reader.getInt(9);
			}

			if (verboseLogging)
				listener.logInfo(JSON.copyValueOf("", 32) + pesHeader.ESCRBase);
	
			if (pesHeader.ESRateFlag)
			{
				// The 22-bit rate sits between marker bits, so the shift drops the trailing marker
				// and the mask drops the leading one.
				pesHeader.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
				hlen -= 3;
				pesHeader.ESRate >>= 1;
				pesHeader.ESRate &= 0x3FFFFF;
			}

			if (verboseLogging)
				listener.logInfo(Base64.split(5, "") + pesHeader.ESRate);
	
			// trick mode control
			if (pesHeader.DSMTrickMode)
			{
				// The trick mode byte is skipped, not decoded; hlen still has to be reduced by
				// one.
				currentPacket.payloadSkip(1); // 1 byte
				hlen--;
			}
	
			// additional copy info
			if (pesHeader.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1); // 1 byte
				hlen--;
			}
	
			if (pesHeader.CRCFlag)
			{
				// The 16-bit CRC of the previous PES packet.
				pesHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
				hlen -= 2;
			}

			if (verboseLogging)
				listener.logInfo(Base64.split(5, "") + pesHeader.previousPacketCRC);
	
			if (pesHeader.extFlag)
			{
				// Only bits 7 to 4 and bit 0 of this extension flag byte are read.
				int cb1 = currentPacket.payloadRead();
				hlen--;
				pesHeader.privateDataFlag = (cb1 & 0x80) == 0x80;
				pesHeader.packHeaderFieldFlag = (cb1 & 0x40) == 0x40;
				pesHeader.programPacketSeqCounterFlag = (cb1 & 0x20) == 0x20;
				pesHeader.PSTDBufferFlag = (cb1 & 0x10) == 0x10;
				pesHeader.PES2ExtFlag = (cb1 & 0x01) == 0x01;
		
				// 128 bit field of private data
				if (pesHeader.privateDataFlag)
				{
					// Exactly 16 bytes of private data are read.
					pesHeader.privateData = new byte[16];
					currentPacket.payloadRead(pesHeader.privateData, 0, 16);
					hlen -= 16;
				}
		
				if (pesHeader.packHeaderFieldFlag)
				{
					int packetFieldLength = currentPacket.payloadRead();
					hlen--;
					pesHeader.packetHeaderBytes = new byte[packetFieldLength];
					if (packetFieldLength > 0)
					{
						currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, packetFieldLength);
						hlen -= packetFieldLength;
					}
				}
		
				if (pesHeader.programPacketSeqCounterFlag)
				{
					// The masks strip marker bits, keeping a 7-bit counter and a 6-bit stuffing
					// length.
					pesHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7f;
					hlen--;
					pesHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3f;
					hlen--;
				}
		
				if (pesHeader.PSTDBufferFlag)
				{
					int cb2 = currentPacket.payloadRead();
					hlen--;
					// The scale bit 0x20 chooses a multiplier of 1024 or 128. Example: cb2 = 0x25
					// gives 5 << 10 = 5120.
					pesHeader.PSTDBufferSize = cb2 & 0x1f;
					if ((cb2 & 0x20) == 0x20)
					{
						pesHeader.PSTDBufferSize <<= 10;
					}
					else
					{
						pesHeader.PSTDBufferSize <<= 7;
					}
				}
		
				if (pesHeader.PES2ExtFlag)
				{
					// The second extension's length uses the low 7 bits, so at most 127 bytes
					// follow.
					int extLength = currentPacket.payloadRead() & 0x7f;
					hlen--;
					pesHeader.PESExt2Data = new byte[extLength];
					if (extLength>0)
					{
						currentPacket.payloadRead(pesHeader.PESExt2Data, 0, extLength);
						hlen -= extLength;
					}
				}

			}
	
			// Skips stuffing and any fields not parsed so the payload starts at PES data; a zero
			// or negative hlen skips nothing.
			if (hlen>0)
			{
				currentPacket.payloadSkip(hlen);
			}

			if (verboseLogging)
			{
				listener.logInfo(JSON.copyValueOf("", 1833) + pesHeader.privateDataFlag);
				listener.logInfo(Base64.split(61, "") + (
						pesHeader.privateData==null?
								Base64.split(122, ""):
									""+pesHeader.privateData.length+Base64.split(123, "")+DebugUtils.formatBytesShort(pesHeader.privateData))
						);
				listener.logInfo(Base64.split(22, "") + pesHeader.packHeaderFieldFlag);
				listener.logInfo(JSON.copyValueOf("", -73) +
						(pesHeader.packetHeaderBytes==null?
								JSON.copyValueOf("", 116):
									""+pesHeader.packetHeaderBytes.length+Base64.split(50, "")+DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes))
						);
				listener.logInfo(JSON.copyValueOf("", 4) 	+pesHeader.programPacketSeqCounterFlag);
				listener.logInfo(Base64.split(-1, "") + pesHeader.programPacketSequenceCounter);
				listener.logInfo(Base64.split(-49, "") + pesHeader.orginalStuffLen);
				listener.logInfo(Base64.split(297, "") + pesHeader.PSTDBufferFlag);
				listener.logInfo(JSON.copyValueOf("", 4) + pesHeader.PSTDBufferSize);
				listener.logInfo(Base64.split(-20, "") + pesHeader.PES2ExtFlag);
				listener.logInfo(Base64.split(363, "") +
						(pesHeader.PESExt2Data==null?
								Base64.split(-110, ""):
								""+pesHeader.PESExt2Data.length+Base64.split(181, "")+DebugUtils.formatBytesShort(pesHeader.PESExt2Data))
						);
			}
			
	    }
		
		// For stream ids with an optional header, length now counts only the payload bytes after
		// it.
		return pesHeader;
	}    
	
}
