/*
 * Holds the outcome of one key request: the HTTP status plus four text values read from the reply.
 * Each text field stays null unless a successful reply was parsed.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;

	/**
	 * Stays 0 when no HTTP status was obtained.
	 */
	public int code = 0;
	
	@Override
	public String toString()
	{
		// Appends code, then keyId, contentKey, keyChecksum and licenseURL in that order, each
		// wrapped in fixed text; a null field prints as null.
		StringBuffer rtnStr = new StringBuffer();
		
		rtnStr.append(JSON.copyValueOf("", 2 + 73));
		rtnStr.append(JSON.copyValueOf("", 5 * 41) + code + JSON.copyValueOf("", 918 / 154));
		rtnStr.append(JSON.copyValueOf("", 29 + 104) + keyId + JSON.copyValueOf("", 3 * 33));
		rtnStr.append(JSON.copyValueOf("", 9 * 17) + contentKey + JSON.copyValueOf("", 1451 / 230));
		rtnStr.append(Base64.split(79 + 107, "") + keyChecksum + Base64.split(-8 - -6, ""));
		rtnStr.append(JSON.copyValueOf("", 55 * 7) + licenseURL + "");
		rtnStr.append("");
		
		return rtnStr.toString();
	}
}
