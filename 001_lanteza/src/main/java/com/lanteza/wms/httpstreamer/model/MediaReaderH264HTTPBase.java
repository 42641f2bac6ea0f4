/*
 * Reads the samples of an MP4 file into chunks of packets for the VOD HTTP streamers, and pulls
 * the video and audio codec settings out of its tracks. The three fillChunk methods take the
 * shared lock, turn a chunk's request into start positions and limits, and hand them to fill. fill
 * moves the inherited cursor through the samples in time order and adds a packet for each wanted
 * sample through addSample. When the sample description changes, a codec config packet from
 * addCodecConfig goes first. Sample bytes come from readSample, optionally through a cached block
 * of the file, and fill puts the reader's earlier stream position back when it is done.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * The MP4 (H.264) reader of the VOD HTTP streamers: fills a chunk with the packets of its samples,
 * each packet carrying its FLV-style header, with the codec config in front of the first sample of each sample description.
 */
public abstract class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> logClass = MediaReaderH264HTTPBase.class;

	/**
	 * When true, readSample serves reads from a cached block of the file instead of one seek and
	 * read per sample.
	 */
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 65536;
	/**
	 * Size of each NAL unit's length field; extractCodecInfoVideo replaces the 4 with the value
	 * decoded from the track's avcC data.
	 */
	protected int nalUnitLen = 4;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;

	/**
	 * readSample's cache holds readBufferLen bytes of the file starting at readBufferPos; it is
	 * null and -1 until the first cached read.
	 */
	private byte[] readBuffer = null;
	private long readBufferPos = -1;
	private int readBufferLen = 0;

	protected void extractCodecInfoVideo(QTAtomtrak track, MediaCodecInfoVideo codecInfo)
	{
		QTAtomstbl stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl == null || codecInfo == null)
			return;
		// The code uses 9 for video, the same type fill gives video samples; the audio method uses
		// 8.
		codecInfo.setType(9);
		codecInfo.setCodecId(videoCodec);
		codecInfo.setVideoWidth(stbl.getFrameWidth());
		codecInfo.setVideoHeight(stbl.getFrameHeight());
		codecInfo.setDisplayWidth(stbl.getDisplayWidth());
		codecInfo.setDisplayHeight(stbl.getDisplayHeight());
		codecInfo.setFrameRate(stbl.getFrameRate());
		AVCCData avccData = stbl.getAVCCData();
		if (avccData == null)
			return;
		codecInfo.setVideoProfile(avccData.getProfile());
		codecInfo.setVideoLevel(avccData.getLevel());
		byte[] avcc = avccData.getCodecSpecificBytes();
		if (avcc != null)
		{
			codecInfo.setCodecConfig(avcc);
			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avcc, 0);
			if (configInfo != null)
				nalUnitLen = configInfo.getNALUnitLen();
		}
	}

	protected void extractCodecInfoAudio(QTAtomtrak track, MediaCodecInfoAudio codecInfo)
	{
		QTAtomstbl stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl == null || codecInfo == null)
			return;
		codecInfo.setType(8);
		codecInfo.setCodecId(audioCodec);
		codecInfo.setAudioSampleFrequency(stbl.getSampleRate());
		codecInfo.setAudioChannels(stbl.getAudioChannels());
		codecInfo.setAudioObjectType(stbl.getAacAOT());
		ESDSData esdsData = stbl.getESDSData();
		byte[] config = esdsData == null ? null : esdsData.getSpecData();
		if (config == null)
		{
			// AC-3 and E-AC-3 tracks carry their config in a dac3 or dec3 box
			byte[] ac3Data = stbl.getDAC3Data() != null ? stbl.getDAC3Data() : stbl.getDEC3Data();
			// The last argument is true when the box came from dec3 because the track has no dac3.
			AC3Frame ac3Frame = ac3Data == null ? null : AC3Utils.boxToAC3Frame(ac3Data, 0, ac3Data.length, stbl.getDAC3Data() == null);
			if (ac3Frame != null)
				codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
			return;
		}
		codecInfo.setCodecConfig(config);
		// Values decoded from the AAC config replace the stbl ones set above; if decoding fails,
		// the stbl values stay.
		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
		if (aacFrame != null)
		{
			codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
			codecInfo.setAudioChannels(aacFrame.getChannels());
			codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
			codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		}
	}

	// the samples of the chunk's time span: its video samples and the audio and data samples from timecodeStart to its end
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized (lock)
		{
			if (cursor == null)
				return;
			// End of the chunk in milliseconds: timecodeStart 10000 and timecodeDuration 2000 give
			// 12000, so audio and data samples at 12000 ms or later are not taken.
			long endTime = chunk.timecodeStart + chunk.timecodeDuration;
			// Video is left out when it is not wanted or when no start sample is given; its
			// position is then the track's sample count, so fill treats it as done.
			boolean withVideo = chunk.includeVideo && chunk.sampleVideoStart >= 0;
			// Audio starts at the sample holding timecodeStart, after converting the milliseconds
			// to the track's time scale; when left out, it starts at its track's end.
			long audioStart = chunk.includeAudio ? cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(chunk.timecodeStart)) : cursor.getAudioSampleCount();
			long dataStart = chunk.includeData ? cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(chunk.timecodeStart)) : -1;
			// With no stop sample, video ends at endTime like the other tracks.
			long videoStop = chunk.sampleVideoStop >= 0 ? chunk.sampleVideoStop : Long.MAX_VALUE;
			fill(chunk, audioStart, withVideo ? chunk.sampleVideoStart : cursor.getVideoSampleCount(), dataStart, videoStop, endTime, false);
		}
	}

	// the audio samples from startSample up to endSample, or up to lastTimecode (milliseconds) when there is no end sample
	protected void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized (lock)
		{
			if (cursor == null)
				return;
			// The video position is at its track's end, so only audio samples are read.
			fill(chunk, chunk.startSample, cursor.getVideoSampleCount(), -1, getLastSample(chunk), getEndTime(chunk), true);
		}
	}

	// the video samples from startSample up to endSample, or up to lastTimecode (milliseconds) when there is no end sample
	protected void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized (lock)
		{
			if (cursor == null)
				return;
			fill(chunk, cursor.getAudioSampleCount(), chunk.startSample, -1, getLastSample(chunk), getEndTime(chunk), true);
		}
	}

	private static long getLastSample(MediaReaderH264Chunk chunk)
	{
		// endSample is exclusive: startSample 100 and endSample 150 make 149 the last sample; an
		// endSample that isn't greater, such as the default -1, sets no sample limit.
		return chunk.endSample > chunk.startSample ? chunk.endSample - 1 : Long.MAX_VALUE;
	}

	private static long getEndTime(MediaReaderH264Chunk chunk)
	{
		// The time limit applies only without an end sample: startSample 100, endSample -1 and
		// lastTimecode 60000 take samples from 100 up to before 60000 ms; with neither limit, the
		// track is read to its end.
		return chunk.endSample <= chunk.startSample && chunk.lastTimecode > 0 ? chunk.lastTimecode : Long.MAX_VALUE;
	}

	// walks the samples in time order from the given positions (a position at its track's end leaves the track out):
	// video up to lastVideoSample (or, without one, before endTime), audio and data before endTime; singleTrack fills
	// the one track up to lastSample. The reader's position is kept.
	private void fill(MediaReaderH264Chunk chunk, long audioSample, long videoSample, long dataSample, long lastSample, long endTime, boolean singleTrack)
	{
		// The cursor is shared reader state; the saved position is put back in finally, also after
		// an error.
		IMediaReaderStreamPosition savedPosition = getStreamPosition();
		// -1 matches no description, so the first kept video sample gets a config packet, and so
		// does the first audio sample when audioCodec is 10.
		long lastVideoDesc = -1;
		long lastAudioDesc = -1;
		// True from the start when the video position is at its track's end, as when video is left
		// out.
		boolean videoDone = videoSample >= cursor.getVideoSampleCount();
		try
		{
			setStreamPosition(new H264StreamPosition(audioSample, videoSample, dataSample));
			while (!cursor.isAtEnd())
			{
				int type = cursor.getCurrentType();
				long sample = cursor.getSample();
				long timeMillis = cursor.getTimeMillis();
				boolean pastEnd;
				if (singleTrack)
					pastEnd = sample > lastSample || timeMillis >= endTime;
				else if (type == 9)
					pastEnd = sample > lastSample || (lastSample == Long.MAX_VALUE && timeMillis >= endTime);
				else
					pastEnd = timeMillis >= endTime;
				if (pastEnd)
				{
					if (type == 9)
						videoDone = true;
					// samples come in time order: once video is done, nothing after the end time is wanted
					if (singleTrack || (videoDone && timeMillis >= endTime))
						break;
					// A sample past its end is skipped instead of ending the walk while video
					// isn't done. With endTime 12000, audio at 12010 ms is skipped while video up
					// to its stop sample is still taken.
					cursor.moveNextSample();
					continue;
				}

				// Only video can be a non-key sample; with keyFrameOnly, the other video samples
				// get neither a packet nor a config packet.
				boolean isKey = type != 9 || cursor.isKeyFrame();
				if (type != 9 || !chunk.keyFrameOnly || isKey)
				{
					long sampleDesc = getSampleDesc(cursor, sample, type);
					if (type == 9 && sampleDesc != lastVideoDesc)
					{
						// The config packet takes the time and sample of the sample it precedes,
						// so it sits just before that sample in the list.
						addCodecConfig(chunk, 9, getVideoCodecConfig(sampleDesc), timeMillis, cursor.videoSampleToTimecode(sample), sample, sampleDesc);
						lastVideoDesc = sampleDesc;
					}
					else if (type == 8 && audioCodec == 10 && sampleDesc != lastAudioDesc)
					{
						addCodecConfig(chunk, 8, getAudioCodecConfig(sampleDesc), timeMillis, cursor.audioSampleToTimecode(sample), sample, sampleDesc);
						lastAudioDesc = sampleDesc;
					}
					addSample(chunk, type, sample, sampleDesc, timeMillis, isKey);
				}
				cursor.moveNextSample();
			}
			// Set only when the walk ends without an exception; after an error, the packets added
			// so far stay in chunk.packets.
			chunk.successful = true;
		}
		catch (Exception e)
		{
			chunk.successful = false;
			WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fill[" + getContextStr() + "]", e);
		}
		finally
		{
			setStreamPosition(savedPosition);
		}
	}

	private void addCodecConfig(MediaReaderH264Chunk chunk, int type, byte[] config, long timeMillis, long timecodeAlt, long sample, long sampleDesc)
	{
		if (config == null)
			return;
		// The header is 5 bytes for video and 2 for audio. Bytes 2 to 4 of a video config stay 0,
		// and byte 1 is 0 here but 1 in addSample, telling config from media.
		int headerSize = type == 9 ? 5 : 2;
		AMFPacket packet = new AMFPacket(type, 0, config.length + headerSize);
		byte[] data = packet.getData();
		// For video the high nibble is 1 and the codec id is in the low bits; audio uses
		// audioType.
		data[0] = (byte) (type == 9 ? (16 | videoCodec) : audioType);
		data[1] = 0;
		System.arraycopy(config, 0, data, headerSize, config.length);
		packet.setAbsTimecode(timeMillis);
		chunk.packets.add(new MediaReaderH264Packet(packet, timecodeAlt, sample, headerSize, true, sampleDesc));
	}

	private void addSample(MediaReaderH264Chunk chunk, int type, long sample, long sampleDesc, long timeMillis, boolean isKey) throws Exception
	{
		// A sample of zero or negative size gets no packet.
		int size = (int) cursor.getSize();
		if (size <= 0)
			return;
		// The audio header size comes from audioExtraSize and data packets have no header; the
		// sample bytes are read in after the header.
		int headerSize = type == 9 ? 5 : (type == 8 ? audioExtraSize : 0);
		AMFPacket packet = new AMFPacket(type, 0, size + headerSize);
		byte[] data = packet.getData();
		if (headerSize > 0)
			data[0] = getFirstByte(cursor);
		if (headerSize > 1)
			data[1] = 1;
		long timecodeAlt;
		if (type == 9)
		{
			// The composition time offset is written as 24 bits big-endian: 40 ms gives 00 00 28,
			// and -40 keeps its two's-complement low bits, FF FF D8.
			int cts = cursor.getCTTSMillis();
			data[2] = (byte) ((cts >> 16) & 0xff);
			data[3] = (byte) ((cts >> 8) & 0xff);
			data[4] = (byte) (cts & 0xff);
			// timecodeAlt is the sample's time in its track's own time scale, kept next to the
			// millisecond time set on the packet.
			timecodeAlt = cursor.videoSampleToTimecode(sample);
		}
		else if (type == 8)
		{
			timecodeAlt = cursor.audioSampleToTimecode(sample);
			if ((audioCodec == 10 && debugAACTimecodes) || (audioCodec == 2 && debugMP3Timecodes))
				WMSLoggerFactory.getLogger(logClass).info("MediaReaderH264HTTPBase.addSample[" + getContextStr() + "]: audio sample " + sample + " time " + timeMillis + " (" + timecodeAlt + ")");
		}
		else
			timecodeAlt = cursor.dataSampleToTimecode(sample);

		// A short read throws, so fill marks the chunk unsuccessful.
		if (!readSample(cursor.getFileLoc(), data, headerSize, size))
			throw new Exception("short read of sample " + sample + " of type " + type);
		packet.setAbsTimecode(timeMillis);
		chunk.packets.add(new MediaReaderH264Packet(packet, timecodeAlt, sample, headerSize, isKey, sampleDesc));
	}

	// reads size bytes at the file position; with optimizeFileReads the file is read in blocks of optimizeFileReadsBufferSize
	private boolean readSample(long filePos, byte[] dest, int destOffset, int size) throws Exception
	{
		synchronized (videoFileStream)
		{
			if (!optimizeFileReads)
			{
				videoFileStream.seek(filePos);
				return videoFileStream.read(dest, destOffset, size) == size;
			}
			// The block is reloaded unless the sample lies wholly in the cached window. With 65536
			// bytes cached from 1000, a 2000-byte sample at 5000 ends at 7000 ≤ 66536, so it is
			// copied from offset 4000.
			if (readBuffer == null || filePos < readBufferPos || filePos + size > readBufferPos + readBufferLen)
			{
				// A sample larger than the block size is read whole; the buffer grows when needed
				// and is never made smaller.
				int len = Math.max(optimizeFileReadsBufferSize, size);
				if (readBuffer == null || readBuffer.length < len)
					readBuffer = new byte[len];
				videoFileStream.seek(filePos);
				// A read that returns -1 leaves an empty window; fewer bytes than the sample size
				// fail the read.
				readBufferLen = Math.max(videoFileStream.read(readBuffer, 0, len), 0);
				readBufferPos = filePos;
				if (readBufferLen < size)
					return false;
			}
			System.arraycopy(readBuffer, (int) (filePos - readBufferPos), dest, destOffset, size);
			return true;
		}
	}
}
