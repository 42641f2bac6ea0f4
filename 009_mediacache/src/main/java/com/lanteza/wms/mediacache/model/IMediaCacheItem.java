/*
 * One cached media file: its name, read/write lock, source and store item, and block layout. It
 * also covers reading through a read context, pending block writes tracked as MediaCacheBlockPtr
 * runs, and read-ahead. getInfo returns a MediaCacheItemInfo snapshot of its state.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.Properties;

public interface IMediaCacheItem
{
	public String getMediaName();

	public WMSReadWriteLock getSyncLock();

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public void incPendingWriteCount();

	public void decPendingWriteCount();

	public long getPendingWriteCount();

	/**
	 * Pending writes are MediaCacheBlockPtr runs looked up by block id; remove returns the entry
	 * it took out.
	 */
	public void addPendingWrites(MediaCacheBlockPtr mediaCacheBlockPtr);

	public MediaCacheBlockPtr removePendingWrites(long blockId);

	public MediaCacheBlockPtr getPendingWrites(long blockId);

	public int lock();

	public int unlock();

	public int getLockCount();

	public MediaCacheItemInfo getInfo();

	public IMediaCacheStoreItem getStoreItem();

	public IMediaCacheStoreItem getStoreItem(boolean reserve);

	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);

	public boolean exists();

	public boolean validate();

	public boolean validate(Properties props);

	public long blockSize();

	public boolean isBlockInCache(long block);

	/**
	 * Returns a MediaCacheBlockPtr for the byte range of offset and length.
	 */
	public MediaCacheBlockPtr getBlockPtr(long offset, long length);

	public void preload();

	public long posToBlock(long pos);

	public boolean isReadAheadTrigger(long pos, int percent);

	public void tiggerReadAhead(long pos);

	/**
	 * MediaCacheReadAhead.run calls this on a pool thread and logs any exception it throws.
	 */
	public void readAhead();

	public void saveBlock(MediaCacheBlockPtr mediaCacheBlockPtr);

	public File getMediaFile();

	public void close();

	/**
	 * One form returns the bytes as a MediaCacheReadResult; the other copies into the caller's
	 * buffer and returns a long.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long offset, long length);

	public long read(MediaCacheReadContext mediaCacheReadContext, long pos, byte[] buffer, long offset, long length);

	public long getMinTimeToLive();

	public void setMinTimeToLive(long minTimeToLive);

	public long getMaxTimeToLive();

	public void setMaxTimeToLive(long maxTimeToLive);

	public long getBlockSize();

	public long getBlockCount();

	public String getLocalPath();

	public void setLocalPath(String localPath);

	public boolean isLocal();

	public void setLocal(boolean isLocal);

	public long length();

	public void setLength(long length);

	public long lastModified();

	public void setLastModified(long lastModified);
}
