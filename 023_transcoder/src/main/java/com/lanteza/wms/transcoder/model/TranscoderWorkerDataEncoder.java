/*
 * Passes data packets and metadata through to one named transcoder destination in arrival order,
 * without re-encoding them. Producers queue holders with the add methods, each of which calls
 * runIfNeeded, and run takes the holders one at a time on the base's worker thread and forwards
 * each one either to the session's packet sorter or directly to the destination's publisher. init
 * adopts the session data lock as this worker's lock, so the queue, the running flag and other
 * users of that lock are guarded together; init must be called before any add. A run handles a
 * bounded number of holders and then reschedules itself if more are waiting.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationData destinationData = null;
    private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	private long lastTimecode = -1;
	
	/**
	 * FIFO queue of holders; items are added at the tail under lock and removed from the head by
	 * run.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = true;
	
	private ITranscoderWorkerSorterSender sortSender = null;
	
	public TranscoderWorkerDataEncoder()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		this.name = destinationData.getDestination().getName();
        this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(name);
		this.sortSender = transcodingSession.getSortAdderWorker(name);
		// Replacing the base lock before any add or run means every synchronized block here and in
		// the base uses the session's lock.
		this.lock = sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket inPacket, long inTimecodeAbs, boolean updateAbsFrameTimecodeRequested)
    {
		synchronized(lock)
		{
			AMFPacket packet = inPacket;
	    	pendingFrames.add(new TranscoderEncodeFrameHolder(packet, inTimecodeAbs, updateAbsFrameTimecodeRequested));
        	runIfNeeded();
		}
    }
	
	public void addPassThroughOnMetadataUpdate(AMFPacket inPacket)
    {
		synchronized(lock)
		{
			AMFPacket packet = inPacket;
	    	pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
        	runIfNeeded();
		}
    }

	/**
	 * OnMetaData packets are dropped here; metadata reaches the destination only through the two
	 * metadata add methods.
	 */
	public void addPassThroughPacket(AMFPacket inPacket)
	{
		// skip onMetaDataPackets 
		if (!FLVUtils.isOnMetadataPacket(inPacket))
		{
			synchronized(lock)
			{
				AMFPacket packet = inPacket;
		    	pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
	        	runIfNeeded();
			}
		}
	}
	
	protected boolean isWorkWaiting()
    {
		synchronized(lock)
		{
	        if (!active)
	            return false;
	        
	        if (pendingFrames.size() > 0)
	        	return true;
		}
        return false;
    }
    
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns false and logs when the destination update throws, so that one bad packet does not
	 * stop the worker.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket inPacket, long inTimecodeAbs, boolean updateAbsFrameTimecodeRequested)
	{
		boolean result = false;

		try
		{
			sessionDestination.updateOnMetadata(inPacket, inTimecodeAbs, updateAbsFrameTimecodeRequested);
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", -37 - 14) + name + JSON.copyValueOf("", 35 * 61), e);
		}
		
		return result;
	}
	
	public boolean sendPassThroughPacket(AMFPacket inPacket)
	{
		boolean result = false;

		try
		{
	        TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
	        // With a sorter, the packet's data range is added as a fragment of a new holder that
	        // carries the sender and the absolute timecode, and the holder is handed to the sorter
	        // under this destination's name.
	        if (packetSorter != null)
	        {
	        	TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortSender, 18, inPacket.getAbsTimecode(), inPacket.extraDataClone());
	        	packetHolder.addFragment(inPacket.getData(), 0, inPacket.getSize());
	            packetSorter.addDataPacket(name, packetHolder);
	        }
	        else
	        {
	           	// Without a sorter, data goes straight to the publisher under the destination's
	           	// lock; when there is no publisher the packet is dropped without logging.
	           	synchronized(sessionDestination.getLock())
	        	{
		            Publisher publisher = sessionDestination.getPublisher();
		            if (publisher != null)
		        		publisher.addDataData(inPacket.getData(), 0, inPacket.getSize(), inPacket.getAbsTimecode(), inPacket.extraDataClone());
	        	}
	        }

	        result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 9 - -50) + name + JSON.copyValueOf("", 51 + 112), e);
		}
		
		return result;
	}
	
	/**
	 * Each pass takes one holder under the lock and then sends it with the lock released, so
	 * producers can keep queuing meanwhile.
	 */
	public void run()
    {
		int cycleCount = 0;
		
    	// loop until there is nothing to process
		while(true)
		{
    		try
    		{
            	TranscoderEncodeFrameHolder tf = null;

            	synchronized(lock)
    			{
	            	// cycleCount is checked before a holder is taken, so with maxCycleCount 20 one
	            	// run sends up to 21 holders; then isRunning is cleared and runIfNeeded
	            	// resubmits the worker if frames remain, which lets other tasks use the
	            	// thread.
	            	if (!active || cycleCount > maxCycleCount)
	            	{
	            		isRunning = false;
	                    runIfNeeded();
	            		return;
	            	}

	        		if (pendingFrames.size() > 0)
	        		{
	        			tf = pendingFrames.remove(0);
						cycleCount++;
	        		}
	        		else
	        		{
	            		// The queue is empty; isRunning is cleared under the same lock the add
	            		// methods use, so a frame added right after this starts a fresh run.
	            		isRunning = false;
	                    runIfNeeded();
	            		return;
	        		}
    			}

	        	if (tf.packet != null)
    				sendPassThroughPacket(tf.packet);
    			
	        	if (tf.onMetadataPacket != null)
        			sendPassThroughOnMetadataPacket(tf.onMetadataPacket, tf.timecode, tf.isSetDataFrame);

            	// Called after every holder, whether or not that holder carried metadata.
            	sessionDestination.sendOnMetadataUpdate();
            }
    		catch(Exception e)
    		{
    			// The exception is logged and the loop continues with the next holder.
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.copyValueOf("", 92 - 52), e);
    		}
    	}
    }
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
