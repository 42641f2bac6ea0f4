package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a VOD HTTP streamer asks of the media reader for one chunk, and the packets the reader fills in.
 * A chunk is given either by time (timecodeStart, timecodeDuration) and its video samples
 * (sampleVideoStart to sampleVideoStop), or by the samples of one track (startSample up to endSample).
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;

	public long startSample = -1;
	public long endSample = -1;
	public long startTimecode = -1;
	public long endTimecode = -1;
	public long lastTimecode = -1;

	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;
	public long chunkDurationTarget = 0;
	public int bitrate = 0;

	public boolean successful = false;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
