/*
 * Each public getter names one attribute and goes through getLongAttribute, so every figure gets
 * the same fallback rule.
 */
package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/*
 * Reads the host's memory and processor figures from the platform OperatingSystemMXBean
 * through the MBean server; a figure that can't be read gives the default handed in.
 */
public class BootstrapOperatingSystemUtils
{
	private static Object getAttribute(MBeanServer mbeanServer, String name)
	{
		// A null server, a malformed object name or any failed lookup all give null, which the
		// callers turn into the default.
		if (mbeanServer == null)
			return null;
		try
		{
			return mbeanServer.getAttribute(new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME), name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long getLongAttribute(MBeanServer mbeanServer, String name, long defaultValue)
	{
		Object value = getAttribute(mbeanServer, name);
		// Only a Number is taken. A null or non-numeric value gives defaultValue; for example, if
		// the lookup throws, the result is defaultValue.
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mbeanServer, long defaultValue)
	{
		return getLongAttribute(mbeanServer, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServer mbeanServer, long defaultValue)
	{
		return getLongAttribute(mbeanServer, "FreePhysicalMemorySize", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServer mbeanServer, long defaultValue)
	{
		return getLongAttribute(mbeanServer, "ProcessCpuTime", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mbeanServer, long defaultValue)
	{
		// The long result, default included, is cast to int.
		return (int)getLongAttribute(mbeanServer, "AvailableProcessors", defaultValue);
	}
}
