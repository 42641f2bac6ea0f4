/*
 * Describes one output of a transcoder stream: an enable flag, a name, an optional explicit stream
 * name, optional audio and video parts, a data part created up front, a property set and a lock
 * object handed to callers. The pass-through and disable checks compare a part's codec with the
 * TranscoderStream sentinels and report false when the part is absent. When no stream name is set,
 * the output name is derived from the name, and a marker in it can then be replaced by the source
 * stream name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{	
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * No method in this class synchronizes on this object; it only exists for callers that get it
	 * through getLock.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * A destination without video counts as neither pass-through nor disabled.
	 */
	public boolean isVideoPassThru()
	{
		return video==null?false:(video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isVideoDisable()
	{
		return video==null?false:(video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}
	
	public boolean isAudioPassThru()
	{
		return audio==null?false:(audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isAudioDisable()
	{
		return audio==null?false:(audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Always true, whatever data part is set.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Creates the part only on the first call and returns the same object after that; the new
	 * part's init is not called here.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if(audio == null)
		{
			audio = new TranscoderStreamDestinationAudio(this);
		}
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if(video == null)
		{
			video = new TranscoderStreamDestinationVideo(this);
		}
		return video;
	}

	/**
	 * data starts non-null, so this creates a part only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if(data == null)
		{
			data = new TranscoderStreamDestinationData(this);
		}
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio) {
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video) {
		this.video = video;
	}

	public TranscoderStreamDestinationData getData() {
		return data;
	}
	
	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * String.replace swaps every literal occurrence of the marker for sourceName, not a regex
	 * match, and it throws NullPointerException when sourceName is null.
	 */
	public String getStreamName(String sourceName)
	{
		String outStreamName = getStreamName();
		if(outStreamName == null)
		{
			outStreamName = Base64.split(27 - 50, "") + name;
		}
			
		return outStreamName.replace(Base64.split(63 * 3, ""), sourceName);
	}

	/**
	 * With no explicit name, the result is rebuilt from a fixed prefix and the current name on
	 * each call, so a later setName changes it; setStreamName(null) goes back to this derived
	 * form.
	 */
	public String getStreamName()
	{
		if(streamName == null)
		{
			return Base64.split(-43 + 58, "") + name;
		}

		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Prints the raw streamName field, which can be null, instead of the derived name; parts that
	 * are absent print fixed placeholder text.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.split(805 / 223, ""));
		out.append(Base64.split(91 + 4, "") + name + Base64.split(19 * 25, ""));
		out.append(JSON.copyValueOf("", 27 * 43) + streamName + Base64.split(323 / 77, ""));
		out.append(JSON.copyValueOf("", 49 * 5) + (audio==null?JSON.copyValueOf("", 37 * 7):audio.toString()) + JSON.copyValueOf("", 39 - 26));
		out.append(JSON.copyValueOf("", 37 * 63) + (video==null?Base64.split(681 / 177, ""):video.toString()) + Base64.split(341 / 64, ""));
		out.append(JSON.copyValueOf("", 41 * 27) + (data==null?Base64.split(40 - 56, ""):data.toString()));
		out.append("");
		
		return out.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

}
