/*
 * Splits absolute timecodes into fixed-length chunk groups of chunkGroupDuration seconds. Each
 * group is named by its start time as hours, minutes and seconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 10 * 60;

	public DvrArtifactChunker(DvrStreamStoreBase store, int chunkGroupDuration)
	{
		streamStore = store;
		this.chunkGroupDuration = chunkGroupDuration;

		// Values of 5 or less are logged and replaced with 600 seconds. The setter below has no
		// such check, and zero there would make calculateChunkGroupTime throw ArithmeticException.
		if (chunkGroupDuration <= 5)
		{
			String message = String.format(JSON.copyValueOf("", 15 * 3), chunkGroupDuration, 10 * 60);

			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = 10 * 60;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long absTimecode)
	{
		long splitDuration = calculateChunkGroupTime(absTimecode);

		// For example, a group start of 1200 seconds gives 20 minutes and 0 hours, then 0 seconds
		// and 20 minutes after the remainders. Hours are not wrapped at 24.
		long seconds = splitDuration;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		seconds = seconds % 60;
		minutes = minutes % 60;

		return String.format(JSON.copyValueOf("", 913 / 151), hours, minutes, seconds);
	}

	@Override
	public long calculateChunkGroupTime(long absTimecode)
	{
		// Converts milliseconds to seconds and rounds down to a group boundary. For example,
		// 1,234,567 ms with a duration of 600 gives 1234 s, then 1234 / 600 = 2, then 1200.
		return ((absTimecode / 1000) / chunkGroupDuration) * chunkGroupDuration;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

}
