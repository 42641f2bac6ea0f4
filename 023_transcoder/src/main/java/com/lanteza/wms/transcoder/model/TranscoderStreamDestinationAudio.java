/*
 * Audio part of a destination, adding a map of free-form encoding parameters and a flag for
 * logging them to the codec, implementation and bitrate fields inherited from the base class. The
 * constructor only records the destination, so init must be called to read the logging flag from
 * that destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;

	public void init(TranscoderStreamDestination dst)
	{
		super.init(dst);
		WMSProperties props = dst.getProperties();
		// The current field value serves as the default, so a missing property leaves false or any
		// value set earlier.
		logEncodingParameters = props.getPropertyBoolean(JSON.copyValueOf("", 90 + 70), logEncodingParameters);
	}

	/**
	 * A repeated key overwrites the earlier value.
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	/**
	 * Returns the live map, so changes the caller makes show up in this part.
	 */
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination dst)
	{
		this.destination = dst;
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(JSON.copyValueOf("", 126 - 92));
		// Pass-through prints fixed text; any other codec is converted by
		// FLVUtils.audioCodecToString.
		out.append(JSON.copyValueOf("", 110 + 114) + (codec==TranscoderStream.TRANSCODING_PASSTHROUGH?JSON.copyValueOf("", 36 + 80):FLVUtils.audioCodecToString(codec)) + Base64.split(32 + 68, ""));
		out.append(Base64.split(-50 - 30, "") + (implementation) + Base64.split(101 + 4, ""));
		out.append(JSON.copyValueOf("", 800 / 238) + bitrate + "");
		out.append("");
		
		return out.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

}
