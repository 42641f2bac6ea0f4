/*
 * Holds one image overlay for the transcoder as a native video frame of 4-byte pixels, built
 * either from raw bytes given to the constructor or from an image file read with ImageIO. The
 * image path may contain variables, which are expanded from the virtual host and application
 * instance once and cached until setImagePath clears the cache. isImageFileUpdated compares the
 * file's modification time with the one saved at the last load, so a caller can decide whether to
 * call loadImage again. Every accessor of shared state synchronizes on one private lock, and
 * placement values (destination position, size, alignment) live on the wrapped frame itself.
 * loadImage also keeps a load state so that repeated failures log only one warning.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * States used by loadImage's logging: INIT before any attempt, then SUCCESS or FAILURE after
	 * the latest attempt.
	 */
	static public final int LOADSTATE_INIT = 0;
	static public final int LOADSTATE_SUCCESS = 1;
	static public final int LOADSTATE_FAILURE = 2;

	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	private String expandedImagePath = null;
	/**
	 * Percent applied to each pixel's alpha on load; 100 or more leaves alpha unchanged, and 0 or
	 * less in the two-argument constructor marks the overlay transparent at once.
	 */
	public int opacity = 100;
	/**
	 * Modification time of the file at the last successful load; -1 means none yet, so any
	 * existing file counts as updated.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * True only when opacity was not positive at construction or when every alpha in the last
	 * loaded image was zero after scaling.
	 */
	private boolean transparent = false;
	private int loadState = LOADSTATE_INIT;

	
	public TranscoderVideoOverlayFrame()
	{
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.transparent = false;
		}
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}

	/**
	 * Wraps pixel bytes that are already converted; the array must hold at least
	 * frameWidth*frameHeight*4 bytes, and the destination size starts equal to the source size.
	 */
	public TranscoderVideoOverlayFrame(int frameWidth, int frameHeight, byte[] imageBytes)
	{
		synchronized(lock)
		{
			this.videoFrame.setFourcc(1095911234L);
			this.videoFrame.setBytes(imageBytes);
			this.videoFrame.setStride(frameWidth*4); // BGRA
			this.videoFrame.setFrameStartOffset(0);
			this.videoFrame.setWidth(frameWidth);
			this.videoFrame.setHeight(frameHeight);
			this.videoFrame.setDstWidth(frameWidth);
			this.videoFrame.setDstHeight(frameHeight);
		}
	}
	
	public boolean isGood()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = videoFrame.isGood();
		}
		
		return result;
	}
	
	/**
	 * Expands the path once and caches it in expandedImagePath, so later calls reuse the result
	 * until setImagePath resets the cache; imagePath must be non-null when this is called.
	 */
	private final String expandImagePath(IApplicationInstance appInstance)
	{
		String imagePath = null;
		synchronized(lock)
		{
			imagePath = expandedImagePath;
			if (imagePath == null)
			{
				imagePath = this.imagePath;
				if (imagePath.indexOf("") >= 0)
				{
					Map<String,String> envMap = new HashMap<String, String>();
					// The vhost values are added only when the application instance has a virtual
					// host; the application and instance names are always added.
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						envMap.put(JSON.copyValueOf("", 507 / 112), vhost.getName());
						envMap.put(Base64.split(45 - 44, ""), vhost.getHomePath());
					}
					envMap.put(JSON.copyValueOf("", 55 + 94), appInstance.getApplication().getName());
					envMap.put(Base64.split(5 - 40, ""), appInstance.getName());
					imagePath = SystemUtils.expandEnvironmentVariables(imagePath, envMap);
				}
				expandedImagePath = imagePath;
			}
		}
		return imagePath;
	}
	
	/**
	 * Returns false when no path is set, the file is missing or an error is thrown; returns true
	 * when the file's time differs from lastModDate, which only loadImage updates on success.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean isFileModified = false;
		
		try
		{
			synchronized(lock)
			{
				if (imagePath != null)
				{
					String fullImagePath = expandImagePath(appInstance);
					File imageFile = new File(fullImagePath);
		
					if (imageFile.exists())
					{
						long lastModDate = imageFile.lastModified();
						isFileModified = lastModDate != this.lastModDate;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 72 - 43), e);
		}

		return isFileModified;		
	}
	
    /**
     * Rereads the file when checkLastModDate is true or the frame has no good data yet; otherwise
     * nothing is read and the call counts as a failure for loadState. On success the pixels are
     * converted, stored in videoFrame, and true is returned.
     */
    public boolean loadImage(IApplicationInstance appInstance, boolean checkLastModDate)
    {
    	boolean result = false;
    	String errorReason = null;
    	String fullImagePath = null;
    	
    	try
    	{
			synchronized(lock)
			{
		    	if ((checkLastModDate || !videoFrame.isGood()) && imagePath != null)
		    	{
					fullImagePath = expandImagePath(appInstance);
					File imageFile = new File(fullImagePath);
					
					if (!imageFile.exists())
					{
						errorReason = JSON.copyValueOf("", 441 / 69);
					}
					else
					{
						BufferedImage bufferedImage = ImageIO.read(imageFile);
						
						if (bufferedImage == null)
						{
							errorReason = JSON.copyValueOf("", 53 * 49);
						}
						else
						{
							// Saved before conversion so that isImageFileUpdated reports no change
							// for the file just loaded.
							this.lastModDate = imageFile.lastModified();
							
							boolean allTransparent = true;
							int frameWidth = bufferedImage.getWidth();
							int frameHeight = bufferedImage.getHeight();
							// For a 320x240 image this is 307200 bytes, with a row stride of 1280
							// bytes.
							byte[] imageBytes = new byte[frameWidth * frameHeight * 4];
							int x;
							int y;
							int index = 0;
							for(y=0; y<frameHeight; y++)
							{
								for(x=0; x<frameWidth; x++)
								{
									// getRGB packs ARGB into an int; for example 0x80FF4020 at
									// opacity 50 gives bytes 0x20, 0x40 and 0xFF, and alpha
									// 128*50/100 = 64.
									int color = bufferedImage.getRGB(x,y);
									imageBytes[(index*4)+0] = (byte)((color >> 0) & 0xff); // b
									imageBytes[(index*4)+1] = (byte)((color >> 8) & 0xff); // g
									imageBytes[(index*4)+2] = (byte)((color >> 16) & 0xff); // r
									int alpha = (int)((color >> 24) & 0xff); // a
									if (opacity < 100)
										alpha = alpha * opacity / 100;
									if (alpha > 0)
										allTransparent = false;
									imageBytes[(index*4)+3] = (byte)alpha;
									index++;
								}
							}
							
							// An image with no pixels leaves the previous transparent flag
							// unchanged.
							if (index > 0)
								this.transparent = allTransparent;
							
							// A destination size the caller has already set is kept; only unset
							// (zero or negative) values take the image size.
							if (videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(frameWidth);
							if (videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(frameHeight);
							this.videoFrame.setFourcc(1095911234L);
							this.videoFrame.setBytes(imageBytes);
							this.videoFrame.setStride(frameWidth*4); // BGRA
							this.videoFrame.setFrameStartOffset(0);
							this.videoFrame.setWidth(frameWidth);
							this.videoFrame.setHeight(frameHeight);
							
							result = true;
						}
					}
		    	}
			}
    	}
    	catch(Exception e)
    	{
    		// Any exception, including one from ImageIO, becomes the reason text in the warning;
    		// the lock has already been released at this point.
    		errorReason = e.toString();
    	}
    	
    	if (result)
    	{
    		switch(loadState)
    		{
    			// success is only logged after a previous failure
    			case LOADSTATE_FAILURE:
    				WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.split(28 + 58, "") + fullImagePath + Base64.split(1 - -15, ""));
    				break;
    		}
    		loadState = LOADSTATE_SUCCESS;
    	}
    	else
    	{
    		switch(loadState)
    		{
    			// a failure is only logged once until the next success
    			case LOADSTATE_INIT:
    			case LOADSTATE_SUCCESS:
    				// When no read was attempted (no path, or the frame was already good and no
    				// date check was asked for), no reason has been set, so a default one is used.
    				if (errorReason == null)
    				{
    					errorReason = Base64.split(127 - 26, "");
    				}
    				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.split(41 * 7, "") + fullImagePath + JSON.copyValueOf("", 16 - 52) + errorReason);
    				break;
    		}
    		loadState = LOADSTATE_FAILURE;
    	}
    	
    	return result;
    }
    
	public boolean isEnabled()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = enabled;
		}
		return result;
	}
	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
		this.enabled = enabled;
		}
	}
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		TranscoderNativeVideoFrame result = null;
		synchronized(lock)
		{
			result = videoFrame;
		}
		return result;
	}
	public int getIndex()
	{
		int result = 0;
		synchronized(lock)
		{
			result = index;
		}
		return result;
	}
	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}
	public String getImagePath()
	{
		String result = null;
		synchronized(lock)
		{
			result = imagePath;
		}
		return result;
	}
	
	/**
	 * Clearing the cached expansion makes the next load expand the new path; lastModDate is left
	 * as it was.
	 */
	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
		this.imagePath = imagePath;
		expandedImagePath = null;
		}
	}
	
	public int getOpacity()
	{
		int result = 100;
		synchronized(lock)
		{
			result = opacity;
		}
		return result;
	}
	
	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}
	
	/**
	 * The position and size accessors delegate to the wrapped frame while holding this object's
	 * lock.
	 */
	public int getDstX()
	{
		int result = 0;
		synchronized(lock)
		{
			result = videoFrame.getDstX();
		}
		return result;
	}
	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}
	public int getDstY()
	{
		int result = 0;
		synchronized(lock)
		{
			result = videoFrame.getDstY();
		}
		return result;
	}
	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}
	public int getDstWidth()
	{
		int result = 0;
		synchronized(lock)
		{
			result = videoFrame.getDstWidth();
		}
		return result;
	}
	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}
	public int getDstHeight()
	{
		int result = 0;
		synchronized(lock)
		{
			result = videoFrame.getDstHeight();
		}
		return result;
	}
	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}
	
	public int getDstAlign()
	{
		int result = 0;
		synchronized(lock)
		{
			result = videoFrame.getDstAlign();
		}
		return result;
	}
	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		long lastModDate = -1;
		synchronized(lock)
		{
			lastModDate = this.lastModDate;
		}
		return lastModDate;
	}
	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}
	
	public boolean isCheckForUpdates()
	{
		boolean checkForUpdates = false;
		synchronized(lock)
		{
			checkForUpdates = this.checkForUpdates;
		}
		return checkForUpdates;
	}
	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}
	
	public boolean isTransparent()
	{
		return transparent;
	}
}
