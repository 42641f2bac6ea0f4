package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The Class MediaCacheReaderCached.
 */
public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/** The length. */
	protected long length = 0;

	/** The file ptr. */
	protected RandomAccessFile filePtr = null;
	
	/** The last read ahead block id. */
	protected long lastReadAheadBlockId = -1;
	
	/** The is close. */
	protected boolean isClose = false;
	
	/** The lock. */
	protected Object lock = new Object();
	
	/**
	 * Open.
	 * 
	 */
	public void open()
	{
		length = mediaCacheItem.length();
		openFile(mediaCacheItem.getMediaFile());
	}
	
	/**
	 * Open file.
	 * 
	 * @param file the file
	 * 
	 */
	private final void openFile(File file)
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(53-46,"")+mediaCacheItem.getMediaName()+Base64.split(82-62,""),e);
				}
				filePtr = null;
			}
			
			try
			{
				if (file != null)
				{
					filePtr = new WowzaRandomAccessFile(file,"");
					MediaCache.openFileCount.incrementAndGet();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",35*53)+mediaCacheItem.getMediaName()+JSON.copyValueOf("",23*57),e);
			}
		}
	}
	
	/**
	 * Ensure open.
	 * 
	 * @param file the file
	 * @return true, if successful
	 */
	private final boolean ensureOpen(File file)
	{
		int count = 0;
		synchronized(lock)
		{
			if (filePtr == null)
				openFile(file);
			return filePtr != null;
		} 
	}

	/**
	 * Close file.
	 */
	private final void closeFile()
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",69+5),e);
				}
			}
			filePtr = null;
		}
	}
		
	/**
	 * Close.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closeFile();
			isClose = true;
		}
	}
	
	/**
	 * Length.
	 * 
	 * @return the long
	 */
	public long length()
	{
		return mediaCacheItem.length();
	}
	
	/**
	 * Last modified.
	 * 
	 * @return the long
	 */
	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}
	
	/**
	 * Read.
	 * 
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param size the size
	 * @return the int
	 */
	public int read(byte[] buffer, int offset, int size)
	{
		int retLen = 0;
		int readSize = (int)size;

		// clamp the read size to the item length
		if (pos+readSize > length)
			readSize = (int)(length - pos);
		
		// if read size is zero or less return 0
		if (readSize <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",313/64));
			return 0;
		}
		
		// setup performance counters
		IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		MediaCachePerformanceCounter mediaCachePerformanceCounter = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter mediaCacheSourcePerformanceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();
		
		// does the item have a location on disk (full media or partial store)
		File mediaFile = mediaCacheItem.getMediaFile();
		if (mediaFile != null)
		{
			// get reference to block list
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos,readSize);
			long startBlockId = blockPtr.getBlockId();
			long blockCount = blockPtr.getBlockCount();
			
			// loop through blocks
			for(int currentBlock=0; currentBlock < blockCount; currentBlock++)
			{
				long blockSize = blockPtr.getBlockSize();
				long blockId = startBlockId + currentBlock;
				long blockPos = blockId * blockSize;
				
				// scan back to see if this is the first block (if blockPos < pos then it is the first block)
				long currentBlockPos = blockPos;
				if (currentBlockPos < pos)
					currentBlockPos = pos;
				
				// make sure we don't go past the end of the block
				long currentSize = readSize;
				currentSize -= currentBlockPos-pos;
				if (currentSize > blockSize-(currentBlockPos-blockPos))
					currentSize = blockSize-(currentBlockPos-blockPos);
				
				// i am not the last block then block length must be equal to block size    
				long blockLen = blockSize;
				// if I am the last block then block length may be less then block size
				if (blockPos+blockLen > length)
					blockLen = length - blockPos;
				
				// get a pointer to the pending writes component
				MediaCacheBlockPtr pendingWrites = null;
				// is the block currently in cache
				boolean isInCache = false;;
				// did we add a new pending
				MediaCacheBlockPtr newPendingWrite = null;
				
				// hold the lock while checking and adding the pending write
				WMSReadWriteLock readWriteLock = mediaCacheItem.getSyncLock();
				readWriteLock.writeLock().lock();
				try
				{
					// return the pending write item
					pendingWrites = mediaCacheItem.getPendingWrites(blockId);
					// if not pending
					if (pendingWrites == null)
					{
						// test for block in cache
						isInCache = mediaCacheItem.isBlockInCache(blockId);
						// if not in cache
						if (!isInCache)
						{
							// allocate a new entry
							MediaCachePendingRequestTracker mediaCacheRequestPendingTracker = mediaCache.getPendingWriteRequestTracker();
							if (mediaCacheRequestPendingTracker.incPendingRequestSizeIfOK(blockLen))
							{
								// create new entry
								newPendingWrite = new MediaCacheBlockPtr();
								newPendingWrite.blockId = blockId;
								newPendingWrite.blockSize = blockSize;
								newPendingWrite.blockCount = 1;
								newPendingWrite.bufferOffset = 0;
								newPendingWrite.bufferLen = blockLen;
								newPendingWrite.readResult = 0;	// read pending
								newPendingWrite.setPendingRequestTracker(mediaCacheRequestPendingTracker);
								// add to pending write list
								mediaCacheItem.addPendingWrites(newPendingWrite);
								// increment block pending count
								mediaCacheItem.incPendingWriteCount();
							}
						}
					}
				}
				catch(Exception e)
				{
					String pkgMethodSource = JSON.copyValueOf("",492/85);
					if (e != null)
					{
						StackTraceElement[] stackTrace = e.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
							pkgMethodSource = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
						pkgMethodSource = e.toString()+Base64.split(-61 - -62,"")+pkgMethodSource+"";
					}
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",42+66)+pkgMethodSource+JSON.copyValueOf("",7*19),e);
				}
				finally
				{
					readWriteLock.writeLock().unlock();
				}
				
				boolean buffLenIsOK = false;
				if (pendingWrites != null)
				{
					// pending read
					mediaCachePerformanceCounter.incHitPendingWrites(currentSize);
					mediaCacheSourcePerformanceCounter.incHitPendingWrites(currentSize);					
					mediaCachePerformanceCounter.incReadCache(currentSize);
					mediaCacheSourcePerformanceCounter.incReadCache(currentSize);

					byte[] pendingBuffer = null;
					long pendingBufferOffset = 0;
					
					boolean isDone = false;
					do
					{
						// wait for the pending read to complete
						synchronized(pendingWrites)
						{
							if (pendingWrites.getReadResult() == 0)
							{
								try
								{
									pendingWrites.wait(1);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.split(772/131,""),e);
								}
							}
						}
						
						synchronized(pendingWrites)
						{
							int readResult = pendingWrites.getReadResult();
							switch(readResult)
							{
							case 0:
								break;
							case 1:
									pendingBuffer = pendingWrites.getBuffer();
									pendingBufferOffset = pendingWrites.getBufferOffset();
							default:
								isDone = true;
								break;
							}
						}
					}
					while(!isDone);
					
					// if we are still going ok
					if (pendingBuffer != null)
					{
						System.arraycopy(pendingBuffer,(int)(pendingBufferOffset+(currentBlockPos-blockPos)),buffer,(int)(offset+(currentBlockPos-pos)),(int)currentSize);
						retLen += currentSize;
						buffLenIsOK = true;
					}
				}
				else
				{
					// is in cache?
					if (isInCache)
					{
						// read the block from the cache
						mediaCachePerformanceCounter.incHitStore(currentSize);
						mediaCacheSourcePerformanceCounter.incHitStore(currentSize);						
						mediaCachePerformanceCounter.incReadCache(currentSize);
						mediaCacheSourcePerformanceCounter.incReadCache(currentSize);
						
						int readLen = 0;
						int tmpReadSize = (int)currentSize;
						
						synchronized(lock)
						{
							if (ensureOpen(mediaFile))
							{
								try
								{
									filePtr.seek(currentBlockPos);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.split(119-56,"")+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+JSON.copyValueOf("",27*13),e);
								}
								do
								{
									int tmpReadLen = 0;
									try
									{
										tmpReadLen = filePtr.read(buffer, (int)(offset+(currentBlockPos-pos)+readLen), tmpReadSize);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.split(13*13,"")+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+JSON.copyValueOf("",-45 - -21),e);
									}

									if (tmpReadLen <= 0)
										break;
									readLen += tmpReadLen;
									tmpReadSize -= tmpReadLen;
								} while(tmpReadSize > 0);
								
								if (isClose)
									closeFile();
							}
						}
						
						retLen += readLen;

						// if all read then ok
						if (readLen == currentSize)
						{
							buffLenIsOK = true;
						}

					}
					else
					{
						if (newPendingWrite != null)
						{
							boolean wasSubmitted = false;
							
							try
							{
								mediaCachePerformanceCounter.incMissNotInCache(currentSize);
								mediaCacheSourcePerformanceCounter.incMissNotInCache(currentSize);								
								mediaCachePerformanceCounter.incReadSource(blockLen);
								mediaCacheSourcePerformanceCounter.incReadSource(blockLen);								
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",96+109),e);
							}

							MediaCacheReadResult readResult = null;
							boolean isReadOK = false;
							
							// read the full block if not in cache
							try
							{
								readResult = mediaCacheItem.read(new MediaCacheReadContext(this), blockPos, (int)blockLen);
								isReadOK = readResult.len == blockLen;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",-23-34),e);
							}
							
							// post read
							
							if (isReadOK)
							{
								try
								{
									System.arraycopy(readResult.buffer,(int)(readResult.offset+(currentBlockPos-blockPos)),buffer,(int)(offset+(currentBlockPos-pos)),(int)currentSize);
									retLen += currentSize;
									buffLenIsOK = true;
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",920/248),e);
								}
							}
							
							// signal write
							try
							{
								synchronized(newPendingWrite)
								{
									if (isReadOK)
									{
										newPendingWrite.buffer = readResult.buffer;
										newPendingWrite.bufferOffset = readResult.offset;
										newPendingWrite.readResult = 1;
									}
									else
									{
										newPendingWrite.readResult = 2;
									}
									newPendingWrite.notifyAll();
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",55-(-14)),e);
							}
							
							// submit write request
							if (isReadOK)
							{
								try
								{
									mediaCache.submitWrite(mediaCacheItem, newPendingWrite);
									wasSubmitted = true;
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.split(439/87,""),e);
								}
							}
														
							if (!wasSubmitted)
							{
								try
								{
									// cleanup the pending write
									MediaCachePendingRequestTracker mediaCacheRequestPendingTracker = newPendingWrite.getPendingRequestTracker();
									if (mediaCacheRequestPendingTracker != null)
										mediaCacheRequestPendingTracker.decPendingRequestSize(newPendingWrite.getBufferLen());
									
									WMSReadWriteLock lock = mediaCacheItem.getSyncLock();
									lock.writeLock().lock();
									try
									{
										mediaCacheItem.decPendingWriteCount();
										mediaCacheItem.removePendingWrites(blockId);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",-33-(-30)),e);
									}
									finally
									{
										lock.writeLock().unlock();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",703/120),e);
								}
							}
						} else {
							mediaCachePerformanceCounter.incMissWriteFull(currentSize);
							mediaCacheSourcePerformanceCounter.incMissWriteFull(currentSize);
							mediaCachePerformanceCounter.incReadSource(currentSize);
							mediaCacheSourcePerformanceCounter.incReadSource(currentSize);
							long lRead = mediaCacheItem.read(new MediaCacheReadContext(this), currentBlockPos, buffer, (int)(offset + (currentBlockPos - pos)), (int)currentSize);
							retLen += lRead;
							if (lRead == currentSize)
								buffLenIsOK = true;
						}
					}
				}
				
				if (!buffLenIsOK)
					break;
			}
			
			// should we trigger read ahead after this read
			if (mediaCacheSource.isReadAhead())
			{
				long newPos = pos+retLen;
				long newBlockId = mediaCacheItem.posToBlock(newPos);
				if (newBlockId != lastReadAheadBlockId)
				{
					int readAheadThreshold = mediaCacheSource.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(newPos,readAheadThreshold))
					{
						lastReadAheadBlockId = newBlockId;
						mediaCacheItem.tiggerReadAhead(newPos);
					}
				}
			}
		}
		else
		{
			// miss all!!!
			mediaCachePerformanceCounter.incMissStoreFull(readSize);
			mediaCacheSourcePerformanceCounter.incMissStoreFull(readSize);
			mediaCachePerformanceCounter.incReadSource(readSize);
			mediaCacheSourcePerformanceCounter.incReadSource(readSize);
			retLen += mediaCacheItem.read(new MediaCacheReadContext(this), pos, buffer, offset, (int)readSize);
		}
		
		// adjust pos based on retLen
		pos += retLen;

		if (retLen != size)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",833/212)+retLen+""+size);
		
		return retLen;
		
	}
}
