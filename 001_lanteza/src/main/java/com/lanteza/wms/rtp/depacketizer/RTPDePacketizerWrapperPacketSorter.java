/*
 * Reorders incoming RTP packets by sequence number before passing them to a wrapped depacketizer,
 * trading a fixed delay for ordering. handleRTPPacket records each packet, under one lock, in an
 * arrival-time queue and a sequence-keyed map, and starts a daemon PacketSender thread on first
 * use. Every flushTime ms that thread releases, in sequence order, as many packets as there are
 * arrivals at least bufferTime old. It records skipped sequences as lost for lostTimeout ms so
 * late copies are dropped, then calls the depacketizer outside the lock. The other interface
 * methods forward to the wrapped depacketizer, which setDePacketizer must set first.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS	= false;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME						= 10; // check for packets every 10 ms.
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME						= 500; // ms. lag behind live-edge

	/**
	 * One buffered packet; it keeps the caller's buffer reference and offsets rather than copying
	 * bytes, plus the arrival time that decides when it may be released.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	/**
	 * A sequence number skipped over during release, stamped with the time it was declared lost so
	 * it can expire after lostTimeout.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * Next expected sequence number, or -1 until the first packet has been released.
		 */
		private int lastSequence = -1;
		
		/**
		 * Only sets a flag; run checks it before and after each sleep, so the thread ends within
		 * about one flushTime.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			List<String> logStrings = new ArrayList<String>();
			List<SortedRTPPacket> rtpPackets = new ArrayList<SortedRTPPacket>();
			
			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					// allow packets that are at least bufferTime old
					long sortTimeAllowance = now - bufferTime;
					// check if packets have been lost
					long lostTimeAllowance = now - lostTimeout;
					
					SortedMap<Integer,SortedRTPPacket> subMap;
					synchronized (lock)
					{
						// get subset of sorted packets starting at last sequence
						if (lastSequence < 0)
						{
							subMap = packetsBySequence;
						}
						else
						{
							// tailMap holds keys at or above the expected sequence; an empty tail
							// means the sender wrapped past 65535, so the search restarts from the
							// whole map.
							subMap = packetsBySequence.tailMap(lastSequence);
							// check if empty and sequence rolled-over
							if (subMap.size() <= 0)
								subMap = packetsBySequence;
						}
						
						// check for packets that never showed up
						if (lostQueue.size() > 0)
						{
							while (lostQueue.size() > 0)
							{
								// lostQueue is in time order, so the scan stops at the first entry
								// still younger than lostTimeout; expired entries stop blocking
								// late arrivals with that sequence.
								LostPacket lostPacket = lostQueue.peek();
								if (lostPacket.lostTime > lostTimeAllowance)
									break;
								lostPacket = lostQueue.remove();
								lostBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
						}
						// loop until we hit a packet that is not old enough to process.
						while (arrivalQueue.size() > 0)
						{
							SortedRTPPacket sortedRTPPacket = arrivalQueue.peek();
							if (sortedRTPPacket.arrivalTime > sortTimeAllowance)
								break;
							
							// The head of arrivalQueue only sets the timing, while the packet
							// released is the lowest key at or above the expected sequence; each
							// old-enough arrival lets exactly one packet go.
							if (subMap.size() <= 0)
								break;
							
							// process packet
							int firstKey = (int)subMap.firstKey();
							sortedRTPPacket = subMap.remove(firstKey);
							// Removing by object from a LinkedList is a linear scan, which keeps
							// the two structures in step.
							arrivalQueue.remove(sortedRTPPacket);
	
							rtpPackets.add(sortedRTPPacket);
							
							// fill in for missing packet sequences
							if (lastSequence < 0)
							{
								lastSequence = sortedRTPPacket.sequenceNumber;
							}
							else
							{
								// XOR is zero exactly when the two numbers are equal, so any
								// non-zero value means the released packet is not the one
								// expected.
								int sequenceDelta = lastSequence ^ sortedRTPPacket.sequenceNumber;
								// gap?
								if (sequenceDelta != 0)
								{
									// Log lost packets
									if (logPacketLoss)
									{
										// debug logging
										String mlog = "";
										mlog+= JSON.copyValueOf("", 1642 / 244);
										mlog+= logPrefix;
										mlog+= "";
										mlog+= sortedRTPPacket.track.getTrackId() + JSON.copyValueOf("", -62 - 59) + lastSequence + Base64.split(1616 / 242, "") + sortedRTPPacket.sequenceNumber;
										logStrings.add(mlog);
									}
									
									// Records every sequence from the expected one up to the
									// received one, exclusive, at most maxLostPackets + 1 of them.
									// With expected 100 and received 103, sequences 100, 101 and
									// 102 are marked lost. With expected 65535 and received 1,
									// sequences 65535 and 0 are marked lost.
									int missingSequence = lastSequence;
									int count = 0;
									do
									{
										LostPacket lostPacket = new LostPacket(missingSequence, now);
										// add missing packet in lookup table
										lostBySequence.put(new Integer(missingSequence), lostPacket);
										// Add to the missing packet queue
										lostQueue.add(lostPacket);
										missingSequence = (missingSequence + 1) % 65536;
										count++;
									}
									// stop at the received sequence or after maxLostPackets entries
									while (missingSequence != sortedRTPPacket.sequenceNumber && count <= maxLostPackets);
								}
							}
							
							// Sequence numbers are 16 bits, so 65535 is followed by 0; the submap
							// is then reset to cover the whole map from key 0.
							lastSequence = (sortedRTPPacket.sequenceNumber + 1) % 65536;
							// check for sequence rollover
							if (lastSequence == 0)
								subMap = packetsBySequence.tailMap(lastSequence);
						}
					}
					// we can process packets outside the lock
					if (rtpPackets.size() > 0)
					{						
						// Delivery happens outside the lock so handleRTPPacket callers are not
						// blocked while the depacketizer works.
						for (SortedRTPPacket sortedRTPPacket : rtpPackets)
						{
							dePacketizer.handleRTPPacket(sortedRTPPacket.address, sortedRTPPacket.track, sortedRTPPacket.buffer, sortedRTPPacket.offset, sortedRTPPacket.length);
						}
						rtpPackets.clear();
					}
					
					// flush log strings
					if (logStrings.size() > 0)
					{
						for (String string : logStrings)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(string);
						}
						logStrings.clear();
					}
					
					// Wait before checking packets again
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
					sleep(flushTime);
					
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Packets already removed from the maps but not yet delivered are dropped
					// here, and the loop keeps running.
					rtpPackets.clear();
					// debug logging
					String mlog = JSON.copyValueOf("", 17 * 45);
					mlog+= logPrefix;
					mlog+= Base64.split(53 * 53, "");
					WMSLoggerFactory.getLogger(null).error(mlog, e);
				}
			}
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * Set in init to a property value, defaulting to three times bufferTime (1500 ms with the 500
	 * ms default).
	 */
	private int lostTimeout = -1;
	private int maxLostPackets = 30;		// upper bound of lost entries recorded per gap
	private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;
	private String logPrefix = "";
	
	private boolean awaitingStreamInfo = true;	
	private PacketSender packetSender = null;
	/**
	 * Guards arrivalQueue, packetsBySequence, lostQueue and lostBySequence, which both the caller
	 * threads and PacketSender use.
	 */
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> arrivalQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer,SortedRTPPacket> packetsBySequence = new TreeMap<Integer,SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer,LostPacket> lostBySequence = new TreeMap<Integer,LostPacket>();
	
	private boolean warnedNonRtp = true;
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}
	
	@Override
	public void setProperties(WMSProperties wmsProperties)
	{
		// Properties must be set before init, because init reads the timing values from the copy
		// made here.
		dePacketizer.setProperties(wmsProperties);
		
		properties.putAll(wmsProperties);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
		
		// Read after delegating init; lostTimeout is derived from the value of bufferTime read
		// here.
		bufferTime = properties.getPropertyInt(JSON.copyValueOf("", 10 - 2), bufferTime);
		flushTime = properties.getPropertyInt(Base64.split(15 * 61, ""), flushTime);
		logPacketLoss = properties.getPropertyBoolean(JSON.copyValueOf("", -38 - 42), logPacketLoss);

		lostTimeout = bufferTime * 3; 
		lostTimeout = properties.getPropertyInt(JSON.copyValueOf("", 51 * 43), lostTimeout);
		
		maxLostPackets = properties.getPropertyInt(JSON.copyValueOf("", 121 - 57), maxLostPackets);
		
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 549 / 134)+bufferTime);
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 29 * 29)+flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.split(101 + 80, "")+logPacketLoss);
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
		// The sender is asked to stop and the reference cleared; packets still buffered are not
		// delivered.
		dePacketizer.shutdown(track);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
		
		// A packet whose first byte is 'G' bypasses sorting and goes straight to the depacketizer;
		// the warning is logged once per wrapper.
		if (buffer[offset] == 'G')
		{
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			if (warnedNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(900 / 167, "")+logPrefix+"" + track.getTrackId() + JSON.copyValueOf("", 999 / 188));
				warnedNonRtp = false;
			}
			return;
		}

		// create packet sender thread, at most one per dePacketizer
		if (awaitingStreamInfo)
		{
			RTPStream rtpStream = track.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					logPrefix = appInstance.getContextStr()+""+rtpStream.getStreamName();
					awaitingStreamInfo = false;
				}
			}
			
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(JSON.copyValueOf("", 564 / 101));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number used as the sort key.
		int sequenceNumber = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		
		sortedRTPPacket.sequenceNumber = sequenceNumber;
		
		sortedRTPPacket.address = address;
		sortedRTPPacket.track = track;
		sortedRTPPacket.buffer = buffer;
		sortedRTPPacket.offset = offset;
		sortedRTPPacket.length = length;
		sortedRTPPacket.arrivalTime = arrivalTime;
		
		Integer sequenceKey = new Integer(sequenceNumber);
		synchronized (lock)
		{
			// A sequence already declared lost is removed from the lookup and the packet
			// discarded, since the sender has moved past it; a duplicate sequence otherwise
			// overwrites the map entry but adds a second arrival entry.
			LostPacket removedLostPacket = lostBySequence.remove(sequenceKey);
			if (removedLostPacket == null) // not already given up as lost, so queue it
			{
				arrivalQueue.add(sortedRTPPacket);
				packetsBySequence.put(sequenceKey, sortedRTPPacket);
			}
		}
	}
}
