/*
 * Rebuilds H.264 video frames from RTP packets for a streaming server. Each RTP packet passes an
 * SSRC check and sequence tracking, then its payload is appended to the frame for the current RTP
 * timestamp. Single NAL units, STAP-A aggregates and FU-A fragments each become 4-byte
 * length-prefixed NAL units. When the timestamp changes, the finished frame goes to sendPacket,
 * which holds it back one frame so that reordered frames can get a timecode and a composition
 * offset. Sequence gaps can discard a frame and drop packets until the next timestamp change.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	/**
	 * Tracks the sequence number of the latest packet; handleRTPPacket reads longValue() after
	 * each update.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame being assembled for lastRtpTimestamp; null between frames or after a discard.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] configBuffer = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, used by getAdjTimecode; -1 means no packet has
	 * been accepted yet.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence of the last accepted packet, so the next one is expected to be this plus one; -1
	 * turns the gap check off.
	 */
	private long expectedSequence = -1;
	/**
	 * While true, packets are dropped until the RTP timestamp changes, so output resumes on a
	 * frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int dropCount = 0;
	private boolean dropping = false;
	
	/**
	 * Running NAL size of the FU-A unit being rebuilt, counting its rebuilt header byte; it is
	 * written into pendingLengthBytes when flushed.
	 */
	private int pendingLength = 0;
	private byte[] pendingLengthBytes = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * Takes the raw 32-bit RTP timestamp; its value is compared with lastRtpTimestamp to detect a
	 * new frame.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	private long lastTimecode = -1;	
	private long lastRtpTimestamp = -1;

	/**
	 * The frame held back by sendPacket until the next one arrives.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Sequence gaps since the last accepted packet; once it exceeds 30, the next gap forces a
	 * resync.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	private boolean convertStartCodes = false;
	
	private long maxPacketSize = 0;

	private String streamContext = JSON.copyValueOf("", 17 * 19);
	/**
	 * Bit set recording which unsupported NAL types (25, 26, 27, 29) were already warned about, so
	 * each warning is logged once.
	 */
	private int warnedFlags = 0;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
    
		// Reads two optional settings, each defaulting to its field's current value: whether
		// payloads are copied raw and start codes are converted later, and a size cap on a frame
		// (0 disables it).
		convertStartCodes = properties.getPropertyBoolean(Base64.split(658 / 136, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.split(17 + 73, ""), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.split(41 + 122, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isVideo();
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(addr, rtpTrack, buf, offset, length);
		if (debugLog)
		{
			int maxLen = (int)Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -39 - -4)+rtpTrack.getTrackId()+""+length+JSON.copyValueOf("", 3 + 50)+DebugUtils.formatBytesShort(buf, offset, maxLen)+"");
		}

		// Only RTCP packets that pass the SSRC check reach rtcpHandler, which provides the time
		// sync used by getAdjTimecode and sendPacket.
		if (!checkRTCPSSRC(addr, rtpTrack, buf, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, rtpTrack, buf, offset, length);
	}
	
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches to true: once the track reports codec config, later calls skip the track query.
		if (!codecConfigSeen)
			codecConfigSeen = rtpTrack.isCodecConfig();
		
		return codecConfigSeen;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Ends an FU-A NAL unit by writing pendingLength big-endian into the 4-byte prefix added when
	 * the unit started. It must run before any new NAL unit starts and before a frame is sent, or
	 * the prefix stays zero. With no FU-A unit open, it only resets the state.
	 */
	final private void flushPendingLength()
	{
		if (pendingLengthBytes != null)
		{
			pendingLengthBytes[0] = (byte)((pendingLength >> 24) & 0xFF);
			pendingLengthBytes[1] = (byte)((pendingLength >> 16) & 0xFF);
			pendingLengthBytes[2] = (byte)((pendingLength >> 8) & 0xFF);
			pendingLengthBytes[3] = (byte)((pendingLength >> 0) & 0xFF);
		}
		
		pendingLengthBytes = null;
		pendingLength = 0;
	}
	
	/**
	 * Creates the frame container with fixed type, codec and frame type values only if none
	 * exists, so every payload in one RTP timestamp joins the same packet.
	 */
	final private void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Log prefix made of the stream name, or fixed text when the track is null, plus the current
	 * time in the system's default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String logContext = "";
		Date date = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.split(41 - -58, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		logContext = (rtpTrack == null ? JSON.copyValueOf("", 57 * 5) : rtpTrack.getStream().getStreamName())+Base64.split(115 - 56, "");
		logContext+=fdf.format(date)+Base64.split(73 + 16, "");
		return logContext;
	}

	public static String logContext(RTPTrack rtpTrack)
	{
		String logContext = "";
		logContext = (rtpTrack == null ? Base64.split(13 - -27, "") : rtpTrack.getStream().getStreamName());
		return logContext;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] buf, int offset, int paddedLength)
	{
		super.handleRTPPacket(addr, rtpTrack, buf, offset, paddedLength);
		
		if (debugLog) 
		{
			int maxLen = (int)Math.min(paddedLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 27 * 51)+rtpTrack.getTrackId()+""+paddedLength+Base64.split(72 + 121, "")+DebugUtils.formatBytesShort(buf, offset, maxLen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, buf, offset, paddedLength);

		if (!checkRTPSSRC(addr, rtpTrack, buf, offset, paddedLength))
			return;

		// From here on, len excludes padding and bounds all payload parsing.
		int len = removeRTPPadding(buf, offset, paddedLength);
		
		rtpSequence.handleRTPPacket(rtpTrack, buf, offset, len);		
		
		int dataOffset;
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp shared by all packets of one
		// frame.
		long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);

		timestamp.set(timecode);
				
		setVideoCodecId(rtpTrack, 7);
		
		try
		{
			boolean marker = ((buf[offset+1] >> 7) & 0x01) == 1;
			
			boolean newFrame = false;
			// A timestamp change closes the previous frame: its open FU-A length is flushed and it
			// is sent. newFrame stays false on the very first packet, since lastRtpTimestamp is
			// still -1.
			if (timestamp.get() != lastRtpTimestamp)
			{
				if (currentPacket != null)
				{
					flushPendingLength();
				    sendPacket(rtpTrack, currentPacket, false);
				}
				currentPacket = null;
				if (lastRtpTimestamp >= 0)
					newFrame = true;
				lastRtpTimestamp = timestamp.get();
			}
			
			if (currentPacket != null && maxPacketSize > 0)
			{
				// An oversized frame is thrown away with a warning; later payloads with the same
				// timestamp go into a fresh packet.
				if (currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 22 - -40)+streamContext+Base64.split(28 + 59, "")+currentPacket.getSize()+JSON.copyValueOf("", 722 / 168)+maxPacketSize);
					currentPacket = null;
				}
			}
			
			// The data offset is relative to offset; it skips the 12-byte fixed header and any
			// extensions.
			dataOffset = skipRTPExtensions(buf, offset, len, 12);

			if (waitForFirstEnd)
			{
				if (!newFrame)
				{
					dropCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.copyValueOf("", 13 * 51)+dropCount);
					return;
				}					
				else
				{
					// Resync on the first packet of a new frame: setting expectedSequence to this
					// sequence minus one lets the gap check below accept it.
					syncTimecode = timestamp.get();
			    	expectedSequence = rtpSequence.longValue()-1;
			    	waitForFirstEnd = false;
				}
			}
			
			long sequence = rtpSequence.longValue();
			
			// Example: if the last accepted packet was 100 and 103 arrives, it is ahead, so the
			// frame is discarded and the code waits for the next timestamp. If 99 arrives, it is
			// late: it is ignored and only counted. After more than 30 gaps without an accepted
			// packet, any gap forces the resync.
			if (expectedSequence != -1 && (expectedSequence + 1) != sequence)
			{
				boolean drop = false;
				lossCount++;
				if (lossCount > 30)
				{
					drop = true;
					waitForFirstEnd = true;
					dropCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.copyValueOf("", 9 * 43)+sequence+JSON.copyValueOf("", 61 - 11)+expectedSequence+Base64.split(11 - -11, "")+lossCount);
				}
				else
				{
					if (sequence > expectedSequence)
					{
						drop = true;
						waitForFirstEnd = true;
						dropCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.split(114 + 76, "")+sequence+Base64.split(-8 + 65, "")+expectedSequence+JSON.copyValueOf("", 57 * 15)+lossCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.split(507 / 95, "")+sequence+Base64.split(-42 - -45, "")+expectedSequence+Base64.split(-36 - -6, "")+lossCount);
						return;
					}
				}
				
				if (drop)
				{
					currentPacket = null;
					// Taking the current sequence as the baseline keeps the next consecutive
					// packet from counting as another gap while waiting.
					expectedSequence = rtpSequence.longValue();
					return;
				}
			}
			
			syncTimecode = timestamp.get();
	    	expectedSequence = rtpSequence.longValue();
	    	lossCount = 0;

			if (dataOffset < len)
			{
				if (convertStartCodes)
				{
					startPacket(timestamp.get());
					PacketFragment packetFragment = new PacketFragment(buf, offset+dataOffset, len-dataOffset);
					currentPacket.addFragment(packetFragment);
				}
				else
				{
					// The low five bits of the first payload byte are the NAL unit type that
					// selects the payload format below.
					int nalType = buf[offset + dataOffset + 0] & 0x1f;
					
					if (nalType == 30)
					{
						// Type 30 payloads are moved forward by 12 bytes and their type is read
						// again from the byte there.
						dataOffset+=12;
						nalType = buf[offset + dataOffset + 0] & 0x1f;
					}
					
					
					// A single NAL unit is stored whole, behind a 4-byte big-endian length prefix.
					if (nalType >= 0 && nalType <= 23)
					{
						int packetLen = len-dataOffset;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.split(15 * 49, "")+timestamp.get()+Base64.split(21 * 33, "")+packetLen);
						
						if (packetLen > 0)
						{
							
							startPacket(timestamp.get());
							flushPendingLength();
					
							byte[] tmpbuf = new byte[4];
							
							tmpbuf[0] = (byte)((packetLen >> 24) & 0xFF);
							tmpbuf[1] = (byte)((packetLen >> 16) & 0xFF);
							tmpbuf[2] = (byte)((packetLen >> 8) & 0xFF);
							tmpbuf[3] = (byte)(packetLen & 0xFF);
							PacketFragment packetFragment = new PacketFragment(tmpbuf, 0, tmpbuf.length);
							currentPacket.addFragment(packetFragment);
							
							packetFragment = new PacketFragment(buf, offset+dataOffset, len-dataOffset);
							currentPacket.addFragment(packetFragment);					
						}
						
						
					}
					else if (nalType == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.split(102 - 35, "")+timestamp.get());
												
						// Skips the one-byte STAP-A header. Each unit inside has a 2-byte size and
						// then its NAL. Example: 00 05, five bytes, 00 03, three bytes gives
						// stapaLen 12, and pos goes 2, 7, 9, 12.
						int stapaLen = len-dataOffset-1;
						int stapaOffset = offset+dataOffset+1;
						
						int pos = 0;
						while(pos < stapaLen)
						{
							// Stops on a trailing fragment too short for a size field, or on a
							// zero size.
							if (stapaLen-pos < 2)
								break;

							int naluSize = BufferUtils.byteArrayToInt(buf, stapaOffset+pos, 2);
							
							if (naluSize == 0)
								break;
							
							pos += 2;

							// A unit larger than the bytes left is not copied; pos then passes
							// stapaLen and the loop ends.
							if (naluSize > 0 && naluSize <= stapaLen-pos)
							{
								int stapaNalType = buf[stapaOffset+pos] & 0x1f;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 11 * 39)+timestamp.get()+JSON.copyValueOf("", 31 - -21)+naluSize);
								
								// Only types 1 to 23, except 14, are kept; other units are
								// skipped.
								if (stapaNalType >= 1 && stapaNalType <= 23 && stapaNalType != 14)
								{
							
									startPacket(timestamp.get());
									flushPendingLength();
							
									byte[] tmpbuf = new byte[4];
									
									tmpbuf[0] = (byte)((naluSize >> 24) & 0xFF);
									tmpbuf[1] = (byte)((naluSize >> 16) & 0xFF);
									tmpbuf[2] = (byte)((naluSize >> 8) & 0xFF);
									tmpbuf[3] = (byte)(naluSize & 0xFF);
									PacketFragment packetFragment = new PacketFragment(tmpbuf, 0, tmpbuf.length);
									currentPacket.addFragment(packetFragment);
									
									packetFragment = new PacketFragment(buf, stapaOffset+pos, naluSize);
									currentPacket.addFragment(packetFragment);
								}
							}
							pos += naluSize;
						}
						
					}
					else if (nalType == 28)
					{
						// Got some FUA
						
						if (dataOffset+1 < len)
						{
							boolean startFlag = ((buf[offset+dataOffset+1] >> 7) & 0x01) == 1;
	
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 47 * 3)+timestamp.get()+JSON.copyValueOf("", 86 - 6)+startFlag);
								
							startPacket(timestamp.get());
							
							if (startFlag)
							{
								// A start fragment opens a new NAL unit. The F and NRI bits of the
								// FU indicator, combined with the type from the FU header, rebuild
								// the original header byte. Example: 0x7C and 0x85 give 0x65.
								flushPendingLength();
								
								int FUIndicator = buf[offset+dataOffset+0] & 0xff;
								int FUHeader = buf[offset + dataOffset+1] & 0xff;
								int Type = FUHeader & 0x1F;
								int NALType = (FUIndicator & 0xE0) | Type;
									
								// Four bytes are reserved for the length, filled in by
								// flushPendingLength, followed by the rebuilt header.
								pendingLengthBytes = new byte[4+1];
								// Counts the fragment data after the 2-byte FU indicator and
								// header, plus the rebuilt header byte. Example: 1002 payload
								// bytes give 1001, and a following 802-byte fragment adds 800.
								pendingLength = (len-dataOffset-2)+1;			
								pendingLengthBytes[4] =	(byte)(NALType & 0xFF); 
								PacketFragment packetFragment = new PacketFragment(pendingLengthBytes, 0, pendingLengthBytes.length);
								currentPacket.addFragment(packetFragment);
							}
							else
							{
								pendingLength += len-dataOffset-2;
							}
														
							
							// Fragment data without its 2 FU bytes is appended to the open unit.
							PacketFragment packetFragment = new PacketFragment(buf, offset+dataOffset+2, len-dataOffset-2);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (nalType == 25)
					{
						if ((warnedFlags & 0x01) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.copyValueOf("", 173 / 31)+streamContext+Base64.split(20 - 36, ""));
							warnedFlags |= 0x01;
						}
					}
					else if (nalType == 26)
					{
						if ((warnedFlags & 0x02) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.copyValueOf("", 58 - 40)+streamContext+JSON.copyValueOf("", 41 * 11));
							warnedFlags |= 0x02;
						}
					}
					else if (nalType == 27)
					{
						if ((warnedFlags & 0x04) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.split(63 * 9, "")+streamContext+Base64.split(57 - 45, ""));
							warnedFlags |= 0x04;
						}
					}
					else if (nalType == 29)
					{
						if ((warnedFlags & 0x08) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.copyValueOf("", 42 - -52)+streamContext+JSON.copyValueOf("", -37 - -34));
							warnedFlags |= 0x08;
						}
					}
				}
			}						
			
	    }
	     catch(Exception e)
	     {
	    	 WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.copyValueOf("", 122 + 90)+streamContext+JSON.copyValueOf("", 53 * 15), e);
	     }			
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Whether to drop packets until the first frame boundary is taken from the track at
		// startup.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
    	// Registers this object as the timecode source for RTCP events and builds the stream
    	// context used in warnings.
    	timecodeEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(timecodeEventHandler);
    	
    	RTPStream stream = rtpTrack.getRTPStream();
    	IMediaStream liveStream = stream.getStream();
    	if (liveStream != null)
    		streamContext = liveStream.getStreams().getAppInstance().getContextStr()+""+stream.getStreamName();
    	
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and rtcpHandler reports time sync ready for its
	 * timestamp; after that, returns the synced timecode in the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long timecode;
		
		if (syncTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			timecode = -1;
		}
		else
		{
			timecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}
		return timecode;
	}
	
	
	/**
	 * Sends each frame one call late. The incoming frame replaces pendingPacket, and the
	 * previously held frame goes out. If the new frame's timecode is below the held one, the held
	 * frame is given a timecode halfway between the last sent and the new one. Its time offset is
	 * the rebased gap back to its own timecode. Example: last sent 3000, held 9000, new 6000 gives
	 * timecode 4500 and the offset convert(9000) minus convert(4500).
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean lastPacket)
	{
		if (convertStartCodes)
			rtpPacket.h264StartCodesToLengths();
		
		RTPPacket delayedPacket = null;
		
		if (pendingPacket != null)
		{
			delayedPacket = pendingPacket;

			long delayedTimecode = delayedPacket.getTimecode();
			long currentTimecode = rtpPacket.getTimecode();
			
			if (currentTimecode < delayedTimecode)
			{
				long outTimecode = currentTimecode;
				// This local hides the field of the same name and holds the held frame's own
				// timecode.
				long syncTimecode = delayedTimecode;
				
				if (lastTimecode != -1)
					outTimecode = (lastTimecode+currentTimecode)/2;
					
				int timeScale = rtpTrack.getTimescale();
				long rebasedCurrentTimecode = rtcpHandler.convertTimeSyncTimecode(outTimecode, timeScale);
				long rebasedTimeoffsetTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, timeScale);

				delayedPacket.setTimecode(outTimecode);
				delayedPacket.setTimeoffset(rebasedTimeoffsetTimecode-rebasedCurrentTimecode);
			}
		}
		
		pendingPacket = rtpPacket;
		
		if (delayedPacket != null)
		{
			// Records the timecode actually sent, used for the next midpoint.
			lastTimecode = delayedPacket.getTimecode();
			super.sendPacket(rtpTrack, delayedPacket, lastPacket);
		}
	}
	
	
}
