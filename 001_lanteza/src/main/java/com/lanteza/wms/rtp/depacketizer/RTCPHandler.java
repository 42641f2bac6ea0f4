/*
 * Parses compound RTCP packets for one track and takes the audio/video sync reference from sender
 * reports. It also hands SDES items to registered listeners and can answer each packet with a
 * receiver report. handleRTCPPacket walks the buffer by each sub-packet's length field, passes SR
 * timestamps to setTimeSyncValues, and passes SDES name/value maps to notifyEventSDES.
 * Depacketizers call isTimeSyncReady and then convertTimeSyncTimecode, which maps track timecodes
 * to milliseconds from syncTimeBase. The three sync fields are read and written only inside
 * methods synchronized on this handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	
	class RTCPTests
	{
		long ntpTime = 0;
		long rtpTime = 0;
		
		public RTCPTests(long ntpTime, long rtpTime)
		{
			this.ntpTime = ntpTime;
			this.rtpTime = rtpTime;
		}
	}
	
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * A syncTimeBase of -1 means there is no sync reference yet. A syncOffset of -1 means it is
	 * recomputed from syncTimecode on the next convertTimeSyncTimecode call.
	 */
	private long syncTimeBase = -1;
	private long syncTimecode = -1;
	private long syncOffset = -1;
	
	private List<IRTCPEventNotify> listeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * Holds the wall-clock time of the first isTimeSyncReady call that found no sync reference. It
	 * starts the wait that can end in falling back to RTP timecodes.
	 */
	private long rtcpWaitStart = -1;
	/**
	 * Holds the lowest RTP timecode seen by isTimeSyncReady; it is the base used when syncing on
	 * RTP timecodes.
	 */
	private long firstTimecode = -1;
	private long lastSRTimecode = -1;
	private long lastRRTimecode = -1;

	/**
	 * Null until the first RTCP packet, so it also marks when the one-time configuration read in
	 * handleRTCPPacket has happened.
	 */
	private RTPTrack track = null;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean firstRTCPLog = true;
	private boolean sendRTCPRR = false;
	private boolean skipReceiverReport = false;
	private IRTPDePacketizer depacketizer = null;
	private boolean warnOnZeroTimescale = true;
	/**
	 * Random per handler and used as the sender SSRC of outgoing receiver reports; four bytes of
	 * it are written into each report.
	 */
	private long ssrc = 0;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
    /**
     * Builds a 32-byte receiver report. With no report block it sends only the 8-byte header:
     * count 0, length 1, so (1+1)*4 = 8 bytes. When the receiver report handler fills a block, it
     * sends count 1, length 7, so (7+1)*4 = 32 bytes. The sender SSRC read from the incoming
     * packet is used only for the first log line.
     */
    final private void sendReceiverReport(SocketAddress socketAddress, RTPTrack rtpTrack, final byte packBuf[], int offset, int plen, long ntpTimeLSW)
	{
		try
		{
			long senderSSRC = 0;
			if (plen >= 8)
				senderSSRC = BufferUtils.byteArrayToLong(packBuf, offset + 4, 4);

			RTPPort rtcpPort = rtpTrack.getRTCPPort();
			byte recvRptHdr[] = new byte[32];
		    recvRptHdr[0] = (byte)0x80;
		    recvRptHdr[1] = (byte)201; // receiver report
		    recvRptHdr[2] = 0;
		    recvRptHdr[3] = 1;
			BufferUtils.longToByteArray(ssrc, recvRptHdr, 4, 4);
			
		    int sendBufOffset=8;
		    boolean isReporting = false;
		    // With skipReceiverReport set, or no report handler, the header-only report is still
		    // sent.
		    if (!skipReceiverReport && depacketizer != null)
		    {
			    RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
			    if (receiverReportHandler != null)
					isReporting = receiverReportHandler.fillInRTCP(recvRptHdr, sendBufOffset, ntpTimeLSW);
		    }
				
		    if (isReporting)
		    {
		    	recvRptHdr[0] = (byte)0x81;
		    	recvRptHdr[1] = (byte)201; // receiver report
		    	recvRptHdr[2] = 0;
		    	recvRptHdr[3] = 7;
		    	sendBufOffset += 24; // one report block
		    }				
		    
			// Logs only once per handler; the flag is cleared even when there is no RTCP port to
			// send on.
			if (firstRTCPLog)
			{ 
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.split(-7 - 36, "") + senderSSRC + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + socketAddress + "");
				firstRTCPLog = false;
			}
		    
		    if (rtcpPort != null)
		    	rtcpPort.sendResponse(recvRptHdr, 0, sendBufOffset, socketAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.copyValueOf("", 2 + 89), e);
		}
    }
	
	/**
	 * Runs under this handler's monitor. Any exception abandons the rest of the packet, but the
	 * receiver report at the end is still sent. The NTP low word passed to it stays -1 when the
	 * packet held no sender report.
	 */
	public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, final byte packBuf[], int offset, int pktlen)
	{
		long ntpTimeLSW=-1;
		
		// The first packet fixes the receiver-report settings. Sending defaults to on for unicast
		// and off for multicast, and the two properties can override either default. This replaces
		// any earlier setSendRTCPRR value.
		if (track == null)
		{
			track = rtpTrack;
			sendRTCPRR = true;
			RTPPort rtpPort = rtpTrack.getRTPPort();
			if(rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.split(608 / 174, ""), sendRTCPRR);
				skipReceiverReport = props.getPropertyBoolean(JSON.copyValueOf("", 33 * 57), skipReceiverReport);
			}
		}
		
		try
		{
			rtpTrack.getRTPStream().touch();

			int rtcpOff = 0;
			int rtcpLen = 0;
			int pktver = 0;
			int pt = 0;
			// Loops while a 4-byte sub-packet header remains. Each step advances by at least 4
			// bytes, so the loop always ends, and a length running past the buffer ends it on the
			// next check.
			while (pktlen - rtcpOff >= 4)
			{
				pktver = (packBuf[offset + rtcpOff + 0] & 0x1f);
				pt = (packBuf[offset + rtcpOff + 1] & 0xff);

				// Worked example: a length field of 6 gives (6+1) << 2 = 28 bytes, header
				// included.
				rtcpLen = (packBuf[offset + rtcpOff + 2] & 0xff);
				rtcpLen <<= 8;
				rtcpLen += (packBuf[offset + rtcpOff + 3] & 0xff);
				// rtcp len not including header.
				rtcpLen = rtcpLen + 1;
				// In 32 bit words.
				rtcpLen = rtcpLen << 2;
				// In bytes.

				synchronized (rtpTrack.getRTPStream())
				{
					// A sender report needs 20 bytes: the NTP timestamp at +8..+15 and the RTP
					// timestamp at +16..+19.
					if (pt == RTCPPACKETTYPE_SR && pktlen - rtcpOff >= 20) // 200
					{
						// The leading zero byte makes BigInteger read the 64-bit NTP value as
						// unsigned. Dividing by 2^32 gives seconds, and multiplying by 1000 gives
						// ms; for example, 0x0000000180000000 becomes 1.5 s, which is 1500 ms.
						byte ntpTimeStamp[] = new byte[9];
						// 64 bit ntp hires
						ntpTimeStamp[0] = 0;
						System.arraycopy(packBuf, offset + rtcpOff + 8, ntpTimeStamp, 1, 8);
						
						// The low 32 bits of the NTP timestamp, which are passed to the receiver
						// report filler.
						ntpTimeLSW = BufferUtils.byteArrayToLong(packBuf, offset + rtcpOff + 8
								+ 4, 4);
						BigInteger biggie = new BigInteger(ntpTimeStamp);
						// Convert the 64 bit NTP timestamp into milliseconds
						long srTimeBase = Math.round(new BigDecimal(biggie).divide(
								new BigDecimal(4.294967296E9)).doubleValue() * 1000);
						long tick = BufferUtils.byteArrayToLong(packBuf, offset + rtcpOff + 16, 4);
						rolloverTimestamp.set(tick);

						// sync on sender reports
						if(rtpTrack.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(rtpTrack, srTimeBase, rolloverTimestamp.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.split(1086 / 212, "") + rtpTrack.getTrackId() + Base64.split(59 * 51, "") + srTimeBase + Base64.split(63 * 11, "") + rolloverTimestamp.get());
					}
					else if (pt == RTCPPACKETTYPE_SDES) // 202
					{
						// The low 5 bits of the first byte give the number of SDES chunks.
						int sdesSrcChunks = (packBuf[offset + rtcpOff + 0] & 0x1f);
						// Number of source chunks
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.copyValueOf("", 69 + 9) + sdesSrcChunks);
						// rln is an offset from the start of this sub-packet, beginning past its
						// 4-byte header. The bounds checks compare against the whole buffer
						// length, not the sub-packet length.
						int rln = 4;
						for (int schi = 0; schi < sdesSrcChunks; schi++)
						{
							if (rtcpOff + rln + 4 > pktlen)
								break;
							long SSRC = BufferUtils.byteArrayToLong(packBuf, offset
									+ rtcpOff + rln, 4);
							rln += 4;

							// Both maps are per chunk, so repeated item types are counted and
							// named only within one chunk.
							Map<Integer, Integer> sdesItemCountMap = new HashMap<Integer, Integer>();
							Map<String, String> sdesItems = new HashMap<String, String>();
							
							while(true)
							{
								if (rtcpOff + rln >= pktlen)
									break;
								int sdtype = BufferUtils.byteArrayToInt(packBuf, offset + rtcpOff + rln, 1);
								rln += 1;
								
								// After the end item the offset is padded to a 4-byte boundary;
								// for example, rln 13 becomes 16.
								if(sdtype == 0) // if RTCPSDESTYPE_END
								{
									if(rln % 4 != 0)
										rln += (4-(rln%4));
									break;
								}
								else
								{
									String name = getSDESItemName(sdtype, sdesItemCountMap);
									String value = "";
									// A truncated item ends the chunk, but the items read before
									// it are still passed to listeners below.
									if (rtcpOff + rln >= pktlen)
										break;
									int slen = BufferUtils.byteArrayToInt(packBuf, offset + rtcpOff + rln, 1);
									rln += 1;
									if (rtcpOff + rln + slen > pktlen)
										break;
									if(slen > 0)
									{
										value = BufferUtils.byteArrayToString(packBuf, offset + rtcpOff + rln, slen);
										rln += slen;
									}
									
									WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.copyValueOf("", 241 / 43) + name + "" + value);
									sdesItems.put(name, value);
								}
								
								if(rtcpOff+rln >= pktlen)
									break;
							}
							
							// Listeners are notified for every chunk, even one with no items.
							notifyEventSDES(rtpTrack, SSRC, sdesItems);
						} // done with DCHUNK
								
					}
				}
	
				rtcpOff += rtcpLen;
	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.copyValueOf("", 550 / 183), e);
		}
		
		// A report goes out for each incoming RTCP packet when sending is enabled and a source
		// address is known.
		if (isSendRTCPRR())
		{
			if (socketAddress != null)
				sendReceiverReport(socketAddress, rtpTrack, packBuf, offset, pktlen, ntpTimeLSW);
		}

	}
	
	// item name by SDES type; repeated types get a count suffix
	final private String getSDESItemName(int sdtype, Map<Integer, Integer> sdesItemCountMap)
	{
		String name = Base64.split(-18, "");

		switch (sdtype)
		{
		case 1:
			name = JSON.copyValueOf("", 487 / 89);
			break;
		case 2:
			name = Base64.split(133, "");
			break;
		case 3:
			name = JSON.copyValueOf("", 752 / 208);
			break;
		case 4:
			name = Base64.split(-53 - 60, "");
			break;
		case 5:
			name = JSON.copyValueOf("", 47 * 7);
			break;
		case 6:
			name = JSON.copyValueOf("", 35 + 3);
			break;
		case 7:
			name = Base64.split(124 + 102, "");
			break;
		case 8:
			name = Base64.split(121, "");
			break;
		default:
			name = JSON.copyValueOf("", 33 * 31) + sdtype;
			break;
		}

		// The first item of a type keeps the plain name and stores count 0. The second gets suffix
		// 1 and stores 1, and the third gets suffix 2.
		Integer sdtypeObj = new Integer(sdtype);
		Integer nsdtypeCount = sdesItemCountMap.get(sdtypeObj);
		if (nsdtypeCount != null)
		{
			name += "" + (nsdtypeCount.intValue() + 1) + "";
			sdesItemCountMap.put(sdtypeObj, new Integer(nsdtypeCount.intValue() + 1));
		}
		else
		{
			sdesItemCountMap.put(sdtypeObj, new Integer(0));
		}

		return name;
	}
	

	/*
	 * Called if using NOW for time sync
	 */
	public synchronized void setTimeSyncValuesNow(long ntpTime)
	{
		// Anchors the given RTP timecode to the current wall-clock time in ms, so converted
		// timecodes start near System.currentTimeMillis().
		syncTimeBase = System.currentTimeMillis();
		syncTimecode = ntpTime;
		syncOffset=-1;
	}
	
	/*
	 * Called if RTP timecode is used for timecode base
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long ntpTime)
	{
		// The argument is ignored. With everything zero, conversion just turns the track timecode
		// into ms; for example, 180000 at timescale 90000 gives 2000.
		syncTimeBase = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}
	
	/*
	 * Sets the sync values from a sender report, on the first one or
	 * on each one if resync on sender reports is enabled
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ntpTime, long rtpTime)
	{
		if(syncTimeBase == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Keeps the low 33 bits of the NTP time in ms. Later sender reports replace the
			// reference only when resync on sender reports is enabled.
			syncTimeBase = (ntpTime & 0x1ffffffffL);
			syncTimecode = rtpTime;
			syncOffset = -1;
		}
	}	

	/**
	 * Records the lowest timecode seen so far. Non-SR sync methods are always ready and set their
	 * reference once. With SR sync, it waits for a sender report; if maxRTCPWaitTime is positive
	 * and passes, it switches the stream to method 3 for good. The wait starts on the first
	 * not-ready call, so that call itself never times out.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long rtpTimecode)
	{
		if(firstTimecode == -1 || rtpTimecode < firstTimecode)
			firstTimecode = rtpTimecode; 
		
		if(rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int syncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if(syncTimeBase == -1)
			{
				if(syncMethod == 2) // sync on now
				{
					setTimeSyncValuesNow(rtpTimecode);
				}
				else if(syncMethod == 3) // sync on RTP timecode
				{
					setTimeSyncValuesRTPTimecode(firstTimecode);
				}
			}
			return true;
		}
		
		boolean ready = syncTimeBase != -1;
		if(!ready)
		{
			if(rtcpWaitStart == -1)
			{
				rtcpWaitStart = System.currentTimeMillis();
			}
			else
			{
				int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if(maxRTCPWaitTime>0)
				{
					// switch to RTP timestamp
					if(System.currentTimeMillis()-rtcpWaitStart > maxRTCPWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.split(87, ""));
						rtpTrack.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(firstTimecode);
						ready = true;
					}
				}
			}
		}
		return ready;
	}

	/**
	 * Computes syncTimeBase + tc*1000/timescale - round(syncTimecode*1000/timescale), using
	 * integer division for the middle term. For example, base 5000, syncTimecode 16000, timescale
	 * 8000 and tc 24000 give 5000 + 3000 - 2000 = 6000. syncOffset is cached, so the timescale of
	 * the first call after a reset is the one applied to it. Results mean something only after
	 * isTimeSyncReady has returned true.
	 */
	public synchronized long convertTimeSyncTimecode(long trackTimecode, long timescale)
	{
		if(timescale <= 0)
		{
			if(warnOnZeroTimescale)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.copyValueOf("", 31 * 45) + timescale);
				warnOnZeroTimescale = false;
			}
			// A zero or negative timescale is treated as 1000, and the warning is logged only once
			// per handler.
			timescale = 1000;
		}		
		if(syncOffset == -1)
			syncOffset = Math.round(syncTimecode * 1000.0 / timescale); 
		return syncTimeBase + (trackTimecode * 1000) / timescale - syncOffset;
	}

	
	public void addEventListener(IRTCPEventNotify eventNotify)
	{
		synchronized(listeners)
		{
			listeners.add(eventNotify);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventNotify)
	{
		synchronized(listeners)
		{
			listeners.remove(eventNotify);
		}
	}

	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, final Map<String, String> items)
	{
		ArrayList<IRTCPEventNotify> list = null;
		
		synchronized(listeners)
		{
			// Copies the list under the lock and calls listeners outside it, so a listener may add
			// or remove listeners during the callback.
			list = new ArrayList<IRTCPEventNotify>(listeners);
		}
		
		for(IRTCPEventNotify eventNotify : list)
		{
			eventNotify.onSDES(rtpTrack, ssrc, items);
		}
	}

	 public boolean isSendRTCPRR()
	 {
		return sendRTCPRR;
	 }

	 public void setSendRTCPRR(boolean sendRTCPRR)
	 {
		this.sendRTCPRR = sendRTCPRR;
	 }
	
}
