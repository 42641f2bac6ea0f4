/*
 * Rebuilds video frames from RTP packets by stripping a 4-byte payload header and any optional
 * header blocks, then collecting payload bytes into one RTPPacket until a marker bit closes the
 * frame. A sample description may arrive inside an optional block, sometimes spread over
 * consecutive packets. It is gathered in fragmentBuffer and parsed for a child box whose body
 * becomes the track's codec config. Sequence gaps send any partial frame and can put the
 * depacketizer back into waiting mode, where packets are dropped until the next marker. startup
 * registers this object as the RTCP timecode provider, and getAdjTimecode maps the latest accepted
 * timestamp through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Gives each packet an extended sequence number; sequence.longValue() is compared with
	 * lastSequenceNumber to detect gaps and duplicates.
	 */
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Frame being assembled; it gets fragments until a marker packet or a sequence gap sends it
	 * and resets it to null.
	 */
	private RTPPacket packet = null;
	/**
	 * Sample-description bytes gathered across consecutive packets until a packet with the
	 * random-access flag set triggers parsing.
	 */
	private byte[] fragmentBuffer = null;
	/**
	 * Sequence number of the last packet appended to fragmentBuffer, or -1 when no reassembly is
	 * in progress.
	 */
	private long fragmentStartSequence = -1;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, or -1 before any packet is accepted; getAdjTimecode
	 * reads it.
	 */
	private long startTimecode = -1L;
	
	private long lastSequenceNumber = -1L;
	/**
	 * While true, packets are discarded until one carries the marker bit; startup overwrites this
	 * from the track.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Receives each packet's 32-bit RTP timestamp through set; get() supplies frame timecodes and
	 * startTimecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latches once a config is known, so isCodecConfig stops querying the track.
	 */
	private boolean codecConfigReceived=false;
	
	public RTPDePacketizerQuicktimeH264()
	{
		super();
	}

    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
        super.init(rtpContext, dePacketizerItem);
        
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 105 - 56));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Case-insensitive prefix match against a fixed sample-type string.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(1018 / 159, "")))
				return true;
		}

		return false;
	}

    public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] buf, int offset, int size)
	{
		super.handleRTCPPacket(fromAddress, track, buf, offset, size);

		if (debugLog)
		{
			int dumpSize = Math.min(size, 16);
			String details = Base64.split(35 - 32, "") + track.getTrackId() + "" + size + Base64.split(126 - 85, "") + DebugUtils.formatBytesShort(buf, offset, dumpSize) + "";
			WMSLoggerFactory.getLogger(null).debug(details);
		}

		// RTCP from an unexpected source stops here and never reaches rtcpHandler.
		if (!checkRTCPSSRC(fromAddress, track, buf, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(fromAddress, track, buf, offset, size);
	}
    
    /**
     * Copies the config bytes out of the caller's buffer, which may be fragmentBuffer or packet
     * data, so the track keeps its own array.
     */
    public void setCodecConfig(RTPTrack track, byte[] buf, int offset, int size)
    {
    	synchronized(lock)
    	{
            byte[] codecConfig = new byte[size];
            System.arraycopy(buf, offset, codecConfig, 0, size);
            track.setCodecConfig(codecConfig);
            codecConfigReceived=true;
    	}
    }
    
    protected boolean isCodecConfig(RTPTrack track)
    {
    	if (!codecConfigReceived)
    		codecConfigReceived = track.isCodecConfig();
    	return codecConfigReceived;
    }
    
    protected byte[] getCodecConfig(RTPTrack track)
    {
        return track.getCodecConfig();
    }

    /**
     * Builds a log prefix from the stream name, or a fixed placeholder when track is null,
     * followed by the current time in the system default zone and locale.
     */
    static public String logTimeContext(RTPTrack track)
    {
    	String logContext = "";
		Date date = new Date();
		FastDateFormat df = FastDateFormat.getInstance(JSON.copyValueOf("", -15 - -58), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String fileName = track == null ? Base64.split(35 - 40, "") : track.getStream().getStreamName();
		logContext = fileName + JSON.copyValueOf("", 1144 / 165) + df.format(date) + Base64.split(35 * 3, "");
		return logContext;
    }
    
    /**
     * Requires the first 4 bytes to equal a fixed tag. Entries then start at offset 8, each with a
     * 2-byte length and a 2-byte tag, and the length excludes those 4 bytes. For example, an entry
     * at 8 with length 100 puts the next entry at 112.
     */
    public void parsePayloadDescription(RTPTrack track, byte[] buf)
    {
    	String payloadType = "";
    	if (buf.length>=4)
    	{
        	payloadType = BufferUtils.byteArrayToString(buf,0, 4);
    	}
    	    	
    	if (!payloadType.equals(JSON.copyValueOf("", 31 * 5)))
    	{
    		return;
    	}
    	
    	int searchOffset = 8;
    	while(searchOffset<buf.length)
    	{
        	int length = BufferUtils.byteArrayToInt(buf,searchOffset, 2);       	
        	String payloadDescriptor = BufferUtils.byteArrayToString(buf, searchOffset+2, 2);
        	
			try 
			{
	        	if (payloadDescriptor.equals(Base64.split(-31 - 6, "")))
	        	{
	        		int boxOffset = searchOffset+4;
	        		int boxEnd = boxOffset+BufferUtils.byteArrayToInt(buf, boxOffset, 4);
	        		
	        		// Inside the matching entry, the box has a 4-byte size and a 4-byte type;
	        		// boxEnd bounds the child walk.
	        		if (BufferUtils.byteArrayToString(buf, boxOffset+4, 4).equals(JSON.copyValueOf("", 116 + 14)))
	        		{
	        			int entryOffset = boxOffset+8;
	        			// skip the fixed fields of the sample entry
	        			int headerOffset = 8;
	        			headerOffset+=4;
	        			headerOffset+=4;
	        			headerOffset+=4;
	        			headerOffset+=4;
	        			headerOffset+=2;
	        			headerOffset+=2;
	        			headerOffset+=4;
	        			headerOffset+=4;
	        			headerOffset+=4;
	        			headerOffset+=2;
	        			// The fixed fields add up to 42 bytes, so the name-length byte sits at
	        			// entryOffset+42. Child boxes begin after the name plus 30 more bytes; a
	        			// name length of 10 gives childOffset 83.
	        			int nameLength = BufferUtils.byteArrayToInt(buf, entryOffset+headerOffset, 1);
	        			BufferUtils.byteArrayToString(buf, entryOffset+headerOffset+1, nameLength);
	        			int childOffset = headerOffset+(nameLength+1);
	        			childOffset+=30;
	        			int position = entryOffset+childOffset;
	        			// walk the child boxes looking for the codec config box
	        			do
	        			{
	        				int childSize = BufferUtils.byteArrayToInt(buf, position, 4);
	        				// A zero size would never advance position, so the walk stops.
	        				if (childSize==0)
	        					break;
	        				
	        				if (BufferUtils.byteArrayToString(buf, position+4, 4).equals(JSON.copyValueOf("", 17 * 29)))
	        					setCodecConfig(track, buf, position+8, childSize-8);
	        				
	        				position+=childSize;
	        			}
	        			while (position<boxEnd);
	        		}
	        	}
			}
			catch(Exception ex)
			{
				// A malformed entry only logs a warning; the loop continues with the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.copyValueOf("", 21 * 3), ex);
			}
        	searchOffset+=(length+4);
    		// Stops when fewer than 4 bytes remain for another entry header.
    		if ((searchOffset+4)>=buf.length)
    			break;
    	}
    }

    public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] buf, int offset, int size)
	{
    	super.handleRTPPacket(fromAddress, track, buf, offset, size);

		if (debugLog)
		{
			String details = JSON.copyValueOf("", 83 + 25) + track.getTrackId() + "" + size + JSON.copyValueOf("", 564 / 131) + DebugUtils.formatBytesShort(buf, offset, Math.min(size, 16)) + "";
			WMSLoggerFactory.getLogger(null).debug(details);
		}

		receiverReportHandler.handleRTPPacket(fromAddress, track, buf, offset, size);
			
		if (!checkRTPSSRC(fromAddress, track, buf, offset, size))
			return;

		size = removeRTPPadding(buf, offset, size);
		
		sequence.handleRTPPacket(track, buf, offset, size);
		
    	// The RTP timestamp is in bytes 4-7 of the fixed header.
    	long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);	
    	timestamp.set(timecode);
		setVideoCodecId(track,7);
		try 
		{
			// The marker bit is the top bit of header byte 1.
			boolean marker = ((buf[offset+1]>>7)&1)==1;
			int offsetToBody = 12;

			offsetToBody=skipRTPExtensions(buf,offset,size,offsetToBody);
			// fixed payload header size
			int headerSize = 4;
						
			// Flag bits from the first three payload-header bytes; bit 0 of byte 0 announces the
			// sample-description block read below.
			int type=((buf[offset+offsetToBody+0]>>2)&3);
			int s=((buf[offset+offsetToBody+0]>>1)&1);
			int e=((buf[offset+offsetToBody+0]>>0)&1);
			int i=((buf[offset+offsetToBody+1]>>7)&1);
			int p=((buf[offset+offsetToBody+2]>>7)&1);

			int extraOffset=0;
			if (e==1)
			{
				int tracksHeader=((buf[offset+offsetToBody+headerSize+0]>>7)&1);
				int trackDataHeader=((buf[offset+offsetToBody+headerSize+0]>>6)&1);
				int stsdHeader=((buf[offset+offsetToBody+headerSize+0]>>5)&1);
				int randomAccessFlag=((buf[offset+offsetToBody+headerSize+0]>>4)&1);
				// Block size comes from bytes 2-3 and is rounded up to a multiple of 4. For
				// example, 37 becomes 40 and 40 stays 40.
				int headerEntrySize = ((buf[offset+offsetToBody+headerSize+2]<<8)+(buf[offset+offsetToBody+headerSize+3]&255));
				int paddedSize=(4-(headerEntrySize%4));
				if (paddedSize==4)
					paddedSize = 0;
				paddedSize+=headerEntrySize;
				// Drops the packet when the block is shorter than its own 4-byte header or runs
				// past the packet end.
				if (paddedSize < 4 || (offsetToBody+headerSize+paddedSize) > size)
					return;
				if (!isCodecConfig(track))
				{	
					// A set bit starts a new reassembly from the block body, without its 4-byte
					// header, and discards any earlier partial buffer.
					if (stsdHeader==1)
					{
						fragmentBuffer = new byte[paddedSize-4];
						System.arraycopy(buf, offset+offsetToBody+headerSize+4, fragmentBuffer , 0, fragmentBuffer.length);
						fragmentStartSequence=sequence.longValue();
					}
					else
					{
						if (fragmentBuffer!=null)
						{
							// Appends only when this packet directly follows the last fragment;
							// otherwise the partial buffer is kept but not extended.
							if (fragmentStartSequence!=-1 && sequence.longValue()==(fragmentStartSequence+1))
							{
								byte[] str=new byte[fragmentBuffer.length+paddedSize-4];
								System.arraycopy(fragmentBuffer, 0, str, 0, fragmentBuffer.length);
								System.arraycopy(buf, offset+offsetToBody+headerSize+4, str, fragmentBuffer.length, paddedSize-4);
								fragmentBuffer=str;
								fragmentStartSequence=sequence.longValue();
							}
						}
					}
					// The random-access flag ends reassembly: the collected bytes are parsed and
					// the state is cleared.
					if (randomAccessFlag==1)
					{
						if (fragmentBuffer!=null)
						{
							parsePayloadDescription(track, fragmentBuffer);
							fragmentBuffer = null;
						}
						fragmentStartSequence=-1;
					}
				}
					
				// The block is skipped whether or not it was parsed, so payload data starts after
				// it.
				extraOffset+=paddedSize;
			}
			if (i==1)
			{
				// A second optional block follows when i is set; its size is rounded up to 4, so 6
				// becomes 8.
				int cliSize = ((buf[offset+offsetToBody+headerSize+extraOffset+2]<<8)+(buf[offset+offsetToBody+headerSize+extraOffset+3]&255));
				// A high size byte of 0x80 or more sign-extends to a negative value, and the
				// packet is dropped.
				if (cliSize < 0)
					return;
				int paddedSize=(4-(cliSize%4));
				if (paddedSize==4)
					paddedSize = 0;
				extraOffset+=(cliSize+paddedSize);
			}
			
			// In waiting mode every packet is dropped, including the marker packet. That packet
			// still records startTimecode and lastSequenceNumber, so the next in-order packet is
			// accepted. frameCount counts the dropped packets.
			if (waitForFirstEnd)
			{
				if (marker)
				{
					startTimecode=timestamp.get();
					lastSequenceNumber=sequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) +Base64.split(77 - 16, "")+(frameCount));
				return;
			}
			long sequenceNumber = sequence.longValue();
			if (lastSequenceNumber!=-1 && lastSequenceNumber+1!=sequenceNumber)
			{
				boolean newPacket = false;
				// A late or duplicate packet is dropped without touching any state.
				if (sequenceNumber<=lastSequenceNumber)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) +Base64.split(47 * 41, "")+sequenceNumber+JSON.copyValueOf("", 71 + 59)+lastSequenceNumber);
					return;
				}
				else
				if (lastSequenceNumber+2==sequenceNumber)
				{
					newPacket = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) +JSON.copyValueOf("", -3 - -36)+sequenceNumber+JSON.copyValueOf("", 4 - -37)+lastSequenceNumber);
					
					if (startTimecode==-1 || packet==null || startTimecode==timestamp.get())
					{
						waitForFirstEnd = true;
						frameCount = 0;
					}
				}					
				else
				{
					// A larger gap always sends the partial frame and resumes waiting.
					newPacket = true;
					waitForFirstEnd = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) +JSON.copyValueOf("", 1123 / 163)+sequenceNumber+JSON.copyValueOf("", 17 * 43)+lastSequenceNumber);
				}
				
				if (newPacket)
				{
					if (packet!=null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) +Base64.split(1261 / 238, ""));
						
						// A partial frame is sent with the flag set to true; a frame completed by
						// a marker uses false.
						sendPacket(track, packet, true);
					}
					packet=null;
				}
				
				// When resynchronizing, the packet that revealed the gap is dropped too.
				if (waitForFirstEnd)
				{
					packet = null;
					return;
				}
			}
			// Only accepted, in-order packets reach here and advance the timing and sequence
			// state.
			startTimecode=timestamp.get();
			lastSequenceNumber=sequence.longValue();

			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(Base64.split(582 / 138, "")+(size-(offsetToBody+headerSize+extraOffset))+JSON.copyValueOf("", -10 - 51)+timestamp +Base64.split(39 - -33, "")+marker+JSON.copyValueOf("", 18 - 7)+sequence.longValue());

			// Packets with no bytes left after the headers add nothing to the frame.
			if ((offsetToBody+headerSize+extraOffset)<size)
			{
				if (packet==null)
				{
					int frameType=0;
					// The s bit of the packet that opens a frame selects frame type 1; otherwise
					// the frame type is 2.
					if (s==1)
						frameType=1;
					else
						frameType = 2;
					
					packet = new RTPPacket();
					packet.setType(9);
					packet.setCodec(7);
					packet.setFrameType(frameType);
					packet.setTimecode(timestamp.get());
				}
				PacketFragment fragment= new PacketFragment(buf, offset+offsetToBody+headerSize+extraOffset, size-(offsetToBody+headerSize+extraOffset));
				packet.addFragment(fragment);
			}

			// The marker bit ends the frame, so it is sent right away.
			if (marker)
			{
				if (packet!=null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.split(-30 - 56, ""), e);
		}
	}

    /**
     * Must run before packets arrive, so that RTCP events reach rtcpEventHandler with this object
     * as the timecode provider.
     */
    public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);    
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

    public void shutdown(RTPTrack track)
	{
    }

    /**
     * Returns -1 until a packet has been accepted and RTCP time sync is ready for its timestamp;
     * after that it converts startTimecode using the track timescale.
     */
    @Override
	public long getAdjTimecode(RTPTrack track) 
	{
		if (startTimecode==-1)
			return -1;
		
		if (!rtcpHandler.isTimeSyncReady(track, startTimecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
	}

}
