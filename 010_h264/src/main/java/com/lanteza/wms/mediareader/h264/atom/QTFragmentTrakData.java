/*
 * Collects one track's per-sample values while its movie fragments are parsed, then encodes them
 * into the sample table layouts that QTMediaCursor reads. The add methods append in sample order.
 * QTAtommoof uses getSampleSizeSum to lay out chunk offsets, so the sizes must be added before its
 * setMdatFileOffset call. flush runs once all fragments are in.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples of one track collected over all movie fragments (trun, tfhd), turned into the track's sample
 * tables (stts, stsz, stss, ctts, stsc, stco) once the whole file is parsed.
 */
public class QTFragmentTrakData
{
	/**
	 * Moved only by incCurrentSample. flush does not read it.
	 */
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> cttsOffsets = new ArrayList<Integer>();
	private List<Long> syncSamples = new ArrayList<Long>();
	private List<int[]> chunks = new ArrayList<int[]>();		// samples per chunk, sample description index
	private List<Long> chunkOffsets = new ArrayList<Long>();

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size);
	}

	// sampleIndex is zero based, sync sample table entries are sample numbers
	public void addSyncSample(long sampleIndex)
	{
		// Zero-based index 0 is stored as sample number 1.
		syncSamples.add(sampleIndex+1);
	}

	public void addCTTS(int offset)
	{
		cttsOffsets.add(offset);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunks.add(new int[]{sampleCount, sampleDescriptionIndex});
	}

	public void addChunkFileOffset(long fileOffset)
	{
		chunkOffsets.add(fileOffset);
	}

	public long getSampleSizeSum(long startSample, long count)
	{
		long sum = 0;
		// Sizes not yet added are not counted. With 12 sizes, start 10 and count 5 sums only
		// samples 10 and 11.
		for(long i=startSample;i<startSample+count && i<sizes.size();i++)
			sum += sizes.get((int)i);
		return sum;
	}

	private static void write(ByteArrayOutputStream out, long value, int len)
	{
		// Each value takes exactly len bytes, so a field must fit in its width.
		out.write(BufferUtils.longToByteArray(value, len), 0, len);
	}

	// writes (count, value) for each run of equal values; hands back the number of runs
	private static int writeRuns(ByteArrayOutputStream out, List<Integer> values)
	{
		// Durations 1000, 1000, 1000, 512 give the runs (3, 1000) and (1, 512), and runs = 2.
		int runs = 0;
		for(int i=0;i<values.size();)
		{
			int j = i;
			while (j < values.size() && values.get(j).equals(values.get(i)))
				j++;
			write(out, j-i, 4);
			write(out, values.get(i), 4);
			runs++;
			i = j;
		}
		return runs;
	}

	private static IFastIntBuffer intTable(ByteArrayOutputStream out, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		// Each 8-byte entry holds two 4-byte fields. In longTable the data size equals the entry
		// size, so each entry is a single value.
		table.setDataSize(4);
		table.setData(out.toByteArray());
		return table;
	}

	private static IFastLongBuffer longTable(ByteArrayOutputStream out, int entrySize)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(entrySize);
		table.setData(out.toByteArray());
		return table;
	}

	/**
	 * Sets the sample tables of the track's sample table atom in the layout the parser gives them.
	 */
	public void flush(QTAtomstbl stbl)
	{
		// A track with no sample sizes leaves every table of stbl as it was.
		if (sizes.size() <= 0)
			return;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int runs = writeRuns(out, durations);
		stbl.setTimeToSample(intTable(out, 8));
		stbl.setEntryCount(QTAtomstbl.TABLE_STTS, runs);

		out = new ByteArrayOutputStream();
		for(Integer size : sizes)
			write(out, size, 4);
		stbl.setSampleSizes(intTable(out, 4));
		// Sample size 0 makes QTMediaCursor read each size from the per-sample table.
		stbl.setSampleSize(0);
		stbl.setSampleCount(sizes.size());

		// Without sync samples the stss table is not replaced.
		if (syncSamples.size() > 0)
		{
			out = new ByteArrayOutputStream();
			for(Long sample : syncSamples)
				write(out, sample, 4);
			stbl.setSyncSamples(longTable(out, 4));
			stbl.setEntryCount(QTAtomstbl.TABLE_STSS, syncSamples.size());
		}

		out = new ByteArrayOutputStream();
		// No composition offsets give zero runs and an empty table.
		runs = writeRuns(out, cttsOffsets);
		stbl.setCttsValues(intTable(out, 8));
		stbl.setEntryCount(QTAtomstbl.TABLE_CTTS, runs);

		out = new ByteArrayOutputStream();
		runs = 0;
		int[] last = null;
		for(int i=0;i<chunks.size();i++)
		{
			int[] chunk = chunks.get(i);
			// A new entry is written only when samples per chunk or the description changes.
			// Chunks (30,1), (30,1), (12,1) give (1,30,1) and (3,12,1).
			if (last == null || last[0] != chunk[0] || last[1] != chunk[1])
			{
				write(out, i+1, 4);
				write(out, chunk[0], 4);
				write(out, chunk[1], 4);
				runs++;
				last = chunk;
			}
		}
		stbl.setSampleToChunk(intTable(out, 12));
		stbl.setEntryCount(QTAtomstbl.TABLE_STSC, runs);

		out = new ByteArrayOutputStream();
		for(Long offset : chunkOffsets)
			write(out, offset, 8);
		stbl.setChunkOffsets(longTable(out, 8));
		stbl.setEntryCount(QTAtomstbl.TABLE_STCO, chunkOffsets.size());
	}
}
