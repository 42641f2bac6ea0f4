/*
 * Tracks one cached media item: the source's length and last-modified time, a bitmask recording
 * which fixed-size blocks are already stored in a cache store item, and a queue of blocks to fetch
 * ahead of playback. init either builds a fresh mask and property set and reserves store space, or
 * reloads both from an existing store item and checks they still match the source. readAhead picks
 * the next wanted block, registers a pending-write pointer, reads the block through a reader,
 * wakes threads waiting on the pointer and hands it to the cache for writing; saveBlock then
 * writes the bytes to the store file under a bandwidth throttle and sets the mask bits. A
 * reentrant read/write lock guards the mask, pending map, counters and queue, while a separate
 * monitor guards the reader list. Subclasses supply exists and read.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Subclasses must call setLength and setLastModified before init, because init and validate take
 * the source facts from length() and lastModified(), which return those fields.
 */
public abstract class MediaCacheItemBase implements IMediaCacheItem {
	
	/**
	 * Mask header size in bytes: bytes 0-7 hold the block size and bytes 8-15 the block count as
	 * longs, written in init and read back in initFromStoreItem.
	 */
	public static final int MASK_HEADERSIZE = 16;
	/**
	 * One bit per block: block b lives in mask byte 16 + b/8, at bit b%8.
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes, 3072, added to each store reservation to leave room for the saved properties.
	 */
	public static final int STORESIZE_PROPSEXTRA = 3 * 1024;
	
	protected IMediaCacheSource mediaCacheSource = null;
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Usage count from lock()/unlock(), separate from the read/write lock; getInfo treats the item
	 * as active while it is above zero.
	 */
	protected int lockCount = 0;
	/**
	 * Stays -1 until the first unlock or releaseReader; getInfo treats any value of zero or below
	 * as active.
	 */
	protected long lastRelease = -1;
	/**
	 * Guarded by readerLock rather than the read/write lock.
	 */
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();
	
	protected String mediaName = null;
    protected IMediaCacheStoreItem mediaCacheStoreItem = null;
    
    protected Properties props = new Properties();
	/**
	 * Header plus bit array laid out as MASK_HEADERSIZE and MASK_BLOCKSPERBYTE describe; null
	 * until init or initFromStoreItem fills it.
	 */
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	
	/**
	 * A block present here is being read or waiting to be written; readAhead and tiggerReadAhead
	 * skip such blocks so one block is not fetched twice.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
	
	protected String localPath = null;
	protected boolean isLocal = false;
	/**
	 * Block ids queued for read-ahead; addReadAhead appends without a duplicate check, and
	 * readAhead discards entries that are already cached or pending when it takes them.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Cursor for sequential preload; preload sets it to 0, readAhead advances it and resets it to
	 * -1 past the last block, and -1 means no preload is running.
	 */
	protected long preloadBlock = -1;
	/**
	 * Set by startReadAhead so only one readAhead task is submitted at a time; readAhead clears it
	 * when it has no more work and does not resubmit.
	 */
	protected boolean isReadAheadRunning = false;
	/**
	 * Cleared by close; readAhead then takes no new block.
	 */
	protected boolean isOpen = true;
	/**
	 * Raised when readAhead registers a block pointer and lowered when saveBlock finishes it or
	 * when readAhead gives it up after a failed read.
	 */
	protected long pendingWriteCount = 0;
	/**
	 * Product is 1,200,000; within this class the value is only stored and reported by getInfo.
	 */
	protected long maxTimeToLive = 20 * 60 * 1000;
	protected long minTimeToLive = 60 * 1000;
	protected boolean reportMissing = true;
	/**
	 * Both this and lastModified stay -1 until set; init rejects any length of zero or less.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	protected boolean debugLog = false;
	/**
	 * Time of the last throughput log line, used to space those lines at least 5000 ms apart.
	 */
	protected long lastDebugLog = -1;

	@Override
	public String getMediaName() {
		return mediaName;
	}

	@Override
	public WMSReadWriteLock getSyncLock() {
		return lock;
	}

    /*
     * pending writes
     */
    
	@Override
	public IMediaCacheSource getMediaCacheSource() {
		return mediaCacheSource;
	}

