/*
 * Serializes the work of a stream's live transcoders onto a thread pool. The public entry methods
 * add a command (media packet, metadata, timecode reset, close or shutdown) to a shared queue
 * under one lock, and they submit this runnable only when no run is already scheduled. run drains
 * the queue in order, taking at most maxCycleCount commands per pool task and resubmitting itself
 * if commands remain. Each command goes to every transcoder named in the list captured by
 * setLiveStreamTranscoders. For each transcoder the runner records the first audio and video codec
 * seen and whether a codec config packet still has to be sent, and it resets the transcoder when a
 * codec changes; transcoder calls go through only while that transcoder's license holder is
 * present and valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type and dispatched on in run; the chain gives 1 to 5,
	 * so each code stays distinct.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = COMMAND_PACKET + 1;
	public static final int COMMAND_CLOSE = COMMAND_RESETSTREAM + 1;
	public static final int COMMAND_ONMETADATA = COMMAND_CLOSE + 1;
	public static final int COMMAND_SHUTDOWN = COMMAND_ONMETADATA + 1;
	
	/**
	 * One queued command: packet, timecode and flag are used only by packet and metadata commands,
	 * while control commands carry just their type.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;
		
		public PacketHolder(int type)
		{
			this.type = type;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		
		/**
		 * Metadata form: timecode carries the sample position and flag the record flag from
		 * handleOnMetadata, both passed on to the transcoder's handleOnMetadata.
		 */
		public PacketHolder(AMFPacket packet,long timecode,boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Per-transcoder state used by the run thread: the codec ids first seen (-1 until a non-empty
	 * packet arrives) and whether an audio or video config packet must still be sent before media.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * Restores the initial values, so the next audio and video packets record their codecs
		 * again and config injection is retried.
		 */
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
    
	private ThreadPool threadPool = null;
    private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
    private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
    /**
     * FIFO of pending commands, guarded by lock; the entry methods append and run removes from the
     * head.
     */
    private List<PacketHolder> packetQueue  = new ArrayList<PacketHolder>();
    /**
     * True while a run task is submitted or running, so the pool holds at most one drain task for
     * this runner and commands keep their enqueue order.
     */
    private boolean scheduled = false;
    private Object lock = new Object();
    /**
     * Number of commands one run task may handle before it gives the pool thread back.
     */
    private int maxCycleCount = 20;
    private IMediaStream stream = null;
    /**
     * Snapshot of transcoder names; run iterates it and looks each transcoder up on the stream by
     * name.
     */
    private List<String> transcoderNames = new ArrayList<String>();
    
    public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
    {
    	this.threadPool = threadPool;
    	this.stream = stream;
    }
    
    /**
     * Replaces the name snapshot with the map's keys; a null map throws here.
     */
    public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
    {
    	this.liveStreamTranscoders = liveStreamTranscoders;
    	transcoderNames.clear();
    	transcoderNames.addAll(liveStreamTranscoders.keySet());
    }
    
    public void resetTimecodes()
    {
		// Every entry method uses the same pattern: the decision to schedule is made under lock,
		// but the pool submission happens after the lock is released.
		boolean schedule = false;
		synchronized (lock)
		{
			// Queued behind any pending packets, so transcoders are reset only after the earlier
			// packets have been handed to them.
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{				
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
    }
    
    /**
     * samplePos and isRecord travel in the holder's timecode and flag fields until run forwards
     * them.
     */
    public void handleOnMetadata(AMFPacket inPacket, long samplePos, boolean isRecord)
    {
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(inPacket,samplePos,isRecord));
			if (!scheduled)
			{				
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			threadPool.execute(this);
    }

    /**
     * The packet object itself is queued, not copied, and is handled later on a pool thread.
     */
    public void handlePacket(AMFPacket inPacket)
    {
		boolean schedule = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(inPacket));
			if (!scheduled)
			{				
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			threadPool.execute(this);
		}

    }
    
    /**
     * When run reaches this command, each transcoder's state is reset and close is called only on
     * licensed transcoders.
     */
    public void close()
    {
		boolean schedule = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{				
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			threadPool.execute(this);
		}
    }
    
    /**
     * When run reaches this command it releases the license, unregisters each transcoder from the
     * server, and then shuts the transcoder down.
     */
    public void shutdown()
    {
		boolean schedule = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{				
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			threadPool.execute(this);
		}
    }
    
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * Read by run under lock on every iteration; with the default of 20, one task handles up to 20
	 * commands.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

    public void run()
    {
    	int cycleCount = 0;
    	String streamName = stream.getName();
    	MediaStreamMap streams = stream.getStreams();
    	String contextName = streams.getAppInstance().getContextStr()+""+streamName;
    	
    	while (true)
    	{
	    	try
	    	{
	            PacketHolder packetHolder = null;
	            boolean schedule = false;
	            boolean end = false;
	
	    		synchronized(lock)
	    		{
	    			// Example with maxCycleCount 20: iterations 1 to 20 each take one command, and
	    			// the 21st sets end, so a task never handles more than 20.
	    			cycleCount++;
	    			if (cycleCount > maxCycleCount)
	    			{
	    				end = true;
	    			}
	    			else if (packetQueue.size() > 0)
	    			{
	    				packetHolder = packetQueue.remove(0);
	    			}
	    			else
	    			{
	    				end = true;
	    			}
	    			
	    			// scheduled must be cleared under the same lock the producers use. If commands
	    			// are still queued, which can only follow the cycle limit, this task takes the
	    			// flag again and resubmits itself so the commands are not left stranded.
	    			if (end)
	    			{
	    				scheduled = false;
	    				if (packetQueue.size() > 0)
	    				{
	    					scheduled = true;
	    					schedule = true;
	    				}
	    			}
	    		}
	    		
	    		// Resubmitted outside the lock; this task then breaks, so the new task is the only
	    		// one draining the queue.
	    		if (schedule)
	    		{
	    			threadPool.execute(this);
	    		}
	    		
	    		if (end)
	    			break;
	    		
	            try
	            {
	        		if (packetHolder != null)
	        		{
	        			// Each command goes to every named transcoder, in list order, before the
	        			// next command is taken.
	        			Iterator<String> it = transcoderNames.iterator();
				    	while(it.hasNext())
				    	{
	                		String transcoderName = it.next();
	            			ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
	            			// A name whose transcoder the stream no longer returns is skipped, and
	            			// no state is created for it.
	            			if (liveStreamTranscoder == null)
	            				continue;
	                		
	            			// Created on first use and kept across commands; close and shutdown
	            			// reset the entry but never remove it.
	            			TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
	            			if (transcoderInfo == null)
	            			{
	            				transcoderInfo = new TranscoderInfo();
	            				transcoderInfos.put(transcoderName, transcoderInfo);
	            			}
	            			
	                		if (packetHolder.type == COMMAND_PACKET)
	                		{
		            			boolean reset = false;
	
		                		int type = packetHolder.packet.getType();
		                		// 8 = audio packet
		                		if (type == 8)
	                			{
		                			// Empty packets carry no codec byte, so they neither set nor
		                			// change the recorded codec.
		                			if (packetHolder.packet.getSize() > 0)
		                			{
		                				int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
		                				// The first non-empty audio packet fixes the codec.
		                				// Example: codec 10 is recorded, then a packet reporting 2
		                				// triggers a reset; the reset sets the codec back to -1,
		                				// so the next audio packet records 2.
		                				if (transcoderInfo.audioCodec < 0)
		                				{
		                					transcoderInfo.audioCodec = audioCodec; 
		                				}
		                				else if (transcoderInfo.audioCodec != audioCodec)
		                				{
		                					reset = true;
		                				}
		                			}
	                			}
		                		// 9 = video packet
		                		else if (type == 9)
	                			{
		                			
		                			// Same codec tracking as for audio, applied to video packets.
		                			if (packetHolder.packet.getSize() > 0)
		                			{
		                				int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
		                				if (transcoderInfo.videoCodec < 0)
		                				{
		                					transcoderInfo.videoCodec = videoCodec;
		                				}
		                				else if (transcoderInfo.videoCodec != videoCodec)
		                				{
	                        				reset = true;
		                				}
		                			}
	                			}
		                		
	            				
		                		// The reset runs before config handling, so the pending flags it
		                		// raises apply to this packet.
		                		if (reset)
		                			resetTranscoder(liveStreamTranscoder, transcoderInfo);

		                		
		            			AMFPacket configPacket = null;

		            			// Only the branch matching the packet's type can run, so one
		            			// packet injects at most one config packet.
		            			if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
	            				{
	                				if (transcoderInfo.audioConfigPending && type == 8)
	                				{
	                					// Cleared first, then set back to true when the packet is
	                					// empty or the stream has no stored config yet, so the
	                					// next audio packet tries again.
	                					transcoderInfo.audioConfigPending = false;
	
	                					if (packetHolder.packet.getSize() <= 0)
	                						transcoderInfo.audioConfigPending = true;
	                					else
	                					{
	                						// For AAC data that is not itself a config packet, the
	                						// stream's stored config for this packet's timecode is
	                						// fetched. Other codecs, or a packet that is already a
	                						// config packet, just clear the flag.
	                						int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
	                						// 10 = AAC
	                						if (audioCodec == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
	                						{
	                							configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
	        									if (configPacket == null)
	        										transcoderInfo.audioConfigPending = true;
	                						}
	                					}
	                				}
	                				else if (transcoderInfo.videoConfigPending && type == 9)
	                				{
	                					transcoderInfo.videoConfigPending = false;
	
	                					if (packetHolder.packet.getSize() <= 0)
	                						transcoderInfo.videoConfigPending = true;
	                					else
	                					{
	                        				int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
	                        				// 7 = H.264, 12 = H.265
	                        				if (videoCodec == 7 || videoCodec == 12)
	                        				{
		                						// Only H.264/H.265 media that is not itself a config
		                						// packet needs the stored config; a config packet
		                						// passing through satisfies the flag on its own.
		                						if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
		                						{
		                							configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
		        									if (configPacket == null)
		        										transcoderInfo.videoConfigPending = true;
		        								}
		                					}
	                					}
	                				}
	            				}
		            			
			        			LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		            			if (configPacket != null)
		            			{
		            				// The transcoder gets a new copy of the stored config, stamped
		            				// with the current packet's absolute timecode, so config and
		            				// media arrive at the same time; the stored packet's own
		            				// timecode is not touched.
		            				AMFPacket tmpConfigPacket = new AMFPacket(configPacket.getType(),configPacket.getSrc(),configPacket.getSize());
		            				tmpConfigPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
		            				tmpConfigPacket.addData(configPacket.getData(), 0, configPacket.getSize());
		            				if (licenseHolder != null && licenseHolder.isValid())
		            					liveStreamTranscoder.handlePacket(stream, tmpConfigPacket);
		            			}
		            			
			        			// Config goes first, then the media packet. Both are withheld from
			        			// a transcoder without a valid license, although the codec state
			        			// above is still updated.
			        			if (licenseHolder != null && licenseHolder.isValid())
			        				liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
	                		}
	                		else if (packetHolder.type == COMMAND_ONMETADATA)
	                		{
	                			// Metadata is forwarded only to licensed transcoders and changes
	                			// no codec state.
	                			LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
	                			if (licenseHolder != null && licenseHolder.isValid())
	                				liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
	                		}
	                		else if (packetHolder.type == COMMAND_RESETSTREAM)
	                		{
		            			// Clears the codec state so codecs and configs are detected again,
		            			// then resets the transcoder if it is licensed.
		            			resetTranscoder(liveStreamTranscoder, transcoderInfo);
	                		}
	                		else if (packetHolder.type == COMMAND_CLOSE)
	                		{
		                		try
		                		{
		                			// State is reset even when the license check skips the close
		                			// call; errors are logged without stopping the other
		                			// transcoders.
		                			transcoderInfo.reset();
			            			LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		                			if (licenseHolder != null && licenseHolder.isValid())
		                				liveStreamTranscoder.close(stream);
		                		}
		                		catch(Exception e)
		                		{
		                			WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.copyValueOf("", -37 - 14),e);
		                		}
	                		}
	                		else if (packetHolder.type == COMMAND_SHUTDOWN)
	                		{
	                			// Captured before the license release steps below; the final
	                			// shutdown and destroy notification depend on this value, not on a
	                			// later check.
	                			boolean licenseHolderValid = false;
	                			
	                			try
	                			{
	        	                	transcoderInfo.reset();
	             	                LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
	        	                	if (licenseHolder != null && licenseHolder.isValid())
	        	                		licenseHolderValid = true;
	                			}
	                			catch(Exception e)
	                			{
	                				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.copyValueOf("", -48 - 51),e);
	                			}
	                			
	                			LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
	                			// With a license holder present, the holder is disconnected from
	                			// the application instance's license counter of type 1, holding
	                			// the server's counter of the same type as the lock. Any exception
	                			// in this block is swallowed and the later steps still run.
	                			if (licenseHolder != null)
	                			{
		                			try
		                			{
			         	                IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			         	               
		         						int type = 1;
		             					// Both values are read from MediaStreamBase.sinfo under
		             					// computed keys. A missing entry makes the cast or
		             					// toByteArray throw, which the empty catch absorbs,
		             					// skipping the rest of this block.
		             					BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 17 * 41));
		             					BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(677 / 152, ""));
		             					byte[] bi2b = bi2.toByteArray();
		             					byte[] instanceKey = bi.toByteArray();
		             					byte[] myLc = null;
		             					
		             					// derive the license key from the instance key
			         					myLc = new byte[ModuleConnect.lc.length];
			         					System.arraycopy(ModuleConnect.lc,0,myLc,0,ModuleConnect.lc.length);
				         				for(int i=0;i<myLc.length;i++)
				         				{
				         					// Byte i of ModuleConnect.lc is XORed with the
				         					// instance key byte at (i+11) modulo the key length,
				         					// cycling through the key; with a 4-byte key, index 0
				         					// uses key byte 3 and index 1 uses byte 0.
				         					myLc[i] ^= instanceKey[(i+11) % instanceKey.length];
				         				}
				         				
			         					// The server-level counter is the monitor for the
			         					// application-level disconnect call.
			         					synchronized(Server.getInstance().getLicenseCounter(type))
			         					{
		         	        				((ApplicationInstance)appInstance).getLicenseCounter(type).disconnect(licenseHolder, myLc);
			         					}
			         				
			         					// verify the derived key against a second derivation; exit on mismatch
				         				byte[] tmp = new byte[ModuleConnect.lc.length];
				         				System.arraycopy(ModuleConnect.lc,0,tmp,0,ModuleConnect.lc.length);
				         				for(int i=0;i<ModuleConnect.lc.length;i++)
				         				{
				         					// t1 and t2 keep the byte before and after the first
				         					// XOR, and are used only in the error message.
				         					byte t1 = tmp[i];
				         					tmp[i] ^= instanceKey[(i+11) % instanceKey.length];
				         					byte t2 = tmp[i];
				         					tmp[i] ^= bi2b[(i+8) % bi2b.length];
				         					if (myLc[i] != tmp[i])
				         					{
				         						WMSLoggerFactory.getLogger(null).error(Base64.split(120 + 88, "")+i+Base64.split(930 / 157, "")+myLc[i]+JSON.copyValueOf("", 23 * 25)+tmp[i]+JSON.copyValueOf("", -62 - 57)+t1+""+t2+""+tmp[i]+""+Base64.split(124 + 81, "")+instanceKey.length+""+bi2b.length+Base64.split(41 * 49, "")+myLc.length+""+ModuleConnect.lc.length+""+tmp.length+"");
				         						// Any mismatching byte logs its index and values,
				         						// then terminates the whole JVM.
				         						System.exit(1);
				         					}
				         				}
		                			}
		                			catch(Exception e)
		                			{
		                				
		                			}
	                			}

	                			
	                			try
	                			{
		         					// Values are fetched again from sinfo; the same XOR produces
		         					// the bytes passed to the server when unregistering this
		         					// transcoder, and failures here are swallowed as well.
		         					BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(81 + 76, ""));
		         					BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(35 * 13, ""));
		         					byte[] bi2b = bi2.toByteArray();
		         					byte[] instanceKey = bi.toByteArray();
		         					byte[] myLc = null;

		         					myLc = new byte[ModuleConnect.lc.length];
		         					System.arraycopy(ModuleConnect.lc,0,myLc,0,ModuleConnect.lc.length);
		         					for(int i=0;i<myLc.length;i++)
		         					{
		         						myLc[i] ^= instanceKey[(i+11) % instanceKey.length];
		         					}

		                			Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, myLc);
		         				
		         				
				         			if (myLc != null)
				         			{
				         				byte[] tmp = new byte[ModuleConnect.lc.length];
				         				System.arraycopy(ModuleConnect.lc,0,tmp,0,ModuleConnect.lc.length);
				         				for(int i=0;i<ModuleConnect.lc.length;i++)
				         				{
				         					tmp[i] ^= instanceKey[(i+11) % instanceKey.length];
				         					// This comparison reads the second value at offset
				         					// (i+13), while the earlier check used (i+8); any
				         					// mismatch logs and exits the JVM.
				         					tmp[i] ^= bi2b[(i+13) % bi2b.length];
				         					if (tmp[i] != myLc[i])
				         					{
				         						WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.split(100 - 3, "")+myLc[i]+""+tmp[i]);
				         						System.exit(1);
				         					}
				         				}
				         			}
	                			}
	                			catch(Exception e)
	                			{
	                				
	                			}
	                			
	                			
	                			try
	        	                {
	        		                // Shutdown and the application's destroy notification happen
	        		                // only when the license was valid at the start of this
	        		                // command.
	        		                if (licenseHolderValid)
	        		                {
	         	    					liveStreamTranscoder.shutdown(stream);
	        	                		
	         	                		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	            	                	appInstance.notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	        		                }
	        	                }
	        	                catch(Exception e)
	        	                {
	        	                	WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.copyValueOf("", 31 * 55),e);
	        	                }
	                		}
	                	}
	            	}
            	}
	            catch(Exception e)
	            {
	            	// An error in one command is logged and the loop moves on to the next command;
	            	// the outer catch keeps the loop alive when the dequeue step itself fails.
	            	WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.copyValueOf("", 21 * 21),e);
	            }
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.split(1259 / 186, ""),e);
	    	}
    	}
    }

	/**
	 * Shared by codec-change detection and COMMAND_RESETSTREAM. The state is always cleared, but
	 * resetStream is called only when the transcoder is licensed.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo) 
	{
		transcoderInfo.reset();

		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
	    	liveStreamTranscoder.resetStream(stream);
	}
}
