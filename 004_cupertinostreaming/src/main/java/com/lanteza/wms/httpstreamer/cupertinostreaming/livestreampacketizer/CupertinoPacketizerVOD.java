/*
 * Fills VOD chunks through one CupertinoPacketizerLive, which is built lazily and then reused for
 * every chunk. init copies the PIDs, the baseline flag, the data event flag and the zero-length
 * flag into that packetizer, so those setters must be called before the first init or fillChunk.
 * fillChunk works out which tracks are on and sets each packet's 90kHz time. It then writes blocks
 * into the chunk in order: the header, then each packet as it is met, with audio gathered into
 * groups. Video frames and groups that yield bytes update the chunk's counters. Any exception is
 * logged and marks the chunk as not filled successfully.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills one chunk of a VOD stream from the packets a media reader read for it: the chunk header (PAT and PMT, or the ID3
 * tag of packed audio), the index's ID3 header frames, the video frames, the audio frames in groups, the ID3 frames the
 * VOD listeners make of data packets, and the ID3 footer frames.
 */
public class CupertinoPacketizerVOD
{
	// timestamps of the chunks are moved on by this much (in 90kHz units) when addTSOffset is set, so that they do not start at 0
	public static final long TSOFFSET90 = 10 * 90000L;

	/**
	 * The number of audio frames packetized together into one block. The setter raises any value
	 * of zero or less to 1.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	/**
	 * The PIDs only reach the packetizer through init. Changing them afterwards has no effect on a
	 * packetizer that already exists.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private boolean alwaysSendZeroPacketLen = false;

	/**
	 * Created on the first fillChunk if init was not called first, and kept across chunks. Codec
	 * configs ingested for one chunk therefore stay in place for later ones.
	 */
	private CupertinoPacketizerLive packetizer = null;

	/**
	 * Calling init again replaces the packetizer. Its counters and any codec config it ingested
	 * are lost.
	 */
	public void init()
	{
		packetizer = new CupertinoPacketizerLive();
		packetizer.setVideoPID(videoPID);
		packetizer.setAudioPID(audioPID);
		packetizer.setDataPID(dataPID);
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		packetizer.setEnableDataEvents(enableDataEvents);
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpApp, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor, boolean isIFRAMEPlaylist)
	{
		if (packetizer == null)
			init();

		try
		{
			// The encryptor is set on every call. A chunk without sample encryption therefore
			// clears any encryptor left from the previous chunk.
			boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
			packetizer.setEncryptor(sampleEncryption ? encryptor : null);
			if (onChunkStartResetCounter)
				packetizer.resetCounters();

			// Mode 1 is a transport stream. Modes 2, 3 and 4 select packed MP3, AAC and AC-3 in
			// flushAudio and addID3. packetizeAllStreamsAsTS forces mode 1 whatever mode the chunk
			// has.
			int streamMode = packetizeAllStreamsAsTS ? 1 : chunk.getStreamMode();
			// A codec of -1 turns a track off. The TS header then gets no codec info for it, and
			// the packet loop skips its packets.
			int chunkVideoCodec = rendition.isAudioOnly() ? -1 : videoCodec;
			int chunkAudioCodec = (rendition.isVideoOnly() || rendition.isKeyFrameOnly()) ? -1 : audioCodec;
			MediaCodecInfoVideo codecInfoVideo = index == null ? null : index.getCodecInfoVideo();
			MediaCodecInfoAudio codecInfoAudio = index == null ? null : index.getCodecInfoAudio();

			// Times are normalised before the start time is read, so the first packet's time
			// already includes the offset.
			for (CupertinoPacketHolder holder : packets)
				holder.setTimecode90(toTimecode90(holder));

			// Used only when there are no packets. Example: a start of 2000 ms gives 180000, or
			// 1080000 with the offset added.
			long startTimecode90 = chunk.getStartTimecode() * 90 + (addTSOffset ? TSOFFSET90 : 0);
			if (!packets.isEmpty())
				startTimecode90 = packets.get(0).getTimecode90();

			if (streamMode == 1)
				addBlock(chunk, packetizer.getTSHeader(chunkVideoCodec, chunkVideoCodec < 0 ? null : codecInfoVideo, chunkAudioCodec, chunkAudioCodec < 0 ? null : codecInfoAudio, sampleEncryption));
			else
				addBlock(chunk, CupertinoTransportStreamUtils.getAudioID3TagHeader(startTimecode90, audioCodec, codecInfoAudio, sampleEncryption));

			// Header frames are written before any media and carry the chunk's start time.
			if (enableDataEvents)
				addID3(chunk, streamMode, id3FramesHeader, startTimecode90);

			List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
			for (CupertinoPacketHolder holder : packets)
			{
				AMFPacket packet = holder.getPacket();
				if (packet == null || packet.getSize() < 1)
					continue;

				switch (packet.getType())
				{
					case 8:
						if (chunkAudioCodec < 0)
							break;
						if (FLVUtils.isAudioCodecConfig(packet))
						{
							packetizer.audioCodecConfigIngest(packet);
							break;
						}
						audioGroup.add(holder);
						// With a group count of 3 and 5 frames, frames 1 to 3 become one block;
						// frames 4 and 5 wait for the flush after the loop.
						if (audioGroup.size() >= audioGroupCount)
							flushAudio(chunk, streamMode, audioGroup);
						break;

					case 9:
						if (chunkVideoCodec < 0)
							break;
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							packetizer.videoCodecConfigIngest(packet);
							break;
						}
						boolean isKey = FLVUtils.isVideoKeyFrame(packet);
						// Key-frame-only renditions drop every non-key frame. Their audio was
						// already turned off above.
						if (rendition.isKeyFrameOnly() && !isKey)
							break;
						// Counters move only when the packetizer returns bytes. Frames that
						// produce nothing are not counted.
						if (addBlock(chunk, packetizer.videoPacketToTS(holder)))
						{
							chunk.incVideoCount();
							if (isKey)
								chunk.incVideoKeyCount();
							chunk.incDataSize(packet.getSize());
						}
						break;

					// Each data packet gets its own empty ID3Frames and is stamped with its own
					// 90kHz time, not the chunk's start time.
					case 15:
					case 18:
						if (!enableDataEvents || httpApp == null)
							break;
						ID3Frames id3Frames = new ID3Frames();
						httpApp.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, rendition, packet, id3Frames);
						addID3(chunk, streamMode, id3Frames, holder.getTimecode90());
						break;

					default:
						break;
				}
			}
			// Writes out the last, partial audio group. This has to happen before the footer so
			// that the footer frames stay last in the chunk.
			flushAudio(chunk, streamMode, audioGroup);