	@Override
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource) {
		this.mediaCacheSource = mediaCacheSource;
	}

	@Override
	public void incPendingWriteCount() {
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(625 / 114, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}
	
	@Override
	public void decPendingWriteCount() {
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(53 * 23, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}

	@Override
	public long getPendingWriteCount() {
		long pendingWriteCount = 0;
		lock.readLock().lock();
		try
		{
			pendingWriteCount = this.pendingWriteCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 27 * 37), e);
		}
		finally
		{
			lock.readLock().unlock();
		}	
		return pendingWriteCount;
	}
	
	@Override
	public void addPendingWrites(MediaCacheBlockPtr mediaCacheBlockPtr) {
		lock.writeLock().lock();
		try
		{
			// A second pointer for the same block id replaces the first in the map.
			pendingWrites.put(new Long(mediaCacheBlockPtr.getBlockId()), mediaCacheBlockPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(1533 / 228, ""), e);
		}		
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public MediaCacheBlockPtr removePendingWrites(long blockId) {
		MediaCacheBlockPtr mediaCacheBlockPtr = null;
		lock.writeLock().lock();
		try
		{
			// Returns null when no pointer is registered for the block.
			mediaCacheBlockPtr = pendingWrites.remove(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 21 - 33), e);
		}	
		finally
		{
			lock.writeLock().unlock();
		}
		return mediaCacheBlockPtr;
	}

	/**
	 * readAhead calls this while already holding the write lock, so the lock must let a writer
	 * also take the read lock.
	 */
	public boolean isPendingWrites(long blockId) {
		boolean isPending = false;
		lock.readLock().lock();
		try
		{
			isPending = pendingWrites.containsKey(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(897 / 166, ""), e);
		}	
		finally
		{
			lock.readLock().unlock();
		}	
		
		return isPending;
	}

	@Override
	public MediaCacheBlockPtr getPendingWrites(long blockId) {
		MediaCacheBlockPtr mediaCacheBlockPtr = null;
		lock.readLock().lock();
		try
		{
			mediaCacheBlockPtr = pendingWrites.get(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(27 - -61, ""), e);
		}	
		finally
		{
			lock.readLock().unlock();
		}	
		
		return mediaCacheBlockPtr;
	}
	
	/*
	 * locking
	 */
	
	@Override
	public int lock() {
		int lockCount = 0;
		lock.writeLock().lock();
		try
		{
			lockCount = ++this.lockCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(64 + 105, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
		
		return lockCount;
	}

	@Override
	public int unlock() {
		int lockCount = 0;
		lock.writeLock().lock();
		try
		{
			lockCount = --this.lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(31 * 55, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}	
		
		return lockCount;
	}

	@Override
	public int getLockCount() {
		lock.readLock().lock();
		try
		{
			int lockCount = this.lockCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 1106 / 215), e);
		}
		finally
		{
			lock.readLock().unlock();
		}	
		
		return this.lockCount;
	}
	
    /*
     * IMediaCacheInfo
     */

	protected IMediaCacheReader acquireReader() {
		IMediaCacheReader mediaCacheReader = null;
		
		synchronized(readerLock)
		{
			String readerClassName = mediaCacheSource.getReaderClass();
			if (readerClassName != null)
			{
				try
				{
					// Class.forName throws for an unknown class, so that case lands in the catch
					// below, leaves the reader null and returns null at the later check.
					Class<?> readerClass = Class.forName(readerClassName);
					if (readerClass == null)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 51 * 17)+readerClassName);
						return null;
					}
					else
						mediaCacheReader = (IMediaCacheReader)readerClass.newInstance();
						
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(411 / 123, ""), e);
				}
			}
			else if (isLocal)
				mediaCacheReader = new MediaCacheReaderLocal();
			else
				mediaCacheReader = new MediaCacheReaderCached();
			
			if (mediaCacheReader == null)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(470 / 152, "")+readerClassName);
				return null;
			}
			
			// Registering before returning makes getInfo count the reader at once.
			mediaCacheReader.setMediaCacheItem(this);
			readers.add(mediaCacheReader);
		}
		
		return mediaCacheReader;
	}

    /**
     * Closes under the write lock; any exception is logged and not passed to the caller.
     */
    protected void closeReader(IMediaCacheReader mediaCacheReader)
    {
    	lock.writeLock().lock();
		try
		{
 			mediaCacheReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(80 - 75, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}	
    }

    /**
     * Drops the reader from the list and stamps lastRelease; returns false if the reader was not
     * registered.
     */
    protected boolean releaseReader(IMediaCacheReader mediaCacheReader)
    {
    	int readerSize = 0;
    	boolean ok = false;
    	
    	synchronized(readerLock)
    	{
	    	lastRelease = System.currentTimeMillis();
    		ok = readers.remove(mediaCacheReader);
 		}
       	
 		return ok;
    }
        
    
    /**
     * Builds a snapshot of the item's state; the reader count is read under readerLock before the
     * read/write lock is taken, so this method never holds both at once.
     */
    @Override
	public MediaCacheItemInfo getInfo()
	{
    	MediaCacheItemInfo info = new MediaCacheItemInfo();
		int readerSize = 0;	
		synchronized(readerLock)
		{
			readerSize = readers.size();
		}
		
    	lock.readLock().lock();
		try
		{				
        	boolean isActive = false;
        	// Example: lock count 0, no readers, no pending writes, empty queue and lastRelease
        	// 1000 gives inactive; the same with lastRelease -1 gives active.
        	if (lockCount > 0 || readerSize > 0 || pendingWriteCount > 0 || pendingReadAheads.size() > 0 || lastRelease <= 0)
        		isActive = true;
        	long lastRelease = this.lastRelease;
        	
        	boolean isInStore = false;
        	if (mediaCacheStoreItem != null)
        		isInStore = true;
        	long length = length();
    		info.setPendingReadAheadCount(pendingReadAheads.size());
    		info.setReaderSize(readerSize);
    		info.setPendingWriteCount(pendingWriteCount);
    		info.setActive(isActive);
    		info.setLastRelease(lastRelease);
    		info.setInStore(isInStore);
    		info.setLength(length);
    		info.setMinTimeToLive(minTimeToLive);
    		info.setMaxTimeToLive(maxTimeToLive);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(17 + 114, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return info;
	}
	
    /*
     * IMediaCacheStorageInfo
     */
    
	private final boolean initFromStoreItem(IMediaCacheStoreItem mscsi) {
		boolean success = false;
		lock.writeLock().lock();
		try
		{
            mediaCacheStoreItem = mscsi;
            props = mediaCacheStoreItem.getProperties();
            if (props == null)
            {
            	WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -9 - -54)+mscsi+Base64.split(17 * 61, ""));	
            	return false;
            }
            if (!props.containsKey(JSON.copyValueOf("", 33 * 7)))
            {
            	WMSLoggerFactory.getLogger(null).debug(Base64.split(19 * 31, "")+mscsi+Base64.split(-46 - -54, ""));
            	return false;
            }
            if (!props.containsKey(Base64.split(55 * 15, "")))
            {
            	WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 61 * 31)+mscsi+JSON.copyValueOf("", 41 * 57));
            	return false;
            }
            if (!props.containsKey(JSON.copyValueOf("", 1024 / 182)))
            {
            	WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 30 - -64)+mscsi+JSON.copyValueOf("", 11 * 35));
            	return false;
            }
            if (!props.containsKey(Base64.split(216 / 56, "")))
            {
            	WMSLoggerFactory.getLogger(null).debug(Base64.split(-57 - 2, "")+mscsi+Base64.split(-52 - 21, ""));
            	return false;
            }
            blockMask = mscsi.getBlockMask();
            if (blockMask == null)
            {
            	WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 51 * 43)+mscsi+JSON.copyValueOf("", -33 - -7));
            	return false;
            }
            if (blockMask.length <= MediaCacheItemBase.MASK_HEADERSIZE)
            {
            	WMSLoggerFactory.getLogger(null).debug(Base64.split(63 - -44, "")+mscsi+Base64.split(856 / 236, ""));
            	return false;
            }
            
            // Header decode: bytes 0-7 give the block size, bytes 8-15 the block count.
            blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
            blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);
            
            // validate compares the properties just loaded against the current source length and
            // modified time.
            success = validate();
            if (!success)
            	WMSLoggerFactory.getLogger(null).debug(Base64.split(19 * 29, "")+mscsi+JSON.copyValueOf("", 47 + 108));	            
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(54 - 21, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return success;
	}	
	
	@Override
	public IMediaCacheStoreItem getStoreItem() {
		return getStoreItem(false);
	}
	
	/**
	 * Also sets blockSize and blockCount as a side effect. Example: length 10,000,000 with block
	 * size 1,048,576 gives 9 full blocks plus a remainder, so 10 blocks; mask bytes are 16 + 1 + 1
	 * = 18; result is 10,000,000 + 18 + 3072 = 10,003,090.
	 */
	private final long calculateStoreSize()
	{
		long length = length();
        
        blockSize = mediaCacheSource.getDefaultBlockSize();
        blockCount = length / blockSize + (length % blockSize > 0 ? 1 : 0);
        long maskBytes = MediaCacheItemBase.MASK_HEADERSIZE + (int)(blockCount / MediaCacheItemBase.MASK_BLOCKSPERBYTE + (blockCount % MediaCacheItemBase.MASK_BLOCKSPERBYTE > 0 ? 1 : 0));
        
        return length + maskBytes + STORESIZE_PROPSEXTRA;
	}
	
	@Override
	public IMediaCacheStoreItem getStoreItem(boolean reserve) {
		IMediaCacheStoreItem mscsi = null;
		lock.writeLock().lock();
		try
		{
			if (!reserve || (mediaCacheStoreItem != null))
			{
				mscsi = mediaCacheStoreItem;
			}
			else
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				long length = length();
				
				// calculateStoreSize rewrites blockSize and blockCount from the default block
				// size; on the fresh-init path these equal the values init just set.
				mscsi =	mediaCache.getNextStoreItem(calculateStoreSize());
				if (mscsi == null)
					return mscsi;
				
				mediaCacheStoreItem = mscsi;
				
				mediaCacheStoreItem.setBlockMask(blockMask);
				mediaCacheStoreItem.setProperties(props);
				mediaCacheStoreItem.initMedia(length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(50 + 104, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return mscsi;
	}

    /*
     * data calls
     */

	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mscsi) {
		
		boolean success = false;
		
		this.mediaName = mediaName;
		
		debugLog = mediaCacheSource.getMediaCache().isDebugLog();
		// A source property overrides the cache-wide debug flag, which serves as the default.
		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(JSON.copyValueOf("", 649 / 173), debugLog);
		
		lock.writeLock().lock();
		try
		{
			boolean exists = exists();
			long length = length();
			long lastModified = lastModified();
			if (!exists)
			{
				// reportMissing makes the warning appear once per item; later failed inits return
				// quietly.
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.split(67 + 70, "")+mediaName);
					reportMissing = false;
				}
				return false;
			}
			else if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.split(57 * 15, "")+length+Base64.split(37 + 122, "")+mediaName);
					reportMissing = false;
				}
				return false;
			}
			else if (mscsi == null)
			{
	            // Example: 10 blocks need 16 + 1 + 1 = 18 mask bytes, all block bits starting at
	            // zero.
	            blockSize = mediaCacheSource.getDefaultBlockSize();
	            blockCount = length / blockSize + (length % blockSize > 0 ? 1 : 0);
	            blockMask = new byte[MediaCacheItemBase.MASK_HEADERSIZE + (int)(blockCount / MediaCacheItemBase.MASK_BLOCKSPERBYTE + (blockCount % MediaCacheItemBase.MASK_BLOCKSPERBYTE > 0 ? 1 : 0))];
	            
	            BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
	            BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);
	            
	            // Length and modified time are stored as decimal strings so validate can compare
	            // them by string equality.
	            props.setProperty(JSON.copyValueOf("", 45 * 45), length+"");
	            props.setProperty(Base64.split(99 + 69, ""), lastModified+"");
	            props.setProperty(Base64.split(29 * 21, ""), mediaName);
	            props.setProperty(Base64.split(37 * 51, ""), mediaCacheSource.getName());
			
	            // success becomes true even if no store item could be reserved; getMediaFile then
	            // returns null and readAhead picks no block.
	            getStoreItem(true);
	            
	            success = true;
			}
			else
			{
				success = initFromStoreItem(mscsi);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 9 * 63), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return success;
	}
	
	@Override
	public abstract boolean exists();
	
	@Override
	public boolean validate() {
		return validate(null);
	}
	
	@Override
	public boolean validate(Properties pps) {
		boolean isValid = false;
		lock.readLock().lock();
		try
		{		
			long length = length();
			long lastModified = lastModified();
			if (pps == null)
				pps = props;
			String psLength = pps.getProperty(JSON.copyValueOf("", 57 * 33));
			if (psLength != null)
			{
				String psLastModified =  pps.getProperty(Base64.split(35 * 53, ""));
				if (psLength != null && psLength.equals(length+"") && psLastModified != null && psLastModified.equals(lastModified+""))
					isValid = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(80 + 62, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return isValid;
	}
	
	@Override
	public long blockSize()
	{
		return blockSize;
	}
	
	@Override
	public boolean isBlockInCache(long block) {
		lock.readLock().lock();
		try
		{
			// one bit per block, stored after the mask header
			long cPos = MASK_HEADERSIZE + block / MASK_BLOCKSPERBYTE;
			// For bit 7 the cast yields -128; both operands sign-extend alike, so the equality
			// test still holds for a set bit.
			byte mask = (byte)(1 << (block % MASK_BLOCKSPERBYTE));
			return ((blockMask[(int)cPos] & mask) == mask);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 31 + 6), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return false;
	}
	
	/**
	 * Sets one block's bit and pushes the changed mask byte to the store item, reserving one if
	 * none exists yet.
	 */
	protected void setBlockMask(long block) {
		long cPos = MASK_HEADERSIZE + block / MASK_BLOCKSPERBYTE;
		blockMask[(int)cPos] |= (byte)(1 << (block % MASK_BLOCKSPERBYTE));
		IMediaCacheStoreItem mSCI = getStoreItem(true);
		if (mSCI != null)
			mSCI.updateBlockMask(blockMask, cPos, 1);
	}

	/**
	 * Here offset is a first block id and length a block count. Example: blocks 6 to 9 touch bytes
	 * 16 and 17, so two bytes from 16 are pushed; a count of 0 still pushes the single byte at
	 * cPos.
	 */
	protected void setBlockMask(long offset, long length) {
		long cPos = MASK_HEADERSIZE + offset / MASK_BLOCKSPERBYTE;
		long which = cPos;
		for(int i=0;i<length;i++)
		{
			which = MASK_HEADERSIZE + (offset + i) / MASK_BLOCKSPERBYTE;
			blockMask[(int)which] |= (byte)(1 << ((offset + i) % MASK_BLOCKSPERBYTE));
		}
		
		IMediaCacheStoreItem mSCI = getStoreItem(true);
		if (mSCI != null)
			mSCI.updateBlockMask(blockMask, cPos, which - cPos + 1);
	}

	@Override
	public MediaCacheBlockPtr getBlockPtr(long offset, long length)
	{
		MediaCacheBlockPtr mediaCacheBlockPtr = new MediaCacheBlockPtr();
		long blockId1 = offset / blockSize;
		long blockId2 = (offset + length - 1) / blockSize;
		mediaCacheBlockPtr.blockId = blockId1;
		mediaCacheBlockPtr.blockSize = blockSize;
		mediaCacheBlockPtr.blockCount = blockId2 - blockId1 + 1;
		return mediaCacheBlockPtr;
	}
	
	/*
	 * Read-Ahead
	*/

	public void startReadAhead() {
		boolean submit = false;
		MediaCache mCache = getMediaCacheSource().getMediaCache();
		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				submit = true;
				isReadAheadRunning = true;
			}
 		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(120 + 5, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}	
		if (submit)
			mCache.submitReadAhead(this);
	}

	public boolean isPendingReadAhead(long blockId)
	{
		boolean rc = false;
		lock.readLock().lock();
		try
		{
			rc = pendingReadAheads.contains(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 49 * 27), e);
		}
		finally
		{
			lock.readLock().unlock();
		}	
		return rc;
	}
	
	/**
	 * Queues the block and makes sure a read-ahead run is under way.
	 */
	public void addReadAhead(long blockId)
	{
		Long blockIdLong = new Long(blockId);
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(blockIdLong);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 46 - 34), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}	
		
		startReadAhead();
	}
	
	@Override
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(37 * 37, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
		
		startReadAhead();
	}
	
	@Override
	public long posToBlock(long pos) {
		return pos / getBlockSize();
	}
	
	@Override
	public boolean isReadAheadTrigger(long pos, int percent) {
		long blockSize = getBlockSize();
		
		return pos > (pos / blockSize) * blockSize + (blockSize * percent / 100);
	}

	@Override
	public void tiggerReadAhead(long pos) {
		long block = pos / getBlockSize() + 1;
		boolean prefetch = false;
		Long blockLong = new Long(block);

		if (block < getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if (!(pendingReadAheads.contains(blockLong) || pendingWrites.containsKey(blockLong) || isBlockInCache(block)))
					prefetch = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 8 + 52), e);
			}
			finally
			{
				lock.readLock().unlock();
			}		
			
			if (prefetch)
				addReadAhead(block);
		}
	}

	@Override
	public void readAhead() {
		
		MediaCache mCache = getMediaCacheSource().getMediaCache();
		MediaCacheBlockPtr mediaCacheBlockPtr = null;
		long blockId = -1;
		long bufferOffset = 0;
		long bytesToRead = 0;
		long mediaLength = 0;
		boolean reSubmit = false;
		this.lock.writeLock().lock();
		try
		{
			if (isOpen && getMediaFile() != null)
			{
				// Queued blocks come first; entries already cached or pending are dropped here.
				while(pendingReadAheads.size() > 0)
				{
					blockId = pendingReadAheads.remove(0);
					if (isBlockInCache(blockId) || isPendingWrites(blockId))
						blockId = -1;
					else
						break;
				}
				
				if (blockId < 0 && preloadBlock >= 0)
				{
					// Each pass takes the current preload block and advances the cursor, resetting
					// it to -1 once it passes the last block.
					while(true)
					{
						blockId = preloadBlock;
						preloadBlock++;
						if (preloadBlock >= getBlockCount())
							preloadBlock = -1;
						
						if (isBlockInCache(blockId) || isPendingWrites(blockId))
							blockId = -1;
						else
							break;
					}
				}
			}
			
			if (blockId >= 0)
			{
				mediaLength = length();
				
				long blockSize = getBlockSize();
				bufferOffset = blockId * blockSize;
				bytesToRead = blockSize;
				// The last block is clipped to the media end. Example: length 2500, block size
				// 1000, block 2 starts at 2000 and reads 500 bytes.
				if (bufferOffset + bytesToRead > mediaLength)
					bytesToRead = mediaLength - bufferOffset;
				
				MediaCachePendingRequestTracker requestTracker = mCache.getPendingReadAheadRequestTracker();
				// A cache-wide budget caps outstanding read-ahead bytes; when it refuses, the
				// block goes back to the front of the queue for the next run.
				if (requestTracker.incPendingRequestSizeIfOK(bytesToRead))
				{
					mediaCacheBlockPtr = new MediaCacheBlockPtr();
					mediaCacheBlockPtr.blockId = blockId;
					mediaCacheBlockPtr.blockSize = blockSize;
					mediaCacheBlockPtr.blockCount = 1;
					mediaCacheBlockPtr.bufferOffset = 0;
					mediaCacheBlockPtr.bufferLen = bytesToRead;
					// read result: 0 pending, 1 read ok, 2 read failed
					mediaCacheBlockPtr.readResult = 0;
					mediaCacheBlockPtr.setPendingRequestTracker(requestTracker);
					// Registering before the lock is released makes other callers see the block as
					// pending, and lets them wait on the pointer for readResult.
					addPendingWrites(mediaCacheBlockPtr);
					incPendingWriteCount();
				}
				else
				{
					pendingReadAheads.add(0, new Long(blockId));
				}
				
				// A block put back for lack of budget also counts as remaining work, so it is
				// retried.
				if (pendingReadAheads.size() > 0 || preloadBlock >= 0)
					reSubmit = true;
			}
			
			// Clearing the flag under the lock lets the next startReadAhead submit a fresh run.
			if (!reSubmit)
				isReadAheadRunning = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(118 + 41, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		// Only the block claimed above is read here, outside the write lock.
		if (mediaCacheBlockPtr != null)
		{
			MediaCachePerformanceCounter mediaCachePerformanceCounter = mCache.getPerformanceCount();
			MediaCachePerformanceCounter mcSourcePC = getMediaCacheSource().getPerformanceCount();
			mediaCachePerformanceCounter.incReadSource(bytesToRead);
			mcSourcePC.incReadSource(bytesToRead);
			
			lock();
			try
			{
	        	IMediaCacheReader mediaCacheReader = null;
	        	boolean isWritePending = false;
	        	
	        	try
	        	{
		            mediaCacheReader = acquireReader();
	        	}
	        	catch(Exception e)
	        	{
		            WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 1128 / 248), e);
	        	}
	        		
	            if (mediaCacheReader != null)
	            {
	            	boolean exists = false;
		        	try
		        	{
			            mediaCacheReader.open();
			            exists = true;
		        	}
		        	catch(Exception e)
		        	{
			            WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 9 - 61), e);
		        	}
		        	
	            	if (exists)
	            	{
				    	MediaCacheReadResult mediaCacheReadResult = null;
		            	boolean readSuccess = false;
		            	try
		            	{
		            		// The read succeeds only if it returns the full requested length.
		            		mediaCacheReadResult = read(new MediaCacheReadContext(mediaCacheReader), bufferOffset, (int)bytesToRead);	            		
		            		if (mediaCacheReadResult.len == bytesToRead)
		            			readSuccess = true;
		            	}
		            	catch(Exception e)
		            	{
			            	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 77 + 84), e);
		            	}	
	            	
		            	try
		            	{
			            	// Result and notifyAll happen under the pointer's monitor, so waiters
			            	// see readResult 1 or 2 together with the buffer.
			            	synchronized(mediaCacheBlockPtr)
			            	{
			            		if (readSuccess)
			            		{
			            			mediaCacheBlockPtr.buffer = mediaCacheReadResult.buffer;
			            			mediaCacheBlockPtr.bufferOffset = mediaCacheReadResult.offset;
			            			mediaCacheBlockPtr.readResult = 1;
			            		}
			            		else
			            			mediaCacheBlockPtr.readResult = 2;
			            		
			            		mediaCacheBlockPtr.notifyAll();
			            	}
		            	}
		            	catch(Exception e)
		            	{
		            		WMSLoggerFactory.getLogger(null).error(Base64.split(45 * 39, ""), e);
		            	}
		            	
		            	if (readSuccess)
		            	{
		            		try
		            		{
		            			// On success the cache writes the block later, and saveBlock then
		            			// releases the budget and the pending entry.
		            			mCache.submitWrite(this, mediaCacheBlockPtr);
		            			isWritePending = true;
		            		}
		            		catch(Exception e)
		            		{
		            			WMSLoggerFactory.getLogger(null).error(Base64.split(345 / 87, ""), e);
		            		}
		            	}
	            	}
	        	
		        	if (exists)
		        	{
		        		try
		        		{
		        			closeReader(mediaCacheReader);
		        		}
		        		catch(Exception e)
		        		{
		        			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 23 + 91), e);
		        		}
		        	}
		        	
	        		try
	        		{
		        		releaseReader(mediaCacheReader);
	        		}
	        		catch(Exception e)
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.split(25 * 57, ""), e);
	        		}
	            }
        		
        		// A block not handed to the writer gives back its budget and pending entry here,
        		// so it can be queued again.
        		if (!isWritePending)
				{
					try
	        		{
						MediaCachePendingRequestTracker prtReadAhead = mediaCacheBlockPtr.getPendingRequestTracker();
						if (prtReadAhead != null)
							prtReadAhead.decPendingRequestSize(mediaCacheBlockPtr.getBufferLen());
						
						pendingWriteCount--;
						removePendingWrites(mediaCacheBlockPtr.getBlockId());
	        		}
	        		catch(Exception e)
	        		{
	        			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 21 * 15), e);
	        		}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 20 - -35), e);
			}
			finally
			{
				unlock();
			}
		}
		
		// Resubmitting after all locks are released lets the next block be handled by a fresh run.
		if (reSubmit)
			mCache.submitReadAhead(this);
	}

	@Override
	public void saveBlock(MediaCacheBlockPtr mediaCacheBlockPtr) {
		
		boolean isDone = false;		
		long blockId = -1;
		
		getMediaCacheSource().getMediaCache();
		// Relies on a store item already existing; readAhead only hands blocks over after
		// getMediaFile has reserved one.
		MediaCacheStore mediaCacheStore = getStoreItem().getStore();
		IBandwidthThrottler throttle = mediaCacheStore.getWriteRateThrottler();
		
		byte[] buffer = mediaCacheBlockPtr.getBuffer();
		int offset = (int)mediaCacheBlockPtr.getBufferOffset();
		long writeOffset = mediaCacheBlockPtr.getBlockOffset();
		int len2Write = (int)mediaCacheBlockPtr.getBufferLen();
		int bytesWritten = 0;

		// Waits half the throttle's fill frequency between passes, or 50 when that is not
		// positive. Example: 200 gives 100, while 0 or 1 gives 50.
		int writeWait = mediaCacheStore.getWriteRateFillFrequency();
		if (writeWait > 0)
			writeWait = writeWait / 2;
		if (writeWait <= 0)
			writeWait = 50;
		
		RandomAccessFile mediaCacheFileRA = null;
		File mediaFile = new File(mediaCacheStoreItem.getMediaPath());
					
		try
		{
			// The file is opened once and reused for every chunk, then closed when the loop ends.
			mediaCacheFileRA = new WowzaRandomAccessFile(mediaFile, Base64.split(-2 - 50, ""));
			MediaCache.openFileCount.incrementAndGet();
		}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.split(5 * 11, "")+mediaFile+JSON.copyValueOf("", 479 / 86), e);
        }
		
		while(!isDone)
		{
			lock.writeLock().lock();
			try
			{
				// Stops without writing if no store item can be obtained or the file failed to
				// open.
				if (getStoreItem(true) == null)
					isDone = true;
				else if (mediaCacheFileRA == null)
					isDone = true;
				else
				{
					// the throttler may grant fewer bytes than requested
					int count = len2Write;
					// A grant of 0 writes nothing this pass; the loop sleeps and asks again.
					if (throttle != null)
						count = (int)throttle.getByteAllocation(count);
					
					if (count > 0)
					{
						try
						{
							// Seeking to writeOffset + bytesWritten resumes after earlier chunks.
							// Example: 1000 bytes granted as 400, 400 and 200 are written at +0,
							// +400 and +800.
							mediaCacheFileRA.seek(writeOffset + bytesWritten);
							mediaCacheFileRA.write(buffer, offset + bytesWritten, count);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 41 * 39)+mediaFile.getAbsolutePath()+Base64.split(55 * 5, "")+offset+JSON.copyValueOf("", -31 - 7)+bytesWritten+""+count+JSON.copyValueOf("", 56 - -24)+buffer.length+Base64.split(121 - 93, "")+writeOffset+JSON.copyValueOf("", 59 * 61)+mediaCacheFileRA.length()+Base64.split(373 / 98, "")+mediaCacheBlockPtr.getBufferLen()+" ", e);
						}
						// Each chunk is synced to the device before the lock is released.
						FileDescriptor fd = mediaCacheFileRA.getFD();
						if (fd != null)
							fd.sync();
					}
					
					bytesWritten = bytesWritten + count;
					len2Write = len2Write - count;
					
					// Once every byte is written, the blocks are marked as cached in the mask and
					// store item.
					if (len2Write <= 0)
					{
						try
						{
							blockId = mediaCacheBlockPtr.getBlockId();
							setBlockMask(blockId, mediaCacheBlockPtr.getBlockCount());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.split(59 - 44, "")+mediaFile.getAbsolutePath()+JSON.copyValueOf("", 37 * 35)+offset+JSON.copyValueOf("", 280 / 43)+bytesWritten+""+count+JSON.copyValueOf("", 44 + 85)+buffer.length+JSON.copyValueOf("", 146 / 42)+writeOffset+Base64.split(-38 - -29, "")+mediaCacheFileRA.length()+JSON.copyValueOf("", 82 + 71)+mediaCacheBlockPtr.getBufferLen()+Base64.split(4 + 85, "")+blockId+Base64.split(39 - 28, "")+mediaCacheBlockPtr.getBlockCount()+" ", e);
						}
							
						try
						{
							MediaCachePendingRequestTracker prtWrite = mediaCacheBlockPtr.getPendingRequestTracker();
							if (prtWrite != null)
								prtWrite.decPendingRequestSize(mediaCacheBlockPtr.getBufferLen());
							pendingWriteCount--;
							removePendingWrites(blockId);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -21 - -35)+mediaFile.getAbsolutePath()+JSON.copyValueOf("", 35 * 9)+offset+Base64.split(52 - 44, "")+bytesWritten+""+count+JSON.copyValueOf("", 47 + 94)+buffer.length+JSON.copyValueOf("", 5 * 29)+writeOffset+Base64.split(21 * 7, "")+mediaCacheFileRA.length()+JSON.copyValueOf("", 43 * 3)+mediaCacheBlockPtr.getBufferLen()+JSON.copyValueOf("", 338 / 53)+blockId+Base64.split(-34 - 51, "")+mediaCacheBlockPtr.getBlockCount()+" ", e);
						}
						
						isDone = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 23 * 9), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if (isDone)
			{
				if (mediaCacheFileRA != null)
				{
					try
					{
						mediaCacheFileRA.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.split(104 - 6, "")+mediaFile+JSON.copyValueOf("", 45 - 17), e);
					}
					mediaCacheFileRA = null;
				}
				
				// With debug logging on, throughput is logged at most once every 5000 ms.
				if (debugLog)
				{
					if (throttle != null && throttle instanceof BandwidthThrottlerTokenBased)
					{	
						long curTime = System.currentTimeMillis();
						if (lastDebugLog < 0 || (curTime - lastDebugLog) > 5000)
						{								
							lastDebugLog = curTime;
							double throughput = ((BandwidthThrottlerTokenBased)throttle).getThroughput()/1024.0;
							double rate = ((BandwidthThrottlerTokenBased)throttle).getRate()/1024L;
							// Percent kept to two decimals. Example: throughput 50 and rate 200
							// give 50*100*100/200 = 2500, so 25.0.
							double percent =  (long)(throughput*100*100/rate) / (double)100;							
							String msg = Base64.split(33 * 47, "")+mediaCacheSource.getName()+Base64.split(37 * 53, "")+((BandwidthThrottlerTokenBased)throttle).getBucketSize()+Base64.split(63 * 21, "")+((BandwidthThrottlerTokenBased)throttle).getMaxBucketSize()+JSON.copyValueOf("", 552 / 156)+throughput+JSON.copyValueOf("", 380 / 98)+rate+Base64.split(48 - -25, "")+percent+"";
							WMSLoggerFactory.getLogger(null).info(msg);
						}
					}
				}
				
				break;
			}
			
			// Sleeps only when more bytes remain; the finished case breaks out above.
			try { Thread.sleep(writeWait); } catch(Exception e) {}
		}
		
	}
	
	@Override
	public File getMediaFile() {
    	IMediaCacheStoreItem mScI = getStoreItem(true);
    	if (mScI != null)
			return new File(mScI.getMediaPath());
    	
    	return null;
	}
	
	@Override
	public void close() {
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(281 / 92, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}	
	}
	
	@Override
	public abstract MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long offset, long length);
	
	@Override
	public long getMinTimeToLive() {
		return minTimeToLive;
	}
	
	@Override
	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}
	
	@Override
	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}
	
	@Override
	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}
	
	@Override
	public long getBlockSize() {
		return blockSize;
	}

	@Override
	public long getBlockCount() {
		return blockCount;
	}
	
	@Override
	public String getLocalPath() {
		return localPath;
	}
	
	@Override
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
	@Override
	public boolean isLocal() {
		return isLocal;
	}

	@Override
	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public void setLength(long length) {
		this.length = length;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
