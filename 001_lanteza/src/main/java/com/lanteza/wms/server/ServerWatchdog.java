/*
 * Runs a background thread that calls the server's doWatchdog, sleeps for the interval and repeats
 * until halt clears the running flag. halt and the loop read and write that flag under the
 * thread's own monitor. The flag is checked only after each sleep, so a halt takes effect at the
 * end of the current interval. An interrupt during the sleep is caught and the loop carries on.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/*
 * Thread that periodically runs the server's watchdog until halted.
 * 
 */

public class ServerWatchdog extends Thread
{
	/**
	 * Sleep time in milliseconds between watchdog passes.
	 */
	private int				interval	= 500;
	private boolean			running		= true;
	private IServer			server		= null;

	private boolean			debug		= false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(JSON.copyValueOf("", 49 * 53));

		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(45 * 55, ""));
		running = false;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(3 * 45, ""));
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(-36 - -58, "") + server);

				// The server is cast to Server, so it must be that class when non-null.
				if (server != null)
					((Server) server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(36 - 30, "") + interval);

				Thread.sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 113 + 32) + running);

				synchronized (this)
				{
					if (!running)
						break;
				}

			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.split(-10 - -45, ""), e);
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 115 - 64));
	}
}
