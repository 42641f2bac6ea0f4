/*
 * Holds the source-side settings of one transcoder stream: the audio, video and data sections and
 * the bounds on decoder frame size. init first initializes the three sections with the transcoder
 * and stream. It then re-reads each frame-size bound from its own properties object, passing the
 * current value along as the default. The bounds start at 32 to 7680 in width and 32 to 4320 in
 * height. A setter or a property set before init can change them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	/**
	 * A separate set of properties, empty at first. getProperties returns this same object, so
	 * entries added before init shape the bounds.
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;
	
	/**
	 * Defaults, used unless a setter or init's property lookup replaces them.
	 */
	private int decoderFrameSizeWidthMax = 7680;
	private int decoderFrameSizeWidthMin = 32;
	private int decoderFrameSizeHeightMax = 4320;
	private int decoderFrameSizeHeightMin = 32;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		audio.init(liveStreamTranscoder, transcoderStream);
		video.init(liveStreamTranscoder, transcoderStream);	
		data.init(liveStreamTranscoder, transcoderStream);	

		// Each lookup receives the field's current value as its default, so a value given through
		// a setter before init survives when the key is absent.
		decoderFrameSizeWidthMax = properties.getPropertyInt(JSON.copyValueOf("", 33 * 47), decoderFrameSizeWidthMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt(Base64.split(19 * 7, ""), decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMax = properties.getPropertyInt(JSON.copyValueOf("", 106 + 19), decoderFrameSizeHeightMax);
		decoderFrameSizeHeightMin = properties.getPropertyInt(JSON.copyValueOf("", 122 + 99), decoderFrameSizeHeightMin);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return Base64.split(-16 - 10, "");
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/**
	 * Widened to long, while the other bound getters return int.
	 */
	public long getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}

	public void setDecoderFrameSizeWidthMin(int decoderFrameSizeWidthMin)
	{
		this.decoderFrameSizeWidthMin = decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}

	public void setDecoderFrameSizeHeightMax(int decoderFrameSizeHeightMax)
	{
		this.decoderFrameSizeHeightMax = decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeHeightMin(int decoderFrameSizeHeightMin)
	{
		this.decoderFrameSizeHeightMin = decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeWidthMax(int decoderFrameSizeWidthMax)
	{
		this.decoderFrameSizeWidthMax = decoderFrameSizeWidthMax;
	}
	
}
