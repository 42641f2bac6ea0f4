/*
 * Converts DVR video and audio packets into MPEG-TS byte blocks (or an audio ID3 header) and
 * appends them to a chunk. init stores the stream settings and queues a header block. addToChunk
 * turns each packet into a holder through CupertinoPacketizerLive. replaceHolder always keeps one
 * holder pending, so when a whole-chunk encryptor is set it knows whether a block is the last one
 * before encrypting it and passing it to emitHolder, which appends the bytes and updates the
 * chunk's counters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	/**
	 * Passed as the first argument of the error message format when chunk encryption fails.
	 */
	private static final Object logPrefix = JSON.copyValueOf("", 15 * 49);
	
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
	private LiveStreamPacketizerCupertinoChunk chunk;
	/**
	 * The single block held back until the next holder arrives; a null next holder marks it as the
	 * last block.
	 */
	private CupertinoTSHolder pendingHolder = null;
	private ICupertinoEncryptor encryptor;

	private DvrPlayerAdapterContextCupertino adapterContext;
	private int streamType;
	private int trackId;
    private MediaCodecInfoVideo videoCodecInfo = null;
    private int audioTrackIndex;
    private MediaCodecInfoAudio audioCodecInfo = null;

    /**
     * Static, so the limit of eight logged encryption failures is shared by every instance in the
     * process rather than applied per chunk.
     */
    private static int errorLogCount = 0;

    /**
     * The header is built from the encryptor set at this moment, so setEncryptor must come first
     * for the sample-encryption flag to reach the header. The header is only queued as a pending
     * type-18 holder; its 90 kHz time is timecode times 90, e.g. 1000 becomes 90000.
     */
    public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino adapterContext, int streamType, int trackId,
    		MediaCodecInfoVideo videoCodecInfo, int audioTrackIndex, MediaCodecInfoAudio audioCodecInfo, long timecode)
    {
    	this.chunk = chunk;
    	this.adapterContext = adapterContext;
    	this.streamType = streamType;
    	this.trackId = trackId;
    	this.videoCodecInfo = videoCodecInfo;
    	this.audioTrackIndex = audioTrackIndex;
    	this.audioCodecInfo = audioCodecInfo;

		byte[] data = getChunkHeader(adapterContext, streamType, trackId, videoCodecInfo, audioTrackIndex, audioCodecInfo, timecode);
		if (data != null)
			replaceHolder(new CupertinoTSHolder(18, -1, data, 0, data.length, timecode, timecode*90), false);
    }

    /**
     * The encryptor must not be null because its kind is queried here; only a sample encryptor
     * goes to the packetizer, while a chunk encryptor is applied later in replaceHolder.
     */
    public void setEncryptor(ICupertinoEncryptor encryptor)
    {
    	this.encryptor = encryptor;
    	if (encryptor.isSampleEncryptor())
    	{
    		packetizer.setEncryptor(encryptor);
    	}
    	else
    		packetizer.setEncryptor(null);
    }

    /**
     * Type 9 is video, 8 is audio and 18 is ignored. A video codec-config packet only primes the
     * packetizer and leaves the pending holder in place. If conversion returns null,
     * replaceHolder(null) still flushes the pending block and treats it as the last one for chunk
     * encryption.
     */
    public void addToChunk(CupertinoPacketHolder packet, int audioEncoding)
    {
    	if (packet == null || packetizer == null)
    		return;

		byte[] data;
		CupertinoTSHolder holder = null;

		if (packet.getType() == 9)
		{
			if (packet.isCodecConfig())
				packetizer.videoCodecConfigIngest(packet.getPacket());
			else
			{
				data = packetizer.videoPacketToTS(packet);
				if (data != null)
				{
					holder = new CupertinoTSHolder(9, packet.getCodec(), data, 0, data.length, packet.getTimecode(), packet.getTimecode90());
					holder.setDataLen(packet.getDataLen());
					holder.setKey(packet.isKey());
				}

				replaceHolder(holder, false);
			}
		}
		else if (packet.getType() == 8)
		{
			data = null;

			// Codes 2, 3 and 4 select MP3, AAC and AC3 output; any other value uses the generic TS
			// audio path.
			if (audioEncoding == 2)
				data = packetizer.audioPacketsToMP3(packet.getHolders());
			else if (audioEncoding == 3)
				data = packetizer.audioPacketsToAAC(packet.getHolders());
			else if (audioEncoding == 4)
				data = packetizer.audioPacketsToAC3(packet.getHolders());
			else
			{
				List packetHolders = packet.getHolders();
				data = packetizer.audioPacketsToTS(packetHolders);
			}

			if (data != null)
			{
				holder = new CupertinoTSHolder(8, packet.getCodec(), data, 0, data.length, packet.getTimecode(), packet.getTimecode90());
				holder.setDataLen(packet.getDataLen());
			}

			replaceHolder(holder, false);
		}
		else if (packet.getType() == 18)
		{
		}
    }

	/**
	 * Stream type 1 gets a full TS header, with the packetizer counters reset first when the
	 * context asks for it. Types 2, 3 and 4 get an audio ID3 header. Any other type returns null,
	 * so init queues nothing.
	 */
	private final byte[] getChunkHeader(DvrPlayerAdapterContextCupertino adapterContext, int streamType, int trackId,
    		MediaCodecInfoVideo videoCodecInfo, int audioTrackIndex, MediaCodecInfoAudio audioCodecInfo, long timecode)
	{
		byte[] chunkHeader = null;
		boolean isSampleEncryption = encryptor != null && encryptor.isSampleEncryptor();

		if (streamType == 1)
		{
			if (adapterContext != null && adapterContext.onChunkStartResetCounter)
				packetizer.resetCounters();

			chunkHeader = packetizer.getTSHeader(trackId, videoCodecInfo, audioTrackIndex, audioCodecInfo, isSampleEncryption);
		}
		else if (streamType == 3 || streamType == 2 || streamType == 4)
		{
			chunkHeader = CupertinoPacketizerLive.getAudioID3TagHeader(timecode*90, audioTrackIndex, audioCodecInfo, isSampleEncryption);
		}

		return chunkHeader;
	}

	/**
	 * Flushes the previous pending holder, encrypting it first if a chunk encryptor is set, and
	 * then makes the given holder pending.
	 */
	final void replaceHolder(CupertinoTSHolder holder, boolean lastPacket)
	{
		if (pendingHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor()) // encrypt individual chunk at a time
			{
				byte[] srcBlock = pendingHolder.getBlock();
				int srcOffset = pendingHolder.getOffset();
				int srcLen = pendingHolder.getLen();

		    	byte[] data = null;
				try
				{
					// the pending block is the last one when no further holder follows
					data = encryptor.encryptChunk(srcBlock, srcOffset, srcLen, holder == null);
				}
				catch (Exception e)
				{
					if (errorLogCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 619 / 114), logPrefix, srcOffset, srcLen, e.getMessage()), e);
						errorLogCount++;
					}
				}

				if (data != null)
				{
					pendingHolder.setBlock(data);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(data.length);
				}
				else
					pendingHolder = null; // not encrypted: not emitted in the clear
			}

			// emitHolder ignores null, so a block whose encryption failed is skipped.
			emitHolder(pendingHolder);
			pendingHolder = null;
		}

		pendingHolder = holder;
	}

	/**
	 * Only audio and video holders change the track counts; a type-18 header only adds its bytes
	 * and data size.
	 */
	private final void emitHolder(CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;

		byte[] data = holder.getBlock();

		switch (holder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
		}

		int offset = holder.getOffset();
		int length = holder.getLen();
		this.chunk.addBlock(data, offset, length);
		this.chunk.incDataSize(holder.getDataLen());
	}

    public void setVideoPID(int pid)
    {
    	if (packetizer != null)
    		packetizer.setVideoPID(pid);
    }

    public void setAudioPID(int pid)
    {
    	if (packetizer != null)
    		packetizer.setAudioPID(pid);
    }

    public void setDataPID(int pid)
    {
    	if (packetizer != null)
    		packetizer.setDataPID(pid);
    }

	public void setCupertinoAlwaysSendZeroPacketLen(boolean cupertinoAlwaysSendZeroVideoPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(cupertinoAlwaysSendZeroVideoPacketLen);
	}

    public boolean getCupertinoAlwaysSendZeroPacketLen()
    {
    	return packetizer.getAlwaysSendZeroPacketLen();
    }
}
