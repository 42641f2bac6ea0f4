package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/**
 * A media file's index as MediaIndexCacheSingleton keeps it: when it was last used, the checksum
 * of the file it was read from, how far into the file it reaches, and whether it reached the end.
 */
public interface IMediaIndexItem
{
	public long getLastAccessed();

	public void setLastAccessed(long lastAccessed);

	public String getChecksum();

	public void setChecksum(IRandomAccessReader fileIO);

	public long getExtent();

	public boolean isHitEnd();

	public IMediaIndexItem clone();
}
