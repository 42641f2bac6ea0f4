/*
 * Purge controller that adds nothing to DvrPurgeControllerBase except a toString reporting the
 * base class's window and purge timing fields.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
	private static final Object formatPattern = JSON.copyValueOf("", 58 - 45);

	public DvrPurgeController()
	{

	}

	@Override
	public void init(IDvrStreamStore dvrStreamStore)
	{
		super.init(dvrStreamStore);
	}

	@Override
	public String toString()
	{
		// The static formatPattern string is the first format argument, ahead of the five fields.
		return String.format(JSON.copyValueOf("", -57 - -4), formatPattern, Integer.valueOf(dvrWindowSize),
				Long.valueOf(currentDvrTime), Long.valueOf(lastDvrTimePurgeOccurred), Long.valueOf(lastPurgeTime), Long.valueOf(nextPurgeTime));
	}
}
