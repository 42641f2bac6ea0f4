package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import org.junit.Test;

public class BootstrapOperatingSystemUtilsTest
{
	@Test
	public void readsTheHostThroughThePlatformMBeanServer()
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Total and free physical memory are read from the same server and must satisfy 0 <= free
		// <= total.
		long total = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(server, -1L);
		long free = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(server, -1L);
		assertTrue(total > 0 && free >= 0 && free <= total);
		assertTrue(BootstrapOperatingSystemUtils.getProcessCpuTime(server, -1L) >= 0);
		assertEquals(Runtime.getRuntime().availableProcessors(), BootstrapOperatingSystemUtils.getAvailableProcessors(server, 1L));
	}
}
