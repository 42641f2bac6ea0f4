/*
 * Reassembles RTP audio payloads into whole packets for tracks whose sample type matches a fixed
 * prefix. It tracks RTP sequence numbers to detect loss and hands completed packets to sendPacket.
 * Each packet's payload, minus header, extensions, padding and its first byte, is appended as a
 * fragment to assemblyPacket, and the RTP marker bit ends the packet. After a gap, data is dropped
 * until the next marker-bit packet, so partial packets are not sent. startup registers this class
 * with the RTCP handler as timecode provider, and getAdjTimecode answers from lastTimecode.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISKEY = 0x01;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISFIRST = 0x80;

	private RTPSequence sequence = new RTPSequence();
	
	private RTPPacket assemblyPacket = null;
	private byte[] scratchBytes = null;
	private byte[] spareBytes = null;
	private Object lock = new Object();
	private long lastTimecode = -1;
	private long lastSequence = -1;
	/**
	 * When true, every packet is discarded until one carries the marker bit; that packet's
	 * timestamp and sequence become the resume point.
	 */
	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	private boolean sawFirstEnd = false;
	private int gapCount = 0;
	
	private byte[] configBytes = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * Fed every RTP timestamp; get() gives the value stored in lastTimecode and used as the
	 * timecode of new assembly packets.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean started = false;
	private long lastRtpTimestamp = -1;
	private long lastAdjTimecode = -1;
	private RTPPacket lastPacket = null;
	/**
	 * Counts consecutive packets that did not directly follow lastSequence; only an accepted
	 * in-order packet resets it.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVorbis()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		super.init(rtpContext, config);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.split(-59 - -44, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 972 / 164)))
				return true;
		}
		
		return false;
	}	
	
	@Override
	public void handleRTCPPacket(SocketAddress sender, RTPTrack rtpTrack, byte[] srcBytes, int srcOffset, int srcLength)
	{
		super.handleRTCPPacket(sender, rtpTrack, srcBytes, srcOffset, srcLength);
		
		if (debugLog)
		{
			int dumpLength = Math.min(srcLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.split(104 + 50, "") + rtpTrack.getTrackId() + "" + srcLength + Base64.split(46 - 4, "") + DebugUtils.formatBytesShort(srcBytes, srcOffset, dumpLength) + "");
		}
		
		if (!checkRTCPSSRC(sender, rtpTrack, srcBytes, srcOffset, srcLength))
			return;
	
		rtcpHandler.handleRTCPPacket(sender, rtpTrack, srcBytes, srcOffset, srcLength);
	}

	/**
	 * Only the first fragment of a packet creates the assembly packet, so its timecode is that of
	 * the first fragment.
	 */
	private final void ensureAssemblyPacket(long timecode)
	{
		if (assemblyPacket == null)
		{
			assemblyPacket = new RTPPacket();
			assemblyPacket.setType(8);
			assemblyPacket.setCodec(9);
			assemblyPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String timeString = "";
		Date thisDate = new Date();
		FastDateFormat df = FastDateFormat.getInstance(JSON.copyValueOf("", 230 / 39), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String streamName = rtpTrack == null ? JSON.copyValueOf("", -36 - 30) : rtpTrack.getStream().getStreamName();
		timeString = streamName + JSON.copyValueOf("", 37 * 39) + df.format(thisDate) + Base64.split(-36 - -4, "");
		return timeString;
	}

	@Override
	public void handleRTPPacket(SocketAddress sender, RTPTrack rtpTrack, byte[] srcBytes, int srcOffset, int srcLength)
	{
		super.handleRTPPacket(sender, rtpTrack, srcBytes, srcOffset, srcLength);
		
		if (debugLog)
		{
			int dumpLength = Math.min(srcLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -36 + 45) + rtpTrack.getTrackId() + "" + srcLength + Base64.split(47 * 33, "") + DebugUtils.formatBytesShort(srcBytes, srcOffset, dumpLength) + "");
		}
		
		receiverReportHandler.handleRTPPacket(sender, rtpTrack, srcBytes, srcOffset, srcLength);

		if (!checkRTPSSRC(sender, rtpTrack, srcBytes, srcOffset, srcLength))
			return;

		// Padding is removed before the sequence and payload bounds are computed, so srcOffsetEnd
		// excludes it.
		srcLength = removeRTPPadding(srcBytes, srcOffset, srcLength);
		
		sequence.handleRTPPacket(rtpTrack, srcBytes, srcOffset, srcLength);
		
		long rtpTimestamp = BufferUtils.byteArrayToLong(srcBytes, srcOffset+4, 4);
		
		timestampRollover.set(rtpTimestamp);
		
		//Store vorbis codec
		setVideoCodecId(rtpTrack, 8);

		try
		{
			int payloadOffset = 12;
			int srcOffsetEnd = srcOffset + srcLength;
			
			payloadOffset = skipRTPExtensions(srcBytes, srcOffset, srcLength, payloadOffset);

			// RTP marker bit, the top bit of the second header byte.
			boolean isLastFragment = ((srcBytes[srcOffset + 1] >> 7) & 0x01) == 1;

			int srcPos = srcOffset + payloadOffset;

			// Even the marker-bit packet that ends the wait is discarded; assembly starts with the
			// packet after it.
			if (this.waitForFirstEnd)
			{
				if(isLastFragment)
				{
					lastTimecode = this.timestampRollover.get();
					this.lastSequence = sequence.longValue();	
					this.waitForFirstEnd = false;
				}			
				++packetCount;
				
				assemblyPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(rtpTrack) + Base64.split(870 / 212, "") + packetCount);
			}
			else
			{
				long seqNum = sequence.longValue();	

				if(lastSequence != -1)
				{
					// Example: with lastSequence 100, seqNum 103 is a forward gap and starts a
					// resync, while seqNum 99 is treated as late or duplicate and dropped; once
					// more than 30 mismatches come in a row the stream resyncs anyway.
					if ((lastSequence + 1) != seqNum) 
					{
						this.outOfOrderCount++;
						if(outOfOrderCount > 30)
						{
							waitForFirstEnd = true;
							packetCount = 0;
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(rtpTrack) + JSON.copyValueOf("", 33 + 64) + seqNum + JSON.copyValueOf("", 55 * 25) + lastSequence + JSON.copyValueOf("", 113 - 81) + this.outOfOrderCount);
						}
						else if(seqNum > lastSequence)
						{
							waitForFirstEnd = true;
							packetCount = 0;
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(rtpTrack) + Base64.split(59 - -50, "") + seqNum + Base64.split(1217 / 240, "") + lastSequence + JSON.copyValueOf("", 11 * 35) + this.outOfOrderCount);
						}
						else
						{
							//out of order dup packet discarded
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(rtpTrack) + JSON.copyValueOf("", 17 - 62) + seqNum + JSON.copyValueOf("", 393 / 64) + lastSequence + JSON.copyValueOf("", 37 * 21) + this.outOfOrderCount);
							return;
						}
					}
				}
				
				// Set just above on a gap; the packet is dropped but its sequence is kept so the
				// next packet is compared against it.
				if(waitForFirstEnd)
				{
					assemblyPacket = null;
					lastSequence = sequence.longValue();					
					return;
				}
				
				lastTimecode = this.timestampRollover.get();
				lastSequence = sequence.longValue();					

				this.outOfOrderCount = 0;

				if(srcPos < srcOffsetEnd)
				{
					// The first payload byte is read and skipped; only bytes after it become
					// fragment data, so a payload of just that byte adds nothing.
					byte packetFlag = srcBytes[srcPos];
					srcPos++;
		
					if(srcPos < srcOffsetEnd)
					{
						this.ensureAssemblyPacket(timestampRollover.get());				
						PacketFragment fragment = new PacketFragment(srcBytes, srcPos, srcOffsetEnd - srcPos);
						assemblyPacket.addFragment(fragment);
											
						if (isLastFragment)
						{
							// A complete packet is sent, then the assembly is cleared so the next
							// packet starts a new one with its own timecode.
							if (assemblyPacket != null)
								sendPacket(rtpTrack, assemblyPacket, false);
							
							assemblyPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the current packet is lost; sequence and assembly state keep
			// whatever was set before the failure.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.copyValueOf("", 508 / 103), e);
		}
		
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The initial wait state comes from the track, so a stream can start by dropping data
		// until its first marker-bit packet.
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long result = -1;
		
		// Returns -1 until a packet has been accepted and RTCP time sync covers its timecode.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			result = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return result;
	}
	
}
