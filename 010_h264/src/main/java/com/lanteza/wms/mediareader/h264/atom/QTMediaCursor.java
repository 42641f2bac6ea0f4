/*
 * Builds a track cursor from the sample table atom. moveToSample works out the sample's timecode,
 * size, file location, composition offset and key frame flag, and caches them for the getters. The
 * stts, ctts and stsc lookups each keep a running position, so stepping forward resumes from the
 * last entry; asking for an earlier sample restarts at entry 0. Times are converted with the media
 * timescale.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Cursor over the samples of one track, read from the track's sample tables: time to sample (stts),
 * composition offsets (ctts), sample to chunk (stsc), chunk offsets (stco/co64), sample sizes (stsz) and
 * sync samples (stss). Samples are indexed from 0.
 */
public class QTMediaCursor implements IQTMediaCursor
{
	/**
	 * Ticks per second. The default 1000 makes timecodes equal milliseconds when the track gives
	 * no timescale.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	private long fixedSampleSize = 0;
	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer cttsValues = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastLongBuffer syncSamples = null;
	private int sttsCount = 0;
	private int stscCount = 0;
	private int stcoCount = 0;
	private int stssCount = 0;
	private int cttsCount = 0;
	private int cursorType = 0;
	/**
	 * -1 means not yet computed.
	 */
	private long totalTrackSize = -1;

	// position in the time to sample table: entry, its first sample and the timecode of that sample
	private int sttsEntry = 0;
	/**
	 * Shared by sampleToTimecode and timecodeToSample, so either one moves the position for the
	 * other.
	 */
	private long sttsSample = 0;
	private long sttsTime = 0;
	// position in the composition offset table
	private int cttsEntry = 0;
	private long cttsSample = 0;
	// position in the sample to chunk table: entry and the first sample of its first chunk
	private int stscEntry = 0;
	/**
	 * stscSample is the first sample of the entry's first chunk.
	 */
	private long stscSample = 0;

	// current sample
	private long sample = 0;
	private long timecode = 0;
	private long fileLoc = 0;
	private long size = 0;
	private long sampleDesc = 0;
	private int ctts = 0;
	private boolean keyFrame = false;

