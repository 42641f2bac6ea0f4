package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key fetched from the key server for one position of a resource: the key bytes, its id and the URL players get
 * the key (licence) from.
 */
public class VerimatrixResource
{
	public static final int RESOURCE_TYPE_CUPERTINO = 1;
	public static final int RESOURCE_TYPE_SMOOTH = 2;
	public static final int RESOURCE_TYPE_MPEGDASH = 3;

	public String streamName = null;
	public long position = 0;

	public byte[] key = null;
	public String keyId = null;
	public String location = null;
	public String locationBase = null;

	// when the key was last handed out, for trimming the key cache
	public long lastUsed = 0;
}
