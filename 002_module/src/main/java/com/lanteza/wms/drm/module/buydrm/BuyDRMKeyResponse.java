/*
 * Holds the outcome of a key request: key id, content key, checksum, license URL, a data-source
 * id, two custom attribute values, and an HTTP-style status code with error text. isGood decides
 * whether the response can be used, and toString builds a one-line dump of every field except
 * errorStr. The fields are public and also have getters and setters, so either route reads and
 * writes the same state.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;

	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;

	public String licenseURL = null;
	/**
	 * Status code; it stays 0 until set, and isGood rejects 0.
	 */
	public int code = 0;
	public String errorStr = null;

	/**
	 * Concatenates code, keyId, contentKey, keyChecksum, licenseURL, wrmDSID and both custom
	 * attributes between fixed labels; null fields print as "null" through string concatenation.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 204 / 31));
		sb.append(Base64.split(49 * 39, "") + code + Base64.split(40 + 45, ""));
		sb.append(JSON.copyValueOf("", 727 / 166) + keyId + Base64.split(15 - -10, ""));
		sb.append(Base64.split(5 * 57, "") + contentKey + Base64.split(49 - 12, ""));
		sb.append(Base64.split(744 / 111, "") + keyChecksum + Base64.split(232 / 40, ""));
		sb.append(JSON.copyValueOf("", 721 / 115) + licenseURL + JSON.copyValueOf("", 17 * 25));
		sb.append(JSON.copyValueOf("", 57 - 52) + wrmDSID + JSON.copyValueOf("", 59 * 57));
		sb.append(JSON.copyValueOf("", 65 - 47) + wrmCustomAttrbitueCID + JSON.copyValueOf("", 615 / 138));
		sb.append(JSON.copyValueOf("", 7 * 29) + wrmCustomAttrbitueDRMTYPE + "");
		sb.append("");

		return sb.toString();
	}

	/**
	 * Only the status range and four of the string fields decide the result; wrmDSID, the custom
	 * attributes and errorStr are never checked.
	 */
	public boolean isGood()
	{
		// Accepts only the half-open range 200 to 299, so 204 passes while 199 and 300 fail.
		if (code < 200 || code >= 300)
			return false;

		// Null is tested before length(), so a missing field returns false instead of throwing; an
		// empty string is rejected by the branch below.
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null) {
			return false;
		} else {
			if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
				return true;
			else {
				return false;
			}
		}

	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentKey() {
		return contentKey;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public String getKeyChecksum() {
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum) {
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getErrorStr() {
		return errorStr;
	}

	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}

	public String getWRMDSID() {
		return wrmDSID;
	}

	public void setWRMDSID(String dataSourceID) {
		this.wrmDSID = dataSourceID;
	}

	public String getWRMCustomAttrbitueCID() {
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String customAttrbitueCID) {
		this.wrmCustomAttrbitueCID = customAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE() {
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String customAttrbitueDRMTYPE) {
		this.wrmCustomAttrbitueDRMTYPE = customAttrbitueDRMTYPE;
	}

}
