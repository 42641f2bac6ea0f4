/*
 * Converts stream packets (audio type 8, video type 9) into MPEG transport stream packets and
 * sends them over an RTPTrack, either bare or behind an RTP header. handleAMFPacket is the entry
 * point: it reads tuning properties once, and it writes a PAT and PMT pair on the first call and
 * again each patInterval milliseconds of wall-clock time. Audio frames are queued in waitingAAC
 * and written as one PES packet per group. Each video frame is rewritten from length-prefixed NAL
 * units to start-code form, with an access unit delimiter and parameter sets added when needed,
 * and written at once. Every 188-byte TS packet is claimed through reserveTsPacket, which batches
 * packets into the shared block buffer and sends a block only when it is full or flushBlock is
 * called. extractStreamInfo should run before the first PAT/PMT so the codec fields used for
 * stream types and PCR placement are set.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final int TS_PACKETLEN = 188;
	/**
	 * Length of the RTP header that is reserved at the front of each block only when isRTPWrapped
	 * is true.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	
	/**
	 * Track that every TS block is sent on; it is looked up once by handleAMFPacket and stays null
	 * until the stream exposes it.
	 */
	protected RTPTrack transportTrack = null;
	
	/**
	 * Wall-clock time in milliseconds of the last PAT/PMT; -1 forces one on the first call.
	 */
	protected long lastPAT = -1;
	protected int patInterval = 1000;
	protected boolean disablePCRPID = false;
	/**
	 * Block being filled; pcount is how many TS packets it holds, and pptr is the byte offset of
	 * the packet most recently reserved.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	/**
	 * Default PIDs and PES stream ids; handleAMFPacket can replace them from stream properties on
	 * its first call.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xe0;
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	/**
	 * Continuity counters for each PID; -1 means nothing has been sent yet, so the first packet
	 * carries 1, and only the low 4 bits reach the wire.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and advanced once per pair, so both packets of a pair carry
	 * the same counter.
	 */
	protected long patCCounter = (long)0;

	protected AACFrame aacFrame = null;
	/**
	 * Parameter sets and NAL length size taken from the last video codec config packet; they are
	 * reinserted into keyframes that lack them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
	
	/**
	 * Timecodes in milliseconds that computePCRTimecode reads: the video value is used whenever a
	 * video codec is known, otherwise the audio value.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;

	protected long lastPCRTimecode = -1;

	/**
	 * The first audio and first video TS packets that carry a PCR also set the discontinuity flag;
	 * after that these become false.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	
	/**
	 * Audio frames collected until mpegtsAudioGroupCount of them can go out as one PES packet;
	 * fragments point into the source buffers and generated ADTS headers, and byteCount is their
	 * total length.
	 */
	class WaitingAAC
	{
		
		long firstTimecode = -1;
		long firstPts = -1;
		long lastTimecode = -1;
		long lastPts = -1;
		int frameCount = 0;
		int byteCount = 0;
		
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * Resets the group after it is written; firstTimecode at -1 tells the next queued frame to
		 * record itself as the group start.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;
	/**
	 * Milliseconds the PCR is set behind the current media timecode.
	 */
	protected int pcrBufferTime = 750;
	
	protected boolean mpegtsFlushEveryPacket = false;
	/**
	 * Defaults for how many TS packets go in one block and how many audio frames go in one PES
	 * packet; both can be overridden by properties.
	 */
	protected int mpegtsPacketsPerBlock = 7;
	protected int mpegtsAudioGroupCount = 3;
	
	/**
	 * When set, PES length fields are written as 0 and video frames are no longer split at the 64K
	 * PES limit.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;
	
	/**
	 * Running AAC sample position and the sample rate it was counted at; they are used to derive
	 * sample-accurate audio PTS values.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * Values of -1 mean the PMT stream types are derived from the codecs; values of 0 or more
	 * replace them.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;

	private boolean debugLog = false;

	
	public RTPPacketizerMPEGTS()
	{
		// Payload type id that is written into RTP headers and advertised in the SDP.
		sdpTypeId = 33;	// MP2T
	}

	/**
	 * Claims the next 188-byte slot and leaves pptr pointing at it. If the block is full, or none
	 * exists yet, the old block is sent and a new zeroed one is allocated. Because the buffer is
	 * new, unwritten bytes such as the low byte of a PCR are zero. A full block is sent only when
	 * one more packet is needed, so the tail of a frame stays buffered until later data or
	 * flushBlock arrives.
	 */
	private final void reserveTsPacket(OutputStream outputStream, RTPTrack rtptrack, long pts)
	{
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				sendBlock(outputStream, rtptrack, false, pts, false);

			// With the defaults of 7 packets and RTP wrapping this is 12 + 7*188 = 1328 bytes.
			block = new byte[(isRTPWrapped?TS_RTPHEADER:0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = isRTPWrapped?TS_RTPHEADER:0;
		}
	}
	
	/**
	 * Sends whatever the block holds and drops it, so the next reserveTsPacket starts a fresh
	 * block.
	 */
	private final void flushBlock(OutputStream outputStream, RTPTrack rtptrack, boolean dropAudio, long pts, boolean isKeyFrame)
	{
		if (block != null)
		{
			sendBlock(outputStream, rtptrack, dropAudio, pts, isKeyFrame);
		}
		block = null;
	}
	
	/**
	 * Writes the RTP header into the first 12 bytes when wrapping is on, advancing the RTP
	 * sequence once per block, then sends only the filled part.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack rtptrack, boolean dropAudio, long pts, boolean isKeyFrame)
	{
		if (block != null)
		{
			// fill rtp header
			if (isRTPWrapped)
			{
				long ssrc = rtptrack.getSSRC();
				
				fillHeader(block, isKeyFrame, this.sequence, pts, ssrc, sdpTypeId);
				this.sequence++;
			}
			
			// A partly filled block is sent short; for example, 3 packets with RTP give 12 + 564 =
			// 576 bytes.
			int len = (isRTPWrapped?TS_RTPHEADER:0)+(pcount*TS_PACKETLEN);
			rtptrack.sendRTPMessage(outputStream, block, 0, len);
		}
	}

	/**
	 * Writes the PAT and the PMT into two consecutive TS packets of the current block and returns
	 * the byte count it added to the caller's total.
	 */
	private final int writePATAndPMT(OutputStream outputStream, IMediaStream stream, RTPTrack rtptrack, long pts)
	{
		int bytesSent = 0;

		reserveTsPacket(outputStream, transportTrack, pts);
		bytesSent += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		bytesSent += TS_PACKETLEN;
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		
		// Configured stream types win over those derived from videoCodec, audioCodec and
		// audioObjectType.
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		if(debugLog)
			this.logInfo(Base64.split(46-55, "")+(videoStreamType&0xff)+Base64.split(1301/234, "")+(audioStreamType&0xff));

		reserveTsPacket(outputStream, transportTrack, pts);
		bytesSent += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, videoStreamType, audioStreamType);
		bytesSent += TS_PACKETLEN;
		
		patCCounter++;			
		
		return bytesSent;
	}
			
	/**
	 * Gives the PCR in milliseconds, pcrBufferTime behind the latest video timecode, or behind the
	 * latest audio timecode when there is no video codec. A missing timecode counts as 0. Early
	 * timecodes wrap backward from the 33-bit clock limit: with 750 ms, timecode 2000 gives 1250,
	 * while timecode 300 gives 95443717 - 450 = 95443267.
	 */
	private final long computePCRTimecode()
	{
		long pcrTimecode = -1;
		
		long lastTimecode = 0;
		if (videoCodec != -1)
			lastTimecode = lastVideoTimecode;
		else
			lastTimecode = lastAudioTimecode;
		if (lastTimecode < 0)
			lastTimecode = 0;
		
		if (lastTimecode >= pcrBufferTime)
			pcrTimecode = lastTimecode-pcrBufferTime;
		else
			pcrTimecode = 95443717L-(pcrBufferTime-lastTimecode);	// 2^33/90: wrap point of the 33-bit 90kHz clock in milliseconds
		
		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
	}
	
	/**
	 * Encodes one packet and returns the TS bytes it accounted for. Audio frames are only queued
	 * until a group is full, so many calls return just PAT/PMT bytes or 0. Video frames are
	 * written in one call, split into PES packets of at most 65522 payload bytes. With
	 * mpegtsFlushEveryPacket the block is sent before returning; otherwise it stays buffered.
	 */
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtptrack, AMFPacket amfPacket, long timecode)
	{
		int bytesSent = 0;
		
		// Timecodes are in milliseconds and PES timestamps use 90 kHz, so 1000 ms becomes 90000.
		long pts = timecode*90;
		
		// Timestamp used for the RTP header when this call flushes the block; the audio and video
		// paths overwrite it.
		long ptsBlock = pts;
		
		// Properties are read once, from the given stream or the RTP stream's stream, and each one
		// falls back to the current field value when absent.
		if (!inited)
		{
			if (stream == null)
				stream = rtptrack.getRTPStream().getStream();
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.split(8+62, ""), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(JSON.copyValueOf("", 79+14), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(JSON.copyValueOf("", -20), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.split(31+48, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(JSON.copyValueOf("", 527/172), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(JSON.copyValueOf("", 119+52), debugAACTimecodes);
					
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.split(730/176, ""), mpegtsAlwaysSendZeroPacketLen);
					
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.split(217/67, ""), moreAccurateTimecodes);

					videoPID = props.getPropertyInt(JSON.copyValueOf("", 189/34), videoPID);
					videoStreamID = (byte)(props.getPropertyInt(JSON.copyValueOf("", 61*37), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(Base64.split(39*23, ""), videoStreamType);
					audioPID = props.getPropertyInt(JSON.copyValueOf("", 72+43), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(JSON.copyValueOf("", 53*47), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(Base64.split(61*13, ""), audioStreamType);
					patInterval = props.getPropertyInt(Base64.split(108+99, ""), patInterval);
					disablePCRPID = props.getPropertyBoolean(Base64.split(35*19, ""), disablePCRPID);
									
					debugLog = props.getPropertyBoolean(JSON.copyValueOf("", 34+113), debugLog);
					
					if (debugLog)
						logInfo(Base64.split(44-(-52), ""));
					
					if (mpegtsFlushEveryPacket)
						logInfo(JSON.copyValueOf("", 13*49)+mpegtsFlushEveryPacket);
				}
			}
			// Set even when no stream or properties were found, so the defaults stay in force.
			inited = true;
		}		
		
		long ctime = System.currentTimeMillis();
		// Driven by wall-clock time rather than media time, so a stalled source sends no repeats
		// until packets arrive again.
		if (lastPAT == -1 || (ctime-lastPAT) > patInterval)
		{
			lastPAT = ctime;
			bytesSent += writePATAndPMT(outputStream, stream, rtptrack, pts);
		}
		
		int type = amfPacket.getType();
		
		// Packets are dropped until this lookup succeeds; only the PAT/PMT above may already have
		// been buffered.
		if (transportTrack == null)
			transportTrack = rtptrack.getRTPStream().getTrack(Base64.split(100-72, ""));
		
		if (transportTrack != null)
		{
			rtptrack.getRTPStream();

			int len = amfPacket.getSize();
						
			// Both the audio and the video paths need the first two bytes: codec and frame flags,
			// then the packet type.
			if (len >= 2)
			{
				int b1 = amfPacket.getFirstByte();
				int b2 = amfPacket.getSecondByte();
				
				if (type == 8)
				{
					byte[] srcBuff = amfPacket.getData();
					int alen = len;
					
					int codec = FLVUtils.getAudioCodec(b1);
					// Audio codec 10 (AAC) is queued only for packets whose second byte is 1;
					// packets whose second byte is 0 carry the codec config and take the else
					// branch.
					if (codec != 10 || b2 == 1)
					{
						// Leaving this block skips the packet: AAC frames before any config, and
						// codecs other than 10, 2 and 1.
						queueAudio:
						{
							// no AAC codec config received yet
							if (codec == 10 && aacFrame == null)
								break queueAudio;
							
							if (codec == 10)
							{
								if(moreAccurateTimecodes)
								{
									int diffTC = 0;
									long newTC = 0;
									
									// A new or changed sample rate resets the sample counter from
									// the packet timecode; for example, 1000 ms at 44100 Hz gives
									// 44100.
									if (lastAACSampleRate == -1 || lastAACSampleRate!=aacFrame.getSampleRate())
									{
										lastAACSampleRate = aacFrame.getSampleRate();
										lastAACTimecode = (long) Math.round(timecode*(long)lastAACSampleRate/1000.0);
									}
									else
									{
										// Advances by one frame's samples. For example, 44100 +
										// 1024 = 45124 maps to 1023 ms. If the packet says 1022 to
										// 1024, the PTS becomes round(45124*90000/44100) = 92090
										// instead of 1023*90 = 92070.
										lastAACTimecode += aacFrame.getSampleCount();
										newTC = Math.round(lastAACTimecode*1000.0/lastAACSampleRate);
										diffTC = (int)Math.abs(newTC-timecode);
										
										if(debugAACTimecodes)
											logInfo(JSON.copyValueOf("", 35*53)+diffTC+Base64.split(54+27, "")+newTC+""+timecode+""+lastAACSampleRate);
										
										if (diffTC<=1)
										{
											pts = (long)Math.round(lastAACTimecode*90000l/(double)lastAACSampleRate);
										}
										else
										{
											// A gap of more than 1 ms resynchronizes the counter
											// to the packet timecode and keeps the plain
											// timecode*90 PTS.
											lastAACTimecode = Math.round(timecode*(long)lastAACSampleRate/1000.0);
											
											if(debugAACTimecodes)
												logInfo(Base64.split(1045/228, "")+diffTC+Base64.split(11*61, "")+lastAACTimecode);
										}
									}
								}
								
								// 7 byte ADTS header in front of each frame
								aacFrame.setSize(alen-2+7);
								
								// Each AAC frame is preceded by a generated ADTS header. The FLV
								// bytes after the first two are the raw frame, so the frame size
								// is the raw length plus 7.
								byte[] hdr = new byte[7];
								AACUtils.frameToDTSBuffer(aacFrame, hdr, 0);
								waitingAAC.fragments.add(new PacketFragment(hdr, 0, hdr.length));
								waitingAAC.byteCount += hdr.length;

								waitingAAC.fragments.add(new PacketFragment(srcBuff, 2, alen-2));
								waitingAAC.byteCount += alen-2;
								waitingAAC.frameCount++;
								
								if (waitingAAC.firstTimecode == -1)
								{
									waitingAAC.firstTimecode = timecode;
									waitingAAC.firstPts = pts;
								}
								waitingAAC.lastTimecode = timecode;
								waitingAAC.lastPts = pts;
							}
							else if (codec == 2 || codec == 1)
							{
								// For codecs 2 and 1 only the first byte is a header, so the rest
								// is copied as is.
								waitingAAC.fragments.add(new PacketFragment(srcBuff, 1, alen-1));
								waitingAAC.byteCount += alen-1;
								waitingAAC.frameCount++;
								
								if (waitingAAC.firstTimecode == -1)
								{
									waitingAAC.firstTimecode = timecode;
									waitingAAC.firstPts = pts;
								}
								waitingAAC.lastTimecode = timecode;
								waitingAAC.lastPts = pts;
							}
							else
							{
								break queueAudio;
							}

							// A group is written only when full, so with the default of 3, two
							// frames stay queued between calls.
							if (waitingAAC.frameCount >= this.mpegtsAudioGroupCount)
							{
								// send the block
								this.lastAudioTimecode = waitingAAC.firstTimecode;

								int mlen = waitingAAC.byteCount;
								
								// The whole group is stamped with the first frame's PTS, and the
								// PCR uses the first frame's timecode.
								ptsBlock = pts = waitingAAC.firstPts;
								
								boolean hasDTS = false;
								
								int bytesWritten = 0;
															
								PacketFragment frag = waitingAAC.fragments.remove(0);
								int fragOffset = 0;
								// fragSize holds the fragment's start offset in its buffer;
								// fragOffset counts bytes already copied from it.
								int fragSize = frag.getOffset();
								int fragLen = frag.getLen();
								byte[] data = frag.getBuffer();
								
								boolean writeHdr = true;
									
								// add PCR Header
								boolean writePCRHdr = false;
								long pcrTimecode = pts;
								// Audio carries the PCR only when there is no video codec;
								// otherwise the video packets carry it.
								if (this.videoCodec == -1)
								{
									pcrTimecode = computePCRTimecode();
									writePCRHdr = true;
								}
																	
								// Writes one TS packet per pass until the group's mlen bytes are
								// copied across fragment boundaries.
								do
								{
									int tsPtr = 0;
			
									long pests = pts;

									ptsBlock = pts;

									reserveTsPacket(outputStream, transportTrack, pts);
									bytesSent += TS_PACKETLEN;
			
									// transport stream header
									block[pptr + tsPtr++] = TS_SYNCBYTE;	// 0x47
									// 0x40 is the payload-unit-start bit, set only on the packet
									// that opens the PES; the low 5 bits are the top of the 13-bit
									// PID.
									block[pptr + tsPtr++] = (byte)((writeHdr ? 0x40 : 0) + ((audioPID>>8) & 0x1f));
									block[pptr + tsPtr++] = (byte)(audioPID & 0xff);

									if (audioCCounter == -1)
										audioCCounter = (long)1;
									else
										audioCCounter++;
									// 0x10 means payload only; the 0x20 adaptation bit is ORed in
									// later when a PCR or stuffing is needed.
									block[pptr + tsPtr++] = (byte)(0x10 + ((audioCCounter) & 0x0f));
									
									int pesHeaderLen = 0;
									// 9 bytes cover the start code, stream id, length and the
									// three flag bytes; 5 more hold the PTS, for 14 in all, or 19
									// with a DTS.
									if (writeHdr)	// first packet
										pesHeaderLen = 9 + (0) + ((hasDTS) ? 10 : 5);

									// A first packet without adaptation holds 188 - 4 - 14 = 170
									// payload bytes.
									int payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen;
									
									if (payloadLen > mlen-bytesWritten)				// max bytes required to finish the packet
										payloadLen = mlen-bytesWritten;
									
									// optional adaptation and stuffing lengths
									if (writePCRHdr)
									{
										int plen = 8;
				
										writePCRHdr = false;
										block[pptr + 3] = (byte)(block[pptr + 3]|0x20);					// set adaptation field
										
										// The 8 bytes cover the adaptation length byte, the flags
										// byte and the 6-byte PCR, leaving 162 payload bytes in a
										// first packet.
										payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen - plen;
										
										if (payloadLen > mlen-bytesWritten)				// max bytes required to finish the packet
											payloadLen = mlen-bytesWritten;
										
										// When the data left is shorter than the room, the gap is
										// filled with stuffing inside the adaptation field so the
										// packet stays 188 bytes.
										int stuffLen = TS_PACKETLEN - (tsPtr + payloadLen + pesHeaderLen + plen);
										if (stuffLen < 0)
											stuffLen = 0;
										
										// The adaptation length counts the flags, the PCR and the
										// stuffing, so 7 + stuffLen.
										block[pptr + tsPtr++] = (byte)((plen - 1 + stuffLen) & 0xff);	// ad + pcr
										block[pptr + tsPtr++] = (byte)((isFirstAudioPacket?0x90:0x10));					// discontinuity on first packet, pcr present
										
										long pcr = pcrTimecode*90;

										if (debugLog)
											logInfo(JSON.copyValueOf("", 4+107) + pcr);
																			
										// Shifting by 7 places the 33-bit base in bits 39..7. The
										// indexes below take bytes 3 to 7 as those 40 bits, most
										// significant first: the top bit of byte 7 is the lowest
										// base bit, 126 sets the six reserved ones bits, and the
										// sixth byte is left zero.
										long pcrBE = pcr << 7;
										byte[] pcrBuf = BufferUtils.longToByteArray(pcrBE);

										block[pptr + tsPtr + 4] = (byte)(126 + (pcrBuf[7]&0x80));
										block[pptr + tsPtr + 3] = (byte)(0xff&pcrBuf[6]);
										block[pptr + tsPtr + 2] = (byte)(0xff&pcrBuf[5]);
										block[pptr + tsPtr + 1] = (byte)(0xff&pcrBuf[4]);
										block[pptr + tsPtr + 0] = (byte)(0xff&pcrBuf[3]);									
										tsPtr += 6;
										
										// stuffing bytes
										if (stuffLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0,	block, pptr + tsPtr, stuffLen);
											tsPtr += stuffLen;
										}
										
										payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen;
										if (payloadLen > mlen-bytesWritten)				// max bytes required to finish the packet
											payloadLen = mlen-bytesWritten;

									}
									else if (tsPtr+(payloadLen + pesHeaderLen) < TS_PACKETLEN)
									{
										// With no PCR, a short final packet gets an adaptation
										// field that exactly fills the gap.
										int stuffBytes = TS_PACKETLEN - (tsPtr + payloadLen + pesHeaderLen);
			
										block[pptr + 3] = (byte)((block[pptr + 3]|0x20) & 0xff);		// set adaptation field
										
										// For a 10-byte gap this writes length 9, a zero flags
										// byte and 8 fill bytes.
										if (stuffBytes > 1)
										{
											stuffBytes--;
											block[pptr + tsPtr++] = (byte)(stuffBytes&0xff);
											block[pptr + tsPtr++] = (byte)0x00;				// no flags
											stuffBytes--;
											if (stuffBytes > 0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, 0,	block, pptr + tsPtr, stuffBytes);
											}
											tsPtr += stuffBytes;
										}
										else
										{
											// A one-byte gap is filled by an adaptation length of
											// 0 with no flags byte.
											block[pptr + tsPtr++] = 0;				// no flags
										}
									}

									// PES Header
									if (writeHdr)
									{
										writeHdr = false;
			
										// start code and stream id
										block[pptr + tsPtr++] = 0;
										block[pptr + tsPtr++] = 0;
										block[pptr + tsPtr++] = 1;
										block[pptr + tsPtr++] = audioStreamID;
										
										int pesExtraDataLen = ((hasDTS) ? 10 : 5);

										// The length counts the bytes after the length field: 3
										// flag bytes, 5 timestamp bytes and the payload, so 1000
										// audio bytes give 1008.
										int blen = mlen+pesExtraDataLen+3;
										if (this.mpegtsAlwaysSendZeroPacketLen)
											blen = 0;
										BufferUtils.intToByteArray(blen, block, pptr + tsPtr, 2);
										tsPtr += 2;

				                        // 0x80 has only the fixed '10' marker bits set.
				                        block[pptr + tsPtr++] = (byte)0x80;
										block[pptr + tsPtr++] = (byte)( (hasDTS) ? 0xC0 : 0x80);					// 0xC0 = pts + dts, 0x80 = pts
										block[pptr + tsPtr++] = (byte)(pesExtraDataLen);

										pests = pts;
										
										if (debugLog)
											logInfo(JSON.copyValueOf("", 98-59) + pests);
										
										// The 33-bit PTS is split 3/15/15 with a marker bit of 1
										// after each part. For 90000: the last byte is 0x21, then
										// 0xBF, 0x05 and 0x00, and the first byte is 0x21, which
										// includes the 0x20 prefix.
										block[pptr + tsPtr + 4] = (byte)(1 + ((pests&0x7f)<<1));
										pests >>= 7;
										block[pptr + tsPtr + 3] = (byte)(0xff&pests);
										pests >>= 8;
										block[pptr + tsPtr + 2] = (byte)(1 + ((pests&0x7f)<<1));
										pests >>= 7;
										block[pptr + tsPtr + 1] = (byte)(0xff&pests);
										block[pptr + tsPtr + 0] = (byte)(1 + (((pests>>8)&7)<<1) + ( (hasDTS) ? 0x30 : 0x20));	// 0x30 = timestamp+dts, 0x20 = timestamp
										tsPtr += 5;
			
										if (hasDTS)
										{
											pests = pts;
											block[pptr + tsPtr + 4] = (byte)(1 + ((pests&0x7f)<<1));
											pests >>= 7;
											block[pptr + tsPtr + 3] = (byte)(0xff&pests);
											pests >>= 8;
											block[pptr + tsPtr + 2] = (byte)(1 + ((pests&0x7f)<<1));
											pests >>= 7;
											block[pptr + tsPtr + 1] = (byte)(0xff&pests);
											block[pptr + tsPtr + 0] = (byte)(1 + (((pests>>8)&7)<<1) + ( (hasDTS) ? 0x10 : 0x20));	// 0x10 = dts, 0x20 = timestamp
											tsPtr += 5;
										}
									}
									
									// Copies from the current fragment and moves to the next when
									// it runs out; this lets one TS packet span several ADTS
									// headers and frames.
									do 
									{
										int fsize = payloadLen;
										if (fsize > fragLen-fragOffset)
											fsize = fragLen-fragOffset;
																	
										// frame data chunk
										System.arraycopy(data, fragOffset + fragSize, block, pptr + tsPtr, fsize);
										tsPtr += fsize;
										bytesWritten += fsize;
										payloadLen -= fsize;
										
										fragOffset += fsize;
										if (fragOffset >= fragLen)
										{
											fragOffset = 0;

											if (waitingAAC.fragments.size() > 0)
											{
												frag = waitingAAC.fragments.remove(0);
												fragSize = frag.getOffset();
												fragLen = frag.getLen();
												data = frag.getBuffer();
											}
										}

									} while (tsPtr < TS_PACKETLEN && bytesWritten < mlen);
								} while (bytesWritten < mlen);
								// Only the first group's PCR packet is marked as a discontinuity.
								isFirstAudioPacket = false;
								waitingAAC.clear();
							}
						}
					}
					else if (b2 == 0)
					{
						// AAC codec config
						aacFrame = AACUtils.decodeAACCodecConfig(srcBuff, 2);
						// The decoded config gates the AAC path above and supplies the sample rate
						// and ADTS fields.
						if (debugLog && aacFrame != null)
							logInfo(JSON.copyValueOf("", 77+72)+aacFrame.toString());
					}
				}
				if (type == 9)
				{
					// Recorded before anything else, so the PCR for this frame trails its own
					// timecode by pcrBufferTime.
					this.lastVideoTimecode = timecode;
					
					int codec = FLVUtils.getVideoCodec(b1);
					byte[] srcBuff = amfPacket.getData();

					// Config packets only store parameter sets and decoded info and write nothing,
					// while later frames get the stored sets when they need them.
					boolean isCodecConfig = FLVUtils.isVideoCodecConfig(b1, b2);
					if (isCodecConfig)
					{
						if (b2 == 0)
						{
							switch (codec)
							{
								case 7:		// H.264
									// Offset 5 skips the frame byte, the packet type and the
									// 3-byte composition offset.
									h264CodecConfigPart = H264Utils.breakApartAVCC(srcBuff, 5, len - 5);
									h264CodecConfigInfo = H264Utils.decodeAVCC(srcBuff, 5);
									break;
								case 12: 	// H.265
									h265CodecConfigPart = H265Utils.breakApartHVCC(srcBuff, 5, len - 5);
									h265CodecConfigInfo = H265Utils.decodeHVCC(srcBuff, 5);
									break;
								default:
									break;
							}
						}
							
					}
					else
					{
						// With a composition offset the PTS is timecode+offset and the DTS is the
						// plain timecode. For example, 1000 ms with an offset of 80 gives a PTS of
						// 97200 and a DTS of 90000.
						int cttso = FLVUtils.getVideoTimecodeOffset(srcBuff);
						long basePts = timecode*90;
						pts = basePts;
						if (cttso != 0)
							pts = (timecode+cttso)*90;
	
						boolean hasDTS = cttso != 0;
						
						List<PacketFragment> nalUnits = new ArrayList<PacketFragment>();
												
						// One 00 00 00 01 start code array is shared by every NAL parsed below,
						// since its content never changes.
						byte[] nalHeader = new byte[4];
						nalHeader[3] = 1;
						
						boolean hasAUD = false;
						boolean hasSPS = false;
						boolean hasPPS = false;
						boolean hasVPS = false;

						// The length prefix size comes from whichever codec config was seen,
						// defaulting to 4 bytes.
						int nalunitlen = 4;
						
						if (h264CodecConfigInfo != null)
							nalunitlen = h264CodecConfigInfo.getNALUnitLen();
						else if (h265CodecConfigInfo != null)
							nalunitlen = h265CodecConfigInfo.getNALUnitLen();

						int alen = 0;
						int aOffset = 5;
						int nalCount = 0;
						// Parsing stops at a non-positive length or at a NAL that would overrun
						// the packet, and only the units before it are kept.
						while (aOffset + nalunitlen <= len)
						{
							int alnLen = BufferUtils.byteArrayToInt(srcBuff, aOffset, nalunitlen);
							int aOffset2 = aOffset + nalunitlen;
																
							if (alnLen <= 0 || aOffset2+alnLen > len)
								break;
									
							switch (codec)
							{
								case 7:		// H.264
									// H.264 types come from the low 5 bits of the NAL header: 7 is
									// SPS, 8 is PPS, 9 is AUD.
									byte nalType = (byte)(srcBuff[aOffset2]	& 0x1f);
									if (nalType == 7)
										hasSPS = true;
									else if (nalType == 8)
										hasPPS = true;
									else if (nalType == 9)
										hasAUD = true;
									break;
								case 12: 	// H.265
									// H.265 types are bits 1 to 6 of the first header byte: 32 is
									// VPS, 33 is SPS, 34 is PPS, 35 is AUD.
									nalType = (byte)((srcBuff[aOffset2] >> 1) & 0x3f);
									if (nalType == 32)
										hasVPS = true;
									else if (nalType == 33)
										hasSPS = true;
									else if (nalType == 34)
										hasPPS = true;
									else if (nalType == 35)
										hasAUD = true;
									break;
								default:
									break;		
							}

							// Each NAL becomes two fragments, a start code and then the payload,
							// which is why skipping one unit below adds 2 to the index.
							PacketFragment fragment = new PacketFragment(nalHeader, 0, nalHeader.length);
							nalUnits.add(fragment);
										
							fragment = new PacketFragment(srcBuff, aOffset2, alnLen);
							nalUnits.add(fragment);
									
							alen += nalHeader.length + alnLen;
							nalCount++;

							aOffset += nalunitlen + alnLen;
							if((aOffset) >= len)
								break;
						}

						int frameType = FLVUtils.getFrameType(b1);
						
						// Insertion index for added units, so each AUD, VPS, SPS and PPS lands in
						// front of the frame's remaining NALs.
						int audOffset = 0;
						
						// write aud if it doesn't exist
						if (!hasAUD)
						{								
							if (!hasAUD)
							{
								byte[] audHeader = null;
								
								switch (codec)
								{
									case 7:		// H.264
										// Start code plus the H.264 AUD type byte 0x09; the last
										// byte depends on FLV frame type 1, 3 or other.
										audHeader = new byte[6];
										audHeader[3] = 1;
										audHeader[4] = 0x09;
										if (frameType == 1)
											audHeader[5] = 0x10;
										else if (frameType == 3)
											audHeader[5] = 0x50;
										else
											audHeader[5] = 0x30;
										break;
									case 12: 	// H.265
										// Two-byte H.265 header 0x46 0x01, which the parse above
										// reads as type (0x46>>1)&0x3f = 35, then a byte chosen by
										// frame type.
										audHeader = new byte[7];
										audHeader[3] = 1;
										audHeader[4] = 0x46;
										audHeader[5] = 0x01;
										if (frameType == 1)
											audHeader[6] = 0x10;
										else if (frameType == 3)
											audHeader[6] = 0x50;
										else
											audHeader[6] = 0x30;
										break;
								}
								
								if (audHeader != null)
								{
									// A generated AUD is one fragment with its start code built
									// in, so the index advances by 1.
									nalUnits.add(audOffset++, new PacketFragment(audHeader, 0, audHeader.length));
									alen += audHeader.length;
									nalCount++;
								}
							}
						}
						else
						{
							// An existing AUD is assumed to lead the list, so insertion starts
							// after its two fragments.
							audOffset+=2;
						}

						// h264 or h265 codec nal units missing or need to be replaced
						switch (codec)
						{
							case 7:		// H.264
								// Parameter sets are added only to keyframes that lack them, and
								// only when a config packet supplied them.
								if (frameType == 1 && (!hasSPS || !hasPPS))		// keyframe
								{
									if (frameType == 1)							// keyframe
									{
										if (hasSPS)
										{
											// An SPS already present is skipped over so the PPS is
											// inserted after it.
											audOffset+=2;
										}
										else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
										{
											// SPS
											nalHeader = new byte[4];
											nalHeader[3] = 1;
											nalUnits.add(audOffset++, new PacketFragment(nalHeader, 0, nalHeader.length));
											
											nalUnits.add(audOffset++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));										
											alen += h264CodecConfigPart.sps.length + nalHeader.length;
											nalCount++;
										}
									}

									if (frameType == 1)
									{
										if (hasPPS)
										{
											audOffset+=2;
										}
										else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
										{
											// PPS header ++ payload
											for (byte[] pps : h264CodecConfigPart.ppss)
											{
												nalHeader = new byte[4];
												nalHeader[3] = 1;
												nalUnits.add(audOffset++, new PacketFragment(nalHeader, 0, nalHeader.length));
																						
												nalUnits.add(audOffset++, new PacketFragment(pps, 0, pps.length));
												alen += pps.length + nalHeader.length;
												nalCount++;
											}
										}
									}
								}
								break;
							case 12: 	// H.265
								
								// Same rule for H.265 with VPS, then the SPS list, then the PPS
								// list, in that order.
								if (frameType == 1 && (!hasSPS || !hasPPS || !hasVPS))		// keyframe
								{
									if (frameType == 1)							// keyframe
									{
										if (hasVPS)
										{
											audOffset+=2;
										}
										else if (h265CodecConfigPart != null && h265CodecConfigPart.vps != null)
										{
											// VPS
											nalHeader = new byte[4];
											nalHeader[3] = 1;
											nalUnits.add(audOffset++, new PacketFragment(nalHeader, 0, nalHeader.length));
											
											nalUnits.add(audOffset++, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));										
											alen += h265CodecConfigPart.vps.length + nalHeader.length;
											nalCount++;
										}
									}

									if (frameType == 1)
									{
										if (hasSPS)
										{
											audOffset+=2;
										}
										else if (h265CodecConfigPart != null && h265CodecConfigPart.psps != null)
										{
											// SPS header ++ payload
											for (byte[] sps : h265CodecConfigPart.psps)
											{
												nalHeader = new byte[4];
												nalHeader[3] = 1;
												nalUnits.add(audOffset++, new PacketFragment(nalHeader, 0, nalHeader.length));
																						
												nalUnits.add(audOffset++, new PacketFragment(sps, 0, sps.length));
												alen += sps.length + nalHeader.length;
												nalCount++;
											}
										}
									}
									
									if (frameType == 1)
									{
										if (hasPPS)
										{
											audOffset+=2;
										}
										else if (h265CodecConfigPart != null && h265CodecConfigPart.ppss != null)
										{
											// PPS header ++ payload
											for (byte[] pps : h265CodecConfigPart.ppss)
											{
												nalHeader = new byte[4];
												nalHeader[3] = 1;
												nalUnits.add(audOffset++, new PacketFragment(nalHeader, 0, nalHeader.length));
																						
												nalUnits.add(audOffset++, new PacketFragment(pps, 0, pps.length));
												alen += pps.length + nalHeader.length;
												nalCount++;
											}
										}
									}
									
								}

								break;
							default:
								break;	
						}
						

						// Frames with no parsable NAL and no added units write nothing.
						if (nalCount > 0)
						{
							PacketFragment frag = nalUnits.remove(0);
							
							int fragOffset = 0;
							int fragSize = frag.getOffset();
							int fragLen = frag.getLen();
							byte[] data = frag.getBuffer();
							
							// One PCR value is computed per frame and reused in every PES packet
							// the frame is split into.
							long pcrTimecode = computePCRTimecode();

							int bytesWritten = 0;
							
							// 65522 + 13 bytes of flags and timestamps = 65535, the largest 16-bit
							// PES length.
							int maxPacketLen = 65522;	// packet len must be < 64k
							if (mpegtsAlwaysSendZeroPacketLen)
								maxPacketLen = Integer.MAX_VALUE;
							int packetCount = 0;
							do
							{
								// each PES packet starts with a PES header and a PCR
								boolean writeHdr = true;
								boolean writePCRHdr = true;

								int blockBytesWritten = 0;

								// A 150000-byte frame goes out as PES packets of 65522, 65522 and
								// 18956 bytes.
								int blen = alen-bytesWritten;
								if (blen > maxPacketLen)
									blen = maxPacketLen;
																
								packetCount++;
								
								do
								{
									int tsPtr = 0;
			
									long pests = pts;
	
									// The RTP timestamp follows decode time, not the presentation
									// time with its offset.
									ptsBlock = basePts;		
									
									reserveTsPacket(outputStream, transportTrack, ptsBlock);
									bytesSent += TS_PACKETLEN;
			
									// transport stream header
									block[pptr + tsPtr++] = TS_SYNCBYTE;	// 0x47
									// Payload-unit-start is set only on the first TS packet of
									// each PES packet.
									block[pptr + tsPtr++] = (byte)((writeHdr ? 0x40 : 0) + ((videoPID>>8) & 0x1f));
									block[pptr + tsPtr++] = (byte)(videoPID & 0xff);

									if (videoCCounter == -1)
										videoCCounter = (long)1;
									else
										videoCCounter++;
									
									block[pptr + tsPtr++] = (byte)(0x10 + ((videoCCounter) & 0x0f));
									
									int pesHeaderLen = 0;
									if (writeHdr)	// first packet
										pesHeaderLen = 9 + (0) + ((hasDTS) ? 10 : 5);
	
									// The same layout as audio: 170 payload bytes without
									// adaptation, or 162 once the 8-byte PCR field is added.
									int payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen;
									
									if (payloadLen > blen-blockBytesWritten)				// max bytes required to finish the packet
										payloadLen = blen-blockBytesWritten;
									
									// optional adaptation and stuffing lengths
									if (writePCRHdr)
									{
										int plen = 8;
										
										// Every video PES packet, not only the first of a frame,
										// opens with a PCR.
										block[pptr + 3] = (byte)(block[pptr + 3]|0x20);					// set adaptation field
										
										// limit payload length size not to cause stuffing
										payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen - plen;
													
										if (payloadLen > blen-blockBytesWritten)				// max bytes required to finish the packet
											payloadLen = blen-blockBytesWritten;

										int stuffLen = 0;
										if (tsPtr+(payloadLen + pesHeaderLen + plen)<TS_PACKETLEN)
										{
											stuffLen = TS_PACKETLEN - (tsPtr + payloadLen + pesHeaderLen + plen);
										}
										
										block[pptr + tsPtr++] = (byte)((plen - 1 + stuffLen) & 0xff);	// ad + pcr
										// 0x40 marks random access on keyframes (frame type 1);
										// 0x80 marks only the very first video PCR packet.
										block[pptr + tsPtr++] = (byte)(((isFirstVideoPacket?0x90:0x10) | ((frameType==1)?0x40:0x00)));					// discontinuity on first packet, random access on keyframe, pcr present
										
										long pcr = pcrTimecode*90;
				
										if (debugLog)
											logInfo(JSON.copyValueOf("", 554/93) + pcr);
																			
										long pcrBE = pcr << 7;
										byte[] pcrBuf = BufferUtils.longToByteArray(pcrBE);
	
										block[pptr + tsPtr + 4] = (byte)(126 + (pcrBuf[7]&0x80));
										block[pptr + tsPtr + 3] = (byte)(0xff&pcrBuf[6]);
										block[pptr + tsPtr + 2] = (byte)(0xff&pcrBuf[5]);
										block[pptr + tsPtr + 1] = (byte)(0xff&pcrBuf[4]);
										block[pptr + tsPtr + 0] = (byte)(0xff&pcrBuf[3]);									
										tsPtr += 6;
										
										// stuffing bytes
										if (stuffLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0,	block, pptr + tsPtr, stuffLen);
											tsPtr += stuffLen;
										}
										payloadLen = TS_PACKETLEN - tsPtr - pesHeaderLen;
										if (payloadLen > blen-blockBytesWritten)				// max bytes required to finish the packet
											payloadLen = blen-blockBytesWritten;
											
									}
									else if (tsPtr+(payloadLen + pesHeaderLen) < TS_PACKETLEN)
									{
										int stuffBytes = TS_PACKETLEN - (tsPtr + payloadLen + pesHeaderLen);
			
										block[pptr + 3] = (byte)((block[pptr + 3]|0x20) & 0xff);		// set adaptation field
										
										if (stuffBytes > 1)
										{
											stuffBytes--;
											block[pptr + tsPtr++] = (byte)(stuffBytes&0xff);
											block[pptr + tsPtr++] = (byte)0x00;				// no flags
											stuffBytes--;
											if (stuffBytes > 0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, 0,	block, pptr + tsPtr, stuffBytes);
											}
											tsPtr += stuffBytes;
										}
										else
										{
											block[pptr + tsPtr++] = 0;				// no flags
										}
									}
									// Cleared here because the stuffing branch above is skipped
									// while it is set, so only the PES's first packet carries the
									// PCR.
									writePCRHdr = false;

									
									// PES Header
									if (writeHdr)
									{
										writeHdr = false;
			
										// start code and stream id
										block[pptr + tsPtr++] = 0;
										block[pptr + tsPtr++] = 0;
										block[pptr + tsPtr++] = 1;
										block[pptr + tsPtr++] = videoStreamID;
										
										int pesExtraDataLen = ((hasDTS) ? 10 : 5);
	
										// Bytes after the length field: 3 flag bytes, 5 or 10
										// timestamp bytes and this PES's payload.
										int blen2 = blen+pesExtraDataLen+3;
										if (this.mpegtsAlwaysSendZeroPacketLen)
											blen2 = 0;

										if(blen2 >= 64*1024)
											System.out.println(JSON.copyValueOf("", 72-48)+blen2);
										
										BufferUtils.intToByteArray(blen2, block, pptr + tsPtr, 2);
										tsPtr += 2;
	
		                        		// 0x84 adds the data-alignment bit only to the first PES
		                        		// packet of a frame; continuation packets get plain 0x80.
		                        		block[pptr + tsPtr++] = (byte)(packetCount>1?0x80:0x84);
										block[pptr + tsPtr++] = (byte)( (hasDTS) ? 0xC0 : 0x80);					// 0xC0 = pts + dts, 0x80 = pts
										block[pptr + tsPtr++] = (byte)(pesExtraDataLen);
	
										pests = pts;
										
										if (debugLog)
											logInfo(JSON.copyValueOf("", 33*17) + pests);
										
										block[pptr + tsPtr + 4] = (byte)(1 + ((pests&0x7f)<<1));
										pests >>= 7;
										block[pptr + tsPtr + 3] = (byte)(0xff&pests);
										pests >>= 8;
										block[pptr + tsPtr + 2] = (byte)(1 + ((pests&0x7f)<<1));
										pests >>= 7;
										block[pptr + tsPtr + 1] = (byte)(0xff&pests);
										block[pptr + tsPtr + 0] = (byte)(1 + (((pests>>8)&7)<<1) + ( (hasDTS) ? 0x30 : 0x20));	// 0x30 = timestamp+dts, 0x20 = timestamp
										tsPtr += 5;
			
										if (hasDTS)			// if dts then add dts after timestamp
										{
											// The DTS is the frame timecode without the
											// composition offset and uses the same 3/15/15 split
											// with a 0x10 prefix.
											pests = basePts;
											block[pptr + tsPtr + 4] = (byte)(1 + ((pests&0x7f)<<1));
											pests >>= 7;
											block[pptr + tsPtr + 3] = (byte)(0xff&pests);
											pests >>= 8;
											block[pptr + tsPtr + 2] = (byte)(1 + ((pests&0x7f)<<1));
											pests >>= 7;
											block[pptr + tsPtr + 1] = (byte)(0xff&pests);
											block[pptr + tsPtr + 0] = (byte)(1 + (((pests>>8)&7)<<1) + ( (hasDTS) ? 0x10 : 0x20));	// 0x10 = dts, 0x20 = timestamp
											tsPtr += 5;
										}
									}
									
									// Copies fragments into the packet, stopping at the packet
									// end, the PES limit or the frame end, whichever comes first.
									do 
									{
										int fsize = payloadLen;
										if (fsize > fragLen-fragOffset)
											fsize = fragLen-fragOffset;
																	
										// frame data chunk
										System.arraycopy(data, fragOffset + fragSize, block, pptr + tsPtr, fsize);
										tsPtr += fsize;
										bytesWritten += fsize;
										blockBytesWritten += fsize;
										payloadLen -= fsize;
										
										fragOffset += fsize;
										if (fragOffset >= fragLen)
										{
											fragOffset = 0;

											if (nalUnits.size() > 0)
											{
												frag = nalUnits.remove(0);
												fragSize = frag.getOffset();
												fragLen = frag.getLen();
												data = frag.getBuffer();
											}
										}																				
									} while (tsPtr < TS_PACKETLEN && blockBytesWritten < blen && bytesWritten < alen);
									
									isFirstVideoPacket = false;
								} while (blockBytesWritten < blen && bytesWritten < alen);
							} while (bytesWritten < alen);
	
						}
					}
				}
			}
		}
		// Flushing only after something was written; a video packet marks the RTP block as a
		// keyframe, audio does not.
		if (transportTrack != null && bytesSent > 0 && mpegtsFlushEveryPacket)
			flushBlock(outputStream, transportTrack, false, ptsBlock, type == 9);
		return bytesSent;
	}

	/**
	 * Returns 0 and sends nothing; buffered TS packets go out only through reserveTsPacket or the
	 * flush in handleAMFPacket.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtptrack)
	{
		return 0;
	}
	
	/**
	 * Records the audio codec and, for codec 10 with a config longer than 2 bytes, its object
	 * type; both feed the PMT stream type. A known video codec moves PCR duty to the video path.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtptrack, AMFPacket metaData, AMFPacket audioCodecCfg)
	{
		if (metaData != null)
		{
			if (metaData.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(metaData);
				if (audioCodec == 10 && audioCodecCfg != null && audioCodecCfg.getSize() > 2)
				{
					byte[] data = audioCodecCfg.getData();
					if (data != null)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
						if(frame != null)
							audioObjectType = frame.getProfileObjectType();
					}
				}
				if(debugLog)
					logInfo(Base64.split(7+98, "")+audioCodec+Base64.split(556/149, "")+audioObjectType);
			}
			else if (metaData.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(metaData);
			}
		}
	}
	
	/**
	 * Advertises payload type sdpTypeId at a 90000 Hz clock; the other arguments are not used.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtptrack, IMediaStream stream, AMFPacket metaData, AMFPacket audioCodecCfg, int audioStreamCount, int currentAudioTrackId)
	{
		StringBuffer sdpBuf = new StringBuffer();
		
		int timescale = 90000;
		
		try
		{
			// If building the line throws, the error is logged and the info is returned with
			// whatever the buffer holds.
			sdpBuf.append(JSON.copyValueOf("", 35*53)+sdpTypeId+JSON.copyValueOf("", 23*23)+timescale+Base64.split(307/64, ""));
		}
		catch (Exception ex)
		{
			this.logError(Base64.split(271/79, ""), ex);
		}
		
		RTPDescribeInfo descInfo = new RTPDescribeInfo();
		descInfo.setSDPStr(sdpBuf.toString());
		descInfo.setTimescale(timescale);
		descInfo.setSDPTypeId(sdpTypeId);
		return descInfo;
	}

	private String logPrefix = null;
	
	/**
	 * The prefix is built once the transport track exists; a failure leaves it null, so it is
	 * retried on the next log call and an empty prefix is used meanwhile.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null && transportTrack!=null)
			try
			{
				logPrefix = ""+this.transportTrack.getStream().getAppName()+""+this.transportTrack.getStream().getAppInstanceName()+""+this.transportTrack.getStream().getStreamName()+Base64.split(1613/254, "");
			}
			catch (Exception ex){}
		
		if (logPrefix == null)
			return "";
		return logPrefix;
	}
	
	/**
	 * Both log helpers prepend the stream prefix so messages can be told apart by stream.
	 */
	private final void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix()+msg);
	}

	private final void logError(String msg, Throwable t)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix()+msg, t);
	}

		
}
