/*
 * Turns RTP packets carrying MPEG-4 AAC access units into audio packets written to the track. Each
 * RTP packet passes SSRC checks, padding removal and sequence tracking. Its 32-bit timestamp then
 * feeds a rollover timecode. On first use, the AU header field widths are read from track info.
 * After that, a BitReader walks each packet's AU headers, and each matching payload slice becomes
 * an RTPPacket. Packets are written only once the RTCP handler reports time sync, with the codec
 * config sent ahead of the first one.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Stays true until the first packet is written after time sync, and is then cleared even when
     * the track has no codec config to send.
     */
    private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEvents = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Created when null and reset to null after every write or sync miss, so each access unit ends
	 * up in its own packet.
	 */
	private RTPPacket currentPacket = null;

	/**
	 * Set only when sizeLength plus indexLength is positive; until then track info is reread on
	 * every packet and no audio is emitted.
	 */
	private boolean headersParsed = false;
	private int auHeaderBits = 0;
	/**
	 * Rounded-up byte count of auHeaderBits plus 2, e.g. 16 bits gives 2 + 0 + 2 = 4; it is added
	 * into every AU payload offset.
	 */
	private int auHeaderBytes = 0;
	private int constantAuSize = 0;
	private int frameDuration = 0;
	private int streamStateLength = 0;
	private int profileLevelLength = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private	int randomAccessLength = 0;
	private	int auxiliaryDataSizeLength = 0;
	
	/**
	 * Stays -1 until a packet has been parsed, which makes getAdjTimecode report -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Set from each packet's RTP timestamp; per-AU values are then written back with setAbs.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	private boolean timeSyncProperty = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
	    super.init(rtpContext, item);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.split(1138 / 245, ""));
		}
		
		// Read as a boolean with the field's current value, false, as the default.
		timeSyncProperty = properties.getPropertyBoolean(Base64.split(19 - 31, ""), timeSyncProperty);
    }
	
	@Override
    public boolean canHandle(RTPTrack track)
    {
        // Accepts any audio track; the payload format is not checked here.
        return track.isAudio();
    }

	@Override
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(sender, track, buffer, offset, length);
		
		if (debugLog)
		{
			int dlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.split(7 * 47, "")+track.getTrackId()+""+length+JSON.copyValueOf("", 9 + 8)+DebugUtils.formatBytesShort(buffer, offset, dlen)+"");
		}
		
		// The base class has already seen the packet, but the RTCP handler only gets packets that
		// pass the SSRC check.
		if (!checkRTCPSSRC(sender, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sender, track, buffer, offset, length);
	}

	// Reads an integer track info value, falling back to the default when missing or invalid
	private final int getTrackInfoInt(RTPTrack track, String name, int defaultValue)
	{
		int result = defaultValue;
		String sResult = track.getTrackInfo(name);
		if (sResult != null)
		{
			try
			{
				result = Integer.parseInt(sResult);
			}
			catch(Exception e)
			{
				result = defaultValue;
			}
		}
		return result;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(sender, track, buffer, offset, length);
		
		if (debugLog)
		{
			int dlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.split(31 + 45, "")+track.getTrackId()+""+length+JSON.copyValueOf("", 39 * 49)+DebugUtils.formatBytesShort(buffer, offset, dlen)+"");
		}

		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(sender, track, buffer, offset, length);		
		
		if (!checkRTPSSRC(sender, track, buffer, offset, length))
			return;

		// Padding is stripped before sequence tracking and parsing, so length no longer counts
		// padding bytes.
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		// RTP timecode
		long timecodeLong = BufferUtils.byteArrayToLong(buffer, offset+4, 4);

		timecode.set(timecodeLong);
		// The same codec id 10 is stamped on each built packet.
		setAudioCodecId(track, 10);
		
		try
		{
			// The marker bit is the top bit of the second header byte; it is only logged.
			boolean packetMarker = ((buffer[offset+1]>>7)&0x01) == 1;

			// fixed RTP header: flags, marker/payload type, sequence number, timestamp, SSRC
			int start = 1 + 1 + 2 + 4 + 4;
	
			start = skipRTPExtensions(buffer, offset, length, start);

			if (!headersParsed)
			{
				// Each width defaults to 0, which makes the parser below skip that field entirely.
				auHeaderBits = getTrackInfoInt(track, JSON.copyValueOf("", 1656 / 241), 0);
				constantAuSize = getTrackInfoInt(track, Base64.split(-34 - -52, ""), 0);
				frameDuration = getTrackInfoInt(track, JSON.copyValueOf("", 1218 / 238), 0);
				streamStateLength = getTrackInfoInt(track, Base64.split(712 / 132, ""), 0);
				profileLevelLength = getTrackInfoInt(track, JSON.copyValueOf("", -65 - 5), 0);
				
				sizeLength = getTrackInfoInt(track, Base64.split(-66 - -18, ""), 0);
				indexLength = getTrackInfoInt(track, JSON.copyValueOf("", 25 * 5), 0);
				indexDeltaLength = getTrackInfoInt(track, Base64.split(207 / 36, ""), 0);
				ctsDeltaLength = getTrackInfoInt(track, Base64.split(-20 - 55, ""), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.split(35 - -16, ""), 0);

				randomAccessLength = getTrackInfoInt(track, JSON.copyValueOf("", 35 * 9), 0);
				auxiliaryDataSizeLength = getTrackInfoInt(track, Base64.split(13 * 27, ""), 0);
				
				if (auHeaderBits > 0)
					auHeaderBytes = (auHeaderBits/8)+((auHeaderBits % 8 > 0)?1:0)+2;
				
				if ((sizeLength + indexLength) > 0)
				{
					headersParsed = true;
				}
				
				if (headersParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 2 + 16)+auHeaderBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(26 + 30, "")+constantAuSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(53 - -29, "")+frameDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 40 - 39)+streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(-36 - 52, "")+profileLevelLength);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 689 / 211)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(93 - 86, "")+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(612 / 114, "")+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.split(71 + 40, "")+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 900 / 192)+dtsDeltaLength);

					WMSLoggerFactory.getLogger(null).debug(Base64.split(1541 / 233, "")+randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 318 / 55)+auxiliaryDataSizeLength);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.split(32 + 26, "")+auHeaderBits);
				}
			}

			if (headersParsed)
			{
				int auCount = 0;
				int auSize = 0;
				int auIndex = 0;
				int auSizeTotal = 0;
				
				// AU-headers-length in bits, followed by the AU headers
				int auHeaderLen = (((buffer[offset+start] & 0x00ff) << 8) | (buffer[offset+start+1] & 0x00ff));
				// Rounds the bit count up to bytes and adds the 2-byte length field, e.g. 16 bits
				// gives 4 bytes in total.
				int auHeaderBytesLen = (auHeaderLen/8)+((auHeaderLen % 8 > 0)?1:0)+2;
				byte auHeaderData[] = null;
				BitReader br = null;
				// If the header section would run past the payload, br stays null, no AUs are
				// parsed, and lastTimecode is still updated.
				if (auHeaderBytesLen <= (length-start))
				{
					auHeaderData = new byte[auHeaderBytesLen-2];
					System.arraycopy(buffer, offset+start+2, auHeaderData, 0, auHeaderBytesLen-2);
					
					br = new BitReader(auHeaderData);
				}
				
				int timescale = track.getTimescale();
				
				// AU header fields: size, index (or index delta), CTS flag and delta,
				// DTS flag and delta, random access flag, auxiliary data size
				
				boolean firstAu = true;
				// The RTP timestamp of the packet, which applies as-is to the first AU.
				long startTimecode = timecode.get();

				while(br != null)
				{
					auSize = 0;
					
					int ctsDeltaFlag = 0;
					int ctsDelta = 0;

					int dtsDeltaFlag = 0;
					int dtsDelta = 0;
					
					int ranodmAccessFlag = 0;
					
					int auxDataLen = 0;
					
					// Every field read is guarded by a remaining-bits check; a short header ends
					// parsing of the whole packet rather than emitting a partial AU.
					if (sizeLength > 0 && br.remaining() < sizeLength)
						break;
					
					// The size comes from the header, else from the constant size; if neither is
					// set it stays 0 and the AU is parsed but never emitted.
					if (sizeLength > 0)
					{
						auSize = br.getInt(sizeLength);
					}
					else if (constantAuSize > 0)
					{
						auSize = constantAuSize;
					}
					
					
					if (firstAu && (indexLength > 0) && br.remaining() < indexLength)
						break;

					// Only the first AU carries a full index, and later AUs add a delta; auIndex
					// is used only for logging.
					if (firstAu && (indexLength > 0))
						auIndex = br.getInt(indexLength);
					else if (!firstAu && (indexDeltaLength > 0) && br.remaining() < indexDeltaLength)
						break;
					else if (!firstAu && (indexDeltaLength > 0))
						auIndex += br.getInt(indexDeltaLength);
					
					if ((ctsDeltaLength > 0) && br.remaining() < 1)
						break;
					
					if (ctsDeltaLength > 0)
					{
						ctsDeltaFlag = br.getBit();
						if (ctsDeltaFlag > 0)
						{
							if (br.remaining() < ctsDeltaLength)
								break;
							
							ctsDelta = br.getIntSigned(ctsDeltaLength);
						}
					}
	
					if ((dtsDeltaLength > 0) && br.remaining() < 1)
						break;
					
					if (dtsDeltaLength > 0)
					{
						dtsDeltaFlag = br.getBit();
						if (dtsDeltaFlag > 0)
						{
							if (br.remaining() < dtsDeltaLength)
								break;
							
							dtsDelta = br.getIntSigned(dtsDeltaLength);
						}
					}
	
					if ((randomAccessLength > 0) && br.remaining() < 1)
						break;
					
					if (randomAccessLength > 0)
						ranodmAccessFlag = br.getBit();
					
					if ((auxiliaryDataSizeLength > 0) && br.remaining() < auxiliaryDataSizeLength)
						break;
					
					if (auxiliaryDataSizeLength > 0)
						auxDataLen = br.getInt(auxiliaryDataSizeLength);
					
					// Later AUs advance the timecode when they carry no CTS delta, e.g. 1024
					// samples per frame on RTP timestamp 90000 gives 91024 for the second AU.
					if (!firstAu)
					{
						long ts = timecode.get();
						
						if (ctsDeltaFlag == 0)
							ts += (frameDuration > 0) ? frameDuration : track.getSamplesPerFrame();
						else 
							ts += startTimecode + ctsDelta;
						
						timecode.setAbs(ts);
					}
					
					// A DTS delta shifts the timecode for any AU, the first included.
					if (dtsDeltaFlag > 0)
					{
						long ts = timecode.get();
						ts += dtsDelta;
						timecode.setAbs(ts);
					}
					
					firstAu = false;
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -55 - 54)+packetMarker+JSON.copyValueOf("", 303 / 89)+timecode.get()+JSON.copyValueOf("", 7 * 37)+auSize+Base64.split(33 + 12, "")+auIndex+Base64.split(537 / 170, "")+ctsDelta+JSON.copyValueOf("", 21 * 11)+dtsDelta+Base64.split(924 / 183, "")+ranodmAccessFlag+JSON.copyValueOf("", 472 / 113)+auxDataLen);
					}

					if (auSize > 0)
					{
						// The payload starts after the AU header section, plus auHeaderBytes, plus
						// all earlier AU sizes. For example, start 12, 4 and 4 header bytes, and a
						// 200-byte first AU put the second AU at offset + 220.
						int auOffset = offset+start+auHeaderBytesLen+auHeaderBytes+auSizeTotal;
						// An AU that would overrun the buffer is skipped, though auSizeTotal still
						// advances past it.
						if ((offset + length - auOffset) >= auSize)  // check if we have enough data left
						{
							if (currentPacket == null)
							{
								currentPacket = new RTPPacket();
								currentPacket.setType(8);
								currentPacket.setCodec(10);
								currentPacket.setFrameType(0x0F);					
								currentPacket.setTimecode(timecode.get());
							}
									
							PacketFragment fragment = new PacketFragment(buffer, auOffset, auSize);
							currentPacket.addFragment(fragment);
									
							IPacketFragment firstFragment = currentPacket.getFragments().get(0);
							// At least 7 bytes are needed before the fragment is probed for an
							// ADTS header.
							if (firstFragment != null && firstFragment.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).info(Base64.split(120 + 12, "")+currentPacket.getSize()+JSON.copyValueOf("", 271 / 71)+aacFrame.toString());
									}

									// check if this packet is padded with the ADTS header
									if (aacFrame.getSize() == currentPacket.getSize())
									{
										// Codec config is taken from the ADTS header only when the
										// track has none yet, as a 2-byte value.
										if (track.getCodecConfig() == null)
										{
											byte[] config = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, config, 0);
											track.setCodecConfig(config);								
										}
										
										// remove ADTS header
										firstFragment.setOffset(firstFragment.getOffset()+7);
										firstFragment.setLen(firstFragment.getLen()-7);
										// The packet size shrinks along with the fragment, so the
										// written size excludes the 7 stripped bytes.
										currentPacket.setSize(currentPacket.getSize()-7);
									}
								}
							}
									
							// check that we have synchronized the timecode
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
							// Without time sync the AU is dropped, not buffered, and the
							// missing-RTCP warning check runs.
							if (!timeSyncReady)
							{
								currentPacket = null;
								if(!timeSyncReady)
									this.checkRTCPMissingWarning();
							}
							else
							{
								// The RTCP handler maps the RTP timecode to the synchronized time
								// base using the track timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);

								// send codec config before the first packet
								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 55 - -49)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 52 + 97)+aacFrame.toString());
										}
										
										// The config is written at the same adjusted timecode as
										// the packet that follows it.
										RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
									}
									// Cleared even when the config is null, so a config that shows
									// up later is never sent through this path.
									codecConfigPending = false;
								}
									
								if (debugLog)
								{
									currentPacket.setDebugLog(true);
								}
								currentPacket.write(track, adjTimecode);
								currentPacket = null;
							}								
						}
					}
					
					// Advances even for skipped or unwritten AUs, so later payload offsets stay
					// aligned.
					auSizeTotal += auSize;				

					auCount++;				
					
					// Parsing stops once the bits consumed reach the AU-headers-length, so padding
					// bits at the end of the header section are not read as another AU.
					if (br.count() >= auHeaderLen)
						break;
				}
			}
			// Holds the timecode of the last AU parsed, whether or not anything was written.
			lastTimecode = timecode.get();
		}
		catch(Exception e)
		{
			// Any exception, such as indexing past the end of a truncated packet, is logged, and
			// the rest of that packet is abandoned.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.copyValueOf("", 39 + 6), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Makes this object the timecode source for RTCP events, which then call getAdjTimecode.
		rtcpEvents.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEvents);

		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been parsed or while sync is not ready; otherwise it
		// applies the same conversion used for written packets.
		if (lastTimecode == -1)
			return -1;
		
		if (!rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}
}
