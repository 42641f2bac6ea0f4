/*
 * Splits a byte range into 188-byte transport stream packets, decodes each 4-byte header, and
 * hands each packet to the processor registered for its PID. processNewBuffer drives the loop: it
 * wraps the bytes in an MPEG2MPTSBuffer, and readPacket refills one shared MPEG2Packet whose
 * payload methods the processors use to read the 184 bytes after the header. The start and stop
 * methods fill the PID-to-processor map, set up the PAT, PMT and SCTE assemblers (one per program
 * or PID), and record the PCR PID. The listener must be set with listen() before any start method
 * or buffer is processed, because it is used for logging without a null check.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide means of parsing an MPEG ts (transport stream)
 * before processing the different sub components contained in the stream
 *
 */
public class MPEG2MPTS
{

	/**
	 * Fixed packet size; a buffer tail shorter than this is never parsed as a packet.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int INVALID = -1;

	/**
	 * Counts packets across every buffer this instance processes; it is never reset.
	 */
	public long packetCount = 0;

	/**
	 * Cursor over one caller-supplied byte range; the same MPEG2Packet object is reused for every
	 * packet read from it.
	 */
	public class MPEG2MPTSBuffer
	{
		/**
		 * Reused by readPacket, so a packet handed out is cleared and overwritten by the next
		 * readPacket call and must not be kept.
		 */
		private MPEG2Packet currentPacket = null;
		private ByteBuffer buffer = null;

		public class MPEG2Packet
		{
			private ByteBuffer payloadBuffer = null;

			public static final byte TS_SYNCBYTE = 0x47;
			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x1;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x2;
			public static final byte ADAPTATION_CONTROL_BOTH = 0x3;
			public static final byte ADAPTATION_FIELD_PRESENT_MASK = 0x2;
			public static final byte PAYLOAD_PRESENT_MASK = 0x1;

			byte[] header = new byte[4];
			public boolean transportError;
			public boolean PUSI;
			public boolean transportPriorty;
			public int PID;
			public byte transportScrambling;
			public byte adaptationFieldControl;
			public byte continuityCounter;

			/**
			 * Resets the header fields; the byte fields hold -1 because INVALID fits in a byte.
			 */
			public void clear()
			{
				this.payloadBuffer = null;
				this.transportError = false;
				this.PUSI = false;
				this.transportPriorty = false;
				this.PID = INVALID;
				this.transportScrambling = INVALID;
				this.adaptationFieldControl = INVALID;
				this.continuityCounter = INVALID;
			}

			/**
			 * Returns false, without consuming anything, when fewer than 188 bytes remain. It
			 * marks the outer buffer at the packet start, which dumpPacket relies on. On a bad
			 * sync byte the position has already moved 4 bytes and the exception ends the caller's
			 * loop.
			 */
			public boolean LoadPacketData()
					throws IllegalArgumentException
			{
				if( buffer.position() + TS_PACKETLEN > buffer.limit() )
					return false;

				buffer.mark();
				buffer.get(header, 0, 4);

				if( header[0] != TS_SYNCBYTE )
				{
					clear();
					throw new IllegalArgumentException(Base64.split(5 * 41, "") + Integer.toHexString(0xFF & header[0]));
				}

				transportError = (header[1] & 0x80) == 0x80;
				PUSI = (header[1] & 0x40) == 0x40;
				transportPriorty = (header[1] & 0x20) == 0x20;
				// PID is 13 bits: the low 5 bits of byte 1 followed by all of byte 2; for example
				// bytes 0x41 0x00 give PUSI set and PID 0x100 (256).
				PID = (header[1] & 0x1F);
				PID <<= 8;
				PID += (int) (header[2] & 0xFF);
				transportScrambling = (byte) ((header[3] & 0xC0) >> 6);
				adaptationFieldControl = (byte) ((header[3] & 0x30) >> 4);
				continuityCounter = (byte) (header[3] & 0x0F);

				// The payload view shares the backing array and uses its absolute index, since
				// wrap(buf, off, len) starts the outer position at off; no bytes are copied.
				payloadBuffer = ByteBuffer.wrap( buffer.array(), buffer.position(), TS_PACKETLEN - 4);
				buffer.position( buffer.position() + TS_PACKETLEN - 4 );

				MPEG2MPTS.this.packetCount++;

				
				return true;
			}


