package com.lanteza.io;

/**
 * One queued I/O job for an IIOTarget; state 0 = idle, 1 = queued, 2 = running.
 * Waiters synchronize on the request and are woken when the job is done.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		synchronized(this)
		{
			state = 2;
		}
		try
		{
			target.executeIORequest();
		}
		finally
		{
			synchronized(this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
