/*
 * Reassembles screen-codec video frames from RTP packets. Each payload starts with a 2-byte header
 * whose first byte holds first and last flags, a frame type and a codec selector, and the bytes
 * after it are appended to one pending RTPPacket. Assembly starts only at a packet flagged first,
 * with unbroken sequence numbers. A packet flagged last writes the frame straight to the track
 * once RTCP time sync is ready and drops it otherwise. startup registers this object with the RTCP
 * handler as timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Its longValue() is compared with lastSequence to spot lost or reordered packets.
	 */
	private RTPSequence sequence = new RTPSequence();
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	/**
	 * Frame being built; created by getOrCreatePacket and cleared on gaps, on sync failure or
	 * after writing.
	 */
	private RTPPacket pendingPacket = null;
	
	private long lastSequence = -1;
	/**
	 * True until a first-flagged packet arrives after startup or a sequence break; packets seen
	 * meanwhile are discarded.
	 */
	private boolean waitingForStart = true;
	
	public RTPDePacketizerScreenCodec()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 943 / 152));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String type = track.getSampleType();
			if (type != null)
			{
				if (type.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 61 * 51)))
					return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(sourceAddress, track, buffer, offset, length);
		
		if (debugLog)
		{
			int lengthToDump = Math.min(length, 16);	
			WMSLoggerFactory.getLogger(null).debug(Base64.split(7 * 39, "") + track.getTrackId() + "" + length + JSON.copyValueOf("", 42 +37) + DebugUtils.formatBytesShort(buffer, offset, lengthToDump) + "");
		}		

		if (!checkRTCPSSRC(sourceAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sourceAddress, track, buffer, offset, length);
	}

	private final void clearPendingPacket()
	{
		pendingPacket = null;
	}

	/**
	 * Codec, frame type and timecode come from the frame's first packet, and later fragments reuse
	 * it. Codec selector 0 maps to codec id 3, any other to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codec, int frameType)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(codec==0?3:6);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);
		}
		return pendingPacket;
	}
	
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, track, buffer, offset, length);

		if (debugLog)
		{
			int lengthToDump = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 13 * 41) + track.getTrackId() + "" + length + Base64.split(50 + 67, "") + DebugUtils.formatBytesShort(buffer, offset, lengthToDump) + "");
		}
		
		receiverReportHandler.handleRTPPacket(sourceAddress, track, buffer, offset, length);
		
		if (!checkRTPSSRC(sourceAddress, track, buffer, offset, length))
			return;
		
		// Payload end after stripping RTP padding.
		int maxDataEnd = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(track, buffer, offset, maxDataEnd);
		
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestampRollover.set(timestamp);
 
		int timescale = track.getTimescale();
		
		try
		{
			int offset12 = skipRTPExtensions(buffer, offset, maxDataEnd, 12);
			int rtpPayLoadOffset = 0;
			
    		// Example: first byte 0x6A (0110 1010) gives first and last set, frame type 1 and
    		// codec selector 1.
    		boolean first = ((buffer[offset+offset12+rtpPayLoadOffset+0] & 0x40)==0x40?true:false);
    		boolean last = ((buffer[offset+offset12+rtpPayLoadOffset+0] & 0x20)==0x20?true:false);
    		int frameType = (buffer[offset+offset12+rtpPayLoadOffset+0]>>3) & 0x03;
			int codec = (buffer[offset+offset12+rtpPayLoadOffset+0]>>1) & 0x03;
			// 2 byte payload header
			rtpPayLoadOffset++;			
			rtpPayLoadOffset++;
			
    		setVideoCodecId(track, codec==0?3:6);

    		RTPPacket uPacket=null;
    		
			// Any break, including the very first packet, discards the partial frame; a break on a
			// packet flagged first restarts assembly at once.
			if (lastSequence==-1 || ((lastSequence + 1) != sequence.longValue()))
			{
				waitingForStart = true;
				clearPendingPacket();
			}
			
    		if (waitingForStart && first)
    			waitingForStart = false;
    		
    		if (waitingForStart)
    			clearPendingPacket();
    		else
    		{
    			uPacket = getOrCreatePacket(timestampRollover.get(), codec, frameType);
    			uPacket.addFragment(new PacketFragment(buffer, offset+offset12+rtpPayLoadOffset, maxDataEnd-(offset12+rtpPayLoadOffset)));
    		}

    		// A last-flagged packet ends the frame here, whatever the RTP timestamp does.
    		if (uPacket != null && last)
    		{
    			boolean isSynced = rtcpHandler.isTimeSyncReady(track, uPacket.getTimecode());
    			if (!isSynced)
    			{
    				clearPendingPacket();
    				if (!isSynced)
    					checkRTCPMissingWarning();
    			}
    			else
    			{
					// The write uses the current packet's extended timestamp, converted through
					// RTCP sync at the track timescale.
					long timecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
					if(debugLog)
						uPacket.setDebugLog(true);
					uPacket.write(track, timecode);
					clearPendingPacket();
    			}
    		}
    		// Updated for every packet, including dropped ones, so a single gap triggers only one
    		// reset.
    		lastSequence = sequence.longValue();
    		syncTimecode = timestampRollover.get();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 41 * 41), e);
		}
	}

	public void startup(RTPTrack track)
	{
		// need to handle first end.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
			
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns -1 until the first packet is parsed and RTCP sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if ((syncTimecode != -1) && (rtcpHandler.isTimeSyncReady(track, syncTimecode)))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}		
}
