/*
 * Turns incoming RTP packets for an audio track into RTPPacket objects written to the track, and
 * passes RTCP packets on to the shared RTCP handler. canHandle picks the codec id from the track's
 * sample type. startup registers this object as the timecode provider and reads the chunk size and
 * timing-log settings. Once RTCP time sync is ready, handleRTPPacket strips padding, checks packet
 * order and splits the payload into fixed-size chunks, each written with a time-sync-adjusted
 * timecode. The last raw timestamp is kept so getAdjTimecode can report the current adjusted
 * position.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase
	implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1L;
	/**
	 * Each packet's 32-bit RTP timestamp is fed into this, and its get() value is used as the
	 * running timecode.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;

	private boolean enabled = true;

	private int audioCodecId = 0;

	/**
	 * Samples per channel in one written chunk, replaced in startup by a property. A value of zero
	 * or less makes each packet a single chunk.
	 */
	private int samplesPerPacket = 160;
	/**
	 * These three fields are used only by the timing log: the first timecode and wall clock seen,
	 * and the chunk sizes added since then.
	 */
	private long elapsedSamples = 0L;
	private long firstTimecode = -1L;
	private long firstWallClockMillis = -1L;
	private boolean timingLogEnabled = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpPacketizerItem)
	{
		super.init(rtpContext, rtpPacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 1153 / 214));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(35 * 41, "")))
				{
					// The codec id is set here as a side effect, so the packet path can reuse it
					// without reading the sample type again.
					audioCodecId = 7;
					return true;
				}
				else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 51 - -56)))
				{
					audioCodecId = 8;
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, buffer, offset, length);

		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 49 * 61) + track.getTrackId() + "" + length + Base64.split(9 * 23, "") + DebugUtils.formatBytesShort(buffer, offset, logLength) + "");
		}

		// An RTCP packet that fails the SSRC check is dropped after logging and never reaches the
		// handler.
		if (!checkRTCPSSRC(remoteAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, buffer, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, buffer, offset, length);
		
		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 62 - 40) + track.getTrackId() + "" + length + JSON.copyValueOf("", 5 * 3) + DebugUtils.formatBytesShort(buffer, offset, logLength) + "");
		}

		// The receiver report handler sees every packet, even one that the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, buffer, offset, length);
		if (!checkRTPSSRC(remoteAddress, track, buffer, offset, length))
			return;
		
		
		// Strip RTP padding
		length = removeRTPPadding(buffer, offset, length);

		// Check packet order
		sequence.handleRTPPacket(track, buffer, offset, length);

		// Get timestamp
		long timestampSrc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		// The timestamp comes from bytes 4 to 7 of the RTP header. length has already had padding
		// removed before the sequence check.
		rolloverTimestamp.set(timestampSrc);
		int timescale = track.getTimescale();

		int numOfChannels = track.getChannelCount();
		// A missing or zero channel count is treated as mono, so the chunk sizes and timecode
		// steps below never divide by zero.
		if (numOfChannels <= 0)
			numOfChannels = 1;

		// Audio frame flags: base value, then stereo and sample rate bits
		int frameType = 2;

		if (numOfChannels >= 2)
			frameType |= 1;

		// Example: 16000 Hz stereo gives 2 | 1 | 8 = 11. 8000 Hz mono keeps 2, because the rate
		// bits are set only above 8000.
		if (timescale > 22050)
			frameType |= 0xc;
		else if (timescale > 11025)
			frameType |= 8;
		else if (timescale > 8000)
			frameType |= 4;


		setAudioCodecId(track, audioCodecId);

		try
		{
			int rtpHeaderLength = 12; // RTP header size

			// headerSize is the 12 bytes plus any extension, so mediaSize counts payload bytes
			// only.
			int headerSize = skipRTPExtensions(buffer, offset, length, rtpHeaderLength);

			int sampleSize = 0;

			// Get the payload size
			int mediaSize = length - headerSize - sampleSize;

			// This is a fallback for when canHandle did not set a codec id.
			if (audioCodecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(JSON.copyValueOf("", 13 * 49)))
					{
						audioCodecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(JSON.copyValueOf("", -6 - -35)))
					{
						audioCodecId = 8;

					}
				}

			}

			long timecode = rolloverTimestamp.get();

			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode);
			// Until RTCP time sync is ready, the payload is dropped and only the missing-RTCP
			// warning check runs.
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				
				int processed = 0;
				int totalMediaSize = mediaSize;

				// The do-while runs at least once, so an empty payload still writes one
				// zero-length chunk.
				do
				{
					
					int chunkSize;
					if (samplesPerPacket > 0)
					{
						// Example: 160 samples, mono, with a 400-byte payload gives chunks of 160,
						// 160 and 80 bytes, with timecodes t, t+160 and t+320.
						chunkSize = samplesPerPacket * numOfChannels;
					}
					else
						chunkSize = totalMediaSize;
					
					if (chunkSize > totalMediaSize - processed)
						chunkSize = totalMediaSize - processed;
					 
					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(audioCodecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);						

					// Each chunk gets its own adjusted timecode, because the raw timecode advances
					// per chunk at the end of the loop.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
					
					if (timingLogEnabled)
					{
						long currentWallClock = System.currentTimeMillis();
						if (firstTimecode < 0)
						{
							firstTimecode = timecode;
							firstWallClockMillis = currentWallClock;
						}
						else
							elapsedSamples += chunkSize;

						// Example: at 8000 Hz, 8000 elapsed samples put the expected time 1000 ms
						// after the first packet. drift is how far the real clock is ahead of
						// that.
						long expectedWallClock = firstWallClockMillis + (elapsedSamples * 1000L) / (long)timescale;
						long drift = currentWallClock - expectedWallClock;

						WMSLoggerFactory.getLogger(null).info(Base64.split(-13 - 20, "") + track.getStream().getStreamName() 
								+ JSON.copyValueOf("", 90 + 61) + timecode + "" + (firstTimecode + elapsedSamples) + Base64.split(54 + 23, "") + (timecode - (firstTimecode + elapsedSamples)) + ""
								+ Base64.split(490 / 80, "") + currentWallClock + "" + expectedWallClock + Base64.split(127 - 93, "") + drift + "");
					}
					
					PacketFragment fragment = new PacketFragment(buffer, offset + headerSize + processed, chunkSize);
					currentPacket.addFragment(fragment);
					packetCount++;

					if (debugLog)
						currentPacket.setDebugLog(true);

					// adjust and send based on timescale
					currentPacket.write(track, adjTimecode);

					processed = processed + chunkSize;
					// The timecode steps in samples per channel, so a 320-byte stereo chunk
					// advances it by 160.
					timecode = timecode + (long)(chunkSize/numOfChannels);
					
					
				}
				while (processed < totalMediaSize);

			}

			currentPacket = null;
			packetCount = 0;
			// This stores the packet's first timecode even when sync was not ready, for
			// getAdjTimecode. It is skipped if an exception was thrown above.
			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			// A failure in one packet is logged at debug level only and does not stop later
			// packets.
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -64 - 35) + e.toString());
		}

	}


	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode provider for RTCP events.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		// The properties are read here, with the current values as defaults, so they apply only to
		// packets handled after startup.
		samplesPerPacket = properties.getPropertyInt(Base64.split(10 - 14, ""), samplesPerPacket);
		timingLogEnabled = properties.getPropertyBoolean(Base64.split(-36 - -37, ""), timingLogEnabled);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}


	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet has been handled, or while time sync is not ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}

		return -1;
	}
}
