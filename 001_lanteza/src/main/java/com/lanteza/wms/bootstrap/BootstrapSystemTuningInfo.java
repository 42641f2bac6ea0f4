package com.lanteza.wms.bootstrap;

/*
 * What the host gives the server to tune itself by: its processor cores and the heap
 * this JVM may grow to, in megabytes.
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		Runtime runtime = Runtime.getRuntime();
		info.cores = runtime.availableProcessors();
		info.heapMemory = runtime.maxMemory() / (1024l * 1024l);
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}
}
