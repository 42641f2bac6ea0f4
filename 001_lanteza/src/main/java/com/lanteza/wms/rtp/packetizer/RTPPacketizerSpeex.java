/*
 * Packs Speex audio from FLV packets into RTP blocks and describes the track for SDP.
 * handleAMFPacket sends RTCP, drops the one-byte FLV audio header, and splits the rest of the
 * payload into blocks of at most maxPacketSize bytes. Each block is padded to a four-byte
 * multiple, and all blocks share one RTP timestamp. getDescribeInfo derives the clock rate and
 * channel count and keeps them in fields as well as in the returned info.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;

	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;
	}

	/*
	 * RTP Payload Format for the Speex Codec
	 */
	@Override
	public int handleAMFPacket(OutputStream outputStream,IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			// Only packets whose FLV audio header names codec 11 and that carry at least one data
			// byte are packed; all others produce only RTCP output.
			if (amfPacket.getSize() >= 2 && FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 11)
			{
				byte[] data = amfPacket.getData();
				int skipSize = 1; // do not pass on any FLV data
				int size = amfPacket.getSize() - skipSize;

				int timeScale = rtpTrack.getTimescale();
				int offset = 0;

				do
				{
					int fragSize = maxPacketSize;

					if (fragSize > size - offset)
						fragSize = size - offset;

					// Make sure block is padded to 4 bytes
					int padding = 0;
					// Example: 1500 payload bytes give a 1438-byte chunk padded by 2 to a
					// 1452-byte block, then a 62-byte chunk padded by 2 to a 76-byte block.
					if (((int) fragSize % 4) > 0)
						padding = 4 - ((int) fragSize % 4);

					int blockSize = 12 + fragSize + padding;

					byte[] frag = new byte[blockSize];
					// The timestamp is the millisecond timecode scaled to the track timescale.
					addPendingBlock(new PendingBlock(frag, blockSize, timecode * (long) timeScale / 1000L));

					System.arraycopy(data, skipSize + offset, frag, 12, fragSize);
					// The padding is one byte of 127 followed by bytes of 255.
					for (int i = 0; i < padding; i++)
						frag[12 + fragSize + i] = (byte) (i == 0 ? 127 : 255);
						
					offset += fragSize;
				}
				while (offset < size);
		
				bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.copyValueOf("", 5 * 63), e);
		}

		return bytesWritten;
	}

	@Override
	public int flushPackets(OutputStream outputStream,IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket configPacket, int type, int timescale)
	{
		StringBuffer sdpFmtp = new StringBuffer();

		// The channel count defaults to mono. The 16 kHz default applies only when a packet is
		// given and the passed timescale is not positive; with no packet, a non-positive timescale
		// is kept.
		channels = 1;
		this.timescale = timescale;
		
		try
		{
			if (amfPacket != null)
			{
				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize() - 1;
				
				if(this.timescale<=0)
					this.timescale = 16000;

				// lowest bit of the FLV audio header marks stereo
				if((data[0] & 1)==1)
					channels = 2;
			}

			// The rtpmap line carries the payload type, the clock rate and the channel count.
			sdpFmtp.append(JSON.copyValueOf("", -29 - 12) + sdpTypeId + Base64.split(40 - 33, "") 
					+ this.timescale + "" + channels + JSON.copyValueOf("", 24 + 82));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.split(301 / 44, ""), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpFmtp.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
