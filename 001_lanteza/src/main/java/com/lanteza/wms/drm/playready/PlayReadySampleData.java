/*
 * Gathers per-sample encryption entries from two sources: results of samples encrypted here, and
 * entries read back from a track of an already encrypted file. Each add appends an IV and a
 * sub-sample list at the same position in two parallel pending lists, and flush pairs them by
 * index into one byte fragment. It then adds to the running sample and byte totals. Key id,
 * algorithm id, IV length and the sub-sample mode come from the samples added and are read through
 * the getters.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment: per sample its IV and, with sub-sample encryption,
 * its (clear, encrypted) byte counts. flush() turns the added samples into the bytes that are written.
 */
public class PlayReadySampleData
{
	/**
	 * This algorithm id is reported until a sample read from file brings its own local key id.
	 */
	private static final int DEFAULT_ALGORITHM_ID = 1;

	private byte[] keyId = null;
	private int algorithmId = DEFAULT_ALGORITHM_ID;
	private int ivLen = 8;
	private boolean subSamples = false;

	/**
	 * The IV and the sub-sample list at index i belong to the same sample, and flush clears both
	 * lists together.
	 */
	private List<byte[]> pendingIvs = new ArrayList<byte[]>();
	private List<List<PlayReadySubSampleInfo>> pendingSegments = new ArrayList<List<PlayReadySubSampleInfo>>();

	/**
	 * Each flush that writes anything adds one fragment here, and count and size total the samples
	 * and bytes over all flushes.
	 */
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int count = 0;
	private int size = 0;

	// a sample this server encrypted
	public void add(PlayReadyEncryptionResult result)
	{
		if (result == null || result.getIv() == null)
			return;
		// The IV length follows the last sample added, so with mixed lengths only the latest is
		// reported.
		ivLen = result.getIv().length;
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		// The sub-sample mode is never turned off once set, so every later entry carries a count
		// field, even with no segments.
		if (!segments.isEmpty())
			subSamples = true;
		pendingIvs.add(result.getIv());
		pendingSegments.add(segments);
	}

	// a sample that the file holds encrypted already: its entry is read from the file
	public void add(IRandomAccessReader reader, QTAtomtrak track, long sample)
	{
		PlayReadySampleInfo info = track.getPlayReadySampleInfo(reader, sample);
		if (info == null || info.iv == null)
			return;
		if (info.isLocalKeyId)
		{
			// Only a sample with its own key id overrides the key and algorithm ids, and the last
			// such sample wins.
			keyId = info.keyID;
			algorithmId = info.algorithmID;
		}
		ivLen = info.ivSize;
		List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();
		if (info.subSample != null)
		{
			subSamples = true;
			for (PlayReadySubSampleInfo subSample : info.subSample)
				segments.add(subSample);
		}
		pendingIvs.add(info.iv);
		pendingSegments.add(segments);
	}

	// writes the added samples' entries out
	public void flush()
	{
		int entrySize = 0;
		// Each entry takes its IV length plus, in sub-sample mode, 2 bytes for the count and 6 per
		// segment (2 clear, 4 encrypted); an 8-byte IV with 2 segments takes 8 + 2 + 12 = 22
		// bytes.
		for (int i = 0; i < pendingIvs.size(); i++)
			entrySize += pendingIvs.get(i).length + (subSamples ? 2 + (6 * pendingSegments.get(i).size()) : 0);
		// A total of zero, as with nothing pending, adds no fragment and leaves the totals and
		// pending lists as they are.
		if (entrySize == 0)
			return;

		byte[] buffer = new byte[entrySize];
		int pos = 0;
		for (int i = 0; i < pendingIvs.size(); i++)
		{
			byte[] iv = pendingIvs.get(i);
			System.arraycopy(iv, 0, buffer, pos, iv.length);
			pos += iv.length;
			if (subSamples)
			{
				List<PlayReadySubSampleInfo> segments = pendingSegments.get(i);
				BufferUtils.intToByteArray(segments.size(), buffer, pos, 2);
				pos += 2;
				for (PlayReadySubSampleInfo segment : segments)
				{
					BufferUtils.intToByteArray(segment.bytesClear, buffer, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(segment.bytesEncrypted, buffer, pos, 4);
					pos += 4;
				}
			}
		}
		fragments.add(new PacketFragment(buffer, 0, buffer.length));
		count += pendingIvs.size();
		size += buffer.length;
		// Clearing after packing keeps the next flush from writing these samples a second time.
		pendingIvs.clear();
		pendingSegments.clear();
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	// number of samples written
	public int getCount()
	{
		return count;
	}

	// bytes written
	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
