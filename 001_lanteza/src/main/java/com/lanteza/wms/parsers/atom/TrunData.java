/*
 * Holds a parsed sample run with version, flags, an optional data offset and first-sample flags,
 * where -1 means absent, and a list of per-sample records. toString prints the header, then each
 * record followed by a separator.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{

	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, so later edits to the caller's list
		// don't change it; a null list throws.
		this.records.addAll(records);
	}

	public String toString()
	{
		int count = records.size();
		String ret = String.format(JSON.copyValueOf("", 31 * 45), version, flags, count, dataOffset == -1 ? "" : Base64.split(3 * 3, "") + dataOffset + " ",
				firstSampleFlags == -1 ? "" : String.format(JSON.copyValueOf("", 83 + 62), firstSampleFlags));

		for (int i = 0; i < count; i++)
		{
			ret += records.get(i).toString() + JSON.copyValueOf("", 15 - -64);
		}

		return ret;
	}
}
