/*
 * Checks that a failed reconnect attempt does not block later ones: connect and then forceReset
 * must each hand an attempt to the thread pool.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class RTPMediaCasterTest
{
	@Test
	public void failedReconnectAttemptLetsTheNextResetScheduleAnother()
	{
		final int[] attempts = new int[1];
		// The pool runs each command at once on the calling thread and counts it, so the test
		// needs no real threads.
		final ThreadPool pool = new ThreadPool(null, "test")
		{
			public void execute(Runnable command)
			{
				// the attempt's wait is interrupted, so an exception leaves its loop
				attempts[0]++;
				Thread.currentThread().interrupt();
				command.run();
				// Clears the interrupt flag so that it does not carry into the test thread or into
				// the next attempt.
				Thread.interrupted();
			}
		};
		VHost vhost = new VHost("_defaultVHost_")
		{
			public ThreadPool getThreadPool()
			{
				return pool;
			}
		};
		RTPMediaCaster caster = new RTPMediaCaster();
		caster.setAppInstance(new Application("live", vhost).getAppInstance("_definst_"));

		caster.connect();
		caster.forceReset();
		// One attempt comes from connect and one from forceReset after the first attempt failed.
		assertEquals(2, attempts[0]);
	}
}
