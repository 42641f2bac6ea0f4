/*
 * Turns each RTP packet of an audio track whose sample type matches a fixed prefix into one audio
 * RTPPacket and writes it with an RTCP-synchronized timecode. RTCP packets feed rtcpHandler, whose
 * time sync decides whether a packet is written; until sync is ready, packets are discarded after
 * a missing-RTCP check. Each call strips padding and header extensions, trims trailing fill bytes
 * and wraps the rest as a single fragment. After a successful pass packet and fragmentCount are
 * cleared, so only the timestamp and lastTimecode carry over for getAdjTimecode.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * True until the warning about a timescale other than 16000 has been logged; it is then set
	 * false so the warning appears at most once per instance.
	 */
	private boolean sampleRateWarned = true;
	
	public RTPDePacketizerSpeex()
	{
		super();
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",12+49));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(49-(-53),"")))
			return true;

		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtcpData, int off, int rtcpLen)
	{
		super.handleRTCPPacket(sockAddr,track,rtcpData,off,rtcpLen);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.split(11+94,"")+track.getTrackId()+""+rtcpLen+JSON.copyValueOf("",57-44)+DebugUtils.formatBytesShort(rtcpData,off,Math.min(rtcpLen,16))+"");
		
		if (!checkRTCPSSRC(sockAddr, track, rtcpData, off, rtcpLen))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, rtcpData, off, rtcpLen);
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtpData, int off, int rtpLen)	
	{
		super.handleRTPPacket(sockAddr, track, rtpData, off, rtpLen);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",-17-(-10))+track.getTrackId()+""+rtpLen+Base64.split(3*37, "")+DebugUtils.formatBytesShort(rtpData,off,Math.min(rtpLen,16))+"");
		
		receiverReportHandler.handleRTPPacket(sockAddr, track, rtpData, off, rtpLen);
		
		if (!checkRTPSSRC(sockAddr, track, rtpData, off, rtpLen))
			return;
		
		// Padding is removed first so the trailing-byte scan below sees the real end of the
		// payload.
		rtpLen = removeRTPPadding(rtpData, off, rtpLen);
		sequence.handleRTPPacket(track, rtpData, off, rtpLen);
		
		long tstamp = BufferUtils.byteArrayToLong(rtpData, off + 4, 4); 
		
		timestamp.set(tstamp);
		
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();
		int codecId = 11; // default codec id = speex
		setAudioCodecId(track, codecId);
					
		try
		{
			// we move the offset to the start of payload
			int offset = 12;
			offset = skipRTPExtensions(rtpData, off, rtpLen, offset);
			
			// create audio packet if one does not exist yet
			if (packet == null)
			{                                   
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(codecId);
				
				// Frame type grows with the channel count: one channel gives 2, two channels give
				// 3.
				int frameType = 2 + (channelCount - 1);
				
				if (timescale != 16000 && sampleRateWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.split(25+14,""));
					sampleRateWarned = false;
				}
				
				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());
			}
			
			// prepare the buffer
			off += offset;
			// From here off points at the payload and rtpLen counts only payload bytes, so offset
			// restarts at 0.
			rtpLen -= offset;
			
			offset = 0;
			int zeroBytes = 0;
			// Checks at most the last two payload bytes, counting 0xFF or 0x7F and stopping after
			// a 0x7F; for example an ending of 0x12 0xFF trims one byte, 0xFF 0xFF trims two, and
			// 0xFF 0x7F trims only the final 0x7F.
			for(int i = 1; i < 3; i++)
			{
				if (rtpData[off+rtpLen-i] == (byte)0xFF || rtpData[off+rtpLen-i] == 0x7F)
				{
					zeroBytes++;
					
					if (rtpData[off+rtpLen-i] == 0x7F)
						break;
				}
				else
				{
					break;
				}
			}
			
			// add the payload to the audio packet at the frame offset
			PacketFragment fragment = new PacketFragment(rtpData, off+offset, rtpLen - (offset + zeroBytes));
			
			packet.addFragment(fragment);
			
			fragmentCount++;

			// Readiness is checked against the packet's stored timecode, while the written
			// timecode is converted from the current RTP timestamp with the track timescale.
			boolean ready = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (ready)
			{
				long rtpTimecode = timestamp.get();
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimecode, timescale);
				
				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, adjTimecode);
			}
			else
			{
				if (!ready)
					checkRTCPMissingWarning();
			}

			// The reset runs whether or not the packet was written, so a packet that arrives
			// before sync is dropped rather than held.
			packet = null;
			fragmentCount = 0;							
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",37*3)+e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * lastTimecode is set only after a packet completes processing, so this stays -1 until then
	 * and until sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}
		
}
