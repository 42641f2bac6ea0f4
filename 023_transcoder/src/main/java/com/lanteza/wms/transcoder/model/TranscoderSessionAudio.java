/*
 * Holds per-session audio transcoding state behind one lock: a bounded queue of incoming packets,
 * the decoder's frame counters, per-frame encoder completion counts and the named encode sessions.
 * Producers call addPacket, and the decoder side drains the queue with popPacket or peekPacket.
 * incDecoderSentFrames counts frames handed out, while decoderCurrentFrame advances as frames
 * finish, either directly or once every encoder pending on a frame has reported through
 * markEncoderFrameDone. The gap between the two counters, capped by decoderTotalFrames, limits how
 * many frames may be in flight.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio 
{
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;
	
	/**
	 * Tracks how many encoders still have to report a given decoded frame; created by
	 * addEncoderFrameCounter and removed once pendingCount drops to zero or below.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}
	
	
	/**
	 * Single monitor guarding every mutable field below, including the queue and both maps;
	 * callers can hold it through getLock to make several calls atomic.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	
	private MediaCodecInfoAudio codecInfo = null;
	
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Maximum number of frames that may be sent but not yet completed; the default of one lets
	 * only a single frame be in flight.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private int decoderFilter = 0;
	private TranscoderSession session = null;
	private Map<Long,EncoderFrameHolder> encoderFrameHolders = new HashMap<Long, EncoderFrameHolder>();
	private boolean packetOverflowed = false;
	
	private Map<String,TranscoderSessionAudioEncode> encodeSessions = new HashMap<String,TranscoderSessionAudioEncode>();
	
	public TranscoderSessionAudio(TranscoderSession session)
	{
		this.session = session;
	}
	
	/**
	 * A second call with the same name replaces the earlier entry in the map.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionAudioEncode encodeSession = new TranscoderSessionAudioEncode(encodeName);
		synchronized(lock)
		{
			encodeSessions.put(encodeName, encodeSession);
		}
		return encodeSession;
	}
	
	public TranscoderSessionAudioEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeName);		
		}
	}
	
	/**
	 * Returns a new list copied under the lock, so callers can iterate it while other threads add
	 * sessions.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> list = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			list.addAll(encodeSessions.values());
		}
		return list;	
	}
	
	public Object getLock()
	{
		return lock;
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			if (packetQueue.size() > 0) {
				return packetQueue.remove(0);
			}
			return null;
		}
	}

	/**
	 * Appends only while the queue holds fewer than the session's maximum; otherwise the packet is
	 * dropped. The overflow flag makes the warning fire once when dropping starts and the info
	 * message once when space returns, rather than once per packet.
	 */
	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized (lock) {
			int packetQueueOldSize = packetQueue.size();
			
			if(packetQueueOldSize < session.getMaxPacketsWaiting())
			{
				if (packetOverflowed)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(Base64.split(-66-59,"")+session.getContextStr()+Base64.split(29*3,"")+packetQueueOldSize);
				
				packetOverflowed = false;
				
				packetQueue.add(packetHolder);
			}
			else
			{
				if (!packetOverflowed)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(JSON.copyValueOf("",233/34)+session.getContextStr()+Base64.split(111-110,"")+packetQueueOldSize+Base64.split(746/194,"")+session.getMaxPacketsWaiting());	
				
				packetOverflowed = true;
			}
		}
	}

	public TranscoderAMFPacketHolder peekPacket() {
		TranscoderAMFPacketHolder packet = null;
		synchronized (lock) {
			if (packetQueue.size() > 0) {
				packet =  packetQueue.get(0);
			}
		}
		return packet;
	}
	
	public int getPacketCount()
	{
		synchronized (lock) 
		{
			return packetQueue.size();
		}
	}
	
	public long getDecoderTotalFrames()
	{
		synchronized (lock) 
		{
			return decoderTotalFrames;
		}
	}
	
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// Example: with total 1, sent 3 and current 2 the difference 1 reaches the cap, so -1
			// means no frame may be sent yet. This method does not advance the counter;
			// incDecoderSentFrames does.
			if (decoderSentFrames-decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			else
				return decoderSentFrames;
		}
	}
	
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Work is waiting only when a packet is queued and the in-flight window has room,
			// which is the same test getDecoderNextFrame uses.
			if (packetQueue.size() > 0 && decoderSentFrames-decoderCurrentFrame < decoderTotalFrames)
				return true;
			else
				return false;
		}
	}
	
	public long getDecoderCurrentFrame()
	{
		synchronized (lock) 
		{
			return decoderCurrentFrame;
		}
	}
	
	public void setDecoderCurrentFrame(long value)
	{
		synchronized (lock) 
		{
			decoderCurrentFrame = value;
		}
	}
	
	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			decoderCurrentFrame+=1;
			return decoderCurrentFrame;
		}
	}
	
	/**
	 * Advances the completed count by one without consulting encoderFrameHolders.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderCurrentFrame+=1;
		}
	}
	
	/**
	 * Counts down one encoder's report for a frame. When the count reaches zero the frame is
	 * complete, decoderCurrentFrame moves on and the holder is dropped. An unknown frame number,
	 * including a repeat report after removal, changes nothing.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long iframeNumber=new Long(frameNumber);
		
		synchronized (lock) 
		{
			EncoderFrameHolder encoderFrameHolder = encoderFrameHolders.get(iframeNumber);
			if (encoderFrameHolder != null)
			{
				encoderFrameHolder.pendingCount--;
				
				if (encoderFrameHolder.pendingCount <=0)
				{
					decoderCurrentFrame+=1;
					encoderFrameHolders.remove(iframeNumber);
				}
			}
		}
	}
	
	public int getDecoderCodec()
	{
		synchronized (lock) 
		{
			return decoderCodec;
		}
	}
	
	public void setDecoderCodec(int codec)
	{
		synchronized (lock) 
		{
			decoderCodec = codec;
		}
	}
	
	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock) 
		{
			return codecInfo;
		}
	}
	
	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock) 
		{
			this.codecInfo = codecInfo;
		}
	}
	
	public void setDecoderTotalFrames(long value)
	{
		synchronized (lock) 
		{
			decoderTotalFrames = value;
		}
	}
	
	public void setEncoderCount(int value)
	{
		synchronized (lock) 
		{
			encoderCount = value;
		}
	}
	
	public int getEncoderCount()
	{
		synchronized (lock) 
		{
			return encoderCount;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate) 
	{
		synchronized (lock) 
		{
			decoderChannels = channels;
			decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderChannels()
	{
		synchronized (lock) 
		{
			return decoderChannels;
		}
	}
	
	public int getDecoderSampleRate()
	{
		synchronized (lock) 
		{
			return decoderSampleRate;
		}
	}
	
	public long incDecoderSentFrames() 
	{
		synchronized (lock) 
		{
			decoderSentFrames+=1;
			return decoderSentFrames;
		}
	}
	
	/**
	 * Sets how many encoders must report the frame before it counts as done; registering the same
	 * frame again replaces the previous count.
	 */
	public void addEncoderFrameCounter(long frameNumber,int pending) 
	{
		synchronized (lock) 
		{
			EncoderFrameHolder fh = new EncoderFrameHolder();
			fh.frameNumber = frameNumber;
			fh.pendingCount = pending;
			encoderFrameHolders.put(new Long(frameNumber), fh);
		}
	}
	
	public int getPassThroughCount()
	{
		synchronized (lock) 
		{
			return passThroughCount;
		}
	}
	
	public void setPassThroughCount(int value)
	{
		synchronized (lock) 
		{
			passThroughCount = value;
		}
	}
	
	public int getDecoderFilter() 
	{
		synchronized (lock) 
		{
			return decoderFilter;
		}
	}
	
	public void setDecoderFilter(int value) 
	{
		synchronized (lock) 
		{
			decoderFilter = value;
		}
	}
}
