/*
 * Takes decoded frames from the session's video queue and, for each free encoder frame slot, has
 * native code scale the frame into the encoders' buffers before handing it to the non-pass-through
 * encoder workers. Frames arrive through addDecodedFrame and slots are released through
 * markEncoderFrameDone; both update sessionVideo under its lock and call runIfNeeded. Each pass of
 * run applies pending source overlays and per-destination rectangle, padding and overlay changes.
 * It then transfers the frame on one thread or across one ParallelRunner per encoder, and serves
 * pending frame grabs. init must run first, since it binds the lock, the workers and the runners.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	private int encoderCount = 0;
	/**
	 * Checked in init and in run; the parallel path needs both this flag and runners built by
	 * init, so setting it to false later switches run to the single-call transfer.
	 */
	private boolean multiThreadScaler = true;
	private ThreadPool handlerThreadPool = null;
	/**
	 * Guards pendingRunners separately from lock, so runners can report completion while run waits
	 * without holding the session video lock.
	 */
	private Object countLock = new Object();
	/**
	 * Tasks of the current frame not yet finished; set to the runner count before dispatch and
	 * decremented once by each runner.
	 */
	private int pendingRunners = 0;

	/**
	 * One task per encoder index. run fills frame and encoderFrame before each dispatch, and the
	 * same instances are reused for every frame, which relies on run waiting for all of them
	 * before it starts the next frame.
	 */
	class ParallelRunner implements Runnable
	{
		int index = -1;
		TranscoderDecodedFrame frame = null;
		long encoderFrame = 0;
		public ParallelRunner(int index)
		{
			this.index = index;
		}
		
		public void run()
		{
			try
			{
				// Slot numbers wrap with the modulo: with 8 encoder slots, encoder frame 13 maps
				// to slot 5. index selects the encoder this task fills.
				nativeSession.videoDecoderTransferFrameSingle(nativeObj, (frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames()), (encoderFrame % sessionVideo.getEncoderTotalFrames()), this.index);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(JSON.copyValueOf("", 185 / 33) + getContextStr() + JSON.copyValueOf("", -61 - -20), e);
			}
			
			// Decremented even when the native call throws, so the waiting run loop is still
			// released.
			synchronized(countLock)
			{
				pendingRunners--;
				countLock.notify();
			}
		}
	}
	
	private ParallelRunner parallelRunners[] = null;
	
	public TranscoderWorkerVideoScaler()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers(); 
		// Counts only true video encodes; a value of 0 or 1 leaves parallelRunners null and forces
		// the single-threaded transfer.
		this.encoderCount = liveStreamTranscoder.getTranscodingStream().getCountOfTrueVideoEncodes();

		if(this.multiThreadScaler && this.encoderCount > 1)
		{
			handlerThreadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();

			parallelRunners = new ParallelRunner[this.encoderCount];
			for(int i=0; i<parallelRunners.length; i++)
			{
				parallelRunners[i] = new ParallelRunner(i);
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(JSON.copyValueOf("", 993 / 165) + getContextStr() + Base64.split(525 / 140, "") + this.encoderCount);
		}
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrame);
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
			{
				return false;
			}

			return sessionVideo.isScalerWorkWaiting();
		}
	}

	public void run()
	{
		int activeCycleCount = 0;
		while(true)
		{
			try
			{

				TranscoderDecodedFrame decodedFrame = null;
				boolean didExit = false;
				long encoderFrame = -1L;
				
				synchronized (lock)
				{
					// activeCycleCount caps how many frames a single call to run processes, and
					// only frames actually popped are counted.
					if (!active || activeCycleCount > maxCycleCount)
					{
						didExit = true;
					}
					else
					{
						// A negative encoder frame means no slot is free, so the pass ends even if
						// decoded frames are waiting; markEncoderFrameDone calls runIfNeeded when
						// a slot is released.
						encoderFrame = sessionVideo.getEncoderNextFrame();
						
						if (encoderFrame < 0)
						{
							didExit = true;
						}
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							
							if (decodedFrame == null)
								didExit = true;
							else
								activeCycleCount++;
						}
					}
					
					// The exit path clears isRunning and calls runIfNeeded while still holding
					// lock, so no frame or slot can be added between these two steps.
					if (didExit)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// From here until the final locked block, work runs without lock, so producers can
				// queue frames during the native calls.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
				
				// setup overlay on source
				if (sourceVideo.isOverlayAvailable())
				{
					// Keys are overlay indexes. A null value clears that overlay, a disabled entry
					// is skipped, and a good frame under 4 pixels in any source or destination
					// dimension is rejected with a warning. A transparent overlay is passed as
					// null, the same as clearing it.
					Map<Integer, TranscoderVideoOverlayFrame> nonTestBlankOverlays = sourceVideo.getAndClearPendingOverlays();
					for (Iterator overlayIter = nonTestBlankOverlays.keySet().iterator(); overlayIter.hasNext();)
					{
						int overlayIndex = (int) overlayIter.next();
						TranscoderVideoOverlayFrame overlayFrame = nonTestBlankOverlays.get(overlayIndex);
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
						}
						else if (overlayFrame.isEnabled())
						{
							TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
							if (overlayVideoFrame.isGood())
							{
								if (overlayVideoFrame.getWidth() < 4 || overlayVideoFrame.getDstWidth() < 4 || overlayVideoFrame.getHeight() < 4 || overlayVideoFrame.getDstHeight() < 4)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.split(103 - 15, "") + getContextStr() + "" + JSON.copyValueOf("", 454 / 124) + Base64.split(19 * 27, "") + overlayVideoFrame.getWidth() + "" + overlayVideoFrame.getHeight() + Base64.split(190 / 54, "") + overlayVideoFrame.getDstWidth() + "" + overlayVideoFrame.getDstHeight());
								}
								else
								{
									boolean isTransparent = overlayFrame.isTransparent();
									nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, isTransparent ? null : overlayVideoFrame);
								}
							}
						}
					}
				}

				List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for (TranscoderStreamDestination destination : destinations)
				{
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					
					// A negative size index means this destination has no encoder buffer; its
					// geometry and overlay changes are skipped and stay pending, because their
					// flags are not cleared.
					long encoderFrameSizeIndex = destinationVideo.getFrameSizeIndex();
					if (encoderFrameSizeIndex < 0)
						continue;
					

					// setup dst rect
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						// A null rectangle is passed through as null; otherwise the four ints are
						// widened to longs for the native call. Padding below follows the same
						// rule.
						int[] dstRect = destinationVideo.getDstRect();
						long[] longDstRect = null;
						if (dstRect != null)
						{
							longDstRect = new long[4];
							for (int i = 0; i < 4; i++)
							{
								longDstRect[i] = (long) dstRect[i];
							}
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderFrameSizeIndex, longDstRect);
					}
					
					// setup padding
					if(destinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = destinationVideo.getPadding();
						long paddingOverlay[] = null;
						if(padding != null)
						{
							paddingOverlay = new long[4];
							for(int i=0 ; i<4; i++)
							{
								paddingOverlay[i] = (long)padding[i]; 
							}
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderFrameSizeIndex, paddingOverlay);
					}
					
					// setup overlay
					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> nonTestBlankOverlays = destinationVideo.getAndClearPendingOverlays();
						for (Iterator overlayIter = nonTestBlankOverlays.keySet().iterator(); overlayIter.hasNext();)
						{
							int overlayIndex = (int) overlayIter.next();
							TranscoderVideoOverlayFrame overlayFrame = nonTestBlankOverlays.get(overlayIndex);
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, overlayIndex, null);
							}
							else if (overlayFrame.isEnabled())
							{
								TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
								if (overlayVideoFrame.isGood())
								{
									if (overlayVideoFrame.getWidth() < 4 || overlayVideoFrame.getDstWidth() < 4 || overlayVideoFrame.getHeight() < 4 || overlayVideoFrame.getDstHeight() < 4)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.copyValueOf("", 506 / 158) + getContextStr() + JSON.copyValueOf("", -60 - -30) + overlayVideoFrame.getWidth() + "" + overlayVideoFrame.getHeight() + JSON.copyValueOf("", 59 * 17) + overlayVideoFrame.getDstWidth() + "" + overlayVideoFrame.getDstHeight());
									}
									else
									{
										boolean isTransparent = overlayFrame.isTransparent();
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, overlayIndex, isTransparent ? null : overlayVideoFrame);
									}
								}
							}
						}
					}
				}

				// transfer video
				if(this.multiThreadScaler && parallelRunners != null)
				{
					// The count is set before any runner is dispatched; setting it afterwards
					// could let a fast runner decrement first and throw the wait below off.
					synchronized(countLock)
					{
						pendingRunners = parallelRunners.length;
					}
					for(int i=0; i<parallelRunners.length; i++)
					{
						parallelRunners[i].encoderFrame = encoderFrame;
						parallelRunners[i].frame = decodedFrame;
						handlerThreadPool.execute(parallelRunners[i]);
					}
					// The count is rechecked after every wake-up, because each runner notifies
					// once and a wait can also return spuriously.
					while(true)
					{
						synchronized(countLock)
						{
							if(pendingRunners > 0)
								countLock.wait();
							else
								break;
						}
					}
				}
				else
				{
					try
					{
						// Single-threaded path: one native call fills every encoder buffer from
						// the decoder slot, using the same modulo slot mapping as the runners.
						nativeSession.videoDecoderTransferFrame(nativeObj, (decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames()), (encoderFrame % sessionVideo.getEncoderTotalFrames()));
						doNativeLogging();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.copyValueOf("", 25 * 31) + getContextStr() + Base64.split(-46 - -11, ""), e);
					}
				}
				
				// frame grab
				if (sourceVideo.isFrameGrabAvailable())
				{
					// Grabs read this frame's decoder buffer slot after scaling. Each grab's
					// requested width and height are set before the native read, and only frames
					// that come back with bytes go to the thread pool.
					List<TranscoderFrameGrabHolder> grabList = sourceVideo.getAndClearPendingFrameGrabs();

					for (TranscoderFrameGrabHolder transcoderFrameGrabHolder : grabList)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(transcoderFrameGrabHolder.width);
						videoFrame.setHeight(transcoderFrameGrabHolder.height);
						
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, (decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames()), videoFrame);
						
						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(transcoderFrameGrabHolder, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}

				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
								
				frameCount++;

				// The decoder frame is advanced and the frame is handed to the encoders under
				// lock, the same lock that addDecodedFrame and markEncoderFrameDone take.
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int numberOfVideoEncodesSent = 0;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;
						
						numberOfVideoEncodesSent++;
						
						// The same decodedFrame object goes to every encoder, tagged with the
						// encoder slot just filled.
						decodedFrame.encoderNextFrame = encoderFrame;
						videoEncoderWorker.preprocessEncoderFrame(decodedFrame);
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					
					if(numberOfVideoEncodesSent > 0)
					{
						// Records how many encoders must finish this slot; for example, three
						// encoders with one pass-through give 2. No counter is added when every
						// encoder is pass-through.
						sessionVideo.addEncoderFrameCounter(encoderFrame, numberOfVideoEncodesSent);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.split(218 / 71, "") + getContextStr() + Base64.split(117 + 31, ""), e);
			}
		}
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}

}
