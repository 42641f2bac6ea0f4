/*
 * Maps an absolute timecode to a chunk group identifier and group time, with a settable group
 * duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long absTimecode);
	public long calculateChunkGroupTime(long absTimecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