			/**
			 * Reads the length byte at the current payload position, so it must run before any
			 * other payload read. A zero length returns null after consuming that byte. Otherwise
			 * the whole field is copied out first, so the payload ends up just past the field
			 * however much of it is parsed.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField adaptationField = new AdaptationField();

				int adaptationFieldLen;
				adaptationFieldLen = payloadRead();
				if( adaptationFieldLen <= 0 )
					return null ;
				
				byte[] payloadData = new byte[adaptationFieldLen];
				payloadRead(payloadData, 0, adaptationFieldLen);
				
				ByteArrayInputStream baos = new ByteArrayInputStream(payloadData);
				
				int i = baos.read();

				adaptationField.discontinuity = (i & 0x80) == 0x80;
				adaptationField.randomAccess = (i & 0x40) == 0x40;
				adaptationField.streamPriority = (i & 0x20) == 0x20;
				adaptationField.pcrFlag = (i & 0x10) == 0x10;
				adaptationField.opcrFlag = (i & 0x08) == 0x08;
				adaptationField.splicingPoint = (i & 0x04) == 0x04;
				adaptationField.privateDataFlag = (i & 0x02) == 0x02;
				adaptationField.extension = (i & 0x01) == 0x01;

				byte[] pcrBytes = new byte[6];
				if( adaptationField.pcrFlag )
				{
					baos.read(pcrBytes, 0, 6);

					// The 6-byte PCR is a 33-bit base, 6 reserved bits and a 9-bit extension; the
					// top 40 bits shifted right by 7 leave the 33-bit base.
					adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(pcrBytes, 0, 5);
					adaptationField.pcrClock90 = adaptationField.pcrClock90 >> (7);

					// The last two bytes hold the base's final bit, the reserved bits and the
					// extension; masking with 0x1FF keeps only the 9-bit extension.
					adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(pcrBytes, 4, 2);
					adaptationField.pcrClock27 = adaptationField.pcrClock27 & (0x1FF);
				}

				if( adaptationField.opcrFlag )
				{
					baos.read(pcrBytes, 0, 6);

					adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(pcrBytes, 0, 5);
					adaptationField.opcrClock90 = adaptationField.opcrClock90 >> (7);

					adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(pcrBytes, 4, 2);
					adaptationField.opcrClock27 = adaptationField.opcrClock27 & (0x1FF);
				}

				i = baos.read();
				adaptationField.splicCountdown = i;

				if( adaptationField.privateDataFlag )
				{
					i = baos.read();
					adaptationField.privateDataLength = i;
					adaptationField.privateData = new byte[adaptationField.privateDataLength];
					
					baos.read(adaptationField.privateData, 0, adaptationField.privateDataLength);
				}

				if( adaptationField.extension )
				{
					// Skip the extension length byte
					baos.read();

					// Read first extension byte
					i = baos.read();
					adaptationField.ltwFlag = (i & 0x80) == 0x80;
					adaptationField.piecewiseRateFlag = (i & 0x40) == 0x40;
					adaptationField.seemlessSpliceFlag = (i & 0x20) == 0x20;

					if( adaptationField.ltwFlag )
					{
						// The legal time window offset is 15 bits: the low 7 bits of this byte
						// followed by the next byte.
						i = baos.read();
						adaptationField.ltwValidFlag = (i & 0x80) == 0x80;
						adaptationField.ltwOffset = ((i & 0x7F) << 8);

						i = baos.read();
						adaptationField.ltwOffset |= i;
					}

					if( adaptationField.piecewiseRateFlag )
					{
						i = baos.read();
						adaptationField.piecewiseRate = ((i & 0x30) << 16);

						i = baos.read();
						adaptationField.piecewiseRate |= (i << 8);

						i = baos.read();
						adaptationField.piecewiseRate |= (i);

					}

					if( adaptationField.seemlessSpliceFlag )
					{
						i = baos.read();
						adaptationField.spliceType = (i & 0xF0) >> 4;
						adaptationField.dtsNextAU = ((i & 0x0E) << 29);

						i = baos.read();
						adaptationField.dtsNextAU |= (i << 23);

						i = baos.read();
						adaptationField.dtsNextAU |= (i & 0xFE) << 15;

						i = baos.read();
						adaptationField.dtsNextAU |= (i) << 7;

						i = baos.read();
						adaptationField.dtsNextAU |= (i & 0xFE) >> 1;

					}

				}
				return adaptationField;
			}


			/**
			 * Returns the next payload byte as 0 to 255; ByteBuffer.get throws
			 * BufferUnderflowException when the payload is exhausted.
			 */
			public int payloadRead()
			{
				int b = 0xFF & payloadBuffer.get();
				return b;
			}


