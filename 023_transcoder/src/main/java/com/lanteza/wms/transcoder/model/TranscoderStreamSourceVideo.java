/*
 * Holds per-source video decoding settings plus three collections that producers fill and a
 * consumer drains: overlay frames, frame-grab requests and per-frame info records. Producers call
 * addOverlay, clearOverlay, grabFrame or putFrameInfo. A consumer polls isOverlayAvailable or
 * isFrameGrabAvailable and then takes everything with a getAndClear method, which copies and
 * empties a queue in one locked step. Encoding parameters must be added before init, because init
 * reads them to set the deinterlace flags.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int fourcc = 842094169;
	private int gpuId = -1;

	private Map<String, String> encodingParameters = new HashMap<String, String>();	
	private boolean logDecodingParameters = false;
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * One monitor guards the overlay maps, the frame-grab list, and the frame-info map and key
	 * list together.
	 */
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	private boolean deinterlace = false;
	private boolean deinterlaceDoubleRate = false;
	
	/**
	 * Frame info records keyed by frame index; frameInfoKeys holds the same keys in insertion
	 * order so trimFrameInfo can drop the oldest first.
	 */
	private Map<Long, TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long, TranscoderVideoFrameInfo>();
	private List<Long> frameInfoKeys = new ArrayList<Long>();
	/**
	 * Upper bound on retained frame-info keys, enforced only when trimFrameInfo runs.
	 */
	private int frameInfoCount = 100;
	
	/**
	 * Map and key list are updated under the same lock so they stay in step; nothing is trimmed
	 * here, so callers must call trimFrameInfo to bound growth.
	 */
	public void putFrameInfo(long frameIndex, TranscoderVideoFrameInfo frameInfo)
	{
		Long longFrameIndex = new Long(frameIndex);
		
		synchronized(lock)
		{
			frameInfoMap.put(new Long(frameIndex), frameInfo);
			frameInfoKeys.add(longFrameIndex);
		}
	}
	
	/**
	 * Returns null for an index that was never stored or has already been trimmed.
	 */
	public TranscoderVideoFrameInfo getFrameInfo(long frameId)
	{
		synchronized(lock)
		{
			return frameInfoMap.get(new Long(frameId));
		}
	}
	
	public void trimFrameInfo()
	{
		synchronized(lock)
		{
			// purge oldest entries
			while (frameInfoKeys.size() > frameInfoCount)
			{
				Long frameIndex = frameInfoKeys.remove(0);
				frameInfoMap.remove(frameIndex);
			}
		}		
	}
	
	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}
	
	public void setFrameInfoCount(int frameInfoCount)
	{
		this.frameInfoCount = frameInfoCount;
	}
	
	@Override
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream sourceStream)
	{
		// Base initialization runs first; the properties read below come from the source of the
		// stream passed in.
		super.init(liveStreamTranscoder, sourceStream);
		 
		WMSProperties wmsProperties = sourceStream.getSource().getProperties();

		// When neither of the two checked keys is present, a default entry is added under a third
		// key, so later readers of the parameter map find a value.
		if( !encodingParameters.containsKey(JSON.copyValueOf("", 49 * 63)) && !encodingParameters.containsKey(Base64.split(61 * 39, "")))
			encodingParameters.put(JSON.copyValueOf("", 9 * 39), deinterlace ? "" : "");			
		
		String deinterlaceDoubleRateString = null;
		long deinterlaceDoubleRateValue = -1;

		// The double-rate setting is looked up under one key and then a second; the first non-null
		// value wins.
		if (deinterlaceDoubleRateString == null)
			deinterlaceDoubleRateString = encodingParameters.get(JSON.copyValueOf("", 40 + 82));
		if (deinterlaceDoubleRateString == null)
			deinterlaceDoubleRateString = encodingParameters.get(Base64.split(53 * 49, ""));
		
		if (deinterlaceDoubleRateString != null)
		{
			try
			{
				deinterlaceDoubleRateValue = Long.parseLong(deinterlaceDoubleRateString);
			}
			catch (Exception e)
			{
				deinterlaceDoubleRateValue = -1;
			}
		}
		// A missing or unparsable value leaves -1 and keeps the current flag; 0 turns double-rate
		// off, and any positive number, such as 2, turns it on.
		if (deinterlaceDoubleRateValue >= 0)
			deinterlaceDoubleRate = (deinterlaceDoubleRateValue > 0);				

		// The source properties override the flag only when they set it; the current value serves
		// as the default.
		logDecodingParameters = wmsProperties.getPropertyBoolean(Base64.split(2 - 28, ""), logDecodingParameters);
	}
		
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		// Returns the live map, not a copy, so entries added through it are seen by init.
		return encodingParameters;
	}

	
	/**
	 * Get source video fourcc value. 
	 */
	public int getFourcc()
	{
		return fourcc;
	}

	/**
	 * Set source video fourcc value.  
	 */
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	/**
	 * Get source video GPU ID value.
	 */
	public int getGPUID()
	{
		return gpuId;
	}

	/**
	 * Set source video GPU ID value.
	 */
	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}
	
	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}


	@Override
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			// Unlike the pending map, these overlays stay until replaced under the same index and
			// are never drained.
			overlayImages.put(new Integer(index), overlay);
		}
	}
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns null, not an empty map, when no overlay images are stored; otherwise returns a
		// copy that callers may change without affecting this object.
		Map<Integer, TranscoderVideoOverlayFrame> overlays = null;
		synchronized(lock)
		{
			if( overlayImages.size() > 0 )
			{
				overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlays.putAll(overlayImages);
			}
		}
		return overlays;
	}	
	@Override
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(index), overlay);
		}
	}
	@Override
	public void clearOverlay(int index)
	{
		synchronized(lock)
		{
			// A null entry is queued rather than the key being removed, so the consumer receives
			// the index with a null frame and isOverlayAvailable reports true.
			pendingOverlays.put(new Integer(index), null);
		}
	}
	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return pendingOverlays.size() > 0;
		}
	}
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copy and clear happen inside one locked block, so an overlay added concurrently is never
		// lost; the result is an empty map when nothing is pending.
		Map<Integer, TranscoderVideoOverlayFrame> snapshot = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			snapshot.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return snapshot;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult) 
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int keyFrameWindowMin, int keyFrameWindowMax)
	{
		synchronized(lock)
		{
			// The key-frame window bounds travel with the request in its holder.
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(grabResult, keyFrameWindowMin, keyFrameWindowMax));
		}			
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return pendingFrameGrabs.size() > 0;
		}
	}
	
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Drains grab requests in the order they were queued; the result is empty, never null,
		// when none are waiting.
		List<TranscoderFrameGrabHolder> snapshot = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			snapshot.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return snapshot;
	}
	
	public boolean isDeinterlace() 
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) 
	{
		this.deinterlace = deinterlace;
	}

	public boolean isDeinterlaceDoubleRate()
	{
		return deinterlaceDoubleRate;
	}

	public void setDeinterlaceDoubleRate(boolean deinterlaceDoubleRate)
	{
		this.deinterlaceDoubleRate = deinterlaceDoubleRate;
	}
	
}
