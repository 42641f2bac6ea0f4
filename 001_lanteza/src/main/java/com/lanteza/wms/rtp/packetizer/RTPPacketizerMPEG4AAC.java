/*
 * Packs AAC frames from AMF media packets into RTP payloads, each starting with a 16-bit
 * AU-headers length in bits and one 16-bit header per frame. handleAMFPacket converts millisecond
 * timecodes to sample-clock timestamps. It groups small frames up to maxAudioGroupSize frames or
 * maxPacketSize bytes, and splits any frame too big for one packet into evenly sized fragments.
 * Grouped frames wait in pendingFragments with their count, size and first timestamp until
 * addAggregatedPacket builds a single block for writePendingBlocks to send; flushPackets sends a
 * group that is still waiting. getDescribeInfo sets timescale and channels, which the timestamp
 * math later uses.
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
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limits the payload after the 12-byte RTP header, counting 2 bytes of AU-headers length, 2
	 * bytes per frame and the frame data.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int maxAudioGroupSize = 4;

	/**
	 * These group totals are kept in step with pendingFragments and reset together after each
	 * send; pendingTimecode is -1 while the group is empty.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;

	/**
	 * Continuity state, holding the sample rate last used and the last timestamp emitted in sample
	 * units.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC() {
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket mediaPacket, long timecode)
	{
		int bytesSent = 0;
		// Reads the group size property once, from the first stream seen.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(Base64.split(737 / 217, ""), maxAudioGroupSize);
				}
			}

			inited = true;
		}

		// RTCP goes out ahead of every media packet, including ones skipped below.
		bytesSent += rtcpSender.sendRTCP(out, this, stream, rtpTrack, mediaPacket, timecode);

		try
		{
			// Packets under 4 bytes are dropped, the first two bytes are a header so frame data
			// starts at offset 2, and codec config packets are never sent.
			if (mediaPacket.getSize() >= 4)
			{
				int packetHead = mediaPacket.getFirstByte();
				mediaPacket.getSecondByte();
				FLVUtils.getAudioCodec(packetHead);	// ignored result check
				if (!FLVUtils.isAudioCodecConfig(mediaPacket))
				{
					// The rate is looked up from the config packet only while timescale is
					// negative; until a positive rate is known no audio is sent.
					if (timescale < 0)
					{
						AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(timecode);
						if (aacConfigPacket != null && aacConfigPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfigPacket.getData(), 2);
							if (aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}

					if (timescale <= 0)
						return bytesSent;

					// A timecode of 1000 ms at 44100 Hz gives 44100.
					long curAnvTimecode = Math.round((double) (timecode * timescale) / 1000.0);

					if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
					{
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round((double) (timecode * lastAACSampleRate) / 1000.0);
						curAnvTimecode = lastAACTimecode;
					}
					else
					{
						// If the previous timestamp plus one frame's samples maps back to within 1
						// ms of this timecode, the exact sum is used so rounding cannot drift. For
						// example, last 44100 plus 1024 gives 45124, about 1023.2 ms, so a
						// timecode of 1023 gives diff 0 and 45124 is kept.
						long calculatedAnvTimecode = lastAACTimecode + sampleCount;

						int diff = (int) Math.abs(Math.round((double) calculatedAnvTimecode * 1000.0 / (double) lastAACSampleRate) - timecode);
						if (diff <= 1)
						{
							lastAACTimecode = calculatedAnvTimecode;
							curAnvTimecode = calculatedAnvTimecode;
						}
						else
						{
							// Otherwise resynchronises from the millisecond timecode, which
							// curAnvTimecode already holds.
							lastAACTimecode = Math.round((double) (timecode * lastAACSampleRate) / 1000.0);
						}
					}

					byte[] aacData = mediaPacket.getData();
					int aacDataStart = 2;
					int aacDataLen = mediaPacket.getSize() - aacDataStart;
					// The byte size shifted left 3 fills the upper 13 bits of the 16-bit AU header
					// and leaves a 3-bit index of zero, so 300 bytes gives 2400.
					int aacFrameSize = aacDataLen << 3;

					// A frame that cannot fit with its 4 header bytes is split, and any pending
					// group is sent first so frames leave in order.
					if (4 + aacDataLen > maxPacketSize)
					{
						addAggregatedPacket(out, pendingCount, pendingSize, pendingTimecode);

						bytesSent += writePendingBlocks(out, rtpTrack, sdpTypeId);

						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;

						// The segment count is rounded up and then the size evened out: 3000 bytes
						// with max 1356 gives 3 segments of 1000 each.
						int max = maxPacketSize - 2 - 2;
						int segments = aacDataLen / max + (aacDataLen % max > 0 ? 1 : 0);
						max = aacDataLen / segments + (aacDataLen % segments > 0 ? 1 : 0);

						// All fragments share this truncated timestamp, and writePendingBlocks
						// sets the marker only on the last one.
						long tmpTimecode = timecode * timescale / 1000;

						int offset = 0;
						int segmentNum = 0;
						do
						{
							int len = max;
							if (offset + len > aacDataLen)
								len = aacDataLen - offset;

							byte[] buf = new byte[ RTPHEADERSIZE + 4 + len ];
							PendingBlock pendingBlock = new PendingBlock(buf, RTPHEADERSIZE + 4 + len, tmpTimecode);
							addPendingBlock(pendingBlock);

							int bufOffset = RTPHEADERSIZE;

							//the AU-headers-length
							BufferUtils.intToByteArray(16, buf, bufOffset, 2);
							bufOffset += 2;

							//output AU-header
							BufferUtils.intToByteArray(aacFrameSize, buf, bufOffset, 2);
							bufOffset += 2;

							// Every fragment repeats the AU-headers length and the size of the
							// whole frame, not the size of the fragment.
							System.arraycopy(aacData, aacDataStart + offset, buf, bufOffset, len);

							segmentNum++;
							offset += len;
						}
						while (offset < aacDataLen);

						bytesSent += writePendingBlocks(out, rtpTrack, sdpTypeId);
					}
					else
					{
						// This is the payload size if the frame joined the group, so three pending
						// 300-byte frames plus a 400-byte one give 2 + 8 + 1300 = 1310, within
						// 1360.
						int tmpPacketSize = 2 + 2 * (pendingCount + 1) + (pendingSize + aacDataLen);

						// The current group is sent first when it already holds maxAudioGroupSize
						// frames or the new frame would overflow it.
						if (pendingCount >= maxAudioGroupSize || tmpPacketSize > maxPacketSize)
						{
							addAggregatedPacket(out, pendingCount, pendingSize, pendingTimecode);

							bytesSent += writePendingBlocks(out, rtpTrack, sdpTypeId);

							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
						}

						pendingFragments.add(new PacketFragment(aacData, aacDataStart, aacDataLen));

						pendingCount++;
						pendingSize += aacDataLen;

						// A group carries its first frame's timestamp.
						if (pendingTimecode < 0)
							pendingTimecode = curAnvTimecode;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("", 172), e);
		}

		return bytesSent;
	}

	/**
	 * Lays out 12 bytes for the RTP header, the AU-headers length in bits (16 per frame), a 2-byte
	 * header per frame and then the frames back to back. Frames of 200 and 300 bytes give 504
	 * bytes after the header and a length field of 32. Nothing is built when no frames are
	 * waiting.
	 */
	private final void addAggregatedPacket(OutputStream out, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int fragmentCount = pendingFragments.size();
		if (fragmentCount > 0)
		{
			int metaDataLen = 2 * pendingCount + pendingSize;

			byte[] aacPayload = new byte[ 12 + 2 + metaDataLen ];
			PendingBlock pendingBlock = new PendingBlock(aacPayload, RTPHEADERSIZE + 2 + metaDataLen, pendingTimecode);
			addPendingBlock(pendingBlock);

			int dataOffset = 0;

			BufferUtils.intToByteArray((2 * pendingCount) << 3, aacPayload, RTPHEADERSIZE + dataOffset, 2);
			dataOffset += 2;

			PacketFragment packetFragment = null;
			for (int i = 0; i < fragmentCount; i++)
			{
				packetFragment = pendingFragments.get(i);

				BufferUtils.intToByteArray(packetFragment.getLen() << 3, aacPayload, RTPHEADERSIZE + dataOffset, 2);
				dataOffset += 2;
			}

			for (int i = 0; i < fragmentCount; i++)
			{
				packetFragment = pendingFragments.get(i);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), aacPayload, RTPHEADERSIZE + dataOffset, packetFragment.getLen());

				dataOffset += packetFragment.getLen();

			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends any group still waiting, for example at the end of a stream, and resets the group
	 * totals.
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesSent = 0;
		if (pendingCount > 0)
		{
			addAggregatedPacket(out, pendingCount, pendingSize, pendingTimecode);

			bytesSent += writePendingBlocks(out, rtpTrack, sdpTypeId);

			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return bytesSent;
	}

	/**
	 * A positive sampleRate argument takes priority, and otherwise the rate comes from the config
	 * packet. The config bytes after its 2-byte header are hex-encoded into the description text;
	 * without a config packet of at least 4 bytes a single zero byte is encoded. channels is reset
	 * to 0 first, and both fields set here also drive later timestamps.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket audioConfigPacket, int bitRate, int sampleRate)
	{
		StringBuffer sdpData = new StringBuffer();

		channels = 0;
		timescale = sampleRate;

		try
		{
			long ts = dataPacket == null ? 0 : dataPacket.getAbsTimecode();

			byte[] audioConfig = new byte[1];
			if (audioConfigPacket != null)
			{
				if (audioConfigPacket.getSize() >= 4)
				{
					audioConfig = new byte[audioConfigPacket.getSize() - 2];
					System.arraycopy(audioConfigPacket.getData(), 2, audioConfig, 0, audioConfig.length);

					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
					if (aacFrame != null)
					{
						if (timescale <= 0)
							timescale = aacFrame.getSampleRate();
						channels = aacFrame.getChannels();
					}
				}
			}

			sdpData.append(Base64.split(211, "") + sdpTypeId + JSON.copyValueOf("", 5) + timescale + "" + channels + Base64.split(74, ""));
			sdpData.append(JSON.copyValueOf("", -31) + sdpTypeId + JSON.copyValueOf("", -48) + BufferUtils.encodeHexString(audioConfig) + Base64.split(1071, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.split(1925, ""), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpData.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
