/*
 * Declares one boolean check taking a license counter, holder and key.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key);
}
