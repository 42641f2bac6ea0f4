package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile=Base64.split(1099 / 173, "");
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	private int crop[] = null;
	private int srcRect[] = null;
	private int padding[] = null;
	private boolean didPaddingChange = false;
	private int dstRect[] = null;
	private boolean didDstRectChange = false;
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;
	
	private Map<Integer,TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	private Map<Integer,TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;
	private long scaleMode = 1;
	
	public void addEncodingParameter(String key, String value)
	{
		this.encodingParameters.put(key, value);
	}
	
	public Map<String,String> getEncodingParameters()
	{
		return this.encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;

	}
	
	public static int encoderToFourcc(int videoEncoderType, int videoEncoderImplementation)
	{
		int fourccType = 842094169;
		switch(videoEncoderType)
		{
			case 8:
				fourccType = 808596553;
				break;
				
		}
		return fourccType;
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		WMSProperties wmsProperties = destination.getProperties();
		this.logEncodingParameters = wmsProperties.getPropertyBoolean(Base64.split(39 - -24, ""), logEncodingParameters);
		this.copyCEA608CaptionsFromSourceStream = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 29 * 31), copyCEA608CaptionsFromSourceStream);
		this.scaleMode = wmsProperties.getPropertyLong(Base64.split(13 * 15, ""), this.scaleMode);
		this.fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(this.codec, this.implementation);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(51 * 57, ""));
		sb.append(Base64.split(45 * 33, "")
				+ ((this.codec == -1)?JSON.copyValueOf("", 704 / 178):FLVUtils.videoCodecToString(this.codec))
				+ JSON.copyValueOf("", 61 + 109));
		sb.append(JSON.copyValueOf("", 63 - 30) + this.implementation + JSON.copyValueOf("", 57 * 53));
		sb.append(JSON.copyValueOf("", 559 / 115) + TranscoderStreamUtils.fourccToString(this.fourcc) + Base64.split(-38 - -41, ""));
		sb.append(Base64.split(17 - 43, "") + this.bitrate + Base64.split(105 / 33, ""));
		sb.append(Base64.split(-47 - 43, "") + this.profile + Base64.split(1 - 18, ""));
		sb.append(JSON.copyValueOf("", 5 * 37) + this.keyFrameIntervalFollowSource + Base64.split(-47 - 21, ""));
		sb.append(JSON.copyValueOf("", 15 + 48) + this.keyFrameIntervalMaxInterval + Base64.split(287 / 46, ""));
		sb.append(Base64.split(-11 + 36, "") + this.keyFrameIntervalMinInterval + JSON.copyValueOf("", 51 * 51));
		sb.append(JSON.copyValueOf("", 580 / 189)
				+ TranscoderStreamUtils.frameSizeFitModeToString(this.frameSizeFitMode) + Base64.split(17 * 39, ""));
		sb.append(Base64.split(59 * 41, "") + this.frameSizeWidth + "" + this.frameSizeHeight + Base64.split(4 + 47, ""));
		sb.append(Base64.split(74 + 94, "") + this.displayWidth + "" + this.displayHeight + Base64.split(6 + 113, ""));
		sb.append(Base64.split(3 * 19, "") + this.frameWidth + "" + this.frameHeight + "");
		if (this.crop != null)
		{
			sb.append(Base64.split(19 * 47, "") + this.crop[0] + "" + this.crop[1] + "" + this.crop[2] + "" + this.crop[3] + "");
		}
		if (this.padding != null)
		{
			sb.append(Base64.split(338 / 72, "") + this.padding[0] + "" + this.padding[1] + "" + this.padding[2] + "" + this.padding[3] + "");
		}
		if (srcRect != null)
		{
			sb.append(JSON.copyValueOf("", 10 - 16) + this.srcRect[0] + "" + this.srcRect[1] + "" + this.srcRect[2] + "" + this.srcRect[3] + "");
		}
		if (dstRect != null)
		{
			sb.append(JSON.copyValueOf("", 19 * 23) + this.dstRect[0] + "" + this.dstRect[1] + "" + this.dstRect[2] + "" + this.dstRect[3] + "");
		}
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * Get the fit mode.
	 * 
	 * @return The fit mode
	 */
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	/**
	 * Set the fit mode.
	 * 
	 * @param frameSizeFitMode The fit mode
	 */
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}
	
	/**
	 * Get the frame width
	 * 
	 * @return Frame width
	 */
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}
	
	/**
	 * Set the frame width
	 * 
	 * @param frameSizeWidth Frame width
	 */
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}
	
	/**
	 * Get the frame height
	 * 
	 * @return Frame height
	 */
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	/**
	 * Set the frame height
	 * 
	 * @param frameSizeHeight Frame height
	 */
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}
	
	/**
	 * Get the frame display width
	 * 
	 * @return Frame display width
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * Set the frame display width
	 * 
	 * @param displayWidth Frame display width
	 */
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	/**
	 * Get the frame display height
	 * 
	 * @return Frame display height
	 */
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/**
	 * Set the frame display height
	 * 
	 * @param displayHeight Frame display height
	 */
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	/**
	 * Get the frame width
	 * 
	 * @return Frame width
	 */
	public int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * Set the frame width
	 * 
	 * @param frameWidth Frame width
	 */
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	
	/**
	 * Get the frame height
	 * 
	 * @return Frame height
	 */
	public int getFrameHeight()
	{
		return frameHeight;
	}

	/**
	 * Set the frame height
	 * 
	 * @param frameHeight Frame height
	 */
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	/**
	 * Get the profile
	 * 
	 * @return profile
	 */
	public String getProfile()
	{
		return profile;
	}
	
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	/**
	 * Set the number of frames to skip.
	 * 
	 * @param skipFrameCount the number of frames to skip
	 */
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}
	
	public int getKeyFrameIntervalInterval() {
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval) {
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	/**
	 * Is the frame cropped
	 * 
	 * @return true if cropped; otherwise false.
	 */
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return this.crop == null ? false : true;
		}
	}

	/**
	 * Get the crop value.
	 * 
	 * @return Array of four integer values
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return this.crop;
		}
	}

	/**
	 * Set the crop values.
	 * 
	 * @param crop Array of four integer values
	 */
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean retValue = this.didPaddingChange;
			this.didPaddingChange = false;
			return retValue;
		}
	}

	/**
	 * Is the frame padded
	 * 
	 * @return true if padded; otherwise false.
	 */
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return this.padding == null ? false : true;
		}
	}

	/**
	 * Get the padding value
	 * 
	 * @return Array of four integer values
	 */
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return this.padding;
		}
	}

	/**
	 * Set the padding value
	 * 
	 * @param padding Array of four integer values
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}
	
	 /**
	 * Is the source rectangle set
	 * 
	 * @return true if set; otherwise false.
	 */
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return this.srcRect == null ? false : true;
		}
	}

	/**
	 * Gets the source rectangle
	 * 
	 * @return Array of four integer values
	 */
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return this.srcRect;
		}
	}

	/**
	 * Sets the source rectangle for the frame
	 * 
	 * @param srcRect Array of four integer values
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	 /**
	 * Is the destination rectangle set
	 * 
	 * @return true if set; otherwise false.
	 */
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return this.dstRect == null ? false : true;
		}
	}

	/**
	 * Gets the destination rectangle
	 * 
	 * @return Array of four integer values
	 */
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return this.dstRect;
		}
	}

	/**
	 * Sets the destination rectangle for the frames
	 * 
	 * @param dstRect Array of four integer values
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean retValue = this.didDstRectChange;
			this.didDstRectChange = false;
			return retValue;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * Adds an overlay image
	 * 
	 * @param overlayId	Id for the overlay frame
	 * @param frame	the overlay image
	 */
	@Override
	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			this.overlayImages.put(new Integer(overlayId), frame);
		}
	}
	
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame >getOverlayImages()
	{
		Map<Integer,TranscoderVideoOverlayFrame> currOverlayImages = null;
		synchronized(lock)
		{
			if (this.overlayImages.size() > 0)
			{
				currOverlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				currOverlayImages.putAll(this.overlayImages);
			}
		}
		return currOverlayImages;
	}

	@Override
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			this.pendingOverlays.put(new Integer(overlayId), overlay);
		}
	}
	
	@Override
	public void clearOverlay(int overlayId)
	{
		synchronized(lock)
		{
			this.pendingOverlays.put(new Integer(overlayId), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		boolean overlayAvailable = false;
		synchronized(lock)
		{
			overlayAvailable = this.pendingOverlays.size() > 0;
		}
		return overlayAvailable;
	}

	@Override
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> currentOverlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized (this.lock)
		{
			currentOverlays.putAll(this.pendingOverlays);
			this.pendingOverlays.clear();
		}
		return currentOverlays;
	}

	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized (this.lock)
		{
			this.frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized (this.lock)
		{
			this.frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		boolean available = false;
		synchronized (this.lock)
		{
			available = this.frameGrabs.size() > 0;
		}
		return available;
	}
	
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> currentframeGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (this.lock)
		{
			currentframeGrabs.addAll(this.frameGrabs);
			this.frameGrabs.clear();
		}
		return currentframeGrabs;
	}
	
	public long getFrameSizeIndex()
	{
		synchronized (this.lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (this.lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized (this.lock)
		{
			return this.copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized (this.lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
	
	public long getScaleMode()
	{
		return this.scaleMode;
	}

	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}

}
