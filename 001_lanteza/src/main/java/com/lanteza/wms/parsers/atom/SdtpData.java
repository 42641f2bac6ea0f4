/*
 * Holds a version number and raw payload bytes; toString reads data.length, so data must be
 * non-null when it is called.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{

	public int version = -1;
	public byte[] data = null;

	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.split(428 / 68, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
