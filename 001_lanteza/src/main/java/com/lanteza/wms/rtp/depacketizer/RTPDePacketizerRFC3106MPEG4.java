/*
 * Reassembles MPEG-4 video frames from RTP payloads in which every byte after the RTP header and
 * its extensions is frame data. Payloads are grouped by RTP timestamp, and the first packet with a
 * new timestamp flushes the previous packet. On a flush, codec configuration is taken from the
 * track, or failing that from the frame data. It is sent to the track once, and each frame is
 * formatted by MPEG4Utils and written only when configuration exists. startup registers this
 * object as a timecode provider, so getAdjTimecode can convert the last timestamp seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Timestamp of the most recent packet, or -1 before any arrives.
	 */
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeRtcpHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Starts true, so the first assembled packet is discarded on its flush. It is cleared
	 * afterwards.
	 */
	private boolean needResync = true;
	
	/**
	 * Once set, these bytes are kept for the life of this object.
	 */
	private byte[] codecConfig = null;
	/**
	 * True until the configuration has been written to the track once.
	 */
	private boolean codecConfigPending = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizer)
	{
		super.init(rtpContext, dePacketizer);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.split(-40 - 11, ""));
		}
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String trackSampleType = track.getSampleType();
			if(trackSampleType != null)
			{
				// Only video tracks are accepted, and no RTP map type is checked.
				if (trackSampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(-22 - 19, "")))
					return true;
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
			WMSLoggerFactory.getLogger(null).debug(Base64.split(39 * 63, "")
					+ track.getTrackId() + "" + len + JSON.copyValueOf("", 66 - 57)
					+ DebugUtils.formatBytesShort(data, off, maxLen) + "");
		}

		if (!checkRTCPSSRC(sockAddr, track, data, off, len))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, data, off, len);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
			// Frame type 2 is set for every frame, since this class parses no picture type.
			packet.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.split(49 * 33, "")
					+ track.getTrackId() + "" + len + JSON.copyValueOf("", 48 + 47)
					+ DebugUtils.formatBytesShort(data, off, maxLen) + "");
		}
				
		receiverReportHandler.handleRTPPacket(sockAddr, track, data, off, len);
		
		if (!checkRTPSSRC(sockAddr, track, data, off, len))
			return;

		int rx_len = removeRTPPadding(data, off, len);
		
		sequence.handleRTPPacket(track, data, off, rx_len);
		
		int timestampOffset = 4;
		long timecode = BufferUtils.byteArrayToLong(data, off + timestampOffset, 4);
		timestamp.set(timecode);
		
		int timeScale = track.getTimescale();

		setVideoCodecId(track, 10);

		// if we get a new timecode lets send out the last packet
		long currentTimecode = timestamp.get();
		// Example: with timestamps 3000, 3000 and 6000, the third packet flushes one frame built
		// from the first two payloads.
		if (packet != null && packet.getTimecode() != currentTimecode)
		{
			if(!needResync)
			{
				// first lets convert the timestamp
				long convertedTS = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				if(this.codecConfig==null)
				{
					if(this.codecConfig == null)
					{
						// try the track's config bytes
						this.codecConfig = track.getConfigBytes();
					}

					if(this.codecConfig == null)
					{
						// else extract them from the frame data
						this.codecConfig = MPEG4Utils.extractCodecBytes(packet);
					}

					if(this.codecConfig != null)
					{
						MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(this.codecConfig, 0, this.codecConfig.length);
						if(info != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.split(116 / 32, "")+info.toString());
						}
					}
				}
				
				if(this.codecConfig != null)
				{
					// The configuration is written once, with the converted timestamp of the frame
					// that follows it.
					if(this.codecConfigPending)
					{
						track.setCodecConfig(this.codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(track,
										10,convertedTS,this.codecConfig);
						this.codecConfigPending = false;
					}
				}
				
				// Frames flushed before any configuration exists are dropped, as are frames that
				// formatPacket rejects.
				boolean packetOK = MPEG4Utils.formatPacket(packet,this.codecConfig);
				if(this.codecConfig!=null)
				{
					if(packetOK)
						packet.write(track, convertedTS);
				}
			}
			// Cleared after every flush, so only the first flush is skipped.
			needResync = false;
			
			packet = null;
		}
		if (packet == null)
			packet = getOrCreatePacket(currentTimecode);
		lastTimecode = currentTimecode;

		try
		{
			int off2=0;
			
			// off2 stays 0, so frame data begins directly after the RTP header and any extensions.
			int headerSize = skipRTPExtensions(data, off, rx_len, 12 + off2);
			
			if (packet != null)
			{
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				// Without time sync the payload is dropped but the packet is kept, so the frame
				// can be incomplete.
				if (!isTimeSyncReady)
				{
					if(!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// add the payload to the current frame
					int dataSize = rx_len - (headerSize + off2);
					// A packet with no bytes after its header adds no fragment.
					if (dataSize > 0)
						packet.addFragment(new PacketFragment(data, off + headerSize + off2, dataSize));
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged, and the current packet stays open for later payloads.
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 9 - 3),e);
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeRtcpHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;
		if (lastTimecode != -1)
		{
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, lastTimecode);
			// Returns -1 until a packet has arrived and time sync is ready for its timestamp.
			if (isTimeSyncReady)
				timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}

		return timecode;
	}
}
