/*
 * Rebuilds H.263 video frames from RTP packets, treating a change of RTP timestamp as the frame
 * boundary. When a packet arrives with a new timestamp, the frame held in packet is sent, and
 * later packets are appended to a fresh one. Each payload starts with a bit-flag byte and a mode A
 * byte, plus one more byte when mode B is present. Fragments are dropped until RTCP time sync is
 * ready for the frame's timecode. The first fragment of each frame is decoded to choose its frame
 * type. If no type-1 frame has appeared by frame 300, type 1 is forced on a fixed interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet 					= null;
	private byte[] fragmentBuffer 				= null;
	private BitWriter bitWriter 				= null;
	private long lastSequenceNumber 			= -1L;
	private int frameCount 						= 0;
	private int fragmentCount 					= 0;
	private H263Frame frame						= null;
	private byte[] scratchBuffer 				= null;
    private byte[] auxBuffer 					= null;
	private Object lock 						= new Object();
	/**
	 * Timestamp of the latest packet; getAdjTimecode converts it once RTCP time sync is ready.
	 */
	private long startTimecode					= -1L;
	private long firstSequenceNumber			= -1L;	
	private boolean waitForFirstEnd				= false;
	private int lastFrameSize					= 0;
	private boolean syncPending					= false;
	private int fragmentIndex					= 0;
	private byte[] extraBuffer					= null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp 								= new RolloverLong(32);
	private boolean codecDetected 								= false;
	private long firstTimecode 									= -1L;
	private RTPPacket pendingPacket 									= null;
	private boolean timeSyncPending = true;
	private byte[] modeHeader = null;
	
	/**
	 * Counts frames sent so far; the key-frame tracking below compares against it.
	 */
	private long frameIndex = 0;
	/**
	 * Index of the last frame whose decoded type was 1, or -1 if there has been none.
	 */
	private long lastKeyFrameIndex = -1;
	private boolean forceKeyFrame = false;
	/**
	 * Frame index at which a missing type-1 frame triggers a warning and starts forcing.
	 */
	private int keyFrameWarnThreshold = 300;
	/**
	 * Spacing of forced type-1 frames once forcing starts; from 300 that gives 300, 348, 396.
	 */
	private int forcedKeyFrameInterval = 48;
	
	public RTPDePacketizerRFC2190H263()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
        super.init(rtpContext, dePacketizerItem);
        
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 16 + 118));
		
		// Allocated here, so init must run before any packet whose p bit appends this buffer as a
		// fragment.
		modeHeader = new byte[2];
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(35 * 39, "")))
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
			String details = Base64.split(366 / 73, "") + track.getTrackId() + "" + size + JSON.copyValueOf("", 1066 / 155) + DebugUtils.formatBytesShort(buf, offset, dumpSize) + "";
			WMSLoggerFactory.getLogger(null).debug(details);
		}

		if (!checkRTCPSSRC(fromAddress, track, buf, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(fromAddress, track, buf, offset, size);
	}
	
	/**
	 * Lazily creates the frame with frame type 2; the first fragment's decoded header may change
	 * the type later.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if(packet == null)
		{
			int frameType = 2;

			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	@Override
    public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] buf, int offset, int size)
	{    	
    	super.handleRTPPacket(fromAddress, track, buf, offset, size);

		if (debugLog)
		{
			int dumpSize = Math.min(size, 16);
			String details = JSON.copyValueOf("", 21 * 41) + track.getTrackId() + "" + size + Base64.split(308 / 68, "") + DebugUtils.formatBytesShort(buf, offset, dumpSize) + "";
			WMSLoggerFactory.getLogger(null).debug(details);
		}

		receiverReportHandler.handleRTPPacket(fromAddress, track, buf, offset, size);
			
		if (!checkRTPSSRC(fromAddress, track, buf, offset, size))
			return;

		size = removeRTPPadding(buf, offset, size);
		
		sequence.handleRTPPacket(track, buf, offset, size);
    	long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);	
    	timestamp.set(timecode);
		track.getTimescale();
		setVideoCodecId(track, 9);
		timecode = timestamp.get();
		
		// send the last packet out only if the timecode has changed
	    if((packet != null) && (packet.getTimecode() != timecode))
	    {
	    	sendPacket(track, packet, false);
	    	frameIndex++;
	    	packet = null;
	    }
		
		getOrCreatePacket(timecode);
		startTimecode = timecode;
		
		try 
		{
			int bodyOffset = 12;

			bodyOffset = skipRTPExtensions(buf, offset, size, bodyOffset);
			
			int v = (buf[offset + bodyOffset + 0] >> 1) & 1;
			int p = (buf[offset + bodyOffset + 0] >> 2) & 1;
			// Bit 0 of the first byte is the high bit of a 6-bit fragment offset.
			int offsetHighBit = buf[offset + bodyOffset + 0] & 1;
			bodyOffset++;

			// MODE A
			int sFragmentOffset = (offsetHighBit << 5) + ((buf[offset + bodyOffset + 0] >> 3) & 31);
			int sLast3bits = (buf[offset + bodyOffset + 0] & 7);
			bodyOffset++;

			// MODE B (optional)
			if(v == 1)	//If v set, then mode B is present
				bodyOffset++;

			if(packet != null)
			{
				// Until RTCP time sync covers this frame's timecode, the payload is discarded
				// after a possible missing-RTCP warning.
				boolean gotTimeSync = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				
				if (!gotTimeSync)
				{
					if (!gotTimeSync)
						checkRTCPMissingWarning();

					return;
				}
				
				if(sFragmentOffset > 0)
				{
					// skip to fragment data
					bodyOffset += sFragmentOffset;
				}
	
				// Only a frame with no bytes yet decodes a header, so the frame type is set once
				// per frame.
				boolean needHeader = packet.getSize() <= 0;
				
				if (p != 0)
					packet.addFragment(new PacketFragment(modeHeader));
				
				int fragBodySize = size - bodyOffset;
				if (fragBodySize > 0)
				{
					// At least 5 bytes are needed before the H.263 header is decoded; shorter
					// first fragments keep frame type 2.
					if (needHeader && fragBodySize >= 5)
					{
						int frameType = 2;
						
						H263Frame frame = H263Utils.decodeH263Header(buf, offset+bodyOffset,fragBodySize);
						if (frame != null)
							frameType = frame.frameType;
						
						if (frameType == 1)
							lastKeyFrameIndex = frameIndex;
						
						// The warning fires only when frameIndex equals 300 exactly with no type-1
						// frame seen; from then on forcing marks every 48th frame as type 1.
						if (lastKeyFrameIndex < 0 && frameIndex == keyFrameWarnThreshold)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.split(1028 / 254, "") + keyFrameWarnThreshold);
							forceKeyFrame = true;
						}
						
						if (forceKeyFrame)
						{
							if (((frameIndex-keyFrameWarnThreshold) % forcedKeyFrameInterval) == 0)
								frameType = 1;
						}
						
						packet.setFrameType(frameType);
					}
					packet.addFragment(new PacketFragment(buf, offset+bodyOffset,fragBodySize));
				}
			}		

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(79 + 57, ""), e);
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
     * Returns -1 until a packet has set startTimecode and RTCP time sync is ready for it; after
     * that it converts startTimecode using the track timescale.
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
