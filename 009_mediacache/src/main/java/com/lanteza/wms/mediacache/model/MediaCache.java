/*
 * Keeps a map from media name to cache item, builds items through registered sources, hands out
 * readers for them, and runs write and read-ahead tasks on two fixed-size thread pools created in
 * init. Items are created on demand in acquireReader, rebuilt from stores by loadStores, and
 * evicted by gc, which visits inactive items oldest release first and deletes their store files.
 * itemsLock guards the item map and the source registry, storesLock the stores, executorLock the
 * pool references, and gcLock keeps gc and clearAll from running at once. init reads the pool
 * sizes, byte limits, properties and mapper class name only once, so those must be set before it
 * runs.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache {

    /**
     * Only stored and returned by this class; gc does not read it.
     */
    private int   gcFrequency							= 10000;
    /**
     * Thread counts are read once by init, so changing them afterwards leaves the running pools as
     * they are.
     */
    private int   cacheWriterPoolSize         			= 4;
    private int   cacheReadAheadPoolSize      			= 2;
    /**
     * Byte limits handed to the pending-request trackers in init; 200 * 1024 * 1024 is 209,715,200
     * bytes, and the read-ahead limit is half that.
     */
    private long  maxPendingWriteRequestSize  			= 200 * 1024 * 1024;
    private long  maxPendingReadAheadRequestSize  			= 100 * 1024 * 1024;
    private String contextMapperClassStr = null;

    private WMSProperties properties = new WMSProperties();
	private MediaCacheSources sources = new MediaCacheSources();
    private MediaCacheStores stores = new MediaCacheStores();
	
    /**
     * Both pool references are null before init and again after shutdown, and the submit methods
     * drop work while they are null.
     */
    private ThreadPoolExecutor              writeExecutor       = null;
    private ThreadPoolExecutor              readAheadExecutor  = null;
    /**
     * A key mapped to null is a placeholder for an item that acquireReader is still creating on
     * another thread.
     */
    private Map<String, IMediaCacheItem>    cacheItems          = new HashMap<String, IMediaCacheItem>();
    /**
     * Also guards the source registry in addSource, getSource and getSourceNames, and is the
     * monitor that waiting readers block on.
     */
    private Object    itemsLock           = new Object();
    /**
     * Held for the whole of gc and clearAll so the two never evict the same items concurrently.
     */
    private Object    gcLock              = new Object();
    private Object    storesLock          = new Object();
    private Object    executorLock        = new Object();

    private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();

    private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
    private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
    
    private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>();
    private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();

    private IMediaCacheContextMapper contextMapper = null;
    private boolean addFileExtensionIfNeeded = true;
    private boolean urlEscapeStreamNameSpaces = true;
    private boolean urlEscapeStreamNameAll = false;

    /**
     * Names queued by flushItemFromCache; gc treats each as released at time zero and removes the
     * name once that item's store file has been deleted.
     */
    private Set<String> flushNames = new HashSet<String>();
	
	/**
	 * Static, so the count is shared by every MediaCache instance.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();
    
 	private boolean debugLog = false;

    /**
     * Order matters: the mapper is loaded first, then the pools and trackers are built from the
     * current size fields, then the naming flags are read from properties.
     */
    public void init() {
		
    	initContextMapper();
    	
    	synchronized(executorLock) {
			// Core and maximum sizes are equal and the queue is unbounded, so each pool stays at
			// its configured thread count and extra tasks wait in the queue.
			writeExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    	}
		
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(Base64.split(5 - -24, ""));

		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(JSON.copyValueOf("", 29 * 47));

		// Each naming flag takes its value from a boolean property and keeps the current field
		// value when the property is absent.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.split(35 * 31, ""), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.copyValueOf("", 268 / 63), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.copyValueOf("", 1042 / 152), urlEscapeStreamNameAll);
	}

    /**
     * Loads the named class with its no-argument constructor and passes this cache to its init;
     * any failure, including a class of the wrong type, is only logged and leaves contextMapper
     * unchanged.
     */
    private final void initContextMapper() {
    	if (contextMapperClassStr != null) {
    		try {
		    	Class<?> contextMapperClass = Class.forName(contextMapperClassStr);
		    	if (contextMapperClass != null) {
			    	contextMapper = (IMediaCacheContextMapper) contextMapperClass.newInstance();
			    	contextMapper.init(this);
		    	}
    		}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.split(88 + 76, ""), e);
			} 
    		
    	}
    }
    
    public MediaCachePendingRequestTracker getPendingWriteRequestTracker() {
		return pendingWriteRequestTracker;
	}

    public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker() {
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount() {
		return performanceCounter;
	}

	/**
	 * Sources are announced as destroyed, then the stores are shut down and announced, and only
	 * then are the pools stopped, so tasks already queued may still run while the listeners are
	 * told.
	 */
	public void shutdown() {
    	List<String> sourceNames = getSourceNames();
    	for(String sourceName : sourceNames) {
    		IMediaCacheSource source = getSource(sourceName);
    		notifySourceDestroyed(source);
    	}

    	try {
    		stores.shutdown();
    	}
    	catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 102 - 71), e);
    	}
    	
    	// This local list shadows the stores field for the rest of the method.
    	List<MediaCacheStore> stores = getStores();
    	for(MediaCacheStore store : stores) {
    		notifyStoreDestroyed(store);
    	}
    	
		synchronized(executorLock) {
			try {
				// ThreadPoolExecutor.shutdown stops new submissions but lets tasks already queued
				// finish; clearing the fields afterwards makes later submit calls skip execution.
				if (writeExecutor != null)
					writeExecutor.shutdown();
				if (readAheadExecutor != null)
					readAheadExecutor.shutdown();
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.split(21 * 33, ""), e);
			} 
			writeExecutor = null;
			readAheadExecutor = null;
		}
	}

	/**
	 * The pool reference is copied under executorLock and the task is executed after the lock is
	 * released; when the cache is not initialised or is shut down the writer is silently
	 * discarded.
	 */
	public void submitWrite(IMediaCacheItem cacheItem, MediaCacheBlockPtr blockPtr) {
		MediaCacheWriter writer = new MediaCacheWriter(cacheItem,blockPtr);
    	ThreadPoolExecutor current_executor = null;
		synchronized(executorLock) {
    		current_executor = writeExecutor;
		}
		if (writer != null && current_executor != null)
			current_executor.execute(writer);
	}

	/**
	 * Same pattern as submitWrite, but on the read-ahead pool.
	 */
	public void submitReadAhead(IMediaCacheItem cacheItem) {
		MediaCacheReadAhead readAhead = new MediaCacheReadAhead(cacheItem);
    	ThreadPoolExecutor current_executor = null;
		synchronized(executorLock) {
    		current_executor = readAheadExecutor;
		}
		if (readAhead != null && current_executor != null)
			current_executor.execute(readAhead);
	}
	
    @NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

    public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	
    public int getOpenFileCount() {
		return openFileCount.get();
	}

	/**
	 * The count includes placeholder entries for items still being created.
	 */
	public int getItemCount() {
    	int size  = 0;
    	synchronized(itemsLock) {
    		size = cacheItems.size();
    	}
		return size;
	}
    
    @NoMBean
	public List<String> cacheItemNames() { 
    	List<String> names = new ArrayList<String>();
    	synchronized(itemsLock) {
    		names.addAll(cacheItems.keySet());
    	}
    	return names;
	}
    
    @NoMBean
	public boolean cacheItemExists(String name) {
    	boolean found = false;
    	
    	synchronized(itemsLock) {
    		IMediaCacheItem item = cacheItems.get(name);
    		if (item != null)
    			found = true;
    	}
    	
    	return found;
	}
    
	/**
	 * A lookup that throws is logged and treated like a missing source, returning null.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName) {
		IMediaCacheSource source = null;
		try {
			source = sources.getSource(mediaName);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.split(832 / 231, "")+mediaName+Base64.split(10 + 60, ""),e);
   		}
		return source;
	}
    
	/**
	 * Runs without itemsLock while the source builds the item, then replaces the placeholder with
	 * the new item, or removes the key when no source or no item resulted, so waiting readers stop
	 * waiting.
	 */
	private final IMediaCacheItem createItem(String mediaName) {
    	IMediaCacheItem cacheItem = null;
		try {
    		IMediaCacheSource source = sources.getSource(mediaName);
    		if (source != null) {
    			cacheItem = source.newCacheItem(mediaName);
    		}
    		
    		else {
        		WMSLoggerFactory.getLogger(null).warn(Base64.split(-14 - -41, "")+mediaName+JSON.copyValueOf("", -61 - 38));
    		}

			synchronized(itemsLock) {
				if (cacheItem != null)
					cacheItems.put(mediaName, cacheItem);
				else
					cacheItems.remove(mediaName);
    		}
    	}		
		catch(Exception e) {
    		WMSLoggerFactory.getLogger(null).error(Base64.split(414 / 91, ""),e); 
   		}
		
		return cacheItem;
	}
    
    /**
     * There are three outcomes: an existing item yields a reader at once; a missing key makes this
     * thread the creator after inserting a placeholder; a placeholder means another thread is
     * creating the item, so this one waits. For example, thread A inserts the null entry and calls
     * createItem while thread B loops in 250 ms waits until A stores the item and calls notifyAll;
     * if A's creation fails the key is removed and B returns null.
     */
    @NoMBean
    public IMediaCacheReader acquireReader(String mediaName) {
    	
    	IMediaCacheReader reader = null;
    	IMediaCacheItem   cacheItem = null;
    	boolean create = false;
    	
		synchronized(itemsLock) {
	    	cacheItem = cacheItems.get(mediaName);
	    	if (cacheItem != null) {
	    		reader = ((MediaCacheItemBase)cacheItem).acquireReader();
	    	}
	    	else if (!cacheItems.containsKey(mediaName)) {
	    		// a null entry marks an item that is being created by this thread
	    		create = true;
	    		cacheItems.put(mediaName, null);
	    	}
		}
		
		// Reached both by the creating thread and by threads that found a placeholder.
		if (cacheItem == null) {
			
			if (create == false) {
	    		WMSLoggerFactory.getLogger(null).debug(Base64.split(28 - 34, "")+mediaName+Base64.split(121 - 17, ""));
			
	    		boolean foundItem = false;
				int retryCount = 0;
				// wait while another thread is still creating the item
				while(true) {
					// wait releases itemsLock while sleeping, so the creating thread can install
					// the item in the meantime.
					synchronized(itemsLock) {
						if (cacheItems.containsKey(mediaName)) {
					    	cacheItem = cacheItems.get(mediaName);
					    	if (cacheItem == null) {
					    		try {
					    			itemsLock.wait(250);
					    		}
					    		catch(Exception e) {}
					    		retryCount++;
					    		continue;
					    	}
				    		reader = ((MediaCacheItemBase)cacheItem).acquireReader();
				    		foundItem = true;
				    	}
					}
					// The loop ends once the key has disappeared, meaning creation failed, or once
					// a real item has been found.
					break;
				}
				
				// retryCount is the number of 250 ms waits taken, reported in the log message.
				if (foundItem) {
					WMSLoggerFactory.getLogger(null).info(Base64.split(48 - 23, "")+mediaName+""+retryCount+JSON.copyValueOf("", 33 * 43)+reader);
				}
				else {
		    		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 37 * 59)+mediaName+""+retryCount+Base64.split(114 - 48, ""));
				}
			}
			else {
	    		WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 56 - 47)+mediaName+JSON.copyValueOf("", 188 / 61));
				// The item is built outside itemsLock so slow source work does not block other
				// lookups; notifyAll then wakes waiters whether creation succeeded or not.
				createItem(mediaName);
				synchronized(itemsLock) {
					cacheItem = cacheItems.get(mediaName);
			    	if (cacheItem != null) {
			    		reader = ((MediaCacheItemBase)cacheItem).acquireReader();
			    	}
					itemsLock.notifyAll();
				}
			}
    	}
			
		// The reader is opened after itemsLock is released, so a slow open does not block other
		// threads using the map.
		if (reader != null) {
			reader.open();
		}
		
    	return reader;
    }
    
    @NoMBean
    public boolean releaseReader(IMediaCacheReader reader) {
    	boolean ret = false;
    	IMediaCacheItem   cacheItem = null;
    	
		synchronized(itemsLock) {
    		cacheItem = reader.getMediaCacheItem();
    	}
		
    	if (cacheItem != null) {
    		((MediaCacheItemBase)cacheItem).closeReader(reader);
    		
    		synchronized(itemsLock) {
    			ret = ((MediaCacheItemBase)cacheItem).releaseReader(reader);
    		}
    	}
    	
    	return ret;
    }
    
    @NoMBean
    public IMediaCacheItem getCacheItem(String mediaName) {
    	IMediaCacheItem item = null;
    	
    	synchronized(itemsLock) {
    		item = cacheItems.get(mediaName);
    	}
    	
    	return item;
    }
    
    /**
     * Listeners are told after storesLock is released, so a listener may call back into the cache.
     */
    public void addStore(MediaCacheStore store) {
        synchronized(storesLock) {
        	stores.add(store);
        }
        notifyStoreCreated(store);
    }
    
	/**
	 * The source gets its back-reference to this cache before it is registered, and listeners are
	 * told only after itemsLock is released.
	 */
	public void addSource(String name, IMediaCacheSource source) {
    	synchronized(itemsLock) {
    		source.setMediaCache(this);
    		sources.addSource(name,source);
    	}
    	notifySourceCreated(source);
   	}
	
	@NoMBean
	public IMediaCacheSource getSource(String name) {
		IMediaCacheSource source = null;
		
		synchronized(itemsLock) {
    		source = sources.getSourceByName(name);
		}
		
		return source;
	}

	@NoMBean
	public List<String> getSourceNames() {
		List<String> names = null;
		
		synchronized(itemsLock) {
    		names = sources.getSourceNames();
		}
		
		return names;
	}

	@NoMBean
	public List<MediaCacheStore> getStores() {
    	List<MediaCacheStore> list = null;
    	synchronized(storesLock) {
			list = stores.getStores();
    	}
    	
    	return list;
    }

	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long firstItemAccess) {
    	IMediaCacheStoreItem storeItem = null;
    	synchronized(storesLock) {
    		MediaCacheStore useStore = stores.getNextStore(firstItemAccess);
    		if (useStore != null) {
    			storeItem = useStore.getNextItem(firstItemAccess);
    		}
    	}
    	return storeItem;
    }

    /**
     * Deletes every file each store's traversal visits, ignoring per-file errors; entries in the
     * item map are not removed, and itemsLock is held throughout so item lookups wait until it
     * finishes.
     */
    public void clearStores() {
    	
    	List<MediaCacheStore> storeList = null;
    	synchronized(storesLock) {
    		storeList = stores.getStores();
    	}
    	
    	synchronized(itemsLock) {
    		for(MediaCacheStore store : storeList) {
    		    class ClearStoreTraverser implements IMediaCacheStoreTraverseFile {

    		    	MediaCacheStore store = null;
    		    	
    		    	public ClearStoreTraverser(MediaCacheStore store) {
    		    		this.store = store;
    		    	}
    		    	
    		    	public void onFile(File file) {
			    		try {
			    			if (file.exists()) {
					    		WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 108 + 51) + file.getAbsolutePath());
				    			file.delete();
			    			}
			    		}
			    		catch(Exception e) {}

    		    	}	    		    	
    		    }
    		    store.traverseFiles(new ClearStoreTraverser(store));
    		}
    	}
    	
   	}
    
    public void loadStores() {
    	loadStores(false);
    }
    
    /**
     * Rebuilds the item map from what the stores hold, under itemsLock. Each store item needs a
     * name property, a name not yet in the map, a source for that name and a successful
     * loadCacheItem; anything that falls short is deleted from its store. With skipLengths true,
     * size and modification time stay at -1 instead of being read.
     */
    public void loadStores(boolean skipLengths) {

    	List<MediaCacheStore> storeList = null;
    	synchronized(storesLock) {
    		storeList = stores.getStores();
    	}
    	
    	synchronized(itemsLock) {
    		for(MediaCacheStore store : storeList) {
    		    class LoadStoreTraverser implements IMediaCacheStoreTraverseItem {

    		    	MediaCacheStore store = null;
    		    	boolean skipLengths = true;
    		    	
    		    	public LoadStoreTraverser(MediaCacheStore store, boolean skipLengths) {
    		    		this.store = store;
    		    		this.skipLengths = skipLengths;
    		    	}
    		    	
    		    	public void onItem(IMediaCacheStoreItem item) {
			    		
			    		boolean loadedItem = false;
			    		
			    		Properties storeProperties = item.getProperties();
			    		if (storeProperties != null) {
				    		String itemName = storeProperties.getProperty(Base64.split(86 - 5, ""));
				    		if (itemName != null) {
					    		// -1 marks an unknown size or modification time, used both when
					    		// lengths are skipped and when a stored value is missing or not a
					    		// number.
					    		long fileSize = -1;
					    		long fileLastModified = -1;
					    		if (!skipLengths) {
						    		{
							    		String fileSizeStr = storeProperties.getProperty(JSON.copyValueOf("", 90 + 112));
							    		if (fileSizeStr != null) {
							    			try {
							    				fileSize = Long.parseLong(fileSizeStr);
							    			}
							    			catch(Exception e) {
							    				fileSize = -1;
							    			}
							    		}
						    		}
						    		{
							    		String fileLastModifiedStr = storeProperties.getProperty(JSON.copyValueOf("", 18 - 11));
							    		if (fileLastModifiedStr != null) {
							    			try {
							    				fileLastModified = Long.parseLong(fileLastModifiedStr);
							    			}
							    			catch(Exception e) {
							    				fileLastModified = -1;
							    			}
							    		}
						    		}
					    		}
					    		
					    		// An item already in the map is not replaced, and its store entry
					    		// is deleted below because loadedItem stays false.
					    		if (cacheItems.containsKey(itemName)) {
    						    	WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 37 + 70)+itemName+JSON.copyValueOf("", 117 + 51));
					    		}
					    		else {
				    		    	IMediaCacheSource source = sources.getSource(itemName);
					    			if (source == null) {
				    				    WMSLoggerFactory.getLogger(null).warn(Base64.split(58 + 38, "")+itemName+JSON.copyValueOf("", 53 - 56));
					    				
					    			}
					    			else {
						    			IMediaCacheItem cacheItem = source.loadCacheItem(itemName,item,fileSize,fileLastModified);
						    			if (cacheItem == null) {
						    				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", -53 - -45)+itemName+Base64.split(89 - 3, ""));
						    			}
						    			else {
						    				cacheItem.lock();
						    				cacheItem.unlock();
						    				
						    				WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 27 * 61)+itemName+Base64.split(11 + 91, ""));
						    				// Registering the item and telling the store its
						    				// length happen together so the store's accounting
						    				// matches the reloaded map.
						    				cacheItems.put(itemName, cacheItem);
						    				long length = cacheItem.length();
						    				store.putItem(item, length);
						    				loadedItem = true;
						    			}
					    			}
					    		}
				    		}
				    		else {
				    			WMSLoggerFactory.getLogger(null).warn(Base64.split(15 - -60, ""));
				    		}
			    		}
			    		else {
			    			WMSLoggerFactory.getLogger(null).debug(Base64.split(676 / 160, ""));
			    		}
			    		
			    		// A store item that did not become a cache item is deleted so its file
			    		// does not stay behind without an entry.
			    		if (!loadedItem) {
    				    	WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 33 * 55)+item);
			    			store.deleteItem(item);				    			
			    		}
    		    	}	    		    	
    		    }
    		    store.traverseItems(new LoadStoreTraverser(store,skipLengths));
    		}
    	}
   	}

    public int getGCFrequency() {
		return gcFrequency;
	}

    public void setGCFrequency(int _gcFrequency) {
		this.gcFrequency = _gcFrequency;
	}


    public void doWork() {
    	gc();
    }

    /**
     * Closes every item, drops it from the map and deletes its store file, under gcLock so a
     * concurrent gc does not touch the same items; the names are a snapshot, so items removed in
     * the meantime are skipped.
     */
    public void clearAll() {
    	
    	List<String> itemNames = cacheItemNames();
    	IMediaCacheStoreItem storeItem = null;
    	MediaCacheStore store = null;
    	
		synchronized(gcLock) {
			for(String itemName : itemNames) {
				IMediaCacheItem item = cacheItems.get(itemName);
				if (item == null)
					continue;

				String mediaName = item.getMediaName();
				storeItem = item.getStoreItem();
				if (storeItem != null)
					store = storeItem.getStore();
				
				item.close();
				cacheItems.remove(mediaName);

				// 0 stands for an item without a store file and is used only in the log line.
				long fileLength = (storeItem != null ? storeItem.length() : 0);

				WMSLoggerFactory.getLogger(null).debug(Base64.split(12 + 101, "")+mediaName+JSON.copyValueOf("", 332 / 92)+fileLength);
				
				if (storeItem != null && store != null) {
					long length = storeItem.length();
					store.deleteItem(storeItem);
					store.removeItem(storeItem);
				}
			}
		}
    }
    
	public long getMaxPendingWriteRequestSize() {
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize) {
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

    public void addStoreListener(IMediaCacheStoreNotify listener) {
    	synchronized(storeListeners) {
    		storeListeners.add(listener);
    	}
    }
    
    public boolean removeStoreListener(IMediaCacheStoreNotify listener) {
    	boolean ret = false;
    	synchronized(storeListeners) {
    		ret = storeListeners.remove(listener);
    	}
		return ret;
    }

    /**
     * Each notify method copies the listener list and calls the listeners without holding the
     * lock, so a listener can add or remove listeners from inside its callback.
     */
    private final void notifyStoreCreated(MediaCacheStore store) {
    	
    	List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
    	
    	synchronized(storeListeners) {
    		listeners.addAll(storeListeners);
    	}
    	
    	for(IMediaCacheStoreNotify listener : listeners) {
    		listener.onMediaCacheStoreCreate(store);
    	}
    }
    
    private final void notifyStoreDestroyed(MediaCacheStore store) {
    	
    	List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
    	
    	synchronized(storeListeners) {
    		listeners.addAll(storeListeners);
    	}
    	
    	for(IMediaCacheStoreNotify listener : listeners) {
    		listener.onMediaCacheStoreDestory(store);
    	}
    }

    public void addSourceListener(IMediaCacheSourceNotify listener) {
    	synchronized(sourceListeners) {
    		sourceListeners.add(listener);
    	}
    }
    
    public boolean removeSourceListener(IMediaCacheSourceNotify listener) {
    	boolean ret = false;
    	synchronized(sourceListeners) {
    		ret = sourceListeners.remove(listener);
    	}
		return ret;
    }

    private final void notifySourceCreated(IMediaCacheSource source) {
    	
    	List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
    	
    	synchronized(sourceListeners) {
    		listeners.addAll(sourceListeners);
    	}
    	
    	for(IMediaCacheSourceNotify listener : listeners) {
    		listener.onMediaCacheSourceCreate(source);
    	}
    }
    
    private final void notifySourceDestroyed(IMediaCacheSource source) {
    	
    	List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
    	
    	synchronized(sourceListeners) {
    		listeners.addAll(sourceListeners);
    	}
    	
    	for(IMediaCacheSourceNotify listener : listeners) {
    		listener.onMediaCacheSourceDestory(source);
    	}
    }

    /**
     * Resolves a play alias and strips the stream extension using the default stream extension,
     * then cuts the remaining name at the query position unless the first search matches, and
     * queues the result for flushing; returns false when the name or its resolved alias is null.
     */
    public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName) {
		boolean flushed = false;
		String playbackServerName = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";

		if (streamName != null) {
			String playStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);

			if (streamName != null) {
				String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamName, playbackServerName);
				streamName = streamAndExt[0];
				String ext = streamAndExt[1];

				boolean keepWholeName = streamName.indexOf(JSON.copyValueOf("", 56 - 3)) >= 0;
				int queryStrPos = streamName.indexOf("");
				if (!keepWholeName && queryStrPos >= 0) {
					queryStr = streamName.substring(queryStrPos + 1);
					streamName = streamName.substring(0, queryStrPos);
				}
				flushed = flushItemFromCache(streamName);
			}
		}
		return flushed;
	}

    /**
     * Only queues the name for the next gc and does not remove anything itself; returns false when
     * no real item exists under that name, including while the item is still being created.
     */
    public boolean flushItemFromCache(String itemName) {

    	boolean ret = false;
    	
    	IMediaCacheItem cacheItem = null;
    	synchronized(itemsLock) {
    		cacheItem = cacheItems.get(itemName);
    	}
    	
    	if (cacheItem != null) {
    		synchronized(flushNames) {
    			flushNames.add(itemName);
    			ret = true;
    		}
    	}

    	
    	return ret;
    }


    /**
     * Works in three passes under gcLock. First, active items lacking a store file add their
     * length to totalFreeStore, the bytes still to be freed, and inactive items are grouped in a
     * TreeMap keyed by last release so the oldest come first, with flushed items keyed at 0.
     * Second, each inactive item is rechecked and possibly evicted. Third, active items without a
     * store file are given one.
     */
    public void gc() {
    	WMSLogger logger = null;
    	// Detailed logging, including the per-flush-name dump below, only happens while debugLog
    	// is set.
    	if (isDebugLog())
    		logger = WMSLoggerFactory.getLogger(MediaCache.class);
    	
		if (logger != null)
    		logger.info(JSON.copyValueOf("", 44 - 61));
    		
    	List<String> itemNames = cacheItemNames();
    	
    	Set<String> copyFlushNames = null; 
    	// The flush names are copied so flushItemFromCache can keep adding names without waiting
    	// for this run.
    	synchronized(flushNames) {
    		int s = flushNames.size();
    		if (s > 0) {
    			copyFlushNames = new HashSet<String>();
    			copyFlushNames.addAll(flushNames);
    		}
    	}

    	if (logger != null && copyFlushNames != null) {
	    	for(String flushName : copyFlushNames) {
	    		IMediaCacheItem cacheItem = null;
	    		synchronized(itemsLock) {
		    		cacheItem = cacheItems.get(flushName);
	    		}

	    		MediaCacheItemInfo info	 = null;
	    		if (cacheItem != null)
	    			info = cacheItem.getInfo();
	    		
	    		String msg = "";
	    		msg += JSON.copyValueOf("", 21 * 29)+flushName+JSON.copyValueOf("", 7 * 63)+(cacheItem != null);
	    		if (info != null) {
		    		msg += JSON.copyValueOf("", 115 - 52)+info.isActive();
		    		msg += JSON.copyValueOf("", 284 / 59)+info.isInStore();
		    		msg += JSON.copyValueOf("", -52 - -24)+info.getLength();
		    		msg += JSON.copyValueOf("", 641 / 94)+info.getLastRelease();
		    		msg += JSON.copyValueOf("", 51 + 104)+info.getReaderSize();
		    		msg += Base64.split(751 / 233, "")+info.getPendingWriteCount();
		    		msg += JSON.copyValueOf("", 121 + 101)+info.getPendingReadAheadCount();
	    		}
    	    	logger.info(Base64.split(-50 - -32, "")+msg);
	    	}
    	}

    	
		synchronized(gcLock) {
    		long totalFreed = 0L;
    		long totalFreeStore = 0L;
    		long totalInactive = 0L;
    		
    		int gcCount = 0;

    		SortedMap<Long,List<IMediaCacheItem>> itemsByLastRelease = new TreeMap<Long,List<IMediaCacheItem>>();
    		List<String> activeNotInStore = new ArrayList<String>();
    		
	    	for(String itemName : itemNames) {
	    		IMediaCacheItem cacheItem = null;
	    		synchronized(itemsLock) {
		    		cacheItem = cacheItems.get(itemName);
	    		}
	    		if (cacheItem == null)
	    			continue;
	    		
	    		MediaCacheItemInfo info = cacheItem.getInfo();
	    		// Active items are never grouped for eviction; only their missing store space is
	    		// counted.
	    		if (info.isActive()) {
	    			if (!info.isInStore()) {
		    			totalFreeStore += info.getLength();
	    				activeNotInStore.add(itemName);
	    			}
	    			continue;
	    		}
	    		long itemLastRelease = info.getLastRelease();
	    		// Key zero puts flushed items first and makes the removal check below bypass the
	    		// time-to-live tests.
	    		if (copyFlushNames != null && copyFlushNames.contains(cacheItem.getMediaName()))
	    			itemLastRelease = 0;
	    		
	    		Long releaseTime = new Long(itemLastRelease);
	    		List<IMediaCacheItem> items = itemsByLastRelease.get(releaseTime);
	    		if (items == null) {
	    			items = new ArrayList<IMediaCacheItem>();
	    			itemsByLastRelease.put(releaseTime, items);
	    		}
	    		items.add(cacheItem);
	    		totalInactive++;
    		}

    		long rightNow = System.currentTimeMillis();
	    		    		
    		// Example with minTimeToLive 60000 ms, maxTimeToLive 0 and totalFreeStore 500 MB: an
    		// item released 90 s ago passes the minimum, the zero maximum is ignored, and
    		// totalFreed 0 < 500 MB removes it; after freeing items of 300 MB and 250 MB,
    		// totalFreed is 550 MB, so later unexpired items are kept.
    		for(Long releaseTime : itemsByLastRelease.keySet()) {
		    	List<IMediaCacheItem> items = itemsByLastRelease.get(releaseTime);
		    	for(IMediaCacheItem cacheItem : items) {
		    		WMSReadWriteLock lock = cacheItem.getSyncLock();
					String mediaName = cacheItem.getMediaName();
						
					MediaCacheStore removeItemFromStore = null;
					IMediaCacheStoreItem removeStoreItem = null;
					// The recheck and the map removal happen under the same itemsLock hold, so
					// acquireReader cannot hand out a reader from an item that is being evicted;
					// the item's write lock also keeps its own users out while it closes.
					synchronized(itemsLock) {
						boolean removeItem = false;
						if (cacheItems.containsKey(mediaName)) {
							
							lock.writeLock().lock();
							try {
								MediaCacheItemInfo info 	= cacheItem.getInfo();
								long minTimeToLive 			= info.getMinTimeToLive(); 
								long maxTimeToLive  		= info.getMaxTimeToLive(); 
								
		    					String reason = Base64.split(58 - 34, "");
								// The item may have become active since the first pass, so
								// activity is tested again before removal.
								if (info.isActive()) {
									removeItem = false;
									reason = JSON.copyValueOf("", 125 + 56);
								}
								else if (releaseTime <= 0) {
									removeItem = true;
								}
								else {
									long lastRelease = info.getLastRelease();
									if ((rightNow - lastRelease) < minTimeToLive) {
										reason = Base64.split(-30 - 4, "");
										removeItem = false;
									}
									else if ((maxTimeToLive != 0L && (rightNow - lastRelease) >= maxTimeToLive) || totalFreed < totalFreeStore) {
										removeItem = true;
									}
									else {
										removeItem = false;
										reason = Base64.split(-45 - 21, "")+(rightNow - lastRelease)+""+maxTimeToLive+Base64.split(-10 - -30, "")+totalFreed+""+totalFreeStore+"";
									}
								}
								
								if (removeItem == true) {
									removeStoreItem = cacheItem.getStoreItem();
									if (removeStoreItem != null) {
										removeItemFromStore = removeStoreItem.getStore();
									}
									cacheItem.close();
								    WMSLoggerFactory.getLogger(null).info(Base64.split(33 * 19, "")+gcCount+JSON.copyValueOf("", 33 + 5)+mediaName+(removeStoreItem != null? Base64.split(53 * 25, "")+removeStoreItem.getMediaPath()+JSON.copyValueOf("", 15 * 29)+removeStoreItem.length():JSON.copyValueOf("", 51 * 17)));
								    gcCount++;
				    			}
								else {
									if (logger != null) {
										logger.info(JSON.copyValueOf("", 41 - -40)+gcCount+JSON.copyValueOf("", 76 + 78)+mediaName+(removeStoreItem != null? Base64.split(1128 / 197, "")+removeStoreItem.getMediaPath()+JSON.copyValueOf("", -18 - -47)+removeStoreItem.length():JSON.copyValueOf("", 46 - 7)));
									}
								}
							}
							catch(Exception e) {
					    		WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 70 + 102),e); 
							}
							finally {
								lock.writeLock().unlock();
							}
							

						}
						if (removeItem == true)
							cacheItems.remove(mediaName);
					}
					
					// Store files are deleted after itemsLock is released so disk work does not
					// block lookups; only items with a store file add to totalFreed and clear
					// their flush name, so a flushed item with no store file keeps its name
					// queued.
					if (removeStoreItem != null && removeItemFromStore != null) {
						long length = removeStoreItem.length();
						removeItemFromStore.deleteItem(removeStoreItem);
						removeItemFromStore.removeItem(removeStoreItem);
						totalFreed += length;
						boolean wasFlushed = false;
						synchronized(flushNames) {
							wasFlushed = flushNames.remove(mediaName);
						}
						if (wasFlushed && logger != null)
							logger.info(Base64.split(33 + 108, "")+mediaName);
					}

				}
	    	}
	    	
	    	// Runs after the eviction pass, requesting a store item with the argument true for
	    	// each active item that still has none.
	    	for(String itemName : activeNotInStore) {
	    		IMediaCacheItem cacheItem = null;
	    		synchronized(itemsLock) {
		    		cacheItem = cacheItems.get(itemName);
	    		}
	    		
	    		if (cacheItem == null)
	    			continue;
	    		
	    		cacheItem.getStoreItem(true);
	    	}
	    	
    	}
		if (logger != null)
			logger.info(Base64.split(104 - 8, ""));
    }

	public long getMaxPendingReadAheadRequestSize() {
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize) {
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr() {
		return contextMapperClassStr;
	}

	/**
	 * Trims the name and turns a blank name into null, so initContextMapper does nothing; it must
	 * be set before init to take effect.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr) {
		if (contextMapperClassStr != null) {
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		this.contextMapperClassStr = contextMapperClassStr;
	}

	/**
	 * A mapper set here is replaced if init later loads a mapper from a class name.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper) {
		this.contextMapper = contextMapper;
	}

	/**
	 * Appends the extension when the second search finds no position, or when the first search
	 * finds one lying after the second.
	 */
	private final String appendExtensionIfNeeded(String name, String extension) {			
		int pos = name.lastIndexOf("");
		int posSlash = name.lastIndexOf("");
		boolean appendExt = false;
		if (posSlash < 0) {
			appendExt = true;
		}
		else if (pos >= 0 && posSlash < pos) {
			appendExt = true;
		}
		
		if (appendExt)
			name += ""+extension;
    	return name;
	}
    
	/**
	 * A context mapper, when present, replaces the default naming rules entirely, and note that it
	 * receives ext before filename. Otherwise the extension may be appended, and then full URL
	 * encoding is applied if enabled, taking precedence over replacing only spaces.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance,
    			 						  IMediaStream stream,
    			 						  String streamName,
    			 						  String filename,
    			 						  String ext)
    {
		String mediaName = filename;
		
		if (contextMapper != null) {
			mediaName = contextMapper.getMediaNameFromContext(appInstance, stream, streamName, ext, filename);
		}
		else {
	    	if (addFileExtensionIfNeeded)
	    		mediaName = appendExtensionIfNeeded(mediaName,ext);
	    	if (urlEscapeStreamNameAll) {
				mediaName = HTTPStreamerUtils.urlEncode(mediaName);
	    	}
	    	else if (urlEscapeStreamNameSpaces) {
				mediaName = mediaName.replace(" ", Base64.split(-38 - -30, ""));
	    	}
		}

		return mediaName;
	}

	/**
	 * The pool size setters only affect pools created by a later init.
	 */
	public int getCacheWriterPoolSize() {
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize) {
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize() {
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize) {
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded() {
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) {
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces() {
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces) {
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll() {
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll) {
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	/**
	 * Read by init to configure both trackers and by each gc run to decide on detailed logging.
	 */
	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
}
