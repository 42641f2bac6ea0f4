/*
 * Accepts RTP and RTCP traffic for one video track whose sample type matches a fixed prefix. RTCP
 * packets that pass the SSRC check go to rtcpHandler. RTP packets go through receiver-report
 * accounting, the SSRC check, padding removal and sequence tracking; their RTP timestamp then
 * becomes lastTimecode and the track is marked with codec id 2. startup registers this object as
 * the timecode provider, and getAdjTimecode then turns lastTimecode into an RTCP-synchronized
 * timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has set a timecode yet; getAdjTimecode returns -1 while it holds.
	 */
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	public RTPDePacketizerSorensonVideo3()
	{
		super();
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.split(1134/198,""));
	}
	
	/**
	 * Case-insensitive prefix match using the English locale, so lowercasing doesn't depend on the
	 * default locale; non-video tracks and tracks without a sample type are refused.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("",39*59)))
			return true;

		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtcpData, int off, int rtcpLen)
	{
		super.handleRTCPPacket(sockAddr,track,rtcpData,off,rtcpLen);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",61*61)+track.getTrackId()+""+rtcpLen+Base64.split(-58-30, "")+DebugUtils.formatBytesShort(rtcpData,off,Math.min(rtcpLen,16))+"");

		// Packets from an unexpected SSRC stop here and never reach rtcpHandler, so they can't
		// affect time sync.
		if (!checkRTCPSSRC(sockAddr, track, rtcpData, off, rtcpLen))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, rtcpData, off, rtcpLen);
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtpData, int off, int rtpLen)
	{
		super.handleRTPPacket(sockAddr, track, rtpData, off, rtpLen);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.split(63-(-34),"")+track.getTrackId()+""+rtpLen+JSON.copyValueOf("",31*45)+DebugUtils.formatBytesShort(rtpData,off,Math.min(rtpLen,16))+"");
		
		// Receiver-report accounting sees every packet, before the SSRC check filters any out.
		receiverReportHandler.handleRTPPacket(sockAddr, track, rtpData, off, rtpLen);
		
		if (!checkRTPSSRC(sockAddr, track, rtpData, off, rtpLen))
			return;
		
		rtpLen = removeRTPPadding(rtpData, off, rtpLen);
		
		sequence.handleRTPPacket(track, rtpData, off, rtpLen);
		
		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long tstamp = BufferUtils.byteArrayToLong(rtpData, off + 4, 4); 
		timestamp.set(tstamp);
		lastTimecode = timestamp.get();
		
		long timescale = track.getTimescale();
		
		int codecId = 2; // sorenson video version 3
		setVideoCodecId(track, codecId);
					
		try
		{
			System.out.println(DebugUtils.formatBytes(rtpData,off,Math.min(rtpLen,128)));
				
			
			// we move the offset to the start of payload
			System.out.println(JSON.copyValueOf("",117+63)+timestamp.get()+Base64.split(43*29, "")+rtpLen+Base64.split(1652/247, "")+sequence.longValue());			
			
			int offset = 12;
			offset = skipRTPExtensions(rtpData, off, rtpLen, offset);
			
			// continue processing at the RTP payload section
			
			int b = 0;
			int readOffset = off + offset + b;
			
			// The reader's limit is the packet end (off + rtpLen); skip counts bits, so a payload
			// at byte 12 with off 0 means skipping 96 bits.
			BitReader reader = new BitReader(rtpData, rtpLen + off);
			reader.skip(readOffset << 3);
			
			// skip the first bit, then read three single-bit header flags
			reader.skip(1);
			reader.getInt(1);
			reader.getInt(1);
			reader.getInt(1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",53*55),e);
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Needs both a recorded timecode and sync readiness for it; the conversion uses the track's
	 * timescale.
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
