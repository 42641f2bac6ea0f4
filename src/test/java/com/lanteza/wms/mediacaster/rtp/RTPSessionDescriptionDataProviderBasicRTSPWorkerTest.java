/*
 * Checks that an RTSP message arriving on one thread while another thread is handling a message is
 * passed to that thread instead of waiting. Holding the worker's monitor keeps the first thread
 * blocked.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	/**
	 * Starts a thread that hands the text to onMessage with a null session, and returns the thread
	 * so the test can watch and join it.
	 */
	private static Thread send(final RTPSessionDescriptionDataProviderBasicRTSPWorker worker, final String text)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				worker.onMessage(null, ByteBuffer.wrap(text.getBytes()));
			}
		};
		thread.start();
		return thread;
	}

	@Test
	public void messageArrivingDuringAnotherIsQueuedForThatThread() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_"), null);
		Thread first;
		Thread second;
		synchronized(worker)
		{
			// the first message waits to be decoded while the second arrives
			first = send(worker, "RTSP/1.0 200 OK\r\n");
			// Polls until the first thread is blocked on a monitor, which the held worker lock
			// causes.
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			second = send(worker, "CSeq: 1\r\n");
			// The worker lock is still held here, so the second thread can finish only if
			// onMessage queued its message rather than waiting.
			second.join(2000);
			assertFalse("the second message is left to the thread already decoding", second.isAlive());
		}
		// Once the lock is released, the first thread goes on and both threads are joined.
		first.join(2000);
		second.join(2000);
	}
}
