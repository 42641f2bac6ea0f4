/*
 * Computes the real output frame size for a requested TranscoderVideoFrameSize once the source
 * dimensions are known. calculateActualSize first shrinks the source by the crop, or replaces it
 * with the source rectangle. It then derives output dimensions according to the fit mode, rounds
 * each to the nearest multiple of round, and clamps to the limits below, logging a warning on each
 * correction. Results stay in actualWidth and actualHeight for callers to read.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	public static final int FRAMESIZE_MAX_WIDTH = 7680;
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;
	public static final int FRAMESIZE_MIN_WIDTH = 4;
	public static final int FRAMESIZE_MIN_HEIGHT = 4;

	
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;

	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;
	
	/**
	 * Starts from the requested width, height and round, so fit modes that derive nothing keep the
	 * configured size; frameSize must not be null.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		videoFrameSize = frameSize;
		actualWidth = frameSize.width;
		actualHeight = frameSize.height;
		round = frameSize.round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.split(-41 - 54, ""));
		str.append(Base64.split(-48 - 3, "") + frameIndex + JSON.copyValueOf("", 33 + 9));
		str.append(JSON.copyValueOf("", 55 * 45) + (videoFrameSize == null?JSON.copyValueOf("", 65 + 49):(videoFrameSize.width + "" + videoFrameSize.height)) +Base64.split(1019 / 152, ""));
		str.append(JSON.copyValueOf("", 25 * 61) + actualWidth + "" + actualHeight + JSON.copyValueOf("", 59 * 55));
		str.append(JSON.copyValueOf("", 215 / 71) + (videoFrameSize == null?JSON.copyValueOf("", 29 * 53):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.split(64 - 30, ""));
		str.append(Base64.split(7 * 51, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		str.append("");
		return str.toString();
	}
	
	
	public void calculateActualSize(long srcW, long srcH)
	{
		int [] crop = videoFrameSize.getCrop();
		int [] srcRect = videoFrameSize.getSrcRect();
		
		if (crop !=null)
		{
			// Crop takes priority over srcRect: the first two crop values are subtracted from the
			// width and the last two from the height, e.g. 1920 minus 10 and 10 gives 1900;
			// results at or below zero become 1.
			srcW = srcW - crop[0] - crop[1];
			srcH = srcH - crop[2] - crop[3];
			
			if (srcW <= 0)
				srcW = 1;
			if (srcH <= 0)
				srcH = 1;
		}
		else if (srcRect !=null)
		{
			// Without a crop, the third and fourth srcRect values replace the source size.
			srcW = srcRect[2];
			srcH = srcRect[3];
			
			if (srcW <= 0)
				srcW = 1;
			if (srcH <= 0)
				srcH = 1;
		}		

		boolean matchConstraintDone = false;
		boolean maintainAspectDone = false;
		
		// Mode 2 keeps the requested width and scales the height by the source ratio (640 wide
		// from 1920x1080 gives 360); mode 3 keeps the height and scales the width (720 high gives
		// 1280); mode 6 copies the source size; other modes leave the starting values.
		switch(videoFrameSize.fitMode)
		{
			case 2:
				actualHeight = (videoFrameSize.width * srcH)/srcW;
				matchConstraintDone = true;
				break;
			case 3:
				actualWidth = (videoFrameSize.height * srcW)/srcH;
				maintainAspectDone = true;
				break;
			case 6:
				actualWidth = srcW;
				actualHeight = srcH;
				break;
		}
			
		long awb = actualWidth;
		long ahb = actualHeight;
		
		// round each dimension to the nearest multiple of round
		actualWidth = actualWidth/round*round + ((actualWidth%round >= (round/2))?round:0);
		actualHeight = actualHeight/round*round + ((actualHeight%round >= (round/2))?round:0);

		// Warns only when round is above 2, and only about a dimension the fit mode did not
		// derive: in mode 3 a changed height, in mode 2 a changed width, and otherwise either.
		if (round>2 && ((maintainAspectDone==false && awb != actualWidth) || (matchConstraintDone==false && ahb != actualHeight)))
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.copyValueOf("",15 + 5) + round + JSON.copyValueOf("",1357/226) + awb + "" + ahb + Base64.split(-21 - -33, "")  + actualWidth + "" + actualHeight);
		}
		
		// Clamping runs after rounding, so a clamped dimension equals the limit itself rather than
		// a multiple of round.
		if (actualWidth>FRAMESIZE_MAX_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.split(11 * 13, "") + actualWidth + Base64.split(50 + 73, "") + FRAMESIZE_MAX_WIDTH);
			actualWidth=FRAMESIZE_MAX_WIDTH;
		}

		if (actualWidth<FRAMESIZE_MIN_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.split(1147 / 195, "") + actualWidth + Base64.split(-16 - 25, "") + FRAMESIZE_MIN_WIDTH);
			actualWidth=FRAMESIZE_MIN_WIDTH;
		}

		if (actualHeight>FRAMESIZE_MAX_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.copyValueOf("", 837 /127) + actualHeight + JSON.copyValueOf("", 1534/249)+ FRAMESIZE_MAX_HEIGHT);
			actualHeight=FRAMESIZE_MAX_HEIGHT;
		}

		if (actualHeight<FRAMESIZE_MIN_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.split(864 / 202, "") + actualHeight + JSON.copyValueOf("", -49 - -12) + FRAMESIZE_MIN_HEIGHT);
			actualHeight=FRAMESIZE_MIN_HEIGHT;
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		
		// The srcW and srcH logged here are already adjusted by the crop or srcRect.
		if (logger.isDebugEnabled())
			logger.debug(JSON.copyValueOf("", 7 * 51) + frameIndex + JSON.copyValueOf("", -5 - -37) + srcW + "" + srcH + JSON.copyValueOf("", 593/96) + actualWidth + "" + actualHeight);
	}
	
	
	public TranscoderVideoFrameSize getVideoFrameSize() {
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize) {
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}

	public long getActualWidth() {
		return actualWidth;
	}

	public void setActualWidth(long actualWidth) {
		this.actualWidth = actualWidth;
	}

	public long getActualHeight() {
		return actualHeight;
	}

	public void setActualHeight(long actualHeight) {
		this.actualHeight = actualHeight;
	}

	public int getRound() {
		return round;
	}


	public void setRound(int round) {
		this.round = round;
	}

}
