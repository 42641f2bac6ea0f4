package com.lanteza.wms.client;

/**
 * Records whether one licensed item has been counted (accepted or rejected) so that it is counted
 * and released only once.
 */
public class LicenseHolder
{
	private boolean counted = false;
	private boolean accepted = false;

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] {counted, accepted};
		counted = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return counted && accepted;
	}
}
