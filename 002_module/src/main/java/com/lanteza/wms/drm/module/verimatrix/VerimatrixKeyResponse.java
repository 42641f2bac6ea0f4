package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the key server: the HTTP status code and, for a key request that succeeded, the key.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public VerimatrixResource resource = null;
}
