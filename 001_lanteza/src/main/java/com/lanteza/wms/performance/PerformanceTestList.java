package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The performance tests of the configuration file, by name, in file order.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