			if (enableDataEvents)
				addID3(chunk, streamMode, id3FramesFooter, startTimecode90);
		}
		catch (Exception e)
		{
			// Blocks already added before the failure stay in the chunk; only the success flag
			// tells the caller that filling failed.
			WMSLoggerFactory.getLogger(CupertinoPacketizerVOD.class).error("CupertinoPacketizerVOD.fillChunk: " + e.toString(), e);
			chunk.setFillSuccessful(false);
		}
	}

	// the 90kHz time of a holder: its own when it agrees with the packet's timecode, else the packet's timecode in 90kHz units
	private final long toTimecode90(CupertinoPacketHolder holder)
	{
		long timecode90 = holder.getTimecode90();
		long timecode = holder.getTimecode();
		// The holder's own 90kHz time is kept when it is within 1 ms of the millisecond timecode.
		// Example: 1000 ms with 90050 gives 90050/90 = 1000, so 90050 is kept; with 0 it is
		// replaced by 90000. The offset is added in both cases.
		if (Math.abs(timecode90 / 90 - timecode) > 1)
			timecode90 = timecode * 90;
		if (addTSOffset)
			timecode90 += TSOFFSET90;
		return timecode90;
	}

	private final void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, List<CupertinoPacketHolder> audioGroup)
	{
		// An empty group writes nothing, so the final flush after the loop is harmless when all
		// audio has already been flushed.
		if (audioGroup.isEmpty())
			return;

		byte[] data = null;
		switch (streamMode)
		{
			case 2:
				data = packetizer.audioPacketsToMP3(audioGroup);
				break;
			case 3:
				data = packetizer.audioPacketsToAAC(audioGroup);
				break;
			case 4:
				data = packetizer.audioPacketsToAC3(audioGroup);
				break;
			default:
				data = packetizer.audioPacketsToTS(audioGroup);
				break;
		}

		if (addBlock(chunk, data))
		{
			// The audio count goes up once per group block, not once per frame, while the data
			// size adds up the data length of every holder in the group.
			chunk.incAudioCount();
			for (CupertinoPacketHolder holder : audioGroup)
				chunk.incDataSize(holder.getDataLen());
		}
		// The group is cleared even when the packetizer returned nothing, so those frames are
		// never retried.
		audioGroup.clear();
	}

	private final void addID3(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.getSize() <= 0)
			return;

		byte[] data = null;
		switch (streamMode)
		{
			case 2:
				data = packetizer.dataPacketsToMP3(id3Frames);
				break;
			case 3:
				data = packetizer.dataPacketsToAAC(id3Frames);
				break;
			case 4:
				data = packetizer.dataPacketsToAC3(id3Frames);
				break;
			default:
				// Only the transport stream path uses the time. The packed audio paths get the
				// frames alone.
				data = packetizer.dataPacketsToTS(id3Frames, timecode90);
				break;
		}
		addBlock(chunk, data);
	}

	private final boolean addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] data)
	{
		// Returns false for null or empty output, which lets callers skip their counters. No empty
		// block is ever added to the chunk.
		if (data == null || data.length == 0)
			return false;
		chunk.addBlock(data, 0, data.length);
		return true;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount > 0 ? audioGroupCount : 1;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}
}
