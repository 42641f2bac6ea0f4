/*
 * Holds header version, key count, key length, key type, key flags and raw bytes. Only data is
 * public, and toString prints the four key fields and the data bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData
{

	private int headerVersion = 0;
	private int keyIdCount = 0;
	private int keyLength = 0;
	private int keyType = 0;
	private int keyFlags = 0;
	public byte[] data = null;

	public UUIDPlayReadyData(int headerVersion, int keyIdCount, int keyLength, int keyType, int keyFlags, byte[] data)
	{
		this.headerVersion = headerVersion;
		this.keyIdCount = keyIdCount;
		this.keyLength = keyLength;
		this.keyType = keyType;
		this.keyFlags = keyFlags;
		this.data = data;
	}

	public String toString()
	{
		return String.format(JSON.copyValueOf("", 37 * 55), keyIdCount, keyLength, keyType, keyFlags, DebugUtils.formatBytesShort(data));
	}
}
