/*
 * Loop thread that calls the module's ping, logs any exception that call throws, and sleeps
 * interval milliseconds between passes until doStop. The running flag is read under the object's
 * lock on every pass.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Thread that asks the module to ping its key servers (and trim its key caches) every interval.
 */
public class VerimatrixPinger extends Thread
{
	private boolean running = true;
	private int interval = ModuleDRMVerimatrix.DEFAULT_PINGINTERVAL;
	private ModuleDRMVerimatrix module = null;

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	/**
	 * Clears the flag under the lock, then interrupts the thread so that a sleep in progress ends
	 * at once and the loop exits at its next check.
	 */
	public void doStop()
	{
		synchronized (this)
		{
			running = false;
		}
		interrupt();
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (!running)
					break;
			}
			try
			{
				if (module != null)
					module.ping();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error("key server ping failed", e);
			}
			try
			{
				Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