			/**
			 * When fewer than length bytes remain, ByteBuffer transfers nothing and throws; the
			 * error is logged instead, so output keeps its old contents and the position does not
			 * move.
			 */
			public void payloadRead(byte[] output, int offset, int length)
			{
				try
				{
					payloadBuffer.get(output, offset, length);
				}
				catch( Exception e )
				{
					streamListener.logError(Base64.split(24 - -2, "") + length + JSON.copyValueOf("", 1447 / 244) + payloadAvailable());
				}
			}


			/**
			 * The fragment is built from the shared backing array at its absolute position. Moving
			 * past the limit throws IllegalArgumentException after the fragment was built.
			 */
			public PacketFragment payloadReadFragment( int length )
			{
				PacketFragment fragment = new PacketFragment( payloadBuffer.array(), payloadBuffer.position(), length );
				
				payloadBuffer.position( payloadBuffer.position() + length );
				return fragment;
			}
			
			
			/**
			 * Big-endian read of length bytes, then masked; for example bytes 0x12 0x34 with
			 * length 2 and mask 0xFFF give 0x1234 & 0xFFF = 0x234. Lengths over 4 shift the
			 * earliest bytes out of the int.
			 */
			public int payloadReadInt(int length, int sizeMask)
			{
				int retVal = 0;

				for( int i = 0; i < length; i++ )
				{
					if( i > 0 )
						retVal = retVal << 8;
					retVal |= payloadRead();
				}
				retVal &= sizeMask;
				return retVal;
			}


			/**
			 * An overrun is logged with the PID and length rather than thrown, and the position
			 * stays where it was.
			 */
			public void payloadSkip(int length)
			{
				try
				{
					payloadBuffer.position(payloadBuffer.position() + length);
				}
				catch( Exception e )
				{
					streamListener.logError(Base64.split(39 * 55, "") + PID + JSON.copyValueOf("", 143 / 40) + length + Base64.split(1357 / 232, "") + payloadAvailable());
				}
			}

			public int payloadAvailable()
			{
				return payloadBuffer.remaining();
			}

			public void payloadMark()
			{
				payloadBuffer.mark();
			}
			
			/**
			 * Throws InvalidMarkException unless payloadMark was called since the payload was
			 * loaded.
			 */
			public void payloadReset()
			{
				payloadBuffer.reset();
			}
			

			@Override
			public String toString()
			{
				return toString("");
			}

			/**
			 * Formats the PID, a marker when PUSI is set, a marker when the adaptation bit of
			 * adaptationFieldControl is set, the continuity counter and the four raw header bytes.
			 */
			public String toString(String indent)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(String.format(Base64.split(69 - 54, ""), indent, PID));
				if( PUSI )
					sb.append(Base64.split(23 - 42, ""));

				if( (adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK )
					sb.append(JSON.copyValueOf("", 1051 / 192));

				sb.append(String.format(JSON.copyValueOf("", 7 * 39), continuityCounter));

				for( int i = 0; i < header.length; i++ )
					sb.append(String.format(JSON.copyValueOf("", 113 + 2), header[i]));

				return sb.toString();
			}

			public String toString(int count )
			{
				return toString( count, "" );
			}

			
			/**
			 * Prints count payload bytes, then rewinds to the payload mark, so payloadMark must
			 * have been called first and count must not exceed the bytes remaining.
			 */
			public String toString(int count, String indent )
			{
				StringBuilder sb = new StringBuilder();
				sb.append( toString(indent) );

				for(int i=0;i<count;i++ )
				{
					byte b = payloadBuffer.get();
					sb.append(String.format(Base64.split(-14 - -7, ""),b));
				}
				payloadBuffer.reset();
				return sb.toString();
			}


