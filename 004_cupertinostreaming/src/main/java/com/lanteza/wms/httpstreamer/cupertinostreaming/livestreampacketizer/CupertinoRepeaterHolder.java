/*
 * Records one step of a live stream for a repeater; the constructor used fixes the step's type.
 * The one-argument form makes a reset. The long form makes a chunk start carrying stream mode,
 * codecs, time and encryption settings. The three-argument time form makes a chunk end. The TS
 * holder form takes its time from the holder, and the WebVTT form takes its chunk id and time from
 * the subtitle chunk. No constructor gives types 5 or 6; those need setRepeaterType together with
 * a codec info setter. Each holder carries the sequence number given to it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One step of a live HLS stream as a repeater sees it, in sequence: a chunk start (with its stream mode, codecs and
 * encryption settings), a block of chunk bytes, a chunk end, a subtitle chunk, new codec info or a reset.
 */
public class CupertinoRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	/**
	 * Subtitle steps use 20, set apart from the media step types 1 to 6.
	 */
	public static final int REPEATER_SUBTITLES = 20;

	private long sequence = 0;
	private long chunkId = 0;
	private int repeaterType = 0;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private long timecode = 0;
	private CupertinoTSHolder tsHolder = null;
	private LiveStreamPacketizerWebVTTChunk webVTTChunk = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;

	/**
	 * A reset keeps the defaults: chunk id 0, stream mode 0 and codecs -1.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkIndex, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		// The chunk index is an int but is kept as a long id.
		this.chunkId = chunkIndex;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkIndex, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkIndex;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkIndex, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkIndex;
		this.tsHolder = tsHolder;
		// tsHolder is dereferenced here, so it must not be null.
		this.timecode = tsHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk webVTTChunk)
	{
		this.sequence = sequence;
		// webVTTChunk is dereferenced here, so it must not be null. The step takes its id and time
		// from the chunk.
		this.chunkId = webVTTChunk.getChunkIndex();
		this.webVTTChunk = webVTTChunk;
		this.timecode = webVTTChunk.getStartTimecode();
		this.repeaterType = REPEATER_SUBTITLES;
	}

	public long getSequence()
	{
		return sequence;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * The only way to make the step types that no constructor sets.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
