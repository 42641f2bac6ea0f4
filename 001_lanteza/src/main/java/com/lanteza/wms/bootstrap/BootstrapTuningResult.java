package com.lanteza.wms.bootstrap;

import com.lanteza.util.SystemUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Locale;

/*
 * The heap size (megabytes) and garbage collector that follow from the tuning settings:
 * what Tune.xml asks for where it names them, else what this JVM runs with.
 */
public class BootstrapTuningResult
{
	private long heapSize = 0;
	private String gcStr = null;

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo info, BootstrapTuningConfig config)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();

		long heapSize = parseSizeMB(SystemUtils.expandEnvironmentVariables(config.getHeapSize()));
		result.heapSize = heapSize > 0 ? heapSize : info.getHeapMemory();

		String gcStr = SystemUtils.expandEnvironmentVariables(config.getGarbageCollector());
		if (gcStr != null)
			gcStr = gcStr.trim();
		if (gcStr == null || gcStr.length() == 0)
		{
			StringBuilder names = new StringBuilder();
			for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
				names.append(names.length() > 0 ? "," : "").append(gc.getName());
			gcStr = names.toString();
		}
		result.gcStr = gcStr;

		return result;
	}

	// a size as the JVM's -Xmx takes it (bytes, or k, m, g, t), in megabytes; 0 if it is none
	static long parseSizeMB(String sizeStr)
	{
		if (sizeStr == null)
			return 0;
		String size = sizeStr.trim().toLowerCase(Locale.ENGLISH);
		if (size.length() == 0)
			return 0;
		long multiplier = 1;
		int unit = "kmgt".indexOf(size.charAt(size.length() - 1));
		if (unit >= 0)
		{
			multiplier = 1024l << (10 * unit);
			size = size.substring(0, size.length() - 1).trim();
		}
		try
		{
			return Long.parseLong(size) * multiplier / (1024l * 1024l);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
