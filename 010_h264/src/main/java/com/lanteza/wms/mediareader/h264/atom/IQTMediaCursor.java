package com.lanteza.wms.mediareader.h264.atom;

/**
 * Cursor over the samples of one track: position, timing, size, file location and key frames of the
 * current sample, and conversions between sample indexes, timecodes (track timescale) and times.
 */
public interface IQTMediaCursor
{
	public long getTotalTrackSize();
	public int getCTTS();
	public long getTimeMillis();
	public long getTimeSL();
	public long getTimeScaled(int scale);
	public long timeMillisToTimecode(long time);
	public long timecodeToTimeMillis(long timecode);
	public long timecodeToTimeSL(long timecode);
	public long timecodeToTimeSL();
	public int getKeyFrameCount();
	public long getKeyFrameSample(int i);
	public long findKeySample(long sample, int dir);
	public int sampleToCTTS(long sample);
	public long sampleToTimecode(long sample);
	public long sampleToSize(int sample);
	public long timecodeToSample(long timecode);
	public long getAudioTime();
	public long get90HzTime();
	public double getSeekPoint();
	public long getFileLoc();
	public long getSample();
	public long getSampleDesc();
	public boolean isKeyFrame();
	public long getSize();
	public void setCursorType(int type);
	public boolean isSampleValid(long sampleIndex);
	public boolean moveToSample(long sampleIndex);
	public boolean movePrevSample();
	public boolean moveNextSample();
	public long getSampleCount();
	public long[] getKeyFrameTimecodes();
	public long[] getKeyFrameTimesMillis();
	public long getTimescale();
	public void close();
	public int getTrackBiterate(long time100ns);
}
