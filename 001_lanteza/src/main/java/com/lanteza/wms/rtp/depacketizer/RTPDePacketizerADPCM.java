/*
 * Depacketizes RTP audio tracks whose sample type starts with a fixed prefix. Each RTP payload,
 * with padding and header extensions removed, becomes one output packet of type 8. That packet
 * carries an audio flags byte derived from the channel count and timescale. RTCP goes to the
 * inherited rtcpHandler, which hands SDES items to the RTCPEventHandlerGeneric registered at
 * startup. Each packet's timecode is checked with isTimeSyncReady and converted with
 * convertTimeSyncTimecode, and packets arriving before sync is ready are dropped. getAdjTimecode
 * exposes the converted timecode of the last packet.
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

/*
 * Depacketizer for ADPCM audio.
 */
public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until a packet has been processed, and getAdjTimecode returns -1 until then.
	 */
	private long lastTimecode = -1;
    private RolloverLong rtpTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean sequenceStarted = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.split(39 * 47, ""));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// Matches the sample type prefix without regard to case, using Locale.ENGLISH so that
			// the lowercasing does not depend on the default locale.
			if(sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(8 - -13, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress src, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(src, rtpTrack, data, offset, length);
		
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 29 * 45) + rtpTrack.getTrackId() + "" + length + Base64.split(124 - 101, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "" );
		}

		// RTCP packets that fail the SSRC check are dropped after the base class and debug log
		// have seen them.
		if(!checkRTCPSSRC(src, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(src, rtpTrack, data, offset, length);
	}	
		
	public void handleRTPPacket(SocketAddress src, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(src, rtpTrack, data, offset, length);
		
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.split(23 * 61, "") + rtpTrack.getTrackId() + "" + length + Base64.split(1 + 95, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "" );
		}
		
		// Receiver report statistics see every packet, including ones the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(src, rtpTrack, data, offset, length);
		
		if(!checkRTPSSRC(src, rtpTrack, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, length);

		// The RTP timestamp is bytes 4 to 7 of the fixed header.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		
		rtpTimestamp.set(rtpTimecode);

		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack, 0);
	
		try
		{
			// 12 is the fixed RTP header size; the call returns the payload offset past any header
			// extensions.
			int dataOffset = skipRTPExtensions(data, offset, length, 12);
			
			if(currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
				
				// audio header: codec and channel bits, sample rate bits by timescale
				int flags = 2 + (channels - 1);
				if(timescale > 22050)
					flags = (byte) (flags | 0x0c);
				else if(timescale > 11025)
					flags = (byte) (flags | 0x08);
				else if(timescale > 8000)
					flags = (byte) (flags | 0x04);
				
				System.out.println(JSON.copyValueOf("", 474 / 141) + timescale + "" + channels + "" + Integer.toHexString(flags & 0xff));
				
				currentPacket.setFrameType(flags);
				currentPacket.setTimecode(rtpTimestamp.get());
			}			
			
			PacketFragment fragment = new PacketFragment(data, offset+dataOffset, length-dataOffset);
			currentPacket.addFragment(fragment);
			
			fragmentCount++;

			boolean ready = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if(!ready)
			{
				if(!ready)
					checkRTCPMissingWarning();
			}
			else
			{
				
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);

				if(debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, adjTimecode);
			}
			// The packet is discarded whether or not it was written, so packets that arrive before
			// sync is ready are lost, not buffered.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = rtpTimestamp.get();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 42 + 6) + e.toString());
		}
	}	
	
	public void startup(RTPTrack rtpTrack)
	{
		// The provider must be set before the listener is added so that SDES callbacks see it.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been seen and sync is ready; otherwise it converts the
		// last RTP timestamp with the track's timescale.
		if(lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}

}
