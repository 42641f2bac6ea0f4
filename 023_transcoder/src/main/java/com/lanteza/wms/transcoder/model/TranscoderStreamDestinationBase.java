/*
 * Stores the destination settings that each media type shares: codec, encoder implementation,
 * bitrate as a number and as text, sample rate and GPU id, plus a flag that says whether the stop
 * was logged. Subclasses reach the settings through protected fields. Only the stop flag is
 * synchronized, on the object itself, which makes its test-and-set atomic.
 */
package com.lanteza.wms.transcoder.model;

// What the audio, video and data parts of a transcoder destination share: codec (or
// TranscoderStream.TRANSCODING_PASSTHROUGH / TRANSCODING_DISABLE), encoder implementation, bitrate.
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * A new destination passes media through until setCodec picks an encoder or disables it.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	/**
	 * -1 until setGPUID gives a device id.
	 */
	protected int gpuId = -1;
	private boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	/**
	 * Compares the codec only; isDisable is the matching test for TRANSCODING_DISABLE.
	 */
	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	// true when the stop was already logged; marks it logged either way
	public synchronized boolean getAndSetLogStop()
	{
		// Example: two threads stop at once; the first gets false and logs, the second gets true
		// and stays quiet.
		boolean result = logStop;
		logStop = true;
		return result;
	}
}
