package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages waiting to go to a client, in order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return !functions.isEmpty();
	}

	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		return output((OutputStream)out, chunkSize);
	}

	/**
	 * Writes the waiting messages up to and with the first one marked doBreak; returns the bytes written.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int count = 0;
		while (true)
		{
			ResponseFunction function;
			synchronized (this)
			{
				if (functions.isEmpty())
					break;
				function = functions.remove(0);
			}
			count += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return count;
	}
}
