/*
 * Holds a raw payload for debug display; toString prints a null payload's length as 0.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{

	public byte[] data = null;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.split(-10 + 51, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}

}
