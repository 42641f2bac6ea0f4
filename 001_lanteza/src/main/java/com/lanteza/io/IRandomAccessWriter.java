package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream out, int offset, int length, int callbackOptions, int callbackReason);
}
