/*
 * Buffers incoming RTP packets and hands them to a wrapped depacketizer after a fixed delay, in
 * sequence order. handleRTPPacket converts each packet's RTP timestamp to milliseconds and stores
 * the packet in a sorted map keyed by its sequence value. The first packet fixes a base pairing of
 * wall-clock time and media time, and starts a daemon PacketSender thread. Every sleepInterval
 * that thread pops due packets from the front of the map and passes each one on under its stream's
 * lock. If the front packet drifts more than bufferDelay+maxSkew from the clock, the thread
 * re-bases the clock and purges out-of-range packets.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Shared by every instance, and added to each raw RTP timestamp before it is scaled to
	 * milliseconds.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.split(57 + 83,"")+offset);
		debugTSOffset = offset;
	}

	/**
	 * One buffered packet, holding the caller's array by reference, with the timestamp in
	 * milliseconds and the sequence value it was stored under.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	/**
	 * Drains packetMap on its own thread; baseTimecode and baseSystemTime are read here and
	 * written by handleRTPPacket and by the skew reset below.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Spans every track this wrapper handles, so the gap check compares sequence values across
		 * all of them.
		 */
		private long lastSeq = -1;
		public synchronized void quit()
		{
			quitRequested = true;
		}
		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					long systemTime = System.currentTimeMillis();
					// For example, with baseTimecode 1000 and 600 ms since baseSystemTime,
					// currentTimecode is 1600.
					long currentTimecode = baseTimecode + (systemTime - baseSystemTime);
					
					boolean doRecheck = false;
					String tmpRecheckTrackId = null;
					PacketItem popPacketItem = null;
		
					//pop first item
					while(true)
					{
						synchronized(packetMap)
						{
							popPacketItem = null;
							if(packetMap.size()==0)
								break;							
							Long firstSeq = packetMap.firstKey();
							PacketItem firstPacketItem = packetMap.get(firstSeq);
												
							//check for inactive buffers and clear them first.							
							long firstBufferedDelay = Math.abs(firstPacketItem.adjTimecode+bufferDelay - currentTimecode);
							// With the defaults (500, 2000) the limit is 2500; a front packet at
							// 5000 ms against a clock of 1600 gives |5500-1600| = 3900 and
							// re-bases the clock so that packet is due now.
							if(firstBufferedDelay > (bufferDelay+maxSkew))
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",880/212)+streamName+""+firstPacketItem.rtpTrack.getTrackId()+JSON.copyValueOf("",53*35)+firstBufferedDelay);
								doRecheck = true;
								tmpRecheckTrackId = firstPacketItem.rtpTrack.getTrackId();
								baseSystemTime = System.currentTimeMillis();
								baseTimecode = firstPacketItem.adjTimecode + bufferDelay;
								break;
							}
							
							// A packet is released once it is bufferDelay old on the media clock:
							// at 1600, a packet at 1000 (due 1500) goes out, and one at 1200 (due
							// 1700) waits.
							if(firstPacketItem.adjTimecode+bufferDelay<currentTimecode)
							{
								popPacketItem = firstPacketItem;
								packetMap.remove(firstSeq);
							}
							else
								break;
						}

						//handle packet
						if(popPacketItem != null)
						{
							popPacketItem.rtpTrack.getRTPStream().touch();
							// The wrapped depacketizer runs under the stream's lock, not
							// packetMap's, so the receiving thread can keep inserting meanwhile.
							synchronized(popPacketItem.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(popPacketItem.socketAddr, popPacketItem.rtpTrack,popPacketItem.bytes, popPacketItem.offset, popPacketItem.len);		
								if(checkSequence)
								{
									// Only a jump from the previous packet's value is logged; the
									// packet has already been delivered either way.
									if(lastSeq != -1 && popPacketItem.seq != (lastSeq+1))
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",563/137)+streamName+""+popPacketItem.rtpTrack.getTrackId()+JSON.copyValueOf("",37-28)+lastSeq+Base64.split(-14 - -31,"")+popPacketItem.seq);			
									lastSeq = popPacketItem.seq;
								}
							}
							
							// Quit is checked after every delivered packet, so a long backlog does
							// not delay shutdown.
							synchronized(this)
							{
								if(quitRequested)
								{
									running = false;
									return;				
								}
							}
						}
						else
						{
							break;
						}
							
					}
					
					if(doRecheck)
					{
						int skewRemovedCount = 0;
						int itemCount = 0;

						List<Long> checkKeys = new ArrayList<Long>();
						synchronized(packetMap)
						{
							checkKeys.addAll(packetMap.keySet());
						}
						// Uses systemTime from before the re-base, so this check clock sits
						// slightly behind the new base.
						long currentCheckTimeCode = baseTimecode + (systemTime - baseSystemTime);
						for(Long cKey : checkKeys)
						{
							PacketItem checkItem = packetMap.get(cKey);
							if(checkItem == null)
								continue;
							long currentCheckBufferedDelay = Math.abs(checkItem.adjTimecode+bufferDelay - currentCheckTimeCode);
							// Packets within the skew window stay, and the rest are dropped
							// without being delivered.
							if(currentCheckBufferedDelay < (bufferDelay+maxSkew))
								continue;
							synchronized(packetMap)
							{
								packetMap.remove(cKey);
								skewRemovedCount++;
							}
						}
						
						if(skewRemovedCount>0)
						{
							synchronized(packetMap)
							{
								itemCount = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",-50 - -35)+streamName+""+tmpRecheckTrackId+Base64.split(108+84,"")+skewRemovedCount+Base64.split(5*35,"")+itemCount);
						}
					}
					
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							return;				
						}
					}
					
					sleep(sleepInterval);
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							return;				
						}
					}
					
				}
				catch(Exception e)
				{
					// An exception is logged and the outer loop carries on, so only quit() ends
					// the thread.
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",-31-(-13))+streamName+Base64.split(415/118,""),e);
				}
			}
			
		}
	}	

	private IRTPDePacketizer		dePacketizer = null;
	private RTPSequence				sequence = new RTPSequence();
	private PacketSender			sender = null;
	/**
	 * Keyed by sequence value, so iteration follows packet order and not arrival order; a repeated
	 * key replaces the earlier packet.
	 */
	private SortedMap<Long,PacketItem> 	packetMap = new TreeMap<Long,PacketItem>();
	private long 					baseSystemTime = -1;
	private long 					baseTimecode = -1;
	/**
	 * Defaults in milliseconds, overridden in init from properties.
	 */
	private int						bufferDelay = 500;
	private int						sleepInterval = 10;
	private int						maxSkew = 2000;
	private boolean					checkSequence = false;
	private WMSProperties 			properties = new WMSProperties();
	private String					streamName = "";
	private boolean					needStreamName = true;
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Gives the media-time span from the lowest to the highest sequence key, or -1 when the buffer
	 * is empty; it can be negative if timestamps do not rise with sequence.
	 */
	public long getPacketMapDuration()
	{
		long dur = -1;
		synchronized(packetMap)
		{
			if(packetMap.size()>0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				dur = lastItem.adjTimecode-firstItem.adjTimecode;
			}
		}
		return dur;
	}
	
	/**
	 * @wmsDocIgnore
	 */
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, data, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		// For example, a timestamp of 90000 on a 90000 timescale track with no debug offset
		// becomes 1000 ms.
		long adjustedTimeCode = (long)Math.round(((BufferUtils.byteArrayToLong(bytes, offset+4, 4))+debugTSOffset)*1000.0/(double)rtpTrack.getTimescale());
		
		// Retried on each packet until the stream and its application instance are both available,
		// then fixed.
		if(needStreamName)
		{
			RTPStream stream = rtpTrack.getStream();
			if(stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if(appInstance != null)
				{
					streamName = appInstance.getContextStr()+""+stream.getStreamName();
					needStreamName = false;
				}
			}
		}
		
		// The first packet starts the clock and the sender thread; later packets only queue.
		if(baseSystemTime == -1)
		{
			baseSystemTime = System.currentTimeMillis();
			baseTimecode = adjustedTimeCode;
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(Base64.split(786/125,""));
			sender.start();
		}
		
		PacketItem pi = new PacketItem();
		pi.socketAddr = socketAddr;
		pi.rtpTrack = rtpTrack;
		pi.bytes = bytes;
		pi.offset = offset;
		pi.len = len;
		pi.adjTimecode = adjustedTimeCode;
		pi.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// Keyed by the sequence value read after feeding this packet to RTPSequence, the same
			// value stored in pi.seq.
			packetMap.put(new Long(sequence.longValue()),pi);
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDepacketizerItem);
		// Reads from the copy filled by setProperties, so that call must come before init for
		// overrides to apply.
		bufferDelay = properties.getPropertyInt(Base64.split(59*33,""), bufferDelay);
		sleepInterval = properties.getPropertyInt(JSON.copyValueOf("",67+101), sleepInterval);
		maxSkew = properties.getPropertyInt(Base64.split(31*19,""), maxSkew);
		checkSequence = properties.getPropertyBoolean(Base64.split(-43 - -57,""), checkSequence);
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",17+125)+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",56-55)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.split(25 - -44,"")+checkSequence);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// The wrapper keeps its own copy for init to read its tuning values from.
		this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// Asks the thread to stop at its next quit check; packets still in the map are not
		// delivered.
		if(sender != null)
			sender.quit();
		sender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
