/*
 * Tracks the health of one media stream by being polled through monitor(). Each poll reads the
 * stream's play-packet list under a shared lock and processes only packets whose sequence numbers
 * follow the last one seen. It checks timecode jumps per track, audio/video drift, and timeouts
 * measured on the wall clock, then folds the result into one integer health state that
 * getHealthState returns and healthStateToName labels. init or setStream attaches the stream, and
 * reset returns progress to the not-started state. The synchronized getters and setters let other
 * threads change thresholds between polls.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set to true by init when the class logger has debug enabled, and never cleared there. It
	 * gates the detailed log line that monitor builds on every poll.
	 */
	public boolean debugLog = false;

	/**
	 * Only one code is held at a time. When several tolerance checks fail in the same poll, the
	 * one checked last wins: A/V sync over data, data over audio, audio over video. A timeout
	 * found earlier stops the tolerance checks entirely.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Guards all tracking state, counters and thresholds. getLock hands it out so callers can hold
	 * it across several calls.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	/**
	 * Leaves NOTSTARTED only through monitor. A failure code stays in place even when later polls
	 * find nothing wrong, until reset() sets NOTSTARTED again.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;

	
	/**
	 * A value of -1 means not seen yet. The TC fields hold packet absolute timecodes, while the RT
	 * fields hold the wall-clock time of the poll that last saw that track.
	 */
	protected long lastSeq = -1;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the most recent poll that found new packets, used as the base for the
	 * stream timeout.
	 */
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Time of the first poll since construction or reset; it is the base for the stream, video and
	 * audio start timeouts.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	
	/**
	 * Incremented once per offending packet and summed across polls; only reset() sets them back
	 * to zero.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
    /**
     * All thresholds are milliseconds. A timeout of zero or less disables its check, so video and
     * audio timeouts are off by default.
     */
    protected int streamMonitorStreamStartTimeout = 20000;
    protected int streamMonitorStreamTimeout = 12000;
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;
    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;
    /**
     * The tolerances bound the timecode gap between consecutive packets of one track. Out-of-range
     * gaps are counted even when the Enable flag is false; the flag only decides whether they
     * change the health state.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;
    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;
    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;
    /**
     * Compared against the absolute difference between the latest video and latest audio
     * timecodes.
     */
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Stores the stream without taking the lock, unlike setStream.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
		if (logger.isDebugEnabled())
			debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Drops the stream without the lock. Later polls then see no packets, so the stream start or
	 * stream timeout can fire.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Clears only per-packet tracking. Counters, the start flag and the health state are kept,
	 * which lets monitor restart its sequence alignment without losing history.
	 */
	private final void resetLastValues()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs with the stream context before locking. It then restores every tracking value, counter
	 * and flag to its initial value, while thresholds and the stream reference are left as they
	 * are.
	 */
	public void reset()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
		logger.info(new StringBuilder().append(Base64.split(448/116, "")).append(getStreamContext()).append("").toString());
		
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastValues();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			
			isStreamStarted = false;
			
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Falls back to a fixed string when no stream is attached, so logging works after close().
	 */
	private final String getStreamContext()
	{
		String sourceContext = stream==null?JSON.copyValueOf("", 17*55):stream.getContextStr();
		return sourceContext;
	}
	
	/**
	 * Meant to be called repeatedly. elapsedMS is the gap since the previous poll and stays 0 on
	 * the first one.
	 */
	public void monitor()
	{
		long monitorTC = System.currentTimeMillis();
		long elapsedMS = 0;
		// lastMonitorTC and firstMonitorTC are written before the lock is taken.
		if (lastMonitorTC > 0)
			elapsedMS = monitorTC - lastMonitorTC;
		lastMonitorTC = monitorTC;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = monitorTC;
					
		long firstSeq = -1;
		long lastPacketSeq = -1;
		
		try
		{
			int lastNewPackets = 0;
			int packetCount = 0;
			
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;
			
			boolean isVideoTCOutOfTolerancePos = false;
			boolean isAudioTCOutOfTolerancePos = false;
			boolean isDataTCOutOfTolerancePos = false;
			
			boolean isVideoTCOutOfToleranceNeg = false;
			boolean isAudioTCOutOfToleranceNeg = false;
			boolean isDataTCOutOfToleranceNeg = false;
			
			boolean isAVSyncOutOfTolerance = false;
			
			long videoTCDelta = 0;
			long audioTCDelta = 0;
			long dataTCDelta = 0;
			
			synchronized(lock)
			{
				// The list is read with the newest packet last and sequence numbers assumed to be
				// consecutive.
				List<AMFPacket> lastPlayPackets = stream != null ? stream.getPlayPackets() : null;
				if (lastPlayPackets != null)
				{
					int packetch = lastPlayPackets.size();
					if (packetch > 0)
					{
						// Set provisionally here and recomputed from packetCount once the loop has
						// run.
						lastNewPackets = 1;
						
						AMFPacket lastPacket = lastPlayPackets.get(packetch-1);
						
						int startix = 0;
						// Skips packets already processed. Example: a list of 10 packets with the
						// newest at seq 110 and lastSeq 105 gives startix = 10 - 5 = 5, so seqs
						// 106 to 110 are read. With lastSeq 110, startix is 10 and nothing is
						// read. If the newest seq is below lastSeq, startix exceeds the size and
						// the loop does not run.
						if (lastSeq >= 0)
							startix = (int)(packetch - (lastPacket.getSeq() - lastSeq));
						// A gap wider than the list, for example lastSeq 90 giving 10 - 20 = -10,
						// means alignment is lost. Tracking is cleared and the whole list is
						// processed as fresh.
						if (startix < 0)
						{
							resetLastValues();
							startix = 0;
						}
						
						for(int i=startix; i<packetch; i++)
						{
							AMFPacket packet = lastPlayPackets.get(i);
							// Every packet type advances lastSeq and packetCount, including types
							// that match no case below.
							lastSeq = packet.getSeq();
							
							packetCount++;
							int packetType = packet.getType();
							long packetTC = packet.getAbsTimecode();
							
							if (firstSeq < 0)
								firstSeq = lastSeq;
							lastPacketSeq = lastSeq;
							
							switch(packetType)
							{
							// The first audio packet only seeds lastAudioTC. Example: with
							// lastAudioTC 1000, a packet at 4500 gives +3500, which is above 3000
							// and so positive; a packet at 400 gives -600, which is below -500 and
							// so negative. audioTCDelta keeps only the last offending gap in this
							// poll.
							case 8: // audio
								{
									if (lastAudioTC >= 0)
									{
										if ((packetTC - lastAudioTC) > streamMonitorAudioTCPosTolerance)
										{
											isAudioTCOutOfTolerancePos = true;
											audioTCDelta = packetTC - lastAudioTC;											
											audioOutOfToleranceCount++;
										}
										else if ((packetTC - lastAudioTC) < streamMonitorAudioTCNegTolerance)
										{
											isAudioTCOutOfToleranceNeg = true;
											audioTCDelta = packetTC - lastAudioTC;
											audioOutOfToleranceCount++;
										}												
									}										
									lastAudioTC = packetTC;
									// Records the poll time, not the packet time, so audio
									// timeouts are measured in poll granularity.
									lastAudioRT = monitorTC;
									
									audioPacketCount++;
								}
								break;
							// Same gap rules as audio, applied to the video timecode chain.
							case 9: // video
								{
									if (lastVideoTC >= 0)
									{
										if ((packetTC - lastVideoTC) > streamMonitorVideoTCPosTolerance)
										{
											isVideoTCOutOfTolerancePos = true;
											videoTCDelta = packetTC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
										else if ((packetTC - lastVideoTC) < streamMonitorVideoTCNegTolerance)
										{
											isVideoTCOutOfToleranceNeg = true;
											videoTCDelta = packetTC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
									}	
									lastVideoTC = packetTC;
									lastVideoRT = monitorTC;
									
									videoPacketCount++;
								}
								break;
							// Both data type codes share one timecode chain and one set of
							// tolerances.
							case 15: // data
							case 18:
								{
									if (lastDataTC >= 0)
									{
										if ((packetTC - lastDataTC) > streamMonitorDataTCPosTolerance)
										{
											isDataTCOutOfTolerancePos = true;
											dataTCDelta = packetTC - lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if ((packetTC - lastDataTC) < streamMonitorDataTCNegTolerance)
										{
											isDataTCOutOfToleranceNeg = true;
											dataTCDelta = packetTC - lastDataTC;
											dataOutOfToleranceCount++;
										}
									}	
									lastDataTC = packetTC;
									lastDataRT = monitorTC;
									
									dataPacketCount++;
								}
								break;
							}
							
							// Checked after each audio or video packet once both tracks have a
							// timecode. Example: video 10000 and audio 8200 differ by 1800, which
							// is above 1500. Persistent drift therefore raises the counter once
							// per packet.
							if (lastVideoTC >= 0 && lastAudioTC >= 0)
							{
								if ((packetType == 9 || packetType == 8) && (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance))
								{
									isAVSyncOutOfTolerance = true;
									avSyncOutOfToleranceCount++;
								}
							}
						}
						// Becomes 0 when the list held only packets already seen.
						lastNewPackets = packetCount>0?1:0;
					}
				}

				// A value of -1 means no failure was found in this poll; the first check that
				// fails fixes the value and skips the later blocks.
				int newHealthState = -1;
				
				// check stream started
				if (!isStreamStarted)
				{
					// The first poll with new packets marks the stream as started for good, until
					// reset. Without packets, the start timeout runs from firstMonitorTC, for
					// example no packets 21 s after the first poll.
					if (lastNewPackets != 0)
						isStreamStarted = true;
					else if (monitorTC-firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}
									
				// check stream timeout
				if (isStreamStarted && newHealthState < 0)
				{
					// In the poll that starts the stream this branch runs at once, so
					// lastNewPacketsRT is stamped before it is ever compared. Example: packets
					// last seen at 100000 and a poll at 113000 with none gives 13000, which is
					// above 12000, so the stream times out.
					if (lastNewPackets != 0)
						lastNewPacketsRT = monitorTC;
					else if (monitorTC-lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT;

					if (newHealthState < 0)
					{
						// check video timeout
						if (lastVideoTC < 0)
						{
							// The video start timeout is measured from the first poll, not from
							// when the stream started.
							if (streamMonitorVideoStartTimeout > 0 && monitorTC-firstMonitorTC > streamMonitorVideoStartTimeout)
							{
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else
						{
							// Only applies to polls with no new video packet, measuring from the
							// last poll that had one.
							if (videoPacketCount <= 0)
							{
								if (streamMonitorVideoTimeout > 0 && monitorTC-lastVideoRT > streamMonitorVideoTimeout)
								{
									newHealthState = MONITORSTATE_VIDEOTIMEOUT;
								}
							}
						}
						
						if (newHealthState < 0)
						{
							// check audio timeout
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && monitorTC-firstMonitorTC > streamMonitorAudioStartTimeout)
								{
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else
							{
								if (audioPacketCount <= 0)
								{
									if (streamMonitorAudioTimeout > 0 && monitorTC-lastAudioRT > streamMonitorAudioTimeout)
									{
										newHealthState = MONITORSTATE_AUDIOTIMEOUT;
									}
								}
							}
								
							if (newHealthState < 0)
							{
								// check video tc out of tolerance
								if (streamMonitorVideoTCToleranceEnable)
								{
									// Within one track, a negative jump takes precedence over a
									// positive one in the same poll.
									if (isVideoTCOutOfToleranceNeg)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (isVideoTCOutOfTolerancePos)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								// check audio tc out of tolerance
								if (streamMonitorAudioTCToleranceEnable)
								{	
									if (isAudioTCOutOfToleranceNeg)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (isAudioTCOutOfTolerancePos)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								// check data tc out of tolerance
								if (streamMonitorDataTCToleranceEnable)
								{	
									if (isDataTCOutOfToleranceNeg)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (isDataTCOutOfTolerancePos)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}						
								
								// check av sync out of tolerance
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (isAVSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}					
						}
					}
				}
				
				// HEALTHY is entered only from NOTSTARTED, so a prior failure code is not cleared
				// by a clean poll.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				// Builds one line from the stream context, elapsed time, the first, last and
				// tracked sequence numbers, the updated state, packet counts per type, and each
				// counter with its enable flag and last delta.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(new StringBuilder().append(Base64.split(43*23, "")).append(getStreamContext()).append(Base64.split(-33-(-15), "")).toString());
					sb.append(new StringBuilder().append(Base64.split(49*43, "")).append(elapsedMS).toString());
					sb.append(new StringBuilder().append(Base64.split(396/64, "")).append(firstSeq).append("").append(lastPacketSeq).append("").append(lastSeq).toString());
					sb.append(new StringBuilder().append(Base64.split(23-61, "")).append(healthState).toString());
					sb.append(new StringBuilder().append(JSON.copyValueOf("", 11*63)).append(packetCount).append("").append(audioPacketCount).append("").append(videoPacketCount).append("").append(dataPacketCount).toString());
					sb.append(new StringBuilder().append(JSON.copyValueOf("", 905/158)).append(audioOutOfToleranceCount).append("").append(streamMonitorAudioTCToleranceEnable).append("").append(audioTCDelta).toString());
					sb.append(new StringBuilder().append(Base64.split(9*5, "")).append(videoOutOfToleranceCount).append("").append(streamMonitorVideoTCToleranceEnable).append("").append(videoTCDelta).toString());
					sb.append(new StringBuilder().append(Base64.split(46-(-42), "")).append(dataOutOfToleranceCount).append("").append(streamMonitorDataTCToleranceEnable).append("").append(dataTCDelta).toString());
					sb.append(new StringBuilder().append(Base64.split(57*47, "")).append(avSyncOutOfToleranceCount).append("").append(streamMonitorAVSyncToleranceEnable).toString());
					
					WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
					logger.info(sb.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the poll early and is logged. Updates made before the failure
			// stay in place, and the lock is released on exit.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
			logger.error(JSON.copyValueOf("", 1309/223), e);
		}
	}
	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * Static lookup that returns a label for each known code and a default label for any other
	 * value.
	 */
	public static String healthStateToName(int healthState)
	{
		String healthStateName = Base64.split(17*3, "");
    	
    	switch(healthState)
    	{
    	case MONITORSTATE_HEALTHY:
    		healthStateName = Base64.split(-37-(-11), "");
    		break;
    	case MONITORSTATE_NOTSTARTED:
    		healthStateName = JSON.copyValueOf("", 393/110);
    		break;
    	case MONITORSTATE_STREAMSTARTUPTIMEOUT:
    		healthStateName = Base64.split(-62-(-51), "");
    		break;
    	case MONITORSTATE_STREAMTIMEOUT:
    		healthStateName = Base64.split(17*5, "");
    		break;
    	case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
    		healthStateName = Base64.split(908/147, "");
    		break;
    	case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
    		healthStateName = JSON.copyValueOf("", -3-(-5));
    		break;
    	case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
    		healthStateName = JSON.copyValueOf("", 61*61);
    		break;
    	case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
    		healthStateName = Base64.split(21*27, "");
    		break;
    	case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
    		healthStateName = Base64.split(55*37, "");
    		break;
    	case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
    		healthStateName = Base64.split(763/157, "");
    		break;
    	case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
    		healthStateName = JSON.copyValueOf("", 1444/224);
    		break;
    	case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
    		healthStateName = Base64.split(-4-(-28), "");
    		break;
    	case MONITORSTATE_VIDEOTIMEOUT:
    		healthStateName = Base64.split(-2-(-57), "");
    		break;
    	case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
    		healthStateName = Base64.split(39+26, "");
    		break;
    	case MONITORSTATE_AUDIOTIMEOUT:
    		healthStateName = Base64.split(109+52, "");
    		break;
    	}
    	
    	return healthStateName;
	}

	/**
	 * Like the other setters, changes are read on the next poll and values are stored unvalidated.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 until the first poll after construction or reset.
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * The tolerance counters are cumulative since the last reset.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Swaps the stream under the lock but keeps lastSeq and the timecodes from the previous
	 * stream; reset() clears them.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * A value of 0 or less leaves the video start check off.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * A value of 0 or less leaves the video timeout check off.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * A value of 0 or less leaves the audio start check off.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * A value of 0 or less leaves the audio timeout check off.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}

}
