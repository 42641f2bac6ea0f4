/*
 * Provides the shared machinery for RTP packetizers. Subclasses queue outgoing packets as
 * PendingBlock buffers that leave the first 12 bytes free for the RTP header. writePendingBlocks
 * then stamps each header with the next sequence number, the block's timestamp and the track SSRC,
 * sends the block through the track and updates the packet and byte counters. init must run before
 * sending, because it creates the RTCP sender that subclasses call. The pending list and the
 * sequence counter are plain fields, while the counters are atomic.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	/**
	 * A queued packet, where data holds the header room plus the payload, length is the number of
	 * bytes to send and timecode is written as the RTP timestamp.
	 */
	protected class PendingBlock
	{
		byte data[] = null;
		int length = 0;
		long timecode = 0;

		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected long sequence = 0;

	protected IRTPPacketizerRTCPSender rtcpSender = null;

	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();

	protected boolean isRTPWrapped = false;
	protected String baseType = JSON.copyValueOf("", 57 * 61);
	protected int sdpTypeId = 0;

	public RTPPacketizerBase()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	/**
	 * Writes the 12-byte fixed header at the start of the array: byte 1 holds the marker in its
	 * top bit and the payload type below it, bytes 2-3 the sequence, 4-7 the timestamp and 8-11
	 * the SSRC.
	 */
	protected void fillHeader(byte[] header, boolean marker, long sequence, long timecode, long ssrc, int mediatype)
	{
		header[0] = (byte) 0x80;	//version(2) | P(1/bit) | X(1/bit) | CC (4/bit)
		header[1] = (byte) (((marker) ? 0x80 : 0x00) + mediatype);
		BufferUtils.longToByteArray(sequence, header, 2, 2);

		BufferUtils.longToByteArray(timecode, header, 4, 4);
		BufferUtils.longToByteArray(ssrc, header, 8, 4);
	}

	@Override
	public long getPacketCount()
	{
		return packetCount.get();
	}

	@Override
	public long getByteCount()
	{
		return byteCount.get();
	}

	@Override
	public long getRTCPOctetCount()
	{
		// Counts payload bytes only, so 10 packets totalling 5000 bytes give 5000 - 10*12 = 4880.
		return byteCount.get() - packetCount.get() * RTPHEADERSIZE;
	}

	protected int writePendingBlocks(OutputStream out, RTPTrack rtpTrack, int mediaTypeID)
	{
		int trackBytesSent = 0;

		int blockCount = pendingBlocks.size();

		long ssrc = rtpTrack.getSSRC();
		if (blockCount > 0)
		{
			PendingBlock block = null;
			for (int i = 0; i < blockCount; i++)
			{
				block = pendingBlocks.get(i);

				// The counter is incremented before use, so after resetSequence the first packet
				// carries 1; only the last block of the batch gets the marker bit.
				sequence++;

				fillHeader(block.data, i == blockCount - 1, sequence, block.timecode, ssrc, mediaTypeID);

				rtpTrack.sendRTPMessage(out, block.data, 0, block.length);

				trackBytesSent += block.length;

				packetCount.incrementAndGet();
				byteCount.addAndGet(block.length);
			}

			pendingBlocks.clear();
		}

		return trackBytesSent;
	}

	@Override
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	@Override
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	@Override
	public void resetSequence()
	{
		sequence = 0;
	}

	@Override
	public int getNextSequence()
	{
		// Masks to 16 bits to match the header field, so with sequence 65535 the next value is 0.
		return ((int) (sequence + 1 & 0xFFFF));
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket mediaPacket, AMFPacket aacConfigPacket)
	{
	}

	@Override
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	@Override
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
