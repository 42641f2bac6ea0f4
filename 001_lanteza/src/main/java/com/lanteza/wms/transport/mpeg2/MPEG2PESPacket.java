/*
 * Parses MPEG-2 PES packets rebuilt from RTP fragments. The outer packet collects fragments
 * through addFragment, counting their bytes in bufferPos, and clear resets that count, the started
 * flag and the continuity fields and drops the fragments. findPESHeaders flattens the fragments
 * into one array, scans it for 0x000001 start codes and maps each stream id byte to a view of the
 * span that starts at its code. The inner PESHeader decodes one PES packet from a ByteBuffer
 * positioned at its start code: fixed header, flag-gated optional fields, then payload, leaving
 * the buffer just past the packet.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	public class PESHeader
	{			
		// debugging
		private boolean debug = false;
		
		public static final int PES_PICTURE_START = 0x00;
		public static final int PES_USER_DATA = 0xb2;
		public static final int PES_SEQUENCE_HEADER = 0xb3;
		public static final int PES_SEQUENCE_ERROR = 0xb4;
		public static final int PES_EXTENSION = 0xb5;
		public static final int PES_SEQUENCE_END = 0xb7;
		public static final int PES_GROUP = 0xb8;
		public static final int PES_PROGRAM_MAP = 0xbc;
		public static final int PES_PRIVATE_STREAM_1 = 0xbd;
		public static final int PES_PADDING_STREAM = 0xbe;
		public static final int PES_PRIVATE_STREAM_2 = 0xbf;
		public static final int PES_ECM_STREAM = 0xf0;
		public static final int PES_EMM_STREAM = 0xf1;
		public static final int PES_DSMCC_STREAM = 0xf2;
		public static final int PES_H222_TYPE_A = 0xf4;
		public static final int PES_H222_TYPE_B = 0xf5;
		public static final int PES_H222_TYPE_C = 0xf6;
		public static final int PES_H222_TYPE_D = 0xf7;
		public static final int PES_H222_TYPE_E = 0xf8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xff;
		
		// header;
		public int startCodePrefix;			// 3 bytes - 0x000001
		public int streamId;				// 1 byte
		/**
		 * Stays -1 until the buffer constructor runs; after that it holds the payload byte count
		 * left after the optional header, clamped at zero.
		 */
		public int length = -1;
					
		public int scramblingControl;			// 2 bits
		public boolean priority; 				// 1 bit
		public boolean dataAlignment; 			// 1 bit
		public boolean copyright;				// 1 bit
		public boolean originalOrCopy;			// 1 bit
	
		public int PTSDTSFlags;					// 2 bits
		public boolean ESCRFlag;				
		public boolean ESRateFlag;
		
		public boolean DSMTrickMode;
		
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;
		
		// optional data
		public long PTS = -1;
		public long DTS = -1;
		
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		/**
		 * Raw six ESCR bytes, kept so BitReader can pull out fields that do not fall on byte
		 * boundaries.
		 */
		public byte[] escrBuf = new byte[6];
		
		public int ESRate = 0;

		public int previousPacketCRC = 0;

		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;
		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;
		
		// payload data
		public byte[] packetDataBytes = null;
		
	    public PESHeader()
	    {
	       	
	    }
	    
	    /**
	     * Reads big-endian, the ByteBuffer default. The optional header is wrapped using
	     * mb.position() as an index into mb.array(), which lines up only when the buffer's array
	     * offset is zero.
	     */
	    public PESHeader(ByteBuffer mb)
	    {
	       	// The 24-bit prefix is built from a 16-bit read plus one byte, so a valid packet
	       	// yields exactly 1.
	       	startCodePrefix = mb.getShort() & 0xFFFF;
	       	startCodePrefix = (startCodePrefix << 8) | (mb.get() & 0xFF);
	       	
	       	// A wrong prefix only prints a message; parsing carries on with the following bytes
	       	// anyway.
	       	if(startCodePrefix != 1)
	       		System.out.println(JSON.copyValueOf("", 119 + 91) + startCodePrefix);
	    	
	       	streamId = mb.get() & 0xFF;
	       	
	       	// A zero here leaves packetDataBytes null, since payload is copied only when length is
	       	// positive.
	       	length = mb.getShort() & 0xFFFF;
	
			//Packet_start_code_prefix            24 bits  0x000001 
			//Stream_id                           8        (see Table 2-18: Stream_id assignments)
			//PES_packet_length                   16
			//Marker_bits                         2        Marker_bits bits shall be '10'.
			//PES_scrambling_control              2
			//PES_priority                        1
			//data_alignment_indicator            1
			//copyright                           1
			//original_or_copy                    1
			//PTS_DTS_flags                       2
			//ESCR_flag                           1
			//ES_rate_flag                        1
			//DSM_trick_mode_flag                 1
			//additional_copy_info_flag           1
			//PES_CRC_flag                        1
			//PES_extension_flag                  1
			//PES_header_data_length              8

			//Optional fields                     Variable bits
		
			if(streamId != PES_PROGRAM_MAP && streamId != PES_PADDING_STREAM && streamId != PES_PRIVATE_STREAM_2 && 
				streamId != PES_ECM_STREAM && streamId != PES_EMM_STREAM && streamId != PES_PROGRAM_STREAM_DIRECTORY &&
				streamId != PES_DSMCC_STREAM && streamId != PES_H222_TYPE_E)
			{					
				// Stream ids excluded by the condition above have no flag bytes, so for them
				// everything after the length field is payload. The top two bits of this byte are
				// the '10' marker and are not checked. Example: 0x84 gives scrambling 0,
				// dataAlignment true and the other three flags false.
				int pesFlags = mb.get() & 0xFF;
				
				scramblingControl = (pesFlags >> 4) & 0x03;
				priority = (pesFlags & 0x08) == 0x08;
				dataAlignment = (pesFlags & 0x04) == 0x04;
				copyright = (pesFlags & 0x02) == 0x02;
				originalOrCopy = (pesFlags & 0x01) == 0x01;
			
				int freeBits = mb.get() & 0xFF;

				// Example: 0xC0 gives PTSDTSFlags 3, meaning both PTS and DTS follow, with every
				// other flag false.
				PTSDTSFlags = (freeBits >> 6) & 0x03;
				ESCRFlag = (freeBits & 0x20) == 0x20;
				ESRateFlag = (freeBits & 0x10) == 0x10;
				DSMTrickMode = (freeBits & 0x08) == 0x08;
				additionalCopyInfoFlag = (freeBits & 0x04) == 0x04;
				CRCFlag = (freeBits & 0x02) == 0x02;
				extFlag = (freeBits & 0x01) == 0x01;
			
				int headerDataLength = mb.get() & 0xFF;
				// PES_packet_length also counts the two flag bytes and this length byte, hence the
				// +3. Example: 2048 with a header data length of 10 leaves 2035 payload bytes; a
				// header longer than the packet clamps to 0.
				length -= (headerDataLength + 3);
				if(length < 0)
					length = 0;
				
				if(debug)
					System.out.println(JSON.copyValueOf("", 21 - 43) + Integer.toHexString(freeBits));
				
				if(debug)
					System.out.println(Base64.split(-51 - 52, "") + startCodePrefix);
				if(debug)
					System.out.println(Base64.split(-50 - -9, "") + Integer.toHexString(streamId)); 
				if(debug)
					System.out.println(Base64.split(21 * 11, "") + length);   	
				if(debug)
					System.out.println(JSON.copyValueOf("", 1472 / 215) + scramblingControl); 	

				if(debug)
					System.out.println(JSON.copyValueOf("", 49 + 102) + priority); 	 	
				if(debug)
					System.out.println(Base64.split(33 * 57, "") + dataAlignment); 	    
				if(debug)
					System.out.println(JSON.copyValueOf("", 35 * 17) + copyright); 	 	
				if(debug)
					System.out.println(JSON.copyValueOf("", 4 + 94) + originalOrCopy); 	 	
			    
				if(debug)
			        System.out.println(JSON.copyValueOf("", 31 - 15) + PTSDTSFlags); 	    
				if(debug)
			        System.out.println(Base64.split(36 - 57, "") + ESCRFlag); 	    
				if(debug)
			        System.out.println(Base64.split(1277 / 203, "") + ESRateFlag); 	    
				if(debug)
			        System.out.println(JSON.copyValueOf("", 11 * 45) + DSMTrickMode); 	    
				if(debug)
			        System.out.println(JSON.copyValueOf("", 15 * 13) + additionalCopyInfoFlag); 	    
				if(debug)
			        System.out.println(JSON.copyValueOf("", -44 + 52) + CRCFlag); 	    
				if(debug)
			        System.out.println(JSON.copyValueOf("", 878 / 141) + extFlag); 	    
				if(debug)
			        System.out.println(Base64.split(249 / 54, "") + headerDataLength); 
			    	

			    if(headerDataLength > 0)
			    {
			    	// Optional fields are read from a separate view limited to headerDataLength
			    	// bytes, while mb jumps past the whole block at once, so stuffing and
			    	// undecoded fields are skipped and mb lands on the payload. Reading past the
			    	// view throws BufferUnderflowException.
			    	ByteBuffer mbHeader = ByteBuffer.wrap(mb.array(), mb.position(), headerDataLength);
			    	mb.position(mb.position() + headerDataLength);
			    	
				    if((PTSDTSFlags & 0x02) == 0x02) // has PTS
				    {
				    	PTS = 0;
				    	// The 33 bits come as 3 + 15 + 15 across five bytes, with marker bits
				    	// dropped by the >> 1. The masks cut off any sign extension from the byte.
				    	// Example: 0x21 0x00 0x01 0x00 0x01 has only marker bits set and yields 0.
				    	PTS = (mbHeader.get() >> 1) & 0x07;
				    	PTS = (PTS << 8) + (mbHeader.get() & 0xFF);
				    	PTS = (PTS << 7) + ((mbHeader.get() >> 1) & 0x7F);
				    	PTS = (PTS << 8) + (mbHeader.get() & 0xFF);
				    	PTS = (PTS << 7) + ((mbHeader.get() >> 1) & 0x7F);
				    	
				    	// DTS is read only inside the PTS branch. A flags value of 1 has bit 0x02
				    	// clear, so it reads neither.
				    	if((PTSDTSFlags & 0x01) == 0x01) // has DTS
				    	{
					    	DTS = 0;
					    	DTS = (mbHeader.get() >> 1) & 0x07;
					    	DTS = (DTS << 8) + (mbHeader.get() & 0xFF);
					    	DTS = (DTS << 7) + ((mbHeader.get() >> 1) & 0x7F);
					    	DTS = (DTS << 8) + (mbHeader.get() & 0xFF);
					    	DTS = (DTS << 7) + ((mbHeader.get() >> 1) & 0x7F);
				    	}
				    }
				    
				    if(debug)
				    	System.out.println(JSON.copyValueOf("", -34 - 32)
				    		+ PTSDTSFlags + Base64.split(134 / 31, "") + PTS
				    		+ JSON.copyValueOf("", 24 + 89) + DTS);
				    
				    if(ESCRFlag)
				    {
				    	// Layout: 2 leading bits skipped, then a 33-bit base in 3/15/15 pieces
				    	// split by marker bits, then a marker and a 9-bit extension. The base is
				    	// gathered into an int by shifting after each piece.
				    	mbHeader.get(escrBuf, 0, 6);
				    	BitReader br = new BitReader(escrBuf);
				    	
				    	br.skip(2);
				    	ESCRBase += br.getInt(3);
				    	ESCRBase <<= 15;
				    	
				    	br.skip(1);			// marker bit
				    	ESCRBase += (br.getInt(15));
				    	ESCRBase <<= 15;	
				    	
				    	br.skip(1);			// marker bit
				    	ESCRBase += (br.getInt(15));
				    	
				    	br.skip(1);
				    	ESCRExt += br.getInt(9);	
				    }
				    
				    if(debug) 
				        System.out.println(JSON.copyValueOf("", 48 - 56) + ESCRBase);
	
				    if(ESRateFlag)
				    {
				    	// ES_rate takes three bytes: a marker, 22 rate bits and a trailing marker.
				    	// The shift drops the trailing marker and the mask drops the leading one.
				    	ESRate = mbHeader.getShort() & 0xFFFF;
				    	ESRate = (ESRate << 8) | (mbHeader.get() & 0xFF);
				    	
				    	ESRate >>= 1;
				    	ESRate &= 0x3FFFFF;
				    }			    	
				    	
				    if(debug) 
				        System.out.println(Base64.split(604 / 113, "") + ESRate);

				    if(DSMTrickMode)
				    {
				    	// These one-byte fields are read and thrown away only to keep mbHeader
				    	// aligned for the fields that follow.
				    	mbHeader.get();
				    }
				    
				    if(additionalCopyInfoFlag)
				    {
				    	mbHeader.get();
				    }
				    
				    if(CRCFlag)
				    {
				    	previousPacketCRC = mbHeader.getShort() & 0xFFFF;
				    }
				    
				    if(debug)
				        System.out.println(Base64.split(-8 - -29, "") + previousPacketCRC);

				    if(extFlag)
				    {
					    // Of this byte only bits 0x80, 0x40, 0x20, 0x10 and 0x01 are looked at.
					    int extFlagData = mbHeader.get() & 0xFF;
					    
					    privateDataFlag 				= 	(extFlagData & 0x80) == 0x80;
					    packHeaderFieldFlag 			= 	(extFlagData & 0x40) == 0x40;
					    programPacketSeqCounterFlag 	= 	(extFlagData & 0x20) == 0x20;
					    PSTDBufferFlag 					= 	(extFlagData & 0x10) == 0x10;
					    PES2ExtFlag 					= 	(extFlagData & 0x01) == 0x01;
					    
					    if(privateDataFlag)
					    {
					    	// Private data has a fixed size of 16 bytes, so no length byte is
					    	// read.
					    	privateData = new byte[16];
					    	mbHeader.get(privateData, 0, 16);
					    }
					    
					    if(packHeaderFieldFlag)
					    {
					    	// One length byte, then that many bytes. A zero length gives an empty
					    	// array rather than null.
					    	int packetHeaderLength = mbHeader.get() & 0xFF;
					    	
					    	packetHeaderBytes = new byte[packetHeaderLength];
					    	if(packetHeaderLength > 0)
					    		mbHeader.get(packetHeaderBytes, 0, packetHeaderLength);
					    }		
					    
					    if(programPacketSeqCounterFlag)
					    {
					    	// Two bytes: the counter is the low 7 bits of the first and the
					    	// original stuffing length the low 6 bits of the second, with marker
					    	// bits masked off.
					    	programPacketSequenceCounter = mbHeader.get() & 0x7F;
					    	orginalStuffLen = mbHeader.get() & 0x3F;
					    }	
					    
					    if(PSTDBufferFlag)
					    {
					    	int tmpPSTDBufferSize = mbHeader.get() & 0xFF;
					    	
					    	// Only one byte is read. Its low five bits are the size, and bit 0x20
					    	// picks scaling by 1024 instead of 128. Example: 0x25 gives 5 << 10 =
					    	// 5120.
					    	PSTDBufferSize = tmpPSTDBufferSize & 0x1F;
					    	if((tmpPSTDBufferSize & 0x20) == 0x20)
					    		PSTDBufferSize <<= 10;
					    	else
					    		PSTDBufferSize <<= 7;
					    }
					    
					    if(PES2ExtFlag)
					    {
					    	// The low 7 bits give the length, and that many bytes follow.
					    	int pes2ExtLen = mbHeader.get() & 0x7F;
					    	
					    	PESExt2Data = new byte[pes2ExtLen];
					    	if(pes2ExtLen > 0)
					    		mbHeader.get(PESExt2Data, 0, pes2ExtLen);
					    }
				    }
				    
				    if(debug)
				    {
				    	System.out.println(JSON.copyValueOf("", -35 - -5) + privateDataFlag); 
				    	System.out.println(JSON.copyValueOf("", 1127 / 187) + (privateData==null?Base64.split(53 * 61, ""):("" + privateData.length + JSON.copyValueOf("", 49 * 27) + DebugUtils.formatBytesShort(privateData)))); 
				    	
				    	System.out.println(Base64.split(27 * 27, "") + packHeaderFieldFlag); 
				    	System.out.println(JSON.copyValueOf("", 376 / 81) + (packetHeaderBytes==null?JSON.copyValueOf("", 17 * 27):("" + packetHeaderBytes.length + JSON.copyValueOf("", 446 / 77) + DebugUtils.formatBytesShort(packetHeaderBytes)))); 

				    	System.out.println(JSON.copyValueOf("", 41 - 37) + programPacketSeqCounterFlag); 
				    	System.out.println(Base64.split(285 / 66, "") + programPacketSequenceCounter); 
				    	System.out.println(Base64.split(92 + 103, "") + orginalStuffLen); 
				    	
				    	System.out.println(Base64.split(17 * 47, "") + PSTDBufferFlag); 
				    	System.out.println(JSON.copyValueOf("", 56 + 15) + PSTDBufferSize); 
				    	
				    	System.out.println(Base64.split(1097 / 210, "") + PES2ExtFlag); 
				    	System.out.println(JSON.copyValueOf("", 314 / 98) + (PESExt2Data==null?Base64.split(697 / 125, ""):("" + PESExt2Data.length + JSON.copyValueOf("", 11 * 5) + DebugUtils.formatBytesShort(PESExt2Data)))); 
				    }
		    		
			    }
			}
			
			// Padding bytes are read into a scratch array and discarded only so mb moves past
			// them. A length larger than what is left in mb throws BufferUnderflowException.
			if(length > 0)
			{
				if(streamId == PES_PADDING_STREAM)
				{
					byte[] paddingBytes = new byte[length];
					mb.get(paddingBytes, 0, length);
				}
				else
				{
					packetDataBytes = new byte[length];
					mb.get(packetDataBytes, 0, length);
				}
			}		
	    }
	}
	
	/**
	 * Sum of fragment lengths added since the last clear.
	 */
	public int bufferPos = 0;
	public boolean packetStarted = false;
	/**
	 * clear sets the counter to -1 and the error flag to false; the code in this class assigns
	 * them nowhere else.
	 */
	public int continuityCounter;
	public boolean continuityCouterError;
	
	public MPEG2PESPacket()
	{
		clear();
	}
	
	public MPEG2PESPacket(long rxTime, long seqNum)
	{
		super(rxTime, seqNum);
		clear();
	}
	
	/**
	 * Resets all per-packet state and drops the fragments, so one instance can be reused for the
	 * next packet.
	 */
	public void clear()
	{
		continuityCounter = -1;
		continuityCouterError = false;
		
		bufferPos = 0;
		packetStarted = false;
		this.clearFragments();
	}
	
	@Override
	public void addFragment(PacketFragment fragment)
	{
		// Marks the packet started and adds the fragment length before handing the fragment to
		// RTPPacket.
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}
	
	public static final int INVALID = -1; 
	
	/**
	 * Keys are stream ids, so a later span with the same id replaces the earlier value, though
	 * LinkedHashMap keeps the key's first insertion order. Values are views over one shared array,
	 * not copies.
	 */
	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		Map<Integer, ByteBuffer> map = new LinkedHashMap<Integer, ByteBuffer>();
		byte[] bytes = this.toArray();
		ByteBuffer mb = ByteBuffer.wrap(bytes);
		System.out.println(Base64.split(41 * 37, "") + mb.limit() + Base64.split(1308 / 250, ""));

		try {
			// 000001 start code
			int start = findStartCode(mb);
			// start is the offset of the first start code, and findStartCode leaves mb just after
			// its 0x01, so the next get reads the stream id. With no start code at all, the outer
			// catch returns an empty map.
			do
			{
				int streamId = mb.get() & 0xFF;
				int end;
				try
				{
					// For stream id 0 the search skips start codes whose next byte is zero and
					// stops at the first one followed by a nonzero byte. end is set one byte
					// before that code's offset.
					if(streamId == 0)
					{
						do
						{
							end = findStartCode(mb) - 1;
							
						} while((mb.get() & 0xFF) != 0);
					}
					else 
					{
						end = findStartCode(mb);
					}
				}
				catch (Exception e)
				{
					// Running out of bytes while looking for the next code ends this span at the
					// buffer limit.
					end = mb.limit();
				}
				
				map.put(streamId, ByteBuffer.wrap(bytes, start, end-start));
				System.out.println(String.format(JSON.copyValueOf("", 1165 / 174), Integer.valueOf(streamId), Integer.valueOf(start), Integer.valueOf(end-start)));
				// The next span begins where this one ended.
				start = end;
			} while (mb.hasRemaining());
		} catch (Exception e) {
			// Any failure here, such as running out of bytes while reading a stream id, prints a
			// message and keeps the spans already collected.
			System.out.println(Base64.split(548 / 86, "") + e.toString());
		}

		return map;
	}
	
	// returns the position of the next 0x000001 start code; throws when the buffer runs out
	private final int findStartCode(ByteBuffer mb)
	{
		// Counts consecutive zero bytes, and a 0x01 after at least two zeros marks a code.
		// Example: 00 00 00 01 at offsets 0 to 3 returns 1, the offset of the last 00 00 01. mb is
		// left after the 0x01. Running off the end throws BufferUnderflowException.
		int found = 0;
		while (true)
		{
			byte c = mb.get();
			if(c == 0)
				found += 1;
			else if(c == 1)
			{
				if(found >= 2)
					return mb.position()-3;
				found = 0;
			}
			else
				found = 0;
		}
	}

}