	public QTMediaCursor(QTAtomtrak track)
	{
		QTAtommdia mdia = track == null ? null : track.getMdiaAtom();
		QTAtomstbl stbl = (mdia == null || mdia.getMinfAtom() == null) ? null : mdia.getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			if (mdia.getTimescale() > 0)
				timescale = mdia.getTimescale();
			sampleCount = stbl.getSampleCount();
			fixedSampleSize = stbl.getSampleSize();
			timeToSample = stbl.getTimeToSample();
			sampleSizes = stbl.getSampleSizes();
			sampleToChunk = stbl.getSampleToChunk();
			chunkOffsets = stbl.getChunkOffsets();
			syncSamples = stbl.getSyncSamples();
			cttsValues = stbl.getCttsValues();
			sttsCount = timeToSample == null ? 0 : stbl.getEntryCount(QTAtomstbl.TABLE_STTS);
			stscCount = sampleToChunk == null ? 0 : stbl.getEntryCount(QTAtomstbl.TABLE_STSC);
			stcoCount = chunkOffsets == null ? 0 : stbl.getEntryCount(QTAtomstbl.TABLE_STCO);
			stssCount = syncSamples == null ? 0 : stbl.getEntryCount(QTAtomstbl.TABLE_STSS);
			cttsCount = cttsValues == null ? 0 : stbl.getEntryCount(QTAtomstbl.TABLE_CTTS);
			// Without chunk or size tables the track counts as empty, so moveToSample fails for
			// every index and sampleToFileLoc is never reached.
			if (stscCount <= 0 || stcoCount <= 0 || (fixedSampleSize <= 0 && sampleSizes == null))
				sampleCount = 0;
		}
		// Loads sample 0 when there are samples. Otherwise the current sample fields stay 0.
		moveToSample(0);
	}

	private static long unsigned(int value)
	{
		// Table entries are read as unsigned 32-bit values.
		return value & 0xffffffffL;
	}

	public long sampleToTimecode(long sample)
	{
		if (sttsCount <= 0 || sample < 0)
			return 0;
		if (sample < sttsSample)
		{
			sttsEntry = 0;
			sttsSample = 0;
			sttsTime = 0;
		}
		while (true)
		{
			long count = unsigned(timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_COUNT));
			long duration = unsigned(timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_DURATION));
			// The last entry also covers samples past its count. With entries (3, 1000) and (2,
			// 500), sample 4 skips entry 0 (sample 3, time 3000), giving 3000 + 1*500 = 3500.
			if (sample < sttsSample+count || sttsEntry >= sttsCount-1)
				return sttsTime + (sample-sttsSample)*duration;
			sttsSample += count;
			sttsTime += count*duration;
			sttsEntry++;
		}
	}

	public long timecodeToSample(long timecode)
	{
		// Timecodes at or below 0 map to sample 0.
		if (sttsCount <= 0 || timecode <= 0 || sampleCount <= 0)
			return 0;
		if (timecode < sttsTime)
		{
			sttsEntry = 0;
			sttsSample = 0;
			sttsTime = 0;
		}
		long sample = 0;
		while (true)
		{
			long count = unsigned(timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_COUNT));
			long duration = unsigned(timeToSample.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_DURATION));
			if (timecode < sttsTime+count*duration || sttsEntry >= sttsCount-1)
			{
				// With the same table, timecode 3700 lands in entry 1, giving sample 3 + 700/500 =
				// 4. A zero duration maps to the entry's first sample.
				sample = sttsSample + (duration > 0 ? (timecode-sttsTime)/duration : 0);
				break;
			}
			sttsSample += count;
			sttsTime += count*duration;
			sttsEntry++;
		}
		// Timecodes past the end are clamped to the last sample.
		return Math.min(sample, sampleCount-1);
	}

	public int sampleToCTTS(long sample)
	{
		if (cttsCount <= 0 || sample < 0)
			return 0;
		if (sample < cttsSample)
		{
			cttsEntry = 0;
			cttsSample = 0;
		}
		while (true)
		{
			long count = unsigned(cttsValues.get(cttsEntry, QTAtomstbl.CTTS_COUNT));
			if (sample < cttsSample+count)
				return cttsValues.get(cttsEntry, QTAtomstbl.CTTS_DURATION);
			// Samples beyond the ctts entries have offset 0.
			if (cttsEntry >= cttsCount-1)
				return 0;
			cttsSample += count;
			cttsEntry++;
		}
	}

	public long sampleToSize(int sample)
	{
		// A fixed sample size overrides the per-sample table.
		if (fixedSampleSize > 0)
			return fixedSampleSize;
		if (sampleSizes == null || sample < 0 || sample >= sampleCount)
			return 0;
		return unsigned(sampleSizes.get(sample, 0));
	}

	/**
	 * Finds the chunk of a sample: sets the sample's description and returns its file location.
	 */
	private long sampleToFileLoc(long sample)
	{
		if (sample < stscSample)
		{
			stscEntry = 0;
			stscSample = 0;
		}
		while (true)
		{
			long firstChunk = unsigned(sampleToChunk.get(stscEntry, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK));
			long samplesPerChunk = unsigned(sampleToChunk.get(stscEntry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK));
			boolean last = stscEntry >= stscCount-1;
			// The last entry extends over all remaining chunks.
			long nextChunk = last ? Long.MAX_VALUE : unsigned(sampleToChunk.get(stscEntry+1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK));
			if (last || samplesPerChunk <= 0 || sample < stscSample+(nextChunk-firstChunk)*samplesPerChunk)
			{
				// For a single entry (first chunk 1, 4 samples per chunk), sample 9 gives chunk
				// index 2, chunk 3 and chunk sample 8. The location is chunk 3's offset plus the
				// size of sample 8.
				long chunkIndex = samplesPerChunk <= 0 ? 0 : (sample-stscSample)/samplesPerChunk;
				long chunk = firstChunk+chunkIndex;
				long chunkSample = stscSample+chunkIndex*samplesPerChunk;
				sampleDesc = unsigned(sampleToChunk.get(stscEntry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION));
				// Chunk numbers are 1-based and are capped at the last chunk offset entry.
				long loc = chunkOffsets.get((int)Math.min(chunk-1, stcoCount-1), 0);
				for(long s=chunkSample;s<sample;s++)
					loc += sampleToSize((int)s);
				return loc;
			}
			stscSample += (nextChunk-firstChunk)*samplesPerChunk;
			stscEntry++;
		}
	}

	private int findSyncIndex(long sample)
	{
		// index of the last sync sample at or before the sample, -1 when there is none
		long number = sample+1;
		int low = 0;
		int high = stssCount-1;
		int found = -1;
		while (low <= high)
		{
			int mid = (low+high) >>> 1;
			// A binary search, which needs the stss numbers in ascending order.
			if (syncSamples.get(mid, 0) <= number)
			{
				found = mid;
				low = mid+1;
			}
			else
				high = mid-1;
		}
		return found;
	}

	private boolean sampleIsKeyFrame(long sample)
	{
		// Without an stss table every sample is a key frame.
		if (syncSamples == null)
			return true;
		int index = findSyncIndex(sample);
		return index >= 0 && syncSamples.get(index, 0) == sample+1;
	}

	public int getKeyFrameCount()
	{
		return syncSamples == null ? (int)sampleCount : stssCount;
	}

	public long getKeyFrameSample(int i)
	{
		if (i < 0 || i >= getKeyFrameCount())
			return -1;
		// Without stss, key frame i is simply sample i.
		return syncSamples == null ? i : syncSamples.get(i, 0)-1;
	}

	/**
	 * dir 1: key frame at or before the sample, 2: at or after it, 3: the nearest one.
	 */
	public long findKeySample(long sample, int dir)
	{
		// With no sync table, the sample itself is already a key frame.
		if (syncSamples == null || stssCount <= 0)
			return sample;
		int index = findSyncIndex(sample);
		long before = index >= 0 ? getKeyFrameSample(index) : -1;
		if (before == sample)
			return sample;
		long after = index+1 < stssCount ? getKeyFrameSample(index+1) : -1;
		switch (dir)
		{
			case 2:
				return after >= 0 ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// Ties go to the earlier key frame. Before at time 0, the sample at 1000 and after
				// at 2000 gives distances of 1000 and 1000, so before is chosen.
				return (sampleToTimecode(sample)-sampleToTimecode(before)) <= (sampleToTimecode(after)-sampleToTimecode(sample)) ? before : after;
			default:
				// dir 1, and any unlisted value, takes the earlier key frame. It falls back to the
				// later one when the sample comes before the first key frame.
				return before >= 0 ? before : after;
		}
	}

	public long getTotalTrackSize()
	{
		if (totalTrackSize < 0)
		{
			long total = 0;
			// Computed once and cached in totalTrackSize.
			for(int i=0;i<sampleCount;i++)
				total += sampleToSize(i);
			totalTrackSize = total;
		}
		return totalTrackSize;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public int getCTTSMillis()
	{
		// Decode and composition times are rounded to milliseconds separately. At timescale 90000,
		// timecode 3000 and ctts 1500 give 50 - 33 = 17.
		long pt = Math.round((timecode*1000.0)/timescale);
		long dt = Math.round((timecode+ctts)*1000.0/timescale);
		return (int)(dt-pt);
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getTimeSL()
	{
		return timecodeToTimeSL(timecode);
	}

	public long getTimeScaled(int scale)
	{
		return Math.round((double)(timecode*(long)scale)/timescale);
	}

	public long timeMillisToTimecode(long time)
	{
		return Math.round((double)time*timescale/1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode*1000.0)/timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// The SL time is in 100 ns units, and integer division truncates it.
		return timecode*10000000L/timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public long getAudioTime()
	{
		return timecode*8000L*4L/timescale;
	}

	public long get90HzTime()
	{
		return Math.round(timecode*90000.0/timescale);
	}

	public double getSeekPoint()
	{
		return timecode/(double)timescale;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSample()
	{
		return sample;
	}

	// the description index is stored 1-based
	public long getSampleDesc()
	{
		// Converts to 0-based. A stored 0 stays 0.
		return sampleDesc >= 1 ? sampleDesc-1 : 0;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public long getSize()
	{
		return size;
	}

	public void setCursorType(int type)
	{
		this.cursorType = type;
	}

	public boolean isSampleValid(long sampleIndex)
	{
		return sampleIndex >= 0 && sampleIndex < sampleCount;
	}

	public boolean moveToSample(long sampleIndex)
	{
		// An invalid index changes nothing, so moving past either end keeps the current sample and
		// its cached values.
		if (!isSampleValid(sampleIndex))
			return false;
		sample = sampleIndex;
		timecode = sampleToTimecode(sampleIndex);
		size = sampleToSize((int)sampleIndex);
		fileLoc = sampleToFileLoc(sampleIndex);
		ctts = sampleToCTTS(sampleIndex);
		keyFrame = sampleIsKeyFrame(sampleIndex);
		return true;
	}

	public boolean movePrevSample()
	{
		return moveToSample(sample-1);
	}

	public boolean moveNextSample()
	{
		return moveToSample(sample+1);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long[] getKeyFrameTimecodes()
	{
		long[] timecodes = new long[getKeyFrameCount()];
		for(int i=0;i<timecodes.length;i++)
			timecodes[i] = sampleToTimecode(getKeyFrameSample(i));
		return timecodes;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] times = getKeyFrameTimecodes();
		for(int i=0;i<times.length;i++)
			times[i] = timecodeToTimeMillis(times[i]);
		return times;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void close()
	{
		timeToSample = null;
		sampleSizes = null;
		sampleToChunk = null;
		chunkOffsets = null;
		syncSamples = null;
		cttsValues = null;
		sampleCount = 0;
	}

	/**
	 * Bits per second of the samples in the second that starts at time100ns (100 ns units).
	 */
	public int getTrackBiterate(long time100ns)
	{
		// With timescale 1000 and time100ns 20000000, the window is timecodes 2000 to 3000, and
		// the summed sizes are multiplied by 8.
		long start = Math.round(time100ns*timescale/10000000.0);
		long end = start+timescale;
		long bytes = 0;
		// timecodeToSample may return a sample before start, so the inner check leaves such
		// samples out.
		for(long s=timecodeToSample(start);s<sampleCount && sampleToTimecode(s)<end;s++)
		{
			if (sampleToTimecode(s) >= start)
				bytes += sampleToSize((int)s);
		}
		return (int)(bytes*8);
	}
}
