/*
 * The running flag controls the loop: setRunning(true) must come before run, or it exits at once.
 * Run takes request data from the client until none is left, then clears the flag and returns, so
 * later data needs a new start. Each piece is parsed into a list of functions, which are then
 * executed, and the client is touched after each stage.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off the request data queued on a client, one piece after the other, on a thread of the
 * virtual host's pool.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Copies size bytes from offset of buf's backing array into a new buffer, so the queued data
	 * does not share buf's array.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buf, int offset, int size)
	{
		byte[] data = new byte[size];
		System.arraycopy(buf.array(), offset, data, 0, size);
		client.addRequestData(ByteBuffer.wrap(data), 0, 0, null);
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			// Recorded so that getThread reports the thread working this client while run is
			// active.
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				// Checking the flag and taking the next item under one lock lets the empty-queue
				// case clear the flag in the same step.
				synchronized (this)
				{
					if (!running)
						break;
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				IVHost vhost = client.getVHost();
				List functions = new ArrayList();
				// The whole buffer, from 0 to its limit, is handled as one request piece.
				RequestProcessData.processNextRequest(vhost, client, requestData.buffer, 0, requestData.buffer.limit(), functions);
				client.touch();
				RequestProcessFunctions.processFunctions(vhost, client, functions);
				client.touch();
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop for this client and clears running, so data still queued
			// waits for a new start.
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + client.getClientId(), e);
			synchronized (this)
			{
				running = false;
			}
		}
		finally
		{
			// Cleared in finally, so getThread returns null once run has exited by any path.
			synchronized (this)
			{
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
