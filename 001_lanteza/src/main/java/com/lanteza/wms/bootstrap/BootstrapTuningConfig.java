package com.lanteza.wms.bootstrap;

/*
 * The tuning settings of conf/Tune.xml: the heap size and the garbage collector asked for.
 * A setting that is not there is null.
 */
public class BootstrapTuningConfig
{
	private String heapSize = null;
	private String garbageCollector = null;

	public BootstrapTuningConfig(String heapSize, String garbageCollector)
	{
		this.heapSize = heapSize;
		this.garbageCollector = garbageCollector;
	}

	public String getHeapSize()
	{
		return heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}
}
