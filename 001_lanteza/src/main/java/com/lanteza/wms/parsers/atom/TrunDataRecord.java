/*
 * Holds one sample's duration, size, flags and composition offset for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{

	public int duration = 0;
	public int size = 0;
	public int ctts = 0;
	public int sampleFlags = 0;

	/**
	 * The argument order is duration, size, sampleFlags, ctts, which differs from the order the
	 * fields are declared in.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(Base64.split(38 - 16, ""), duration, size, sampleFlags, ctts);
	}
}
