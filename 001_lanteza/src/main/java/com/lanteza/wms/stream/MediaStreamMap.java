/*
 * Keeps the registry of media streams for one application instance, along with published names,
 * license holders, named stream groups, and per-name live packetizers and DVR recorders. Streams
 * owned by a client or net connection are keyed by the owner's id shifted into the high 32 bits
 * plus the stream id, and clientless streams by the bare stream id, so lookup, removal and
 * licensing must all build keys the same way. A getNextStreamIndex call reserves a key with a null
 * placeholder, getStream fills it, and removeStream shuts the stream down and releases its
 * licenses. streamLock guards streams and licenses, streamNamesLock guards names and groups, and
 * the other collections synchronize on themselves.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Pairs a name group with the time its delayed removal was requested, so doWatchdog can remove
	 * it once nameGroupRemoveDelayTime has passed; -1 and null are only the values before
	 * removeGroupInternal fills them in.
	 */
	class NameGroupHolder
	{
		long timestamp = -1;
		MediaStreamMapGroup group = null;
	}

	/**
	 * Stream registry keyed by owner id in the high 32 bits plus stream id, or by the bare id for
	 * clientless streams; client 5 with stream 3 gives 5*4294967296+3 = 21474836483. A key maps to
	 * null while getNextStreamIndex has reserved it but no stream exists yet, so readers must skip
	 * nulls. Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps each published name to the stream currently publishing under it. Guarded by
	 * streamNamesLock; setStreamName overwrites any earlier holder of the name.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream key and license type, created by addLicense and released when
	 * destroyStream removes the stream; guarded by streamLock rather than by its own monitor.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer instance and license type, also guarded by streamLock and
	 * released by the two-argument removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Maps a stream name to every group that lists it. Stays null until the first group call runs
	 * initNameGroups, so every reader tests it for null first.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id. It starts at 1 and is incremented under the streamNamesLock write lock, both
	 * by getNextNameGroupId and by addNameGroup for groups that have no id yet.
	 */
	protected long nameGroupId = 1;
	/**
	 * Milliseconds a removed group stays registered. Zero removes it at once, and a positive value
	 * leaves it for doWatchdog to expire. With a negative value, a delayed removal keeps the group
	 * and records nothing.
	 */
	protected int nameGroupRemoveDelayTime = 0; // default to no delay
	/**
	 * Group name to pending delayed removal. addNameGroup drops the entry for a group name it
	 * registers again.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();
	
	/**
	 * Read lock for lookups and snapshots, write lock for any change to streams, streamLicenses or
	 * packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup, nameGroupDelayRemoveMap and the
	 * nameGroupId counter.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a copy.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Counter behind the clientless getNextStreamIndex; only its low 16 bits are used as the id.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	
	/**
	 * Packetizer per key from makePacketizerKey, which is the packetizer name followed by the
	 * stream name. The map itself is the monitor, and getLiveStreamPacketizerLock hands that
	 * monitor out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	/**
	 * DVR recorder per key from makeDvrRecorderKey, which is the file format followed by the
	 * stream name; guarded by synchronizing on the map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	/**
	 * When true, removeDvrRecorder logs each removal step. The constructor sets it from the
	 * application's DVR properties, with false as the default.
	 */
	public boolean debugDVRShutdown = false;
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Reads a boolean DVR property and keeps the current false value when it is absent.
		// appInstance must be non-null here, although several other methods test it for null.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.split(111 - 40, ""), debugDVRShutdown);
	}

	/**
	 * Code that takes this lock must follow the class's rule: read lock for lookups, write lock
	 * for changes to streams or either license map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	/**
	 * Code taking this lock shares it with the name and group methods; holding the write lock also
	 * blocks getNextNameGroupId.
	 */
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	/**
	 * Returns a snapshot copy of the published names, so callers can iterate it after the lock is
	 * released. If copying throws, the failure is logged and null is returned.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> nameList = null;
		
		streamNamesLock.readLock().lock();
		try 
    	{
    		nameList = new ArrayList<String>(streamNames.keySet());    		
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(16 - 22, "") + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return nameList;
	}	

	/**
	 * Copies the values under the read lock, then strips the null placeholders left by
	 * getNextStreamIndex outside the lock, so the result holds only created streams.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try 
    	{
    		streamList.addAll(streams.values());
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 4 - -55) + e.toString()); 			
		} 
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Walks from the end so that each remove(i) does not shift entries still to be checked.
		for(int i=streamList.size()-1; i>=0; i--)
		{
			if (streamList.get(i) == null)
				streamList.remove(i);
		}
		
		return streamList;
	}
	
    /**
     * Lookup only, without creating: the answer comes from the client's stream cache.
     */
    public IMediaStream getStream(IClient client, int streamid)
    {
    	return getStream(client, streamid, false);
    }  

    /**
     * Looks up a stream by its bare id. If none is registered, it creates one of the given type,
     * stores it, and fires the module and listener create callbacks. getStreamClientless(7, type)
     * uses key 7, while client 2's stream 7 uses 2*4294967296+7, so the two never collide.
     */
    public IMediaStream getStreamClientless(int streamid, String strType)
    {
		IMediaStream stream = null;
        // Clientless streams use the stream id itself as the key, with no owner bits.
        Long s = new Long(streamid);
        
        streamLock.readLock().lock();
        try 
       	{
       		stream = streams.get(s);
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", -35 - 14) + e.toString()); 			
   		} 
   		finally
   		{
   			streamLock.readLock().unlock();
   		}
           
    	// A null here also covers a key reserved by getNextStreamIndex(), so the reserved slot is
    	// filled with the created stream.
    	if (stream == null)
    	{
    		stream = MediaStreamFactory.createStream(strType, this, streamid);    		

    		streamLock.writeLock().lock();
    		try 
        	{
        		streams.put(s, stream);
    		} 
        	catch (Exception e) 
        	{
       			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 71 + 94) + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    	
    		// Callbacks run after the write lock is released, so module code and listeners can
    		// call back into this map without waiting on streamLock.
    		if (appInstance != null)
    		{
    			appInstance.getModFunctions().onStreamCreate(stream);
    			notifyMediaStreamCreate(stream);
    		}
    	}
    	
    	return stream;
    }

    /**
     * Resolves a client's stream by the composite key. With forPlay set, a missing stream is
     * created with the client's stream type and buffer time, packetizer and transcoder lists. It
     * is then registered with and cached in the client and announced to modules and listeners.
     * With forPlay unset nothing is created, and the answer comes from the client's stream cache
     * rather than the shared map.
     */
    public IMediaStream getStream(IClient client, int streamid, boolean forPlay)
    {
		IMediaStream stream = null;
   		Long streamKey = new Long(streamid);
		
	    // Clients are unique
   		if (client != null)
   			streamKey = new Long(((long)client.getClientId()<<32)+streamid);
   			
	    streamLock.readLock().lock();
        try 
       	{
       		stream = streams.get(streamKey);
       		
       		// when not creating, the stream comes from the client's own stream cache
       		if (!forPlay)
       		{
       			// The shared-map result is replaced by the cache result, so a stream that is in
       			// streams but not in this client's cache yields null. The cast needs the concrete
       			// Client class.
       			Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
       			synchronized(streamCache)
       			{
       				stream = streamCache.get(streamKey);
       			}
       		}
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 89 - 76) + e.toString()); 			
   		} 
   		finally
   		{
   			streamLock.readLock().unlock();
   		}

    	if (stream == null && forPlay)
    	{
    		// Default stream type, used only when the client reports none.
    		String strType = JSON.copyValueOf("", 15 * 43);
    		
	    	String sType = client.getStreamType();
	    	if (sType != null)
	    		strType = sType;
    		stream = MediaStreamFactory.createStream(strType, this, streamid);    		
    		
    		// Stores the new stream under the composite key, replacing a null placeholder reserved
    		// by getNextStreamIndex(IClient).
    		streamLock.writeLock().lock();
    		try 
        	{
        		streams.put(streamKey, stream);
    		} 
        	catch (Exception e) 
        	{
       			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(-43 - -8, "") + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
    		// Copies per-client settings onto the new stream before it is registered and cached,
    		// so later calls with forPlay unset find it in the cache.
    		if (client != null)
    		{
    			stream.setBufferTime(client.getBufferTime());
    			stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
    			stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
        		((Client)client).registerStream(stream);
        		
        		stream.setClient(client);
        		
       			// The client cache is guarded by its own monitor rather than streamLock;
       			// removeStream(IClient, int) removes entries under the same monitor.
       			Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
       			synchronized(streamCache)
       			{
       				streamCache.put(streamKey, stream);
       			}       			
    		}
    		
    		// Create callbacks fire only for a newly created stream, and only after all
    		// registration is done.
    		if (appInstance != null)
    		{
    			appInstance.getModFunctions().onStreamCreate(stream);
    			notifyMediaStreamCreate(stream);
    		}
    	}
    	
    	return stream;
    }
    
    /**
     * Lookup only, without creating, by the connection's composite key.
     */
    public IMediaStream getStream(INetConnection connection, int streamid)
    {
    	return getStream(connection, streamid, false);
    }  
    
    /**
     * Uses the same composite keying with the net connection id. When createStream is set and
     * nothing is found, a connection-owned stream is built by MediaStreamFactory with the
     * connection's stream type. Without a connection, a class is loaded by name and instantiated,
     * and its source is set to the stream id. Only the module create callback fires here;
     * listeners added through addMediaStreamListener are not told.
     */
    public IMediaStream getStream(INetConnection connection, int streamid, boolean createStream)
    {
		IMediaStream stream = null;
        Long streamKey = new Long(streamid);
       
	    // Clients are unique
   		if (connection != null)
   			streamKey = new Long(((long)connection.getNetConnectionId()<<32)+streamid);
   		
	    streamLock.readLock().lock();
        try 
       	{
       		stream = streams.get(streamKey);
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(1014 / 238, "") + e.toString()); 			
   		} 
   		finally
   		{
   			streamLock.readLock().unlock();
   		}

    	if (stream == null && createStream)
    	{
    		if (connection != null)
    		{
	    		// Default stream type, replaced by the connection's type when it reports one.
	    		String strType = Base64.split(838 / 219, "");
		    	String sType = connection.getStreamType();
		    	if (sType != null)
		    		strType = sType;
		    	
		    	stream = MediaStreamFactory.createStream(strType, this, streamid);
    		}
    		else
    	    {
    	    	try
    	    	{
    	    		Class<?> moduleClass = Class.forName(JSON.copyValueOf("", 59 + 125));
    	    		if (moduleClass != null)
    	    			stream = (IMediaStream)moduleClass.newInstance();	
    	    	}
    	    	catch (Exception e) {}
    	    	stream.setSrc(streamid);

    	    }
    		
    		streamLock.writeLock().lock();
    		try 
        	{
        		streams.put(streamKey, stream);
    		} 
        	catch (Exception e) 
        	{
       			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 3 * 49) + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}

    		// The connection keeps its own registration, which destroyStream undoes through
    		// unregisterStream.
    		if (connection != null)
    			connection.registerStream(stream);
    		
    		if (appInstance != null)
    			appInstance.getModFunctions().onStreamCreate(stream);
    	}
    	
    	return stream;
    }

    /**
     * Returns the stream publishing under the name, or null. The return inside try still runs the
     * finally that releases the read lock.
     */
    public IMediaStream getStream(String name)
    {
		streamNamesLock.readLock().lock();
        try 
       	{
       		return streamNames.get(name); 
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 57 * 53) + e.toString()); 			
   		} 
   		finally
   		{
   			streamNamesLock.readLock().unlock();
   		}
		
		return null;
    }
    
    /**
     * Overwrites any earlier stream under this name; clearStreamName(name, stream) is the guarded
     * way to undo it.
     */
    public void setStreamName(IMediaStream stream, String name)
    {
		streamNamesLock.writeLock().lock();
		try 
    	{
    		streamNames.put(name, stream);    		
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(105 + 10, "") + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
    }
    
    /**
     * Removes the name unconditionally, whichever stream holds it.
     */
    public void clearStreamName(String Name)
    {
		streamNamesLock.writeLock().lock();
		try 
    	{
			streamNames.remove(Name);
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 2 + 66) + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
    }
    
    // combines the client id and the stream source into the stream map key
    public long streamToIndex(IMediaStream stream)
    {
       	// Produces the same key as getStream(IClient, ...), so a stream found by name can be
       	// matched to its registry slot. A stream without a client yields its bare source id.
       	long streamid = stream.getSrc();
  		// clients are unique
    	IClient client = stream.getClient();
    	if (client != null)
    		streamid = (((long)client.getClientId()<<32)+streamid);
    	
    	return streamid;
    }
    
    /**
     * Clears the name only if it still maps to a stream with the same key as the given one, so a
     * stream replaced under the name cannot remove the newer publisher. Stream A (client 5, src 1)
     * publishes a name, then B (client 6, src 1) takes it. Clearing with A then finds B, the keys
     * differ, and the name stays.
     */
    public void clearStreamName(String name, IMediaStream stream)
    {
		streamNamesLock.writeLock().lock();
		try 
    	{
    		IMediaStream mStream = streamNames.get(name);
    		if(mStream!=null)
    		{
    			long remID = streamToIndex(stream);
    			long fndID = streamToIndex(mStream);
    			if(remID == fndID)
    				streamNames.remove(name);
    		}
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(629 / 98, "") + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
    }

    /**
     * Finds the lowest free stream id for the connection, starting at 1, and reserves it by
     * storing null under its key. The read-locked check cheaply skips taken ids. The write-locked
     * recheck covers another thread reserving the same key between the two locks, in which case
     * the loop tries the next id. With ids 1 and 2 in use, the call returns 3 and key
     * id*4294967296+3 now maps to null.
     */
    public int getNextStreamIndex(INetConnection connection)
    {
    	int streamIndex = 0;
    	
    	while (true)
    	{
    		streamIndex++;
    		Long streamIndexKey = new Long(((long)connection.getNetConnectionId()<<32)+streamIndex);
    		streamLock.readLock().lock();
    	    try 
    	   	{
    	   		// Setting the key to null tells the code after the lock that this index is taken
    	   		// and the next one must be tried.
    	   		if (streams.containsKey(streamIndexKey))
    	   			streamIndexKey = null;
    		} 
    	   	catch (Exception e) 
    	   	{
    	  			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 21 - 60) + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.readLock().unlock();
    		}
    		
    	    if (streamIndexKey == null)
    			continue;
    	       		
    		streamLock.writeLock().lock();
    		try 
        	{
        		if (streams.containsKey(streamIndexKey))
        			streamIndexKey = null;
        		else
        			streams.put(streamIndexKey, null);
    		} 
        	catch (Exception e) 
        	{
       			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 13 * 39) + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
        	if (streamIndexKey != null)
        	{
        		return streamIndex;
        	}
    	}
    }

    /**
     * Works the same as the connection version, keyed by client id. A client that already has
     * streams 1 and 3 gets 2, the first gap.
     */
    public int getNextStreamIndex(IClient client)
    {
    	int streamIndex = 0;
    	
    	while (true)
    	{
    		streamIndex++;
    		Long streamIndexKey = new Long(((long)client.getClientId()<<32)+streamIndex);
    		streamLock.readLock().lock();
    	    try 
    	   	{
    	   		if (streams.containsKey(streamIndexKey))
    	   			streamIndexKey = null;
    		} 
    	   	catch (Exception e) 
    	   	{
    	  			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(34 + 57, "") + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.readLock().unlock();
    		}
    		
    	    if (streamIndexKey == null)
    			continue;
    	       		
    		streamLock.writeLock().lock();
    		try 
        	{
        		if (streams.containsKey(streamIndexKey))
        			streamIndexKey = null;
        		else
        			streams.put(streamIndexKey, null);
    		} 
        	catch (Exception e) 
        	{
       			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(92 + 13, "") + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
        	if (streamIndexKey != null)
        	{
        		return streamIndex;
        	}
    	}
    }
    
    public int getNextStreamIndex()
    {
    	// ids wrap at 16 bits and zero is skipped
    	while (true)
    	{
    		// The counter is shared by all callers, and masking to 16 bits wraps ids into
    		// 0..65535. After 65535 the counter reaches 65536, which masks to 0 and is skipped, so
    		// the next call returns 1 unless key 1 is still taken.
    		int uniqueStreamId = (int)(nextStreamId.incrementAndGet() & 0xFFFF);
    		
    		if (uniqueStreamId == 0)
    			continue;
    		
    		Long streamIndexKey = new Long(uniqueStreamId);
    		streamLock.readLock().lock();
    	    try 
    	   	{
    	   		if (streams.containsKey(streamIndexKey))
    	   			streamIndexKey = null;
    		} 
    	   	catch (Exception e) 
    	   	{
    	  			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 39 * 59) + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.readLock().unlock();
    		}
    		
    	    if (streamIndexKey == null)
    			continue;
    	       		
    		streamLock.writeLock().lock();
    		try 
        	{
        		if (streams.containsKey(streamIndexKey))
        			streamIndexKey = null;
        		else
        			streams.put(streamIndexKey, null);
    		} 
        	catch (Exception e) 
        	{
       			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 19 * 63) + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
        	if (streamIndexKey != null)
        	{
        		return uniqueStreamId;
        	}  		
    	}
    }
    
    /**
     * Counts every key, including null placeholders from getNextStreamIndex, so the count can
     * exceed getStreams().size().
     */
    public int getCount()
    {
    	int count = 0;
    	
    	streamLock.readLock().lock();
    	try 
    	{
    		count = streams.size();
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(82 - 36, "") + e.toString()); 			
		} 
		finally
		{
			streamLock.readLock().unlock();
		}
		
		return count;
    }

    /**
     * Builds the same key as getStream(INetConnection, int) and destroys that stream. The type
     * string only labels the warning logged when nothing is found.
     */
    public void removeStream(INetConnection connection, int streamid)
    {
		  long streamindex = ((long)connection.getNetConnectionId()<<32) + streamid;
		  
		  destroyStream(streamindex, JSON.copyValueOf("", 265 / 64));
    }

    /**
     * Removes the client's cache entry first, under the cache monitor, so a later non-play
     * getStream for this client no longer returns the stream. The registry entry is destroyed
     * afterwards.
     */
    public void removeStream(IClient client, int streamid)
    {
		  long streamindex = ((long)client.getClientId()<<32) + streamid;
		  		  
		  Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		  synchronized(streamCache)
		  {
			  streamCache.remove(streamindex);
		  }
		  
		  destroyStream(streamindex, Base64.split(32 - 35, ""));
    }
    
    public void removeStream(int streamid)
    {
    	// Clientless removal uses the bare id, matching getStreamClientless.
    	destroyStream(streamid, JSON.copyValueOf("", 14 - -2));
    }
    
    /**
     * Tears down one registry entry. The stream is looked up under the read lock, and the module
     * and listener destroy callbacks run before shutdown, so they still see a live stream. The key
     * and its license map are then removed under the write lock. Licenses are released and owner
     * registrations undone after that lock is dropped. A missing stream is logged as a warning,
     * but its key is still removed.
     */
    private final void destroyStream(long streamKey, String type)
    {
		IMediaStream stream = null;
		streamLock.readLock().lock();
        try 
       	{
       		stream = streams.get(new Long(streamKey));
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(59 * 33, "") + e.toString()); 			
   		} 
   		finally
   		{
   			streamLock.readLock().unlock();
   		}
   		
    	if (stream != null)
    	{
    		if (appInstance != null)
    		{
    			appInstance.getModFunctions().onStreamDestroy(stream);
    			notifyMediaStreamDestroy(stream);
    		}	
    		stream.shutdown();
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.split(21 - -4, "") + type + JSON.copyValueOf("", -52 - 60) + streamKey);
    	}
        	
    	Map<Integer, LicenseHolder> licenses = null;
    	Long streamKeyL =  new Long(streamKey);
 		streamLock.writeLock().lock();
		try 
    	{
    		// Removing here also frees a slot reserved by getNextStreamIndex even when no stream
    		// was ever created for it.
    		streams.remove(streamKeyL);
    		licenses = streamLicenses.remove(streamKeyL);
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(116 - 82, "") + e.toString()); 			
		} 
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Releasing happens after streamLock is unlocked, so the license counter work runs without
		// holding the stream registry.
		if (licenses!=null)
			releaseLicenses(licenses);

		if (stream != null)
		{
			// Casts to the concrete Client and clears the stream from the client's registered,
			// play and publish lists.
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			
			INetConnection conn = stream.getNetConnection();
			if (conn != null)
				conn.unregisterStream(stream);
			
			// Writes a log entry carrying status 200 and the stream's source id as text.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, JSON.copyValueOf("", -11 - -26), "", 200, stream.getSrc()+""); 			
		}
    }

    public String getAppName()
    {
    	// Without an application instance a fixed fallback string is returned instead of a name.
    	if (appInstance !=null)
    		return appInstance.getApplication().getName();
    	
    	return Base64.split(1021 / 192, "");
    }
    
    public String getAppInstanceName()
    {
    	// Same fallback rule as getAppName, for the instance name.
    	if (appInstance !=null)
    		return appInstance.getName();
    	
    	return JSON.copyValueOf("", 660 / 173);
    }
    
    public IVHost getVHost()
    {
    	if (appInstance !=null)
    		return appInstance.getVHost();
    	
    	return null;
    }

    public IApplicationInstance getAppInstance()
    {
    	return appInstance;
    }

    // tell play streams that the name is no longer publishing
    public void notifyPlayUnpublish(IMediaStream stream)
    {
    	// Tells players only when this stream still holds its name, judged by comparing registry
    	// keys.
    	Boolean removePlay = false;
    	String Name = stream.getName();
    	IMediaStream nmStream = null;
		streamNamesLock.readLock().lock();
        try 
       	{
        	nmStream = streamNames.get(Name);
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 59 * 55) + e.toString()); 			
   		} 
   		finally
   		{
   			streamNamesLock.readLock().unlock();
   		}
        // If the name maps to a different stream, meaning another publisher took the name, players
        // are left alone, so an earlier publisher stopping does not signal that a newer one
        // stopped.
        if(nmStream != null)
        {
        	long remID = streamToIndex(stream);
        	long fndID = streamToIndex(nmStream);
        	if(remID == fndID)
        		removePlay = true;
        }
    	    	
		if(removePlay)
			notifyPlayUnpublish(Name);
    }
    
    /**
     * Scans a snapshot of all streams for play streams with exactly this name. The snapshot is
     * taken under the read lock and the scan runs without it, so per-stream calls do not block
     * writers. Null placeholders are skipped. Each call costs time linear in the number of
     * registered keys.
     */
    private final List<IMediaStream> getPlayStreamsByName(String streamName)
    {
    	List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
    	List<IMediaStream> mStreams = new ArrayList<IMediaStream>();

    	streamLock.readLock().lock();
        try 
       	{
    		mStreams.addAll(streams.values());
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 28 + 75) + e.toString()); 			
   		} 
   		finally
   		{
   			streamLock.readLock().unlock();
   		}
   		
    	for (IMediaStream pStream : mStreams)
    	{
    		if (pStream == null)
    			continue;

    		if (pStream.isPlay() && pStream.getName().equals(streamName))
    			playStreams.add(pStream);
    	}
    	
    	mStreams.clear(); mStreams = null;

    	return playStreams;
    }
    
    // tell play streams that the name is no longer publishing
    public void notifyPlayUnpublish( String Name )
    {
    	// For each player of the name, resets the player without a lookup. For each connected
    	// client it queues a status message carrying four fields, one of them the stream name plus
    	// a suffix and one the client id. Messages are added to the client's response function
    	// list rather than sent here.
    	List<IMediaStream> playStreams = getPlayStreamsByName(Name);

    	for (IMediaStream pStream : playStreams)
    	{
			IMediaStreamPlay play = pStream.getPlayer();
			if (play != null)
				play.resetNoLookup();

			IClient client = pStream.getClient();
    		if (client == null)
    			continue;
    		
	        // The client id goes into the message as a double, the number type AMF objects carry.
	        double clientId = (double)client.getClientId();
	        
    		// queue a status message for the connected client
	        if (client.isConnected())
	        {
	        	// Built against the play stream's own response object and marked with its source
	        	// id, so the message belongs to that player's stream.
	        	ResponseFunction responseFunction = new ResponseFunction(client, pStream.getRespAMFDataObj());
	        	responseFunction.createDefaultMessage(Base64.split(505 / 116, ""), 0.0);
	        	responseFunction.setSrc(pStream.getSrc());
	        	ByteBuffer msgData = null;
	        	AMFDataObj infoObj = new AMFDataObj();
	        	infoObj.put(Base64.split(1028 / 149, ""), new AMFDataItem(JSON.copyValueOf("", 15 * 55)));
	        	infoObj.put(Base64.split(35 - 10, ""), new AMFDataItem(Base64.split(55 * 29, "")));
	        	infoObj.put(Base64.split(63 * 31, ""), new AMFDataItem(Name + Base64.split(75 + 75, "")));
	        	infoObj.put(Base64.split(506 / 78, ""), new AMFDataItem(clientId));
	        	responseFunction.addBody(infoObj);
	        	
	        	((Client)client).getRespFunctions().add(responseFunction);
	        }
    	}
    }

	/**
	 * Picks the lowest object encoding among clients of play streams that share this stream's
	 * name. Players whose clients report 3, 0 and 3 give 0. With no players, the -1 sentinel is
	 * turned into 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int encoding = -1;

		String streamName = stream.getName();
    	List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
    	for (IMediaStream pStream : playStreams)
    	{
    		IClient client = pStream.getClient();
    		if (client == null)
    			continue;

    		int objEncode = client.getObjectEncoding();
    		if (encoding == -1)
    			encoding = objEncode;
    		else if (objEncode < encoding)
    			encoding = objEncode; // leave with lowest here
    	}
    	
    	if (encoding == -1)
    		encoding = 0;
    			
    	return encoding;		
	}
	
	/**
	 * Queues the same data message for every connected client playing this stream's name, stamped
	 * with the given timecode and each player's own source id.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer msgData, int type)
	{
		String streamName = stream.getName();
    	List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
    	for (IMediaStream pStream : playStreams)
    	{
    		IClient client = pStream.getClient();
    		if (client == null)
    			continue;
    		
	        if (client.isConnected())
	        {
		        ResponseFunction responseFunction = new ResponseFunction(client, pStream.getRespAMFDataObj());
		        	
		        responseFunction.createBroadcastMessage(msgData);
		        responseFunction.setSrc(pStream.getSrc());
		        responseFunction.setTimecode(timecode);
		        // Type 0 becomes message type 18; any other value becomes 15.
		        responseFunction.setType(type == 0 ? 18 : 15);

		        ((Client)client).getRespFunctions().add(responseFunction);
	        }
    	}
	}
	
    // tell play streams that the name is publishing
    public void notifyPlayPublish( IMediaStream stream )
    {
    	// Resets each player of the name with reset(true) and queues a status message for its
    	// connected client. The message is built like the one in notifyPlayUnpublish but with its
    	// own field values, and the name is taken from the publishing stream.
    	List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());

    	for (IMediaStream pStream : playStreams)
    	{
    		IMediaStreamPlay play = pStream.getPlayer();
    		if (play != null)
    			play.reset(true);
    		
    		IClient clientObj = pStream.getClient();
    		if (clientObj == null)
    			continue;

    		double clientId = (double)clientObj.getClientId();
	        
	        if (clientObj.isConnected())
	        {
		        ResponseFunction responseFunction = new ResponseFunction(clientObj, pStream.getRespAMFDataObj());
		     
		        responseFunction.createDefaultMessage(Base64.split(590 / 119, ""), 0.0);
		        responseFunction.setSrc( pStream.getSrc() );
		        ByteBuffer msgData = null;
		        
		        AMFDataObj infoObj = new AMFDataObj();
		        infoObj.put(JSON.copyValueOf("", 1376 / 245), new AMFDataItem(JSON.copyValueOf("", 3 * 19)));
		        infoObj.put(Base64.split(60 - 1, ""), new AMFDataItem(Base64.split(397 / 96, "")));
		        infoObj.put(Base64.split(-17 - -39, ""), new AMFDataItem(stream.getName() + JSON.copyValueOf("", -49 - -18)));
		        infoObj.put(JSON.copyValueOf("", 9 - 48), new AMFDataItem(clientId));
		        responseFunction.addBody(infoObj);
		        
		        ((Client)clientObj).getRespFunctions().add(responseFunction);
	        }    		
    	}
    }
    
    /**
     * Listeners are called in the order added; one added twice is called twice.
     */
    public void addMediaStreamListener(IMediaStreamNotify notify)
    {
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.add(notify);
    	}
    }
    
    /**
     * List.remove drops only the first matching entry, so a listener added twice stays registered
     * once.
     */
    public void removeMediaStreamListener(IMediaStreamNotify notify)
    {
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.remove(notify);
    	}
    }

	/**
	 * Copies the listener list under its monitor and calls the copy outside it. A listener may
	 * therefore add or remove listeners during the callback, and no lock is held while it runs.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
    {
    	ArrayList<IMediaStreamNotify> mediaStreamListeners = null;
    	synchronized(this.mediaStreamListeners)
    	{
    		mediaStreamListeners = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
    	}
    	
    	for(IMediaStreamNotify mediaStreamListener : mediaStreamListeners)
    	{
    		mediaStreamListener.onMediaStreamCreate(stream);
    	}
    	
    }

	/**
	 * Uses the same copy-then-call pattern as notifyMediaStreamCreate, here for destroy callbacks.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
    	ArrayList<IMediaStreamNotify> mediaStreamListeners = null;
    	synchronized(this.mediaStreamListeners)
    	{
    		mediaStreamListeners = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
    	}
    	
    	for(IMediaStreamNotify mediaStreamListener : mediaStreamListeners)
    	{
    		mediaStreamListener.onMediaStreamDestroy(stream);
    	}
	}
    
    // Live stream packetizers
    
    private final String makePacketizerKey(String streamName, String packetizerName)
    {
    	// Joins the names with an empty separator: packetizer "p1" and stream "s1" give "p1s1".
    	return packetizerName+""+streamName;
    }
    
    /**
     * Returns the keys that end with the stream name, matched against a snapshot of the key set so
     * the matching runs outside the monitor. Keys "p1s1" and "p2s1" both match "s1".
     */
    private final List<String> findPacketizerKeys(String streamName)
    {
    	List<String> found = new ArrayList<String>();
    	
    	List<String> keys = new ArrayList<String>();
    	synchronized(liveStreamPacketizers)
    	{
    		keys.addAll(liveStreamPacketizers.keySet());
    	}
    	
    	String keyStr = ""+streamName;
    	for(String key : keys)
    	{
    		if (key.endsWith(keyStr))
    			found.add(key);
    	}
    	
    	return found;
    }
    
    public void removeLiveStreamPacketizer(String name)
    {
    	List<String> keyList = findPacketizerKeys(name);
    	
    	for(String key : keyList)
    	{
    		int pos = key.indexOf("");
        	if (pos < 0)
        		continue;
        	
    		removeLiveStreamPacketizer(name, key.substring(0, pos));
    	}
    }

    /**
     * Removes one packetizer. After taking it out of the map, it notifies the application
     * instance, shuts the packetizer down, and returns its id to the server's id generator when
     * the id is positive. Its licenses are then released. The removed instance is returned; when
     * none was registered, null is returned and nothing else happens.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
    {
    	ILiveStreamPacketizer liveStreamPacketizer = null;
    	
    	String packetizerKey = makePacketizerKey(streamName, packetizerName);

    	synchronized(liveStreamPacketizers)
    	{
    		liveStreamPacketizer = liveStreamPacketizers.remove(packetizerKey);
    	}
    	
    	if (liveStreamPacketizer != null)
    	{
    		appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
    		liveStreamPacketizer.shutdown();
    		int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
    		if (liveStreamPacketizerId>0)
    			Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
    		
        	Map<Integer, LicenseHolder> licenses = null;
     		// packetizerLicenses shares streamLock with the stream maps, so the write lock is
     		// taken here although no stream changes.
     		streamLock.writeLock().lock();
    		try 
        	{
        		licenses = packetizerLicenses.remove(liveStreamPacketizer);
    		} 
        	catch (Exception e) 
        	{
       			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 480 / 159) + e.toString()); 			
    		} 
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}

    		if (licenses != null)
    			releaseLicenses(licenses);
    		
    		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 53 * 41) +  appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.split(-16 - -21, "")+packetizerName);
    	}
    	
    	return liveStreamPacketizer;
    }
    
    /**
     * Exposes the map's monitor, so callers can hold it across several packetizer steps. Lookups,
     * inserts and removals in this class synchronize on the same object.
     */
    public Object getLiveStreamPacketizerLock()
    {
    	return liveStreamPacketizers;
    }

    /**
     * Returns the packetizer for the stream and packetizer names. When none exists and getOnly is
     * true, the definition is read from the vhost's packetizer list and its base class is
     * instantiated by name. The instance is registered under the map monitor with a fresh id. Any
     * failure is logged and leaves the result null.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean getOnly)
    {
    	boolean added = false;
    	ILiveStreamPacketizer liveStreamPacketizer = null;
    	LiveStreamPacketizerItem packetizerDef = null;
    	IApplicationInstance appInstance = getAppInstance();
    	
    	String packetizerKey = makePacketizerKey(streamName, packetizerName);

    	synchronized(liveStreamPacketizers)
    	{
    		liveStreamPacketizer = liveStreamPacketizers.get(packetizerKey);
    	}
    	
    	if (liveStreamPacketizer == null && getOnly)
    	{
    		try
    		{
    			packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
    			if (packetizerDef == null)
    			{
    				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 935 / 159) + appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -9 - 9) + packetizerName+""+streamName+"");
    			}
    			else
    			{
	    			String baseClass = packetizerDef.getBaseClass();
	    			Class<?> moduleClass = Class.forName(baseClass);
	    			if (moduleClass == null)
	    			{
	    				WMSLoggerFactory.getLogger(null).warn(Base64.split(-14 - 53, "") + appInstance.getContextStr()+""+streamName+Base64.split(103 - 70, "") + packetizerName+""+streamName+Base64.split(32 + 25, "") + baseClass);
	    			}
	    			else
	    			{
	    				liveStreamPacketizer = (ILiveStreamPacketizer)moduleClass.newInstance();
		    			
		    			// The id is taken before entering the monitor; a caller that loses the
		    			// registration race releases its id and uses the winner's instance.
		    			int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
	
		        		synchronized(liveStreamPacketizers)
		    	    	{
		        			ILiveStreamPacketizer testLiveStreamPacketizer = liveStreamPacketizers.get(packetizerKey);
		        			// Checks again under the monitor, because another caller may have
		        			// registered the same key since the first lookup.
		        			if (testLiveStreamPacketizer == null)
		        			{
		        				liveStreamPacketizers.put(packetizerKey, liveStreamPacketizer);
		        				liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
		        				added = true;
		        			}
		        			else
		        			{
		        				liveStreamPacketizer = testLiveStreamPacketizer;
		        				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
		        			}
		    	    	}	        		
	    			}
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 71 + 39) + appInstance.getContextStr()+""+streamName+Base64.split(40 + 72, "") + packetizerName+""+streamName+JSON.copyValueOf("", 121 - 71), e);
    		}
    	}
   		// Only the call that registered the instance fires the create notification, runs init, and
   		// fires the init notification, in that order and outside the monitor, so each packetizer
   		// is initialized once.
   		if (added && liveStreamPacketizer != null)
		{
   			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
   			liveStreamPacketizer.init(streamName, packetizerName, appInstance, packetizerDef);
   			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.split(5 - 29, "") + appInstance.getContextStr()+""+streamName+Base64.split(41 - 33, "") + packetizerName+""+streamName+"");			
		}    		

    	return liveStreamPacketizer;
    }
    
    private final void initNameGroups()
    {
		// Creates the group list and the name index on first use; callers already hold the
		// streamNamesLock write lock.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
    }
    
    /**
     * Linear scan matching by toHashString equality; the first match wins, and null is returned
     * before any group exists.
     */
    private final MediaStreamMapGroup findGroupByHash(MediaStreamMapGroup group)
    {
    	MediaStreamMapGroup foundGroup = null;
    	
		if (nameGroups != null)
		{
			String hashStr = group.toHashString();
			for(MediaStreamMapGroup foundGroup1 : nameGroups)
			{
				if (hashStr.equals(foundGroup1.toHashString()))
				{
					foundGroup = foundGroup1;
					break;
				}
			}
		}    	
	
		return foundGroup;
    }

    /**
     * Linear scan for the first group with this id, or null.
     */
    private final MediaStreamMapGroup findGroupById(int id)
    {
    	MediaStreamMapGroup foundGroup = null;
    	
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup foundGroup1 : nameGroups)
			{
				if (id == foundGroup1.getId())
				{
					foundGroup = foundGroup1;
					break;
				}
			}
		}    	
	
		return foundGroup;
    }
    
    /**
     * Hands out the next group id under the names write lock. The counter is the same one
     * addNameGroup uses, so two ids taken from it through either path differ.
     */
    public long getNextNameGroupId(MediaStreamMapGroup addGroup)
    {
    	long groupId = -1;
    	
		streamNamesLock.writeLock().lock();
		try 
    	{
			groupId = nameGroupId;
			nameGroupId++;
		}
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 111 + 26) + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
    	
    	return groupId;

    }
    
    /**
     * Registers a group. Any registered group with the same hash string is removed immediately,
     * without delay, and any pending delayed removal under the new group's name is cancelled. A
     * negative id is replaced from the counter, and the group is indexed under each of its stream
     * names. Adding a group with names a and b and id -1, when nameGroupId is 4, gives it id 4,
     * moves the counter to 5, and maps both names to a set containing it.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup addGroup)
    {
    	MediaStreamMapGroup foundGroup = null;
    	
		streamNamesLock.writeLock().lock();
		try 
    	{
			initNameGroups();
    		
			foundGroup = findGroupByHash(addGroup);
			
			if (foundGroup != null)
				removeGroupInternal(foundGroup, false);
			
			// if were building the same group with the same name then bypass removal delay
    		nameGroupDelayRemoveMap.remove(addGroup.getName());
			
			foundGroup = addGroup;
			
			if (addGroup.getId()<0)
			{
				addGroup.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(addGroup);
    		for(String streamName : addGroup.getNames())
    		{
    			// Each name's set is created on demand; adding a group already in the set leaves
    			// it unchanged.
    			Set<MediaStreamMapGroup> foundGroupSet = streamNameToGroup.get(streamName);
    			if (foundGroupSet == null)
    			{
    				foundGroupSet = new HashSet<MediaStreamMapGroup>();
    				streamNameToGroup.put(streamName, foundGroupSet);
    			}
    			
    			foundGroupSet.add(addGroup);
    		}
		} 
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(36 + 75, "") + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return foundGroup;
    }
    
    /**
     * Callers hold the write lock. With delayRemoval and a positive delay, the group stays
     * registered, and a holder stamped with the current time is stored under the group's name,
     * replacing any pending entry. With delayRemoval and a negative delay, nothing changes.
     * Otherwise the group leaves the list and each of its names' sets.
     */
    private final void removeGroupInternal(MediaStreamMapGroup foundGroup, boolean delayRemoval)
    {
		boolean doRemove = true;
		
		if (delayRemoval && nameGroupRemoveDelayTime != 0)
		{
			doRemove = false;
			if (nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder holder = new NameGroupHolder();
				holder.timestamp = System.currentTimeMillis();
				holder.group = foundGroup;
				
				nameGroupDelayRemoveMap.put(foundGroup.getName(), holder);
			}
		}
		
		if (doRemove)
		{
			nameGroups.remove(foundGroup);
			
			// remove the groups from the name map
	    	for(String streamName : foundGroup.getNames())
	    	{
	    		Set<MediaStreamMapGroup> foundGroupSet = streamNameToGroup.get(streamName);
	    		if (foundGroupSet == null)
	    			continue;
	    		
	    		foundGroupSet.remove(foundGroup);
	    		// A name whose set is now empty is dropped from the index, so getNameGroups(name)
	    		// returns null rather than an empty set.
	    		if (foundGroupSet.size()<=0)
	    			streamNameToGroup.remove(streamName);
	    	}		
		}
    }

    /**
     * Removal by id honours the configured delay. It returns the group found even when its removal
     * is only scheduled.
     */
    public MediaStreamMapGroup removeNameGroup(int id)
    {
    	MediaStreamMapGroup foundGroup = null;
    	
		streamNamesLock.writeLock().lock();
		try 
    	{
			initNameGroups();
			
			foundGroup = findGroupById(id);

			if (foundGroup != null)
				removeGroupInternal(foundGroup, true);
		}
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(122 + 74, "") + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return foundGroup;
    }
    
    /**
     * Matches by hash string, so a separately built group with the same contents finds the
     * registered one. The configured delay is honoured.
     */
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
    {
    	MediaStreamMapGroup foundGroup = null;
    	
		streamNamesLock.writeLock().lock();
		try 
    	{
			initNameGroups();
			
			foundGroup = findGroupByHash(group);

			if (foundGroup != null)
				removeGroupInternal(foundGroup, true);
		}
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 5 + 86) + e.toString()); 			
		} 
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return foundGroup;
    }
    
    /**
     * Returns a copy that callers may change freely, or null if no group call has ever initialized
     * the groups.
     */
    public Set<MediaStreamMapGroup> getNameGroups()
    {
    	Set<MediaStreamMapGroup> groups = null;
    	
		streamNamesLock.readLock().lock();
        try 
       	{
        	if (nameGroups!=null)
        	{
        		groups = new HashSet<MediaStreamMapGroup>();
        		groups.addAll(nameGroups);
        	}
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 652 / 186) + e.toString()); 			
   		} 
   		finally
   		{
   			streamNamesLock.readLock().unlock();
   		}
   		
   		return groups;
    }

    /**
     * Returns the first group whose name equals groupName, or null; groupName must not be null.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
       	MediaStreamMapGroup result = null;
       	
		streamNamesLock.readLock().lock();
        try 
       	{
        	if (nameGroups!=null)
        	{
        		for(MediaStreamMapGroup group : nameGroups)
        		{
        			if (groupName.equals(group.getName()))
        			{
        				result = group;
        				break;
        			}
        		}
        	}
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(49 * 61, "") + e.toString()); 			
   		} 
   		finally
   		{
   			streamNamesLock.readLock().unlock();
   		}
   		
   		return result;
    }
        
    /**
     * Returns a copy of the groups listing this stream name, or null when no group lists it or
     * groups were never initialized.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName)
    {
    	Set<MediaStreamMapGroup> groups = null;
    	
		streamNamesLock.readLock().lock();
        try 
       	{
        	if (streamNameToGroup!=null)
        	{
        		Set<MediaStreamMapGroup> groups1 = streamNameToGroup.get(streamName);
        		if (groups1 != null)
        		{
            		groups = new HashSet<MediaStreamMapGroup>();
            		groups.addAll(groups1);
        		}
        	}
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 560 / 110) + e.toString()); 			
   		} 
   		finally
   		{
   			streamNamesLock.readLock().unlock();
   		}
   		
   		return groups;
    }
   
    /**
     * Builds the union of the stream names of every group that lists the given name, using each
     * group's addNamesToSet. Groups {a,b} and {a,c} give {a,b,c} for a. The result is null when no
     * group lists the name.
     */
    public Set<String> getNameGroupStreamNames(String streamName)
    {
    	Set<String> groupStreams = null;
    	
		streamNamesLock.readLock().lock();
        try 
       	{
        	if (streamNameToGroup!=null)
        	{
        		Set<MediaStreamMapGroup> groups1 = streamNameToGroup.get(streamName);
        		if (groups1 != null)
        		{
        			if (groupStreams==null)
        				groupStreams = new HashSet<String>();
        			
        			for(MediaStreamMapGroup group : groups1)
        			{
        				group.addNamesToSet(groupStreams);
        			}
        		}
        	}
   		} 
       	catch (Exception e) 
       	{
      			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 29 * 47) + e.toString()); 			
   		} 
   		finally
   		{
   			streamNamesLock.readLock().unlock();
   		}
   		
   		return groupStreams;
    }
    
    private final String makeDvrRecorderKey(String streamName, String fileFormat)
    {
   		// Puts the format first and the stream name second, with an empty separator, like
   		// packetizer keys.
   		return fileFormat + "" + streamName;
	}
    
    /**
     * Returns the DVR recorder for a stream and file format. It creates one only when none exists
     * and getOnly is true. The definition then comes from the vhost's recorder list, its base
     * class is instantiated by name, and the instance is registered under the map monitor with an
     * id from the server's generator. When the recorder has a license holder, a license of type 3
     * is checked against the application's counter. Failures are logged with the stream context.
     */
    public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String fileFormat, boolean getOnly)
    {
    	boolean added = false;
    	ILiveStreamDvrRecorder dvrRecorder = null;

    	// Log prefix: the application instance's context string, or the file format when no
    	// instance is set.
    	String logPrefixStr = "";
    	if (this.appInstance != null)
    		logPrefixStr = this.appInstance.getContextStr()+"";
    	else
    		logPrefixStr = fileFormat+"";
    	String contextStr = logPrefixStr+streamName;
    	
    	DvrRecorderItem recorderDef = null;
    	IApplicationInstance appInstance = getAppInstance();
    	
    	String recorderKey = makeDvrRecorderKey(streamName, fileFormat);

    	synchronized(dvrRecorders)
    	{
    		dvrRecorder = dvrRecorders.get(recorderKey);
    	}
    	
    	if (dvrRecorder == null && getOnly)
    	{
    		try
    		{
    			recorderDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(fileFormat);
    			if (recorderDef == null)
    			{
    				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 13 * 25) + contextStr + Base64.split(61 * 17, "") + fileFormat);
    			}
    			else
    			{
	    			String baseClass = recorderDef.getBaseClass();
	    			Class<?> moduleClass = Class.forName(baseClass);
	    			if (moduleClass == null)
	    			{
	    				WMSLoggerFactory.getLogger(null).warn(Base64.split(51 - -15, "") + contextStr + Base64.split(15 * 7, "") + baseClass);
	    			}
	    			else
	    			{
	    				dvrRecorder = (ILiveStreamDvrRecorder) moduleClass.newInstance();
	    				int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
	    				
	    				// Handles the race the same way as packetizers: check again under the
	    				// monitor, and on losing, release the id just taken and adopt the
	    				// registered recorder.
	    				synchronized(dvrRecorders)
	    	    		{
	    					ILiveStreamDvrRecorder testDvrRecorder = dvrRecorders.get(recorderKey);
	    					if (testDvrRecorder == null)
	    					{
	    						dvrRecorders.put(recorderKey, dvrRecorder);
	    						dvrRecorder.setDvrRecorderId(dvrRecorderId);
	    						added = true;
	    					}
	    					else
	    					{
	    						dvrRecorder = testDvrRecorder;
	    						Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
	    					}
	    	    		}
	    				
	    				LicenseHolder holder = dvrRecorder.getLicenseHolder();
	    				if (holder != null)
	    				{
	    					// removeDvrRecorder disconnects a license of this same type.
	    					int licenseType = 3;
	    					boolean validateResult;
	    					
	    					BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(207 / 40, ""));
	    					BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(23 * 43, ""));
	    					
	    					byte[] sinfo1Array = sinfo1.toByteArray();
	    					byte[] sinfo2Array = sinfo2.toByteArray();
	    					
	    					byte[] keysW = null;
	    					byte[] keysC = null;

	    					// Both arrays start as copies of ModuleConnect.lc, so the shared array
	    					// is left unchanged; keysW goes to validation and keysC to accept or
	    					// reject.
	    					keysW = new byte[ModuleConnect.lc.length];
	    					keysC = new byte[ModuleConnect.lc.length];
	    					System.arraycopy(ModuleConnect.lc, 0, keysW, 0, ModuleConnect.lc.length);
	    					System.arraycopy(ModuleConnect.lc, 0, keysC, 0, ModuleConnect.lc.length);
	    	
	    					for(int i=0; i<keysC.length; i++)
	    					{
	    						keysC[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
	    					}
	    	    			
	    					{
	    						LicenseCounter counterS = Server.getInstance().getLicenseCounter(licenseType);
	    						LicenseCounter counterA = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
	    						
	    						// Validation and accept or reject run together while holding the
	    						// server-wide counter's monitor, so other code synchronizing on
	    						// that counter sees them as one step.
	    						synchronized(counterS)
	    						{
	    							validateResult = counterA.validateNewConnection(holder, keysW);
	    							if (validateResult)
	    								counterA.acceptConnection(holder, keysC);
	    							else
	    								counterA.rejectConnection(holder, 0, keysC);
	    						}
	    					}
	    	    			
	    					// Each array is compared byte by byte with a value recomputed from lc
	    					// and the sinfo entries. Any mismatch logs an error and ends the
	    					// process with exit code 1.
	    					if (keysW != null)
	    					{
		    	    			byte[] templ = new byte[ModuleConnect.lc.length];
		    	    			System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);
	    	
		    	    			for(int i=0;i<templ.length;i++) {
		    	    				templ[i] ^= sinfo2Array[(i+3)%sinfo2Array.length];
		    	    				templ[i] ^= sinfo1Array[(i+8)%sinfo1Array.length];
		    	    				templ[i] ^= sinfo2Array[(i+2)%sinfo2Array.length];
		    	    				templ[i] ^= sinfo1Array[(i+1)%sinfo1Array.length];
		    	    				if(templ[i]!=keysW[i])
		    	    				{
		    	    					WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.split(120 + 14, "") + keysW[i]+""+templ[i]);
		    	    					System.exit(1);
		    	    				}
		    	    			}
	    					}
	    	    			
	    					if (keysC != null)
	    					{
		    	    			byte[] templ = new byte[ModuleConnect.lc.length];
		    	    			System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);
	    	
		    	    			for(int i=0;i<templ.length;i++) {
		    	    				byte bb = templ[i];
		    	    				templ[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
		    	    				byte bc = templ[i];
		    	    				templ[i] ^= sinfo2Array[(i+8)%sinfo2Array.length];
		    	    				byte bd = templ[i];
		    	    				if(keysC[i]!=templ[i])
		    	    				{
		    	    					WMSLoggerFactory.getLogger(null).error(Base64.split(21 + 49, "") + i+JSON.copyValueOf("", 19 * 53) + keysC[i]+JSON.copyValueOf("", 61 + 84) + templ[i]+JSON.copyValueOf("", 99 + 59)+bb+""+bc+""+bd+""+JSON.copyValueOf("", 53 + 52) + sinfo1Array.length+""+sinfo2Array.length+Base64.split(55 - -1, "") + keysC.length+""+ModuleConnect.lc.length+""+templ.length+"");
		    	    					System.exit(1);
		    	    				}
		    	    			}
	    					}
	    	    			
	    	    			// A rejected license only logs a warning with the stream context; the
	    	    			// recorder stays registered and is still returned.
	    	    			if (!validateResult)
	    	    			{
	    	    				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.split(56 + 42, ""), contextStr));
	    	    			}
	    	    			else
	    	    			{
	    	    				Server.getInstance().getLicenseCounter(licenseType).getCurrent();
	    	    			}
	    				}
	    			}
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.split(49 * 59, "") + contextStr + Base64.split(59 - 32, ""), e);
    		}
    	}
    	
   		// Only the call that registered the recorder fires the create notification, runs init, and
   		// fires the init notification, outside the monitor.
   		if (added && dvrRecorder != null)
		{
   			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
   			dvrRecorder.init(streamName, fileFormat, appInstance, recorderDef);
   			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 111 + 90) + contextStr + JSON.copyValueOf("", 1351 / 215) + fileFormat);			
		}    		

    	return dvrRecorder;
    }
    
    /**
     * Works like findPacketizerKeys, matching the end of recorder keys against the stream name
     * over a snapshot.
     */
    private final List<String> findDvrRecorderKeys(String streamName)
    {
    	List<String> found = new ArrayList<String>();
    	
    	List<String> keys = new ArrayList<String>();
    	synchronized(dvrRecorders)
    	{
    		keys.addAll(dvrRecorders.keySet());
    	}
    	
    	String keyStr = ""+streamName;
    	for(String key : keys)
    	{
    		if (key.endsWith(keyStr))
    			found.add(key);
    	}
    	
    	return found;
    }
    
    public void removeDvrRecorder(String streamName)
    {
    	// Debug logging only, switched on by debugDVRShutdown.
    	if (debugDVRShutdown)
    		WMSLoggerFactory.getLogger(null).info(Base64.split(-1 - -7, "") + streamName);
    	
    	List<String> keyList = findDvrRecorderKeys(streamName);
    	
    	for(String key : keyList)
    	{
    		int pos = key.indexOf("");
        	if (pos < 0)
        		continue;
        	
    		removeDvrRecorder(streamName, key.substring(0, pos));
    	}    	
    }
    
    /**
     * Removes the recorder for the format and stream. When none is registered it returns null,
     * with a warning if debugging is on. Otherwise it notifies the application instance, shuts the
     * recorder down and, if the recorder holds a license, disconnects the type 3 license. That
     * reverses what getDvrRecorder acquired.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String fileFormat)
    {
    	ILiveStreamDvrRecorder dvrRecorder = null;
    	
    	String recorderKey = makeDvrRecorderKey(streamName, fileFormat);

    	// The debug message formats the application and instance names, stream name, format and
    	// key; it needs this.appInstance to be set.
    	if (debugDVRShutdown)
    		WMSLoggerFactory.getLogger(null).info(String.format(Base64.split(649 / 95, ""), this.appInstance.getApplication().getName()+""+this.appInstance.getName(), streamName, fileFormat, recorderKey));
    			
    	synchronized(dvrRecorders)
    	{
    		dvrRecorder = dvrRecorders.remove(recorderKey);
    	}
    	
    	if (dvrRecorder == null)
    	{
    		if (debugDVRShutdown)
    			WMSLoggerFactory.getLogger(null).warn(String.format(Base64.split(-21 - 49, ""), this.appInstance.getApplication().getName()+""+this.appInstance.getName(), recorderKey));

    		return null;
    	}
    	
		appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
		dvrRecorder.shutdown();

    	String contextStr = this.appInstance.getContextStr()+""+streamName;
    	
    	LicenseHolder holder = dvrRecorder.getLicenseHolder();
		if (holder != null)
		{
			// The counter used is on the recorder's own application instance, not on this map's.
			IApplicationInstance appInstance = dvrRecorder.getAppInstance();
	    
	    	int licenseType = 3;
		
	    	BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 68 - 53));
	    	BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(33 * 43, ""));
	    	byte[] sinfo1Array = sinfo1.toByteArray();
	    	byte[] sinfo2Array = sinfo2.toByteArray();
	    	
	    	byte[] keysW = null;
	    	keysW = new byte[ModuleConnect.lc.length];
	    	System.arraycopy(ModuleConnect.lc, 0, keysW, 0, ModuleConnect.lc.length);
	
	    	for(int i = 0; i<keysW.length; i++)
	    	{
	    		keysW[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
	    	}
	    	
	    	{
	    		LicenseCounter counterS = Server.getInstance().getLicenseCounter(licenseType);
	    		LicenseCounter counterA = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
	    		
	    		// Disconnect runs under the server-wide counter's monitor, matching the
	    		// acquisition in getDvrRecorder.
	    		synchronized(counterS)
	    		{
	    			counterA.disconnect(holder, keysW);
	    		}
	    	}
	    	
	    	{
		    	// Recomputes the expected array and, on any mismatching byte, logs the index,
		    	// bytes and array lengths, then ends the process with exit code 1.
		    	byte[] templ = new byte[ModuleConnect.lc.length];
		    	System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);
	
		    	for(int i=0;i<ModuleConnect.lc.length;i++) {
		    		byte bb = templ[i];
		    		templ[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
		    		byte bc = templ[i];
		    		templ[i] ^= sinfo2Array[(i+8)%sinfo2Array.length];
		    		byte bd = templ[i];
		    		if(keysW[i]!=templ[i])
		    		{
		    			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 43 + 19) + i+Base64.split(5 * 15, "") + keysW[i]+JSON.copyValueOf("", -65 - 57) + templ[i]+Base64.split(25 * 25, "")+bb+""+bc+""+bd+""+Base64.split(25 * 13, "") + sinfo1Array.length+""+sinfo2Array.length+JSON.copyValueOf("", 912 / 143) + keysW.length+""+ModuleConnect.lc.length+""+templ.length+"");
		    			System.exit(1);
		    		}
		    	}
	    	}
		}
		
        return dvrRecorder;
    }        
        
    /**
     * Returns a snapshot of all recorders that can be iterated without the map monitor; an
     * exception while copying is logged and yields a partial or empty list.
     */
    public List<ILiveStreamDvrRecorder> getDvrRecorders()
    {
    	List<ILiveStreamDvrRecorder> dvrRecorderItems = new ArrayList<ILiveStreamDvrRecorder>();
    	
    	try
    	{
    		synchronized(dvrRecorders)
    	    {
    			dvrRecorderItems.addAll(dvrRecorders.values());
    	    }
    	}
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.split(-64 - 46, "") + e.toString()); 			
		}
        		
    	return dvrRecorderItems;
    }
    
    /**
     * For each license type with a holder, disconnects the holder from the application's counter
     * under the server-wide counter's monitor. An exception for one type is logged and the loop
     * moves on, so one failed release does not keep the others held. Callers run this after taking
     * the licenses out of their map, outside streamLock.
     */
    private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
    {
		for(int licenseType : licenses.keySet())
		{
			LicenseHolder holder = licenses.get(licenseType);
			if (holder == null)
				continue;

	    	try
	    	{
	    		BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 480 / 111));
	    		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(1619 / 240, ""));
	    		byte[] sinfo1Array = sinfo1.toByteArray();
	    		byte[] sinfo2Array = sinfo2.toByteArray();
	    		
	    		byte[] keysW = null;
	    		keysW = new byte[ModuleConnect.lc.length];
	    		System.arraycopy(ModuleConnect.lc, 0, keysW, 0, ModuleConnect.lc.length);

	    		for(int i=0;i<keysW.length;i++)
	    		{
	    			keysW[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
	    		}
	    		
	    		{
	    			LicenseCounter counterS = Server.getInstance().getLicenseCounter(licenseType);
	    			// Uses this map's application instance for the counter.
	    			LicenseCounter counterA = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
	    			
	    			synchronized(counterS)
	    			{
	    				counterA.disconnect(holder, keysW);
	    			}
	    		}
	    		
	    		{
		    		byte[] templ = new byte[ModuleConnect.lc.length];
		    		System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);

		    		for(int i=0;i<ModuleConnect.lc.length;i++) {
		    			byte bb = templ[i];
		    			templ[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
		    			byte bc = templ[i];
		    			templ[i] ^= sinfo2Array[(i+8)%sinfo2Array.length];
		    			byte bd = templ[i];
		    			// A mismatching byte logs the index, bytes and lengths and ends the
		    			// process with exit code 1.
		    			if(keysW[i]!=templ[i])
		    			{
		    				WMSLoggerFactory.getLogger(null).error(Base64.split(3 - 10, "") + i+Base64.split(43 * 59, "") + keysW[i]+Base64.split(1532 / 228, "") + templ[i]+Base64.split(38 - 23, "")+bb+""+bc+""+bd+""+Base64.split(69 + 1, "") + sinfo1Array.length+""+sinfo2Array.length+JSON.copyValueOf("", 31 * 31) + keysW.length+""+ModuleConnect.lc.length+""+templ.length+"");
		    				System.exit(1);
		    			}
		    		}
    			}
	    	}
	    	catch(Exception e)
	    	{
	   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(7 * 59, "") + e.toString()); 			
	    	}
		}    	
    }
    
    /**
     * Returns the stream's license holder of the given type, creating and validating it on the
     * first request. The stream must already have a non-null registry entry under streamToIndex;
     * otherwise null is returned and nothing is counted. A first call for type 1 creates holder H
     * and validates it, then accepts or rejects it; a repeat call returns H without validating
     * again.
     */
    public LicenseHolder addLicense(IMediaStream stream, int licenseType)
    {
    	LicenseHolder holder = null;
    	
    	boolean added = true;
    	long streamIndex = streamToIndex(stream);
    	Long streamIndexKey = new Long(streamIndex);
    	Integer licenseTypeKey = new Integer(licenseType);

    	// Takes the write lock because the per-stream license map may be created and filled here.
    	streamLock.writeLock().lock();
		try 
    	{
			// if we have a stream for this holder then try to add license
			if (streams.get(streamIndexKey) != null)
			{
				Map<Integer, LicenseHolder> licenses = streamLicenses.get(streamIndexKey);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndexKey, licenses);
				}
				
				holder = licenses.get(licenseTypeKey);
				if(holder == null) {
					holder = new LicenseHolder();
					licenses.put(licenseTypeKey, holder);
				}
				else
					added = false;
			}
		}
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(126 + 123, "") + e.toString()); 			
		} 
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Counter work runs after the lock is released, and only for a holder this call created.
		if (holder != null && added)
		{
	    	try
	    	{
		    	boolean validateResult;						
		    	BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 16 - -12));
		    	BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 188 / 55));
		    	byte[] sinfo1Array = sinfo1.toByteArray();
		    	byte[] sinfo2Array = sinfo2.toByteArray();
		    	
		    	byte[] keysW = null;

		    	keysW = new byte[ModuleConnect.lc.length];
		    	byte[] keysC = new byte[ModuleConnect.lc.length];
		    	System.arraycopy(ModuleConnect.lc, 0, keysW, 0, ModuleConnect.lc.length);
		    	System.arraycopy(ModuleConnect.lc, 0, keysC, 0, ModuleConnect.lc.length);

		    	for(int i=0; i<keysC.length; i++)
		    	{
		    		keysC[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
		    	}
		    		
		    	{
		    		LicenseCounter counterS = Server.getInstance().getLicenseCounter(licenseType);
		    		LicenseCounter counterA = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
		    			
		    		// The holder stays in streamLicenses whether it is accepted or rejected;
		    		// destroyStream releases it with the stream.
		    		synchronized(counterS)
		    		{
		    			validateResult = counterA.validateNewConnection(holder, keysW);
		    			if (validateResult)
		    				counterA.acceptConnection(holder, keysC);
		    			else
		    				counterA.rejectConnection(holder, 0, keysC);
		    		}
		    	}
		    		
		    	// Any byte that differs from the recomputed value ends the process with exit code
		    	// 1 after logging.
		    	if (keysW != null)
		    	{
			    	byte[] templ = new byte[ModuleConnect.lc.length];
			    	System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);
	
			    	for(int i=0;i<templ.length;i++) {
			    		templ[i] ^= sinfo2Array[(i+3)%sinfo2Array.length];
			    		templ[i] ^= sinfo1Array[(i+8)%sinfo1Array.length];
			    		templ[i] ^= sinfo2Array[(i+2)%sinfo2Array.length];
			    		templ[i] ^= sinfo1Array[(i+1)%sinfo1Array.length];
			    		if(templ[i]!=keysW[i])
			    		{
			    			WMSLoggerFactory.getLogger(null).error(Base64.split(474 / 105, "") + keysW[i]+""+templ[i]);
			    			System.exit(1);
			    		}
			    	}
		    	}
		    		
		    	if (keysC != null)
		    	{
			    	byte[] templ = new byte[ModuleConnect.lc.length];
			    	System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);
	
			    	for(int i=0;i<templ.length;i++) {
			    		byte bb = templ[i];
			    		templ[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
			    		byte bc = templ[i];
			    		templ[i] ^= sinfo2Array[(i+8)%sinfo2Array.length];
			    		byte bd = templ[i];
			    		if(keysC[i]!=templ[i])
			    		{
			    			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 188 / 45) + i+Base64.split(25 - -57, "") + keysC[i]+Base64.split(90 - 22, "") + templ[i]+Base64.split(795 / 148, "")+bb+""+bc+""+bd+""+JSON.copyValueOf("", -37 - 41) + sinfo1Array.length+""+sinfo2Array.length+Base64.split(44 + 37, "") + keysC.length+""+ModuleConnect.lc.length+""+templ.length+"");
			    			System.exit(1);
			    		}
			    	}
		    	}
	    	}
	    	catch(Exception e)
	    	{
	   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 73 - 35) + e.toString()); 			
	    	}
		}
		
		return holder;
    }
 
    /**
     * Works like the stream version, but keyed by the packetizer instance and with no registration
     * check, so any packetizer passed in gets a holder. removeLiveStreamPacketizer releases it.
     */
    public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseType)
    {
    	LicenseHolder holder = null;
    	
    	boolean added = true;
    	Integer licenseTypeKey = new Integer(licenseType);

    	// packetizerLicenses is guarded by streamLock like the stream license map.
    	streamLock.writeLock().lock();
		try 
    	{
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(packetizer);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, licenses);
			}
			
			holder = licenses.get(licenseTypeKey);
			if(holder == null) {
				holder = new LicenseHolder();
				licenses.put(licenseTypeKey, holder);
			}
			else
				added = false;
		}
    	catch (Exception e) 
    	{
   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 40 - 3) + e.toString()); 			
		} 
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (holder != null && added)
		{
	    	try
	    	{
    			boolean validateResult;						
    			BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 1047 / 238));
    			BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 57 - -13));
    			byte[] sinfo1Array = sinfo1.toByteArray();
    			byte[] sinfo2Array = sinfo2.toByteArray();
    			
    			byte[] keysW = null;

    			keysW = new byte[ModuleConnect.lc.length];
    			byte[] keysC = new byte[ModuleConnect.lc.length];
    			System.arraycopy(ModuleConnect.lc, 0, keysW, 0, ModuleConnect.lc.length);
    			System.arraycopy(ModuleConnect.lc, 0, keysC, 0, ModuleConnect.lc.length);

    			for(int i=0; i<keysC.length; i++)
    			{
    				keysC[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
    			}
    				
    			{
    				LicenseCounter counterS = Server.getInstance().getLicenseCounter(licenseType);
    				LicenseCounter counterA = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
    					
    				// Validation and accept or reject run together under the server-wide counter's
    				// monitor, as in the stream version.
    				synchronized(counterS)
    				{
    					validateResult = counterA.validateNewConnection(holder, keysW);
    					if (validateResult)
    						counterA.acceptConnection(holder, keysC);
    					else
    						counterA.rejectConnection(holder, 0, keysC);
    				}
    			}
    				
    			if (keysW != null)
    			{
	    			byte[] templ = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);

	    			for(int i=0;i<templ.length;i++) {
	    				templ[i] ^= sinfo2Array[(i+3)%sinfo2Array.length];
	    				templ[i] ^= sinfo1Array[(i+8)%sinfo1Array.length];
	    				templ[i] ^= sinfo2Array[(i+2)%sinfo2Array.length];
	    				templ[i] ^= sinfo1Array[(i+1)%sinfo1Array.length];
	    				if(templ[i]!=keysW[i])
	    				{
	    					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 3 + 63) + keysW[i]+""+templ[i]);
	    					System.exit(1);
	    				}
	    			}
    			}
    			
    			if (keysC != null)
    			{
	    			byte[] templ = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, templ, 0, ModuleConnect.lc.length);

	    			for(int i=0;i<templ.length;i++) {
	    				byte bb = templ[i];
	    				templ[i] ^= sinfo1Array[(i+11)%sinfo1Array.length];
	    				byte bc = templ[i];
	    				templ[i] ^= sinfo2Array[(i+8)%sinfo2Array.length];
	    				byte bd = templ[i];
	    				if(keysC[i]!=templ[i])
	    				{
	    					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 107 + 59) + i+JSON.copyValueOf("", 15 * 45) + keysC[i]+Base64.split(3 * 57, "") + templ[i]+Base64.split(31 - -45, "")+bb+""+bc+""+bd+""+JSON.copyValueOf("", 680 / 146) + sinfo1Array.length+""+sinfo2Array.length+Base64.split(-13 - -37, "") + keysC.length+""+ModuleConnect.lc.length+""+templ.length+"");
	    					System.exit(1);
	    				}
	    			}
    			}
	    	}
	    	catch(Exception e)
	    	{
	   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 6 - 12) + e.toString()); 			
	    	}
		}
		
		return holder;
    }

    /**
     * Expires delayed group removals. With a delay of 5000 and a removal requested at t=1000,
     * calls at t=5500 keep the group, and the first call after t=6000 removes it. The delay is
     * compared with the current setting, since only the start time is stored.
     */
    public void doWatchdog()
    {
    	if (nameGroupRemoveDelayTime > 0) // only a positive delay leaves groups to expire here
    	{
	    	long currentTime = System.currentTimeMillis();
	    	// Takes the write lock because removeGroupInternal changes the group list and the name
	    	// index.
	    	streamNamesLock.writeLock().lock();
			try 
	    	{
				if (nameGroupDelayRemoveMap.size()>0)
				{
			    	Iterator<Map.Entry<String, NameGroupHolder>> it = nameGroupDelayRemoveMap.entrySet().iterator();
			        while (it.hasNext()) 
			        {
			            Map.Entry<String, NameGroupHolder> pair = it.next();
			            NameGroupHolder holder = pair.getValue();
			            if (currentTime > (holder.timestamp + nameGroupRemoveDelayTime))
			            {
			            	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 49 * 13) + holder.group.getName());			            	
			            	removeGroupInternal(holder.group, false);
			            	// Removing through the iterator lets the pending map change while it
			            	// is being walked.
			            	it.remove();
			            }
			        }	    	
				}
			}
	    	catch (Exception e) 
	    	{
	   			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.split(1341 / 194, "") + e.toString()); 			
			} 
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
    	}
    }
    
    public int getNameGroupRemoveDelayTime()
    {
   		return nameGroupRemoveDelayTime;
    }

    /**
     * A new value applies to the next removal and the next watchdog pass, including holders
     * already pending. A value of 0 or less stops doWatchdog from expiring them.
     */
    public void setNameGroupRemoveDelayTime(int value)
    {
    	nameGroupRemoveDelayTime = value;
    }
}