			/**
			 * Rewinds the outer buffer to the mark set by LoadPacketData, so it dumps the last
			 * packet loaded. It prints 188 bytes, 16 per row with each row's position, then
			 * restores the read position.
			 */
			public String dumpPacket(String indent)
			{
				int origPosition = buffer.position();

				buffer.reset();
				int byteCount = 0;

				StringBuilder sb = new StringBuilder();
				while( byteCount < MPEG2MPTS.TS_PACKETLEN )
				{
					sb.append(String.format(JSON.copyValueOf("", 80 - 24), indent, buffer.position() ));

					for( int i = 0; i < 16; i++ )
					{
						sb.append(String.format(Base64.split(36 + 113, ""), buffer.get( ) ));
						byteCount++;
						if( byteCount >= MPEG2MPTS.TS_PACKETLEN )
							break;
					}
					sb.append("\n");
				}
				sb.append( "\n" );
				buffer.position(origPosition);
				return sb.toString();
			}
		}

		/**
		 * Constructor
		 * 
		 * @param buf
		 *            - Buffer containing data
		 * @param off
		 *            - Offset
		 * @param len
		 *            - Number of bytes to process.
		 */
		public MPEG2MPTSBuffer(byte[] buf, int off, int len)
		{
			// The wrapped buffer starts at position off with limit off + len, so packets are read
			// from off onward.
			this.buffer = ByteBuffer.wrap( buf, off, len );
		}


		/**
		 * Returns the shared packet, or null once fewer than 188 bytes remain.
		 */
		public MPEG2Packet readPacket()
				throws IllegalArgumentException
		{
			if( currentPacket == null )
				currentPacket = new MPEG2Packet();
			
			currentPacket.clear();

			if( currentPacket.LoadPacketData() )
			{
				return currentPacket;
			}
			return null;
		}
	}
	
	/**
	 * Used without null checks by startStream, stopStream, processNewBuffer and the payload error
	 * paths.
	 */
	private IMPEG2StreamListener streamListener = null;
	/**
	 * One processor per PID; startStream replaces any earlier entry.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();
	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();
	/**
	 * Holds the first valid PCR PID given to setPCRPid, or INVALID until then.
	 */
	private int pcrPid = INVALID;

	/**
	 * Set the listener for MPEG2 transport
	 * 
	 * @param listener
	 *            - Listener instance
	 */
	public void listen( IMPEG2StreamListener listener )
	{
		this.streamListener = listener;
	}

	/** 
	 * Initiate monitoring of the PAT pid
	 * 
	 */
	public void startStreamPAT()
	{
		// The PAT assembler registers its section assembler on PID 0 through startStream.
		patAssembler.monitorStart( this.streamListener ,this );
	}

	/**
	 * Initiate monitoring of the PMT
	 * 
	 * @param program 
	 *            - Program entry from the PAT specifying where the PMT pid is
	 */
	public void startStreamPMT( ProgramAssociationTable.ProgramEntry program )
	{
		// Only the first call for a program creates and starts an assembler; repeat calls do
		// nothing until stopStreamPMT removes it.
		MPEG2PMTAssembler tmp = pmtAssemblers.get(program);
		if( tmp == null )
		{
			tmp = new MPEG2PMTAssembler();
			pmtAssemblers.put( program, tmp );
			tmp.monitorStart( program, streamListener, this );
		}
	}

	/**
	 * Discontinue monitoring of the PMT
	 * 
	 * @param program - Program
	 */
	public void stopStreamPMT( ProgramAssociationTable.ProgramEntry program )
	{
		MPEG2PMTAssembler tmp = pmtAssemblers.remove(program);
		if( tmp != null )
		{
			tmp.monitorStop(  );
		}
	}

	/** 
	 * Monitor the given pid for video data
	 * 
	 * @param pid - PID
	 * @param codec - MPEG2 codec type
	 */
	public void startStreamVideo( int pid, int codec )
	{
		MPEG2VideoPacketProcessor videoProcessor = new MPEG2VideoPacketProcessor(pid, streamListener );
		videoProcessor.setCodec(codec);
		startStream(pid, videoProcessor );
	}

