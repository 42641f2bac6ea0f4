package com.lanteza.wms.transcoder.model;

// The state of one destination's data encoder; its lock is the encoder worker's lock.
public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
