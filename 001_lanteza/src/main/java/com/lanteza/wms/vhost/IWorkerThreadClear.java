package com.lanteza.wms.vhost;

/**
 * A pooled worker thread whose per-task context (client, application instance, logging) is
 * cleared once a task has run.
 */
public interface IWorkerThreadClear
{
	public void clear();
}
