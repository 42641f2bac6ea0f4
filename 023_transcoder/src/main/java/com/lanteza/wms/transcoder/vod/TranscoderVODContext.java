/*
 * Pools VOD encoders under one lock in two places: a list of encoders that are lent out and a map
 * from idle encoders to the time they came back. getEncoder reuses an idle encoder or creates one,
 * releaseEncoder puts a still-running encoder back with a timestamp, doWatchdog shuts down the
 * ones idle too long, and shutdown ends them all. Encoder shutdowns run after the lock is
 * released.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The VOD encoders of a virtual host: an encoder is lent out for one job and given back with release();
// the watchdog shuts down encoders that have been idle for idleTimeout ms.
public class TranscoderVODContext
{
	private IVHost vhost = null;
	private Object lock = new Object();
	/**
	 * Milliseconds an encoder may sit idle before doWatchdog shuts it down.
	 */
	private long idleTimeout = 60000;
	private List<TranscoderVODEncoder> activeEncoders = new ArrayList<TranscoderVODEncoder>();
	private Map<TranscoderVODEncoder, Long> idleEncoders = new HashMap<TranscoderVODEncoder, Long>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public TranscoderVODEncoder getEncoder()
	{
		TranscoderVODEncoder encoder = null;
		synchronized(lock)
		{
			// Takes whichever idle encoder the HashMap yields first, so reuse does not follow idle
			// time.
			for (TranscoderVODEncoder idleEncoder : idleEncoders.keySet())
			{
				encoder = idleEncoder;
				break;
			}
			if (encoder != null)
				idleEncoders.remove(encoder);
		}

		// Created outside the lock, so a slow constructor does not block other threads using the
		// pool.
		if (encoder == null)
			encoder = new TranscoderVODEncoder(this);

		synchronized(lock)
		{
			encoder.activate();
			activeEncoders.add(encoder);
		}
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		synchronized(lock)
		{
			encoder.deactivate();
			// An encoder missing from the active list (released twice, or after shutdown cleared
			// the lists) is not pooled; neither is one that has stopped running, which is dropped.
			if (activeEncoders.remove(encoder) && encoder.isRunning())
				idleEncoders.put(encoder, new Long(System.currentTimeMillis()));
		}
	}

	public void doWatchdog()
	{
		List<TranscoderVODEncoder> expired = new ArrayList<TranscoderVODEncoder>();
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			for (Map.Entry<TranscoderVODEncoder, Long> entry : idleEncoders.entrySet())
			{
				// Example with the 60000 ms default: an encoder returned at t = 10000 expires on
				// the first watchdog run at or after t = 70000.
				if (now - entry.getValue().longValue() >= idleTimeout)
					expired.add(entry.getKey());
			}
			for (TranscoderVODEncoder encoder : expired)
				idleEncoders.remove(encoder);
		}
		// Shut down outside the lock, so getEncoder and releaseEncoder are not held up while an
		// encoder stops.
		for (TranscoderVODEncoder encoder : expired)
			encoder.shutdown();
	}

	public void shutdown()
	{
		List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
		synchronized(lock)
		{
			encoders.addAll(activeEncoders);
			encoders.addAll(idleEncoders.keySet());
			activeEncoders.clear();
			idleEncoders.clear();
		}
		// Active encoders are shut down as well, even while a caller still holds one.
		for (TranscoderVODEncoder encoder : encoders)
			encoder.shutdown();
	}
}
