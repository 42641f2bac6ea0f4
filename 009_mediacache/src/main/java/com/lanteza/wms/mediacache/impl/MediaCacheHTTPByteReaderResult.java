package com.lanteza.wms.mediacache.impl;

/**
 * The answer to an HTTP HEAD or byte-range GET: status, content length and last modified time,
 * for a GET the response in buffer with its content after headerLength bytes of header, and the
 * content range the server named (roffset, rlen).
 */
public class MediaCacheHTTPByteReaderResult
{
	public int status = 0;
	public long contentLength = 0;
	public long lastModified = 0;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
