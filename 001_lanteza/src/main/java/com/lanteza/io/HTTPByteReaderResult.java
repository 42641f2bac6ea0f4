/*
 * Plain result holder; status stays 500 unless a caller sets it.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
	public int status = 500;
}
