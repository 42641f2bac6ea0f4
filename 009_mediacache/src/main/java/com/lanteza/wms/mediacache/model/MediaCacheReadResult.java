package com.lanteza.wms.mediacache.model;

/**
 * The bytes a read gave: len bytes in buffer from offset.
 */
public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
}
