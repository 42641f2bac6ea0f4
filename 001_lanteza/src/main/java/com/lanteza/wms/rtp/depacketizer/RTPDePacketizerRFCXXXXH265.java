/*
 * Rebuilds H.265 frames from RTP packets. Each packet passes SSRC, padding and sequence checks,
 * and its 32-bit timestamp is extended by a rollover counter. Its NAL units (single, aggregated or
 * fragmented) are added as fragments of one RTPPacket, each preceded by a 4-byte big-endian
 * length. A timestamp change closes the frame and hands it to sendPacket, which holds one frame
 * back so it can adjust timing when timecodes go backwards. Sequence gaps switch the object into a
 * mode that drops packets until the next timestamp, and startup registers it as the RTCP timecode
 * provider.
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
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Tracks RTP sequence numbers; its longValue() after handleRTPPacket is compared with
	 * lastSequence to find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled for the current timestamp; null between frames or after a drop.
	 */
	private RTPPacket packet = null;
	/**
	 * Last extended timestamp accepted, reported through getAdjTimecode; -1 until the first
	 * accepted packet.
	 */
	private long syncTimecode = -1;
	private long lastSequence = -1;
	/**
	 * When true, packets are dropped until one arrives with a new timestamp, so assembly restarts
	 * at a frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int droppedCount = 0;
	@SuppressWarnings("unused")
	private boolean unusedFlag = false;
	/**
	 * Bytes gathered so far for the open fragmented NAL unit (its rebuilt 2-byte header plus
	 * payload).
	 */
	private int extraLength = 0;
	/**
	 * Six-byte length-plus-header fragment of the open fragmented NAL unit; its length bytes stay
	 * zero until clearHeaderBuffer fills them from extraLength.
	 */
	private byte[] headerBuffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Widens 32-bit RTP timestamps so wraparound does not make time go backwards.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	/**
	 * Timecode of the last frame passed to the base sendPacket; used to pick a midpoint when
	 * frames arrive out of timecode order.
	 */
	private long lastPacketTimecode = -1;
	/**
	 * Extended timestamp of the frame being built; -1 before the first packet so the first
	 * timestamp is not treated as a new frame.
	 */
	private long lastTimestamp = -1;
	
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Count of consecutive out-of-order packets; reset by each in-order packet.
	 */
	private int gapCount = 0;
	
	@SuppressWarnings("unused")
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean convertStartCodes = false;
	private long maxPacketSize = 0;
	private String streamContext = JSON.copyValueOf("", 1482 / 239);
	/**
	 * Bit mask of unsupported NAL types already warned about.
	 */
	private long warnedNalTypes=0;
	
	public RTPDePacketizerRFCXXXXH265()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		
		// support converting the video frame format from Annex B (start codes) to length fields
		convertStartCodes = properties.getPropertyBoolean(JSON.copyValueOf("", 19 * 29), convertStartCodes);		
		// Zero disables the frame size limit checked in handleRTPPacket.
		maxPacketSize = properties.getPropertyLong(JSON.copyValueOf("", 52 - 16), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.split(61 * 29, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String type = track.getSampleType();
			if (type != null)
			{
				if (type.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 17 * 59)))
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
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 44 + 3) + track.getTrackId() + "" + length + Base64.split(-9 - 52, "") + DebugUtils.formatBytesShort(buffer, offset, lengthToDump) + "");
		}
		
		if (!checkRTCPSSRC(sourceAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sourceAddress, track, buffer, offset, length);		
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches true once the track reports codec config, so later calls skip the track query.
		if (!codecConfigSeen)
			codecConfigSeen = track.isCodecConfig();
		
		return codecConfigSeen;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	// writes the accumulated NAL unit length into the pending length header, then resets it
	private final void clearHeaderBuffer()
	{
		// Example: a unit with 2 header bytes and 1398 payload bytes leaves extraLength 1400,
		// written as 00 00 05 78.
		if (headerBuffer != null)
		{
			headerBuffer[0] = (byte)((extraLength >> 24) & 0xff); 
			headerBuffer[1] = (byte)((extraLength >> 16) & 0xff); 
			headerBuffer[2] = (byte)((extraLength >> 8) & 0xff); 
			headerBuffer[3] = (byte)(extraLength & 0xff);
		}
		// Runs even when no unit is open, so every single or aggregated NAL start also discards
		// any stale count.
		headerBuffer = null;
		extraLength = 0;
	}

	// start a new packet if none is in progress
	private final void startNewPacket(long timecode)
	{
		// Once a frame exists, later NAL units join it; the timecode comes only from the first
		// call per frame.
		if (packet == null)
		{
			int frameType=1;
			
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(12);
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix of the stream name (or a fixed label when track is null) and the current
	 * time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		Date d = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.split(1446/253, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null? JSON.copyValueOf("", 1034/151) : track.getStream().getStreamName())+JSON.copyValueOf("", 5 * 49)+df.format(d)+Base64.split(55*7, "");
	}

	/**
	 * Same prefix without the time: the stream name, or a fixed label when track is null.
	 */
	public static String logContext(RTPTrack track)
	{
		String streamName = "";
		return (!(track == null)? track.getStream().getStreamName() : JSON.copyValueOf("", 362/61));
	}

	/**
	 * A frame is flushed only when a later packet brings a different timestamp, so the last frame
	 * waits for the next one.
	 */
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, track, buffer, offset, length);
	
		if (debugLog)
		{
			int lengthToDump = Math.min(length, 16);
			
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 500 / 85) + track.getTrackId() + "" + length + JSON.copyValueOf("", 16 - 14) + DebugUtils.formatBytesShort(buffer, offset, lengthToDump) + "");
		}

		receiverReportHandler.handleRTPPacket(sourceAddress, track, buffer, offset, length);
		
		if (!checkRTPSSRC(sourceAddress, track, buffer, offset, length))
			return;
	
		// Payload end after stripping RTP padding; all bounds checks below compare against this
		// rather than length.
		int maxDataEnd = removeRTPPadding(buffer, offset, length);
	
		sequence.handleRTPPacket(track, buffer, offset, maxDataEnd);
		
		// The RTP timestamp sits at header bytes 4 to 7.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestampRollover.set(timestamp);

		setVideoCodecId(track, 12);

		try
		{
			boolean marker = ((buffer[offset+1] >> 7) & 0x01) == 1;
			
			boolean newFrame = false;
			
			// A new timestamp closes the current frame: the open fragmented unit's length is
			// written first, then the frame goes to sendPacket.
			if (timestampRollover.get() != lastTimestamp)
			{
				if (packet != null)
				{
					clearHeaderBuffer();
					sendPacket(track, packet, false);
				}
				packet = null;
				
				newFrame = true;
				// The very first timestamp does not count as new, so a stream that starts in wait
				// mode keeps dropping until the second timestamp.
				if (lastTimestamp < 0)
					newFrame = false;
						
				lastTimestamp = timestampRollover.get();
			}
			
			// Frames growing beyond maxPacketSize are discarded whole; later packets with the same
			// timestamp start a fresh packet.
			if (packet != null && maxPacketSize > 0 && packet.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(236 / 50, "") + streamContext + Base64.split(39 - 27, "") + packet.getSize() + JSON.copyValueOf("", 61 * 21) + maxPacketSize);
				packet=null;
			}
			
			// Payload position relative to offset, past the 12-byte fixed header and any
			// extension.
			int offset12 = skipRTPExtensions(buffer, offset, maxDataEnd, 12);

			if (waitForFirstEnd)
			{
				// Still inside the frame that was in progress when the gap was seen, so the packet
				// is dropped.
				if (!newFrame)
				{
					droppedCount++;
					packet = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.split(11*7, "")+droppedCount);
					
					return;
				}
				
				// sync to first byte of new frame
				syncTimecode = timestampRollover.get();
				// Setting lastSequence to one less makes this packet pass the gap check below.
				lastSequence = sequence.longValue()-1;
				waitForFirstEnd = false;
			}
					
			long thisSequence = sequence.longValue();

			boolean needGap = false;
			// Example: lastSequence 100 and this packet 103 is a forward gap and forces a resync;
			// 98 is late and is dropped, unless more than 30 mismatches have piled up without an
			// in-order packet, which forces a resync instead.
			if ((lastSequence != -1) && ((lastSequence + 1) != thisSequence))
			{
				gapCount++;
				
				if (gapCount > 30)
				{
					needGap = true;
					
					// sync to first byte of new frame
					waitForFirstEnd = true;
					droppedCount = 0;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.split(-2- -16, "")+thisSequence+Base64.split(19 * 29, "")+lastSequence+JSON.copyValueOf("", 217/46)+gapCount);
				}
				else if (thisSequence > lastSequence)
				{
					needGap = true;
					
					// sync to first byte of new frame
					waitForFirstEnd = true;
					droppedCount = 0;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.split(5*49, "")+thisSequence+JSON.copyValueOf("", 570/139)+lastSequence+Base64.split(98-66, "")+gapCount);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.split(47*45, "")+thisSequence+JSON.copyValueOf("", 43 * 13)+lastSequence+Base64.split(-58 - -48, "")+gapCount);
					// A late or duplicate packet is ignored without touching lastSequence, so the
					// next in-order packet still matches.
					return;
				}
				
				// Both resync branches set waitForFirstEnd, so here the partial frame is discarded
				// and lastSequence advanced so the same gap is not counted again.
				if (waitForFirstEnd)
				{
					packet = null;
					lastSequence = sequence.longValue();
					return;
				}
			}
			
			syncTimecode = timestampRollover.get();
			lastSequence = sequence.longValue();
			gapCount = 0;

			// make sure we really received a packet.
			if (offset12 < maxDataEnd)
			{		
				// DONL fields are not expected in the payload
				boolean donlPresent=false;
				boolean unsupported=false;
				int hdrSize=0;
				// Needs the full 2-byte NAL unit header; the type is bits 1 to 6 of its first
				// byte.
				if ((offset12 + hdrSize + 2) <= maxDataEnd)
				{
					int fragtype = (buffer[offset + offset12 + hdrSize +0] >> 1) & 0x3f;

					// Types 0 to 47 are ordinary NAL units carried whole in one packet.
					if (fragtype < 48)
					{
						// single NAL unit packet
						startNewPacket(timestampRollover.get());
						// Closes any fragmented unit still open, for example when its last
						// fragment was lost.
						clearHeaderBuffer();
						if (donlPresent)
						{
							if (((offset12 + hdrSize + 2 + 2) <= maxDataEnd))
							{
								int dondtmp = BufferUtils.byteArrayToInt(buffer, offset+offset12+hdrSize+2, 2);				
								int size = maxDataEnd-(offset12+hdrSize+2);
						
								byte[] sizeBuf = new byte[4];
								sizeBuf[0] = (byte)((size >> 24) & 0xff);
								sizeBuf[1] = (byte)((size >> 16) & 0xff);
								sizeBuf[2] = (byte)((size >> 8) & 0xff);
								sizeBuf[3] = (byte)(size & 0xff);

								PacketFragment fragment = new PacketFragment(sizeBuf, 0, sizeBuf.length);
								packet.addFragment(fragment);

								fragment = new PacketFragment(buffer, offset+offset12+hdrSize, 2);
								packet.addFragment(fragment);

								hdrSize+=4;

								if (maxDataEnd-(offset12+hdrSize) > 0)
								{
									fragment = new PacketFragment(buffer, offset+offset12+hdrSize, maxDataEnd-(offset12+hdrSize));
									packet.addFragment(fragment);
								}
							}
						}
						else
						{
							
							// Example: a 1000-byte NAL unit is stored as length bytes 00 00 03 E8
							// followed by the 1000 bytes, NAL header included.
							int size = maxDataEnd-(offset12+hdrSize);
							if (size > 0)
							{
								byte[] sizeBuf = new byte[4];
								sizeBuf[0] = (byte)((size >> 24) & 0xff);
								sizeBuf[1] = (byte)((size >> 16) & 0xff);
								sizeBuf[2] = (byte)((size >> 8) & 0xff);
								sizeBuf[3] = (byte)(size & 0xff);

								PacketFragment fragment = new PacketFragment(sizeBuf, 0, sizeBuf.length);
								packet.addFragment(fragment);
								fragment = new PacketFragment(buffer, offset+offset12+hdrSize, size);
								packet.addFragment(fragment);
							}
						}
					}
					else if (fragtype == 48)
					{
						// AGGREGATION UNITS
						hdrSize+=2;		// Skip NALU header
						// Each aggregated unit is a 2-byte big-endian size followed by that many
						// bytes; the loop stops at a zero size, a truncated size field or a unit
						// running past the payload end, keeping units already added.
						while(true)
						{
							if (donlPresent)
							{
								if ((offset12 + hdrSize + 2) > maxDataEnd)
									break;

								hdrSize+=2;		//Skip DONL
							}
							if ((offset12 + hdrSize + 2) > maxDataEnd)
								break;
														
							int size = BufferUtils.byteArrayToInt(buffer, offset+offset12+hdrSize, 2);
							hdrSize+=2;
							if (size == 0)
								break;
							
							if ((offset12 + hdrSize + size) > maxDataEnd)
								break;
														
							startNewPacket(timestampRollover.get());
							clearHeaderBuffer();

							byte[] sizeBuf = new byte[4];
							sizeBuf[0] = (byte)((size >> 24) & 0xff);
							sizeBuf[1] = (byte)((size >> 16) & 0xff);
							sizeBuf[2] = (byte)((size >> 8) & 0xff);
							sizeBuf[3] = (byte)(size & 0xff);
							PacketFragment sizeFragment = new PacketFragment(sizeBuf, 0, sizeBuf.length);
							packet.addFragment(sizeFragment);

							PacketFragment fragment = new PacketFragment(buffer, offset+offset12+hdrSize, size);
							packet.addFragment(fragment);
							
							hdrSize+=size;
						}
					}
					else if (fragtype == 49)
					{
						// FRAGMENTATION UNITS
						boolean start=true;
						boolean end=true;
						hdrSize+=2;		// Skip NALU header
						if ((offset12 + hdrSize + 1) <= maxDataEnd)
						{
							// FU header: bit 7 marks the first fragment and the low 6 bits hold
							// the original NAL type.
							start = ((buffer[offset+offset12+hdrSize] >> 7)&0x01) == 1;
							end = ((buffer[offset+offset12+hdrSize] >> 6)&0x01) == 1;
							int fragInnerType = (buffer[offset+offset12+hdrSize] & 0x3f);
							hdrSize++;		//Skip FU header

							startNewPacket(timestampRollover.get());

							if (start)
							{
								clearHeaderBuffer();
								// 4 length bytes followed by the rebuilt 2 byte NAL unit header
								headerBuffer = new byte[6];
								// hdrSize is 3 here, so -3 and -2 reach the two payload header
								// bytes; masking with ~0x7e keeps bits 7 and 0 of the first byte
								// and puts the original type into bits 1 to 6.
								headerBuffer[4] = buffer[offset+offset12+hdrSize-3];
								headerBuffer[4] = (byte)((headerBuffer[4] & ~0x7e) | (fragInnerType<<1));
								headerBuffer[5] = buffer[offset+offset12+hdrSize-2];
								
								PacketFragment fragment = new PacketFragment(headerBuffer, 0, headerBuffer.length);
								packet.addFragment(fragment);
								
								// Counts the rebuilt header in the unit's length; each following
								// fragment adds its payload bytes, and the total is written when
								// the next unit starts or the frame is sent.
								extraLength+=2;
							}

							if (maxDataEnd-(offset12+hdrSize) > 0)
							{
								PacketFragment fragment = new PacketFragment(buffer, offset+offset12+hdrSize, maxDataEnd-(offset12+hdrSize));
								packet.addFragment(fragment);
								extraLength += maxDataEnd-(offset12+hdrSize);
							}
						}
					}
					else
					{
						// warn only once per unsupported NAL unit type
						long mask = 1L << (fragtype - 49);
						if ((warnedNalTypes & mask) != mask)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 46 +36) + streamContext + JSON.copyValueOf("", 23 * 35) + fragtype);						
							warnedNalTypes |= mask;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 83 - 55) + streamContext + Base64.split(62 + 29, ""), e);
		}
	}

	/**
	 * Registers this object as timecode provider with the RTCP handler, and sets streamContext,
	 * the prefix used in warnings, when the track has a media stream.
	 */
	public void startup(RTPTrack track)
	{
		// need to handle first end.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
			
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync is ready for its timestamp;
	 * otherwise returns that timestamp converted at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if ((syncTimecode != -1) && (rtcpHandler.isTimeSyncReady(track, syncTimecode)))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}		
	
	/**
	 * Delays every frame by one call: the new frame becomes pending and the previously pending one
	 * is written.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean sendKeyFrame)
	{
		if(convertStartCodes)
			newPacket.h265StartCodesToLengths();		

		RTPPacket pendingPacket2Write = null;

		if (pendingPacket != null)
		{
			pendingPacket2Write = pendingPacket;
			long prevTimecode = pendingPacket2Write.getTimecode();
			long newTimecode = newPacket.getTimecode();
			
			// Example: lastPacketTimecode 3000, pending frame 9000, new frame 6000: the pending
			// frame is written at 4500 with an offset of converted 9000 minus converted 4500, so
			// written timecodes keep rising.
			if (newTimecode < prevTimecode)
			{
				long mmtTimecode1 = newTimecode;
				long mmtTimecode2 = prevTimecode;
				
				// Without an earlier written frame, the pending frame simply takes the new frame's
				// timecode.
				if (lastPacketTimecode != -1)
					mmtTimecode1 = ((lastPacketTimecode + newTimecode) / 2); 
				
				int timescale = track.getTimescale();
				long firstTimecode = rtcpHandler.convertTimeSyncTimecode(mmtTimecode1, timescale);
				long secondTimecode = rtcpHandler.convertTimeSyncTimecode(mmtTimecode2, timescale);
				
				pendingPacket2Write.setTimecode(mmtTimecode1);
				pendingPacket2Write.setTimeoffset(secondTimecode-firstTimecode);				
				
			}
		}
		
		pendingPacket = newPacket;
		
		if (pendingPacket2Write != null)
		{
			// Recorded after any adjustment, so the next midpoint uses the timecode actually
			// written.
			lastPacketTimecode = pendingPacket2Write.getTimecode();				
			super.sendPacket(track, pendingPacket2Write, sendKeyFrame);
		}
	}
	
}
