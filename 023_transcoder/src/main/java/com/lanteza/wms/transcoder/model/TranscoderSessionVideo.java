/*
 * Carries the video pipeline state of one transcoder session: incoming packets queue for the
 * decoder, decoded frames queue for the scaler, and counters track which decoder buffers and
 * encoder buffer sets are still in use. Every method except the constructor, getLock and the empty
 * notify methods synchronizes on one lock, so a caller can hold getLock() to make several calls
 * atomic. The counters stay correct only if a buffer is claimed with the matching NextFrame call,
 * counted out with the matching SentFrames increment, and counted back with
 * incDecoderCurrentFrame, markEncoderAllFramesDone or markEncoderFrameDone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// The video side of a transcoder session, shared by the decoder, scaler and encoders under one lock.
// Decoder buffers: decoderSentFrames are handed out, decoderCurrentFrame are free again; at most
// decoderTotalFrames may be in use. Encoder buffer sets work the same way with the encoder counters;
// a set is free once every encoder that got it marked it done.
public class TranscoderSessionVideo
{
	/**
	 * Bookkeeping for one encoder buffer set in flight: the frame number it went out as and how
	 * many encoders have yet to mark it done.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}

	private Object lock = new Object();
	private TranscoderSession session = null;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private CodecConfigInfoVideoBase decoderConfigInfo = null;

	/**
	 * Packets waiting for the decoder, oldest first; only the one-argument addPacket caps its
	 * length at session.getMaxPacketsWaiting().
	 */
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Set while packets are being dropped, so the queue-full and accepts-again messages are each
	 * logged once per overflow spell rather than once per packet.
	 */
	private boolean packetOverflowed = false;
	private boolean packetInProcess = false;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	private int decoderFilter = 0;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * With 0 here the in-use check in getDecoderNextFrame always fails, so no buffer is ever free
	 * and isDecoderWorkWaiting stays false.
	 */
	private long decoderTotalFrames = 1;

	/**
	 * Decoded frames waiting for the scaler, oldest first; no length limit is applied in this
	 * class.
	 */
	private List<TranscoderDecodedFrame> scalerQueue = new LinkedList<TranscoderDecodedFrame>();
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;
	/**
	 * Keyed by frame number; an entry lives from addEncoderFrameCounter until its pending count
	 * reaches zero.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrameHolders = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * Distinct output frame sizes, matched by object identity in getEncoderFrameSize.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionVideoEncode addEncodeSession(String encodeName)
	{
		// Created outside the lock; a second add with the same name replaces the earlier entry in
		// the map.
		TranscoderSessionVideoEncode encodeSession = new TranscoderSessionVideoEncode(encodeName);
		synchronized(lock)
		{
			encodeSessions.put(encodeName, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionVideoEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeName);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		// A copy, so callers can iterate without the lock while other threads add encoders.
		List<TranscoderSessionVideoEncode> list = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			list.addAll(encodeSessions.values());
		}
		return list;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			int packetQueueOldSize = packetQueue.size();
			// Example with a limit of 10: a packet arriving while 10 wait is dropped with one
			// warning; later ones are dropped silently until the decoder pops one, and the next
			// accepted packet logs the recovery.
			if (packetQueueOldSize < session.getMaxPacketsWaiting())
			{
				if (packetOverflowed)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info("TranscoderSessionVideo.addPacket[" + session.getContextStr() + "]: packet queue accepts packets again: " + packetQueueOldSize);
				packetOverflowed = false;
				packetQueue.add(packetHolder);
			}
			else
			{
				if (!packetOverflowed)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn("TranscoderSessionVideo.addPacket[" + session.getContextStr() + "]: packet queue full, dropping packets: " + packetQueueOldSize + "/" + session.getMaxPacketsWaiting());
				packetOverflowed = true;
			}
		}
	}

	// puts a packet at the given place in the queue (0: decoded next)
	public void addPacket(TranscoderAMFPacketHolder packetHolder, int index)
	{
		synchronized(lock)
		{
			// An index past the end becomes an append; this path skips the queue limit and the
			// overflow flag, and a negative index makes LinkedList.add throw
			// IndexOutOfBoundsException.
			packetQueue.add(Math.min(index, packetQueue.size()), packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				return packetQueue.remove(0);
			return null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				return packetQueue.get(0);
			return null;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	// the decoder buffer to decode into next, or -1 while all are in use
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: 3 buffers, 5 sent and 2 returned leave 5 - 2 = 3 in use, so -1; after one
			// more return the result is 5, the running frame number, not an index wrapped into the
			// buffer count.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	// a queued packet, or frames still to fetch of the packet in the decoder, and a free decoder buffer
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			return (packetQueue.size() > 0 || packetInProcess) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Must pair with an earlier incDecoderSentFrames; an extra call drives the in-use
			// count below zero, and every free-buffer check then passes.
			decoderCurrentFrame++;
			return decoderCurrentFrame;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
			return decoderSentFrames;
		}
	}

	// a decoded frame that no encoder needs frees its decoder buffer at once
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Same step as incDecoderCurrentFrame, without returning the new count.
			decoderCurrentFrame++;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerQueue.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			if (scalerQueue.size() > 0)
				return scalerQueue.remove(0);
			return null;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Needs both a queued decoded frame and a free encoder buffer set; while every set is
			// in use, frames stay queued.
			return scalerQueue.size() > 0 && encoderSentFrames - encoderCurrentFrame < encoderTotalFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized(lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}

	// the encoder buffer set to scale into next, or -1 while all are in use
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: 2 sets, 7 sent and 5 freed means both are in use, so -1.
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
			return encoderSentFrames;
		}
	}

	public void addEncoderFrameCounter(long frameNumber, int pending)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frameNumber = frameNumber;
			holder.pendingCount = pending;
			// A second counter for the same frame number replaces the first, and the first one's
			// pending count is lost.
			encoderFrameHolders.put(new Long(frameNumber), holder);
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		Long key = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrameHolders.get(key);
			// Unknown or already freed frame numbers are ignored, so a late duplicate call cannot
			// free a set twice.
			if (holder != null)
			{
				// Example with 3 encoders on frame 12: the count goes 3, 2, 1, 0, and only the
				// third call advances encoderCurrentFrame and drops the entry.
				holder.pendingCount--;
				// Testing <= 0 means a counter added with 0 pending still frees its set on the
				// first done call.
				if (holder.pendingCount <= 0)
				{
					encoderCurrentFrame++;
					encoderFrameHolders.remove(key);
				}
			}
		}
	}

	// encoders with the same frame size object share one scaled buffer
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Calls the synchronized getter while already holding the lock; Java monitors are
			// re-entrant, so this does not block.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Compares with ==, so two different objects describing the same size get separate
				// holders.
				if (holder.getVideoFrameSize() == frameSize)
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy taken under the lock; adding sizes later does not change a list
			// already handed out.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(CodecConfigInfoVideoBase decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	// no frame listener type exists in this program: there is nobody to tell
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
