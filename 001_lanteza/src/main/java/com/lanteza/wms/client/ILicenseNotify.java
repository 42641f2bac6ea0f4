/*
 * Listener for a LicenseCounter's events on a licensed item: acceptance, rejection with an int
 * reason, and disconnect, each with a Date and a long stamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date time, long stamp);

	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date time, long stamp);

	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean accepted, Date time, long stamp);
}
