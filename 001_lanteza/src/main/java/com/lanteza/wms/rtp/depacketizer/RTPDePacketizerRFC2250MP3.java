/*
 * Rebuilds MP3 audio frames from RTP payloads that start with a 4-byte header, and writes each
 * complete frame to the track as one packet. handleRTPPacket reads a fragment offset from that
 * header. An offset of 0 starts a new frame, and the frame's length comes from parsing the MP3
 * frame header. A nonzero offset is appended to the current frame only while sequence numbers stay
 * consecutive. A frame is written once its collected bytes reach the expected length and RTCP time
 * sync is ready, using a timestamp converted by rtcpHandler. startup registers this object as a
 * timecode provider so getAdjTimecode can report the last timestamp seen.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric timecodeRtcpHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Raw timestamp of the last packet that parsed without error. It stays -1 until then, and
	 * getAdjTimecode returns -1 while it does.
	 */
	private long adjTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);

	private RTPPacket packet = null;

	/**
	 * A continuation fragment is accepted only when the current sequence value equals this value
	 * plus one.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * Starts true, so continuation fragments are dropped until a fragment with offset 0 begins a
	 * frame. A sequence gap sets it again.
	 */
	private boolean needResync = true;

	/**
	 * Expected frame length including the 4 MP3 header bytes, or -1 when no frame length is known.
	 */
	private int frameSize = -1;

	public RTPDePacketizerRFC2250MP3()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizer)
	{
		super.init(rtpContext, dePacketizer);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 97 + 59));
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String trackSampleType = track.getSampleType();
			if (trackSampleType != null)
			{
				if (trackSampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 53 * 55)))
				{
					// Only RTP map type 14 is accepted, even when the sample type matches.
					if (track.getRTPMapType() == 14)
						return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] data, int off, int len)
	{
		super.handleRTCPPacket(sockAddr, track, data, off, len);

		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.split(71 + 51, "")
					+ track.getTrackId() + "" + len + Base64.split(100 + 22, "")
					+ DebugUtils.formatBytesShort(data, off, maxLen) + "");
		}

		if (!checkRTCPSSRC(sockAddr, track, data, off, len))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, data, off, len);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		// The packet is created lazily, so a frame keeps the timestamp that was current when its
		// first fragment arrived.
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] data, int off, int len)
	{
		super.handleRTPPacket(sockAddr, track, data, off, len);

		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 578 / 170)
					+ track.getTrackId() + "" + len + JSON.copyValueOf("", 67 + 23)
					+ DebugUtils.formatBytesShort(data, off, maxLen) + "");
		}

		receiverReportHandler.handleRTPPacket(sockAddr, track, data, off, len);

		if (!checkRTPSSRC(sockAddr, track, data, off, len))
			return;

		int rx_len = removeRTPPadding(data, off, len);
		
		sequence.handleRTPPacket(track, data, off, rx_len);

		int timestampOffset = 4;
		// The RTP timestamp occupies bytes 4 to 7 of the fixed RTP header.
		long timecode = BufferUtils.byteArrayToLong(data, off + timestampOffset, 4);
		timestamp.set(timecode);
		
		int timeScale = track.getTimescale();

		setAudioCodecId(track, 2);
		
		try
		{
			int off2=0;
			int headerSize = skipRTPExtensions(data, off, rx_len, 12 + off2);
			
			RTPPacket pos = null;
			
			off2 += 2;
			
			// Bytes 2 and 3 of the 4-byte payload header hold the fragment offset. The first two
			// bytes are skipped.
			int frag_offset = BufferUtils.byteArrayToInt(data, off + headerSize + off2, 2);

			off2 += 2;
			
			// Example: a frame split across two packets arrives with offset 0 in the first packet
			// and a nonzero offset, such as 1000, in the second.
			if (frag_offset > 0)
			{
				// continuation of a frame: only used while no packet has been lost
				if (!needResync)
				{
					if (sequence.longValue() != lastSequenceNumber + 1)
					{
						needResync = true;
					}
					else
					{
						pos = getOrCreatePacket(timestamp.get());

						pos.addFragment(new PacketFragment(data, off + headerSize + off2, rx_len - (headerSize + off2)));
					}
				}
			}	
			else
			{
				// new frame
				needResync = false;
				frameSize = -1;
				packet = null;
				
				// read the MP3 frame header to learn the frame size
				byte[] buf = new byte[4];
				System.arraycopy(data, off + headerSize + off2, buf, 0, buf.length);
				MP3HeaderData hdr = new MP3HeaderData();
				int hdrIndex = MP3BufferedDecoder.syncHeader((byte)0, buf, hdr);
				
				// A result of 0 is treated as no header found. The frame then gets neither a
				// packet nor a frameSize, so nothing from it is written.
				if (hdrIndex != 0)
				{
					MP3BufferedDecoder.decodeHeader(hdrIndex, 0, hdr);
					// The 4 header bytes are added to the computed size. Example: if
					// calculateFrameSize returns 413, frameSize is 417, and payload fragments of
					// 300 and 117 bytes complete the frame.
					frameSize = MP3BufferedDecoder.calculateFrameSize(hdr) + 4;
					pos = getOrCreatePacket(timestamp.get());

					pos.addFragment(new PacketFragment(data, off + headerSize + off2, rx_len - (headerSize + off2)));
				}
			}


			if (pos != null && frameSize != -1)
			{
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				// Without time sync the partial frame is discarded, and nothing more is written
				// until the next fragment with offset 0 sets a new frameSize.
				if (!isTimeSyncReady)
				{
					packet = null;
					frameSize = -1;
					if(!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (pos.getSize() >= frameSize)
				{
					// we have a whole packet, send it out
					long convertedTS = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
					if (debugLog)
						packet.setDebugLog(true);

					packet.write(track, convertedTS);
					packet = null;
					frameSize = -1;
				}
			}
			
			// Updated for every packet that parses, including dropped ones, so gaps are measured
			// against the last packet seen.
			lastSequenceNumber = sequence.longValue();
			adjTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// A payload shorter than the bytes read above throws here. The packet is then skipped,
			// and lastSequenceNumber and adjTimecode keep their previous values.
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 730 / 145), e);
		}

	}
	
	public void startup(RTPTrack track)
	{
		timecodeRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeRtcpHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has been parsed and time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack t)
	{
		long tc = -1;
		if(adjTimecode != -1)
		{
			if(rtcpHandler.isTimeSyncReady(t,adjTimecode))
			{
				tc = rtcpHandler.convertTimeSyncTimecode(adjTimecode,t.getTimescale());
			}
		}
		return tc;
	}
}
