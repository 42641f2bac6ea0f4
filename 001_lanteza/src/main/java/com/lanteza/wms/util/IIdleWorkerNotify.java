/*
 * IdleWorkersUtil calls it when it creates each worker, before starting it, and when it halts each
 * worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorkerUtil);
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorkerUtil);
}
