package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BootstrapTuningResultTest
{
	@Test
	public void configuredHeapAndCollectorWin()
	{
		BootstrapSystemTuningInfo info = BootstrapSystemTuningInfo.getSystemTuningInfo();
		BootstrapTuningResult result = BootstrapTuningResult.calculateTuning(info, new BootstrapTuningConfig(" 2g ", "G1"));
		assertEquals(2048, result.getHeapSize());
		assertEquals("G1", result.getGCStr());
	}

	@Test
	public void missingOrBadSettingsFallBackToTheRunningJVM()
	{
		BootstrapSystemTuningInfo info = BootstrapSystemTuningInfo.getSystemTuningInfo();
		BootstrapTuningResult result = BootstrapTuningResult.calculateTuning(info, new BootstrapTuningConfig("lots", " "));
		assertEquals(Runtime.getRuntime().maxMemory() / (1024 * 1024), result.getHeapSize());
		assertFalse(result.getGCStr().isEmpty());
	}

	@Test
	public void sizesTakeTheJVMUnits()
	{
		assertEquals(512, BootstrapTuningResult.parseSizeMB("512M"));
		assertEquals(1, BootstrapTuningResult.parseSizeMB("1024k"));
		assertEquals(3, BootstrapTuningResult.parseSizeMB("3145728"));
		assertEquals(1024 * 1024, BootstrapTuningResult.parseSizeMB("1T"));
	}
}
