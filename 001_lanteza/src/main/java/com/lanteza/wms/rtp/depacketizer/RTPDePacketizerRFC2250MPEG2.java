/*
 * Reassembles MPEG video frames from RTP payloads that carry a 4-byte video header, and writes
 * each frame to the track. Payloads that share an RTP timestamp are appended to one packet. The
 * first packet with a different timestamp flushes the previous packet. On a flush, codec
 * configuration bytes are extracted from frame data until some are found, and they are sent to the
 * track once. Each frame is then formatted by MPEG2Utils and written. The video header, plus any
 * extension it flags, is parsed to set the frame type and to find where frame data begins. startup
 * registers this object as a timecode provider for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Timestamp of the most recent packet, or -1 before any arrives. getAdjTimecode converts this
	 * value.
	 */
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeRtcpHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Starts true, so the first packet assembled is flushed without being written. It is cleared
	 * after that flush.
	 */
	private boolean needResync = true;
	
	/**
	 * Once found, these bytes are kept for the life of this object and are passed to every
	 * formatPacket call.
	 */
	private byte[] codecConfig = null;
	/**
	 * True until the configuration has been sent to the track once.
	 */
	private boolean codecConfigPending = true;
	
	private String dumpFilePath = Base64.split(17*45,"");
	/**
	 * When true, init deletes any file at dumpFilePath, and each written frame's fragments are
	 * appended to that file.
	 */
	private boolean dumpEnabled = false;

	public RTPDePacketizerRFC2250MPEG2()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizer)
	{
		super.init(rtpContext, dePacketizer);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 31 * 59));

		if(dumpEnabled)
		{
			try
			{
				File f = new File(dumpFilePath);
				if(f.exists())
					f.delete();
			
			} catch(Exception e) {}
		}
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String trackSampleType = track.getSampleType();
			if(trackSampleType != null)
			{
				// Only video tracks are accepted, and unlike the MP3 depacketizer there is no RTP
				// map type check.
				if (trackSampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 5 * 23)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 787 / 173)
					+ track.getTrackId() + "" + len + JSON.copyValueOf("", -40 - -32)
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
			packet.setCodec(11);
			// Frame type 2 is a default. handleRTPPacket overwrites it from the picture type of
			// each parsed payload.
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
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 15 * 31)
					+ track.getTrackId() + "" + len + Base64.split(31 * 59, "")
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

		setVideoCodecId(track, 11);

		// if we get a new timecode lets send out the last packet
		long currentTimecode = timestamp.get();
		// Example: with timestamps 9000, 9000 and 12600, the third packet flushes one frame
		// holding the first two payloads.
		if (packet != null && packet.getTimecode() != currentTimecode)
		{
			if(!needResync)
			{
				// first lets convert the timestamp
				long convertedTS = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				// Extraction is retried on each flushed frame until it returns bytes. The frame's
				// own timecode, not the current one, was converted above.
				if(this.codecConfig==null)
				{
					this.codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if(this.codecConfig != null)
					{
						MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(this.codecConfig, 0, this.codecConfig.length);
						if(info != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.split(63*53,"")+info.toString());
						}
					}
				}
				
				if(this.codecConfig != null)
				{
					if(this.codecConfigPending)
					{
						// The configuration is written with the same converted timestamp as the
						// frame that follows it, and only once.
						track.setCodecConfig(this.codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(track,11,convertedTS,this.codecConfig);
						this.codecConfigPending = false;
					}
				}
				
				// A frame is written only if configuration bytes exist and formatPacket returns
				// true, so frames flushed before any configuration is found are dropped.
				boolean packetOK = MPEG2Utils.formatPacket(packet,this.codecConfig);
				if(this.codecConfig!=null)
				{
					if(packetOK)
					{
						packet.write(track, convertedTS);
						
						if(dumpEnabled)
						{
							try
							{
								File f = new File(dumpFilePath);
								// The dump file is opened, positioned at its end, appended to and
								// closed for each frame.
								RandomAccessFile wf = new RandomAccessFile(f,Base64.split(35*21,""));
								wf.seek(wf.length());
								for(IPacketFragment frag : packet.getFragments())
									wf.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
								wf.close();
							} catch(Exception e) {}
						}
					}
				}
			}
			// Cleared after every flush, so only the very first flush is skipped.
			needResync = false;
			
			packet = null;
		}
		// A fresh packet takes the current timestamp, which later payloads are compared against.
		if (packet == null)
			packet = getOrCreatePacket(currentTimecode);
		lastTimecode = currentTimecode;

		try
		{
			// variable header
			int off2=0;
			
			int headerSize = skipRTPExtensions(data, off, rx_len, 12 + off2);
			
			// Bit 2 of the first video header byte marks that an extension header follows the 4
			// fixed bytes.
			boolean mbz = (data[(off + headerSize) + off2] >> 2 & 1) == 1? true : false;
			off2++;
			
			// The second header byte is not read.
			off2++;
			// Each header byte is read only if the payload extends past it. A payload that ends
			// inside the header adds nothing to the frame.
			if (headerSize + off2 < rx_len)
			{
				boolean aseq = (data[(off + headerSize) + off2] >> 7 & 1) == 1? true : false;
				boolean pseq = (data[(off + headerSize) + off2] >> 6 & 1) == 1? true : false;
				boolean begin = (data[(off + headerSize) + off2] >> 5 & 1) == 1? true : false;
				boolean end = (data[(off + headerSize) + off2] >> 4 & 1) == 1? true : false;
				boolean writeBuffer = (data[(off + headerSize) + off2] >> 3 & 1) == 1? true : false;
				// Per RFC 2250, the low three bits of the third byte are the picture type.
				int frameType = (data[(off + headerSize) + off2]) & 7;
				off2++;
				
				if (headerSize + off2 < rx_len)
				{
					boolean fieldFwdVector = (data[(off + headerSize) + off2] >> 7 & 1) == 1? true : false;
					int fieldFwdFcode = (data[(off + headerSize) + off2] >> 4) & 7;
					boolean fieldBkwdFcode = (data[(off + headerSize) + off2] >> 3 & 1) == 1? true : false;
					int fieldBkwdVector = (data[(off + headerSize) + off2]) & 7;
					off2++;
					
					// extended header
					if (headerSize + off2 < rx_len)
					{
						// The extension layout is as follows. There are 4 bytes, plus 4 more when
						// bit 6 of the extension's fourth byte is set. When bit 6 of its first
						// byte is set, a table follows whose length is the next byte times 4, for
						// example 16 gives 64 bytes. If the extension reaches the payload end, the
						// packet contributes nothing.
						if (mbz)
						{
							boolean e = (data[(off + headerSize + off2) + 0] >> 6 & 1) == 1? true : false;
							boolean e2 = (data[(off + headerSize + off2) + 3] >> 6 & 1) == 1? true : false;
							
							off2 = off2 + 4;
							if (headerSize + off2 >= rx_len)
								return;
							
							if (e2)
							{
								off2 = off2 + 4;
								if (headerSize + off2 >= rx_len)
									return;
							}
							
							if (e)
							{
								int weightingMatrixSize = (data[(off + headerSize + off2)] & 255) << 2;
								off2 = off2 + weightingMatrixSize;
								if (headerSize + off2 >= rx_len)
									return;
							}
						}
						
						if (packet != null)
						{
							// Picture type 1 maps to frame type 1, types 3 and 4 map to 3, and any
							// other value maps to 2. The type of the last payload in a frame wins.
							int frameTypeOut = 2;
							if(frameType == 1)
							{
								frameTypeOut=1;
							}
							else if(frameType == 3 || frameType == 4)
								frameTypeOut = 3;
							
							packet.setFrameType(frameTypeOut);
	
	
							// Without time sync this payload is dropped while the packet is kept,
							// so the frame it joins can be incomplete.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
							if (!isTimeSyncReady)
							{
								if(!isTimeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// add the payload to the current frame
								int dataSize = rx_len - (headerSize + off2);
								if (dataSize > 0)
									packet.addFragment(new PacketFragment(data, off + headerSize + off2, dataSize));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Parse failures are logged, and the current packet stays in place to collect later
			// payloads.
			WMSLoggerFactory.getLogger(null).error(Base64.split(241/54,""),e);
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