	/**
	 * Monitor for audio data
	 * 
	 * @param pid
	 *            - PID to monitor
	 * @param codec
	 *            - Audio Codec
	 */
	public void startStreamAudio( int pid, int codec )
	{
		MPEG2AudioPacketProcessor audioPacketProcessor = new MPEG2AudioPacketProcessor(pid, streamListener);		
		audioPacketProcessor.setCodec( codec );
		startStream(pid, audioPacketProcessor);
	}

	/**
	 * Set the PCR pid; a PCR pid already set is left unchanged.
	 * @param pid - pid of PCR
	 */
	public void setPCRPid( int pid )
	{
		// 0x1FFF is the MPEG-2 null-packet PID, so it can never be the PCR PID.
		if( pid == INVALID || pid == 0x1FFF)
			return;
		
		if( pcrPid != INVALID )
			return;
		
		this.pcrPid = pid;
	}
	
	/**
	 * Retrieve the PCR pid.
	 * @return - pid
	 */
	public int getPCRPid()
	{
		return this.pcrPid; 
	}

	public void startStreamSCTE( int pid )
	{
		// Repeat calls for the same PID are ignored, so each PID gets a single SITAssembler.
		if (!sitAssemblers.containsKey(pid) )
		{
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put( pid,  sitAssembler );
			sitAssembler.monitorStart(pid, streamListener, this);
		}
	}
	
	public void stopStreamSCTE( int pid )
	{
		if( sitAssemblers.containsKey(pid) )
			sitAssemblers.remove(pid).monitorStop( );
	}
	
	/**
	 * Monitor a stream (by pid) usign a specific processor.
	 * If the pid is being processed elsewhere, then this monitor will replace that one.
	 * 
	 * @param pid - pid to replace
	 * @param procProcessor - IMPEG2PacketProcessor to use.
	 */
	public void startStream( int pid, IMPEG2PacketProcessor procProcessor )
	{
		// Replaces any existing processor; the info line is logged on every call.
		if( packetProcessors.containsKey(pid) )
			
			stopStream(pid);

		packetProcessors.put(pid, procProcessor );
		streamListener.logInfo( String.format(Base64.split(642 / 149, ""),getShortClassName(),pid));
	}

	/**
	 * Stop monitoring a packet id.
	 * 
	 * @param pid
	 *            - to stop
	 */
	public void stopStream( int pid )
	{
		if( packetProcessors.containsKey(pid) )
		{
			packetProcessors.remove(pid);
		}
		streamListener.logInfo(String.format(JSON.copyValueOf("", 27 + 82),getShortClassName(),pid));
	}

	/**
	 * Process new transport buffer
	 * 
	 * @param buffer
	 *            - Data to process
	 * @param offset
	 *            - Offset
	 * @param length
	 *            - Number of bytes to process
	 * @throws IOException
	 */
	public void processNewBuffer( byte[] buffer, int offset, int length )
			throws IOException
	{
		// Every call parses only its own bytes: a trailing partial packet is dropped, not kept for
		// the next call.
		MPEG2MPTSBuffer mpeg2StreamBuffer = new MPEG2MPTS.MPEG2MPTSBuffer(buffer, offset, length);

		try
		{
			MPEG2MPTSBuffer.MPEG2Packet packet;
			while( (packet=mpeg2StreamBuffer.readPacket()) != null )
			{
				// Packets on PIDs with no registered processor are skipped.
				if( packetProcessors.containsKey(packet.PID) )
				{
					IMPEG2PacketProcessor packetProcessor = packetProcessors.get(packet.PID);
					if( packetProcessor != null )
						packetProcessor.processMpeg2Packet(packet);
				}
			}
		}
		catch( Exception e )
		{
			// Any exception stops the rest of this buffer and is logged only when the listener's
			// throttle allows; it is not rethrown.
			if( streamListener.logThrottleDoLog() )
				streamListener.logWarn( String.format(Base64.split(355 / 72, ""),getShortClassName(),e.toString()) );
		}
	}

	/**
	 * Splits the runtime class name, so a subclass reports its own name, and returns the last
	 * piece.
	 */
	public String getShortClassName()
	{
		String[] nameFields = this.getClass().getName().split(Base64.split(35 * 33, ""));
		return nameFields[nameFields.length - 1];
	}

}
