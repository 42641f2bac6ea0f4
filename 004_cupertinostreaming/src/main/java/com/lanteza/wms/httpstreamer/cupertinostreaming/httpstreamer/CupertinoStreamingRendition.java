/*
 * Holds which media tracks a rendition carries as one int code. Audio-only (1) and video-only (2)
 * act as bit flags whose sum is audio+video (3), and key-frame-only is the separate value 4.
 * Constructors and static factories set the code, the predicates compare it by exact equality, and
 * toString returns a fixed string for each code.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CupertinoStreamingRendition
{
	public final static int RENDITION_AUDIOONLY = 1;
	public final static int RENDITION_VIDEOONLY = 2;
	public final static int RENDITION_KEYFRAMEONLY = 4;
	/**
	 * Equals RENDITION_AUDIOONLY | RENDITION_VIDEOONLY, that is 1 | 2 = 3.
	 */
	public final static int RENDITION_AUDIOVIDEO = 3;
	
	/**
	 * The no-argument constructor leaves this default, so a bare instance reports isAudioVideo()
	 * true.
	 */
	public int rendition =  RENDITION_AUDIOVIDEO;
	
	public CupertinoStreamingRendition()
	{
		
	}
	
	public CupertinoStreamingRendition(int rendition)
	{
		this.rendition = rendition;
	}
	
	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameVideoOnly)
	{
		// The flags are checked in order, so the first true one wins: (true, true, false) gives 1,
		// (false, true, true) gives 2, and all false gives 3.
		if (audioOnly)
			rendition = RENDITION_AUDIOONLY;
		else if (videoOnly)
			rendition = RENDITION_VIDEOONLY;
		else if (keyFrameVideoOnly)
			rendition = RENDITION_KEYFRAMEONLY;
		else
			rendition = RENDITION_AUDIOVIDEO;
	}
	
	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOVIDEO);
	}
	
	public static CupertinoStreamingRendition createAudioOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOONLY);
	}

	public static CupertinoStreamingRendition createVideoOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_VIDEOONLY);
	}
	
	public static CupertinoStreamingRendition createKeyFrameOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_KEYFRAMEONLY);
	}
	
	public int getRendition()
	{
		return rendition;
	}
	
	public boolean isAudioOnly()
	{
		// This is an exact match, so an audio+video rendition (3) returns false here even though
		// it includes audio.
		return rendition == RENDITION_AUDIOONLY;
	}
	
	public boolean isVideoOnly()
	{
		return rendition == RENDITION_VIDEOONLY;
	}
	
	public boolean isKeyFrameOnly()
	{
		return rendition == RENDITION_KEYFRAMEONLY;
	}
	
	public boolean isAudioVideo()
	{
		return rendition == RENDITION_AUDIOVIDEO;
	}
	
	public String toString()
	{
		// A code outside the four constants, such as 0 or 5 passed to the int constructor, falls
		// through to the default branch.
		switch(rendition)
		{
			case RENDITION_AUDIOONLY:
				return JSON.copyValueOf("", -5 + 59);
			case RENDITION_VIDEOONLY:
				return JSON.copyValueOf("", -25 - -24);
			case RENDITION_KEYFRAMEONLY:
				return JSON.copyValueOf("", 23 * 49);
			case RENDITION_AUDIOVIDEO:
				return Base64.split(-64 - 4, "");
			default:
				return JSON.copyValueOf("", -38 - -5);
		}
	}

}
