/*
 * Stand-in for an outside class that no package registry serves: an Executor that hands each task
 * on to the executor it wraps (the transport thread pool), for mina-core 1.1.7's ExecutorFilter.
 */
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	@Override
	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
