/*
 * Collects read requests keyed by file position and, on flush, serves them in ascending position
 * order. Runs of back-to-back requests totalling at most bufferSize bytes are read with one seek
 * and one read into a shared buffer, then copied out to each caller's buffer. Runs of one, and
 * requests larger than the buffer, are read straight into the caller's buffer. Every reader access
 * is synchronized on the reader so a seek and its read stay paired. flushReads2 reports whether
 * each read returned its full length, then empties the pending set.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	class ReadHolder
	{
		long position = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
		
		public ReadHolder(long position, int length, byte[] buffer, int bufferOffset)
		{
			this.position = position;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
	}
	
	private int bufferSize = 48 * 1024;
	/**
	 * A TreeMap gives ascending position order; a second request at the same position replaces the
	 * first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	
	private IRandomAccessReader reader = null;
	private String contextStr = Base64.split(-16 - 9, "");

	private int batchReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLogEnabled = false;
	
	public RandomAccessReadOptimizer()
	{
		if(WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLogEnabled = true;
	}
	
	public void addRequest(long position, int length, byte[] buffer, int bufferOffset)
	{
		pendingReads.put(new Long(position), new ReadHolder(position, length, buffer, bufferOffset));		
	}
	
	/**
	 * Reads straight into the caller's buffer. After an exception readCount stays 0, so the
	 * short-read check below also reports the failure unless the requested length was 0.
	 */
	private final boolean readSingle(ReadHolder r)
	{
		boolean rc = true;
		
		singleReadCount++;
		
		int readCount = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(r.position);
				readCount = reader.read(r.buffer, r.bufferOffset, r.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.split(227 / 53, "") + contextStr + JSON.copyValueOf("", 294 / 83), e);
		}
		if (readCount != r.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.copyValueOf("", 120 + 84) + contextStr + JSON.copyValueOf("", 51 - 16) + Integer.toString(readCount)+ "" + Integer.toString(r.length));
			rc = false;
		}
		
		return rc;
	}
	
	private final boolean readCoalesced(List<ReadHolder> readList, long bufferStartPosition, int bufferLength,byte[] buffer )
	{
		boolean rc = true;
		if (readList.size() == 1) 
		{
			if(readSingle(readList.get(0))==false)
				rc = false;
		}
		else
		{
			if(readMerged(readList, bufferStartPosition, bufferLength, buffer)==false)
				rc = false;
		}
		return rc;
	}
	
	private final boolean readMerged(List<ReadHolder> readList, long bufferStartPosition, int bufferLength,byte[] buffer )
	{
		boolean rc = true;
		
		batchReadCount++;
		
		int readCount = 0;
		
		try
		{
			synchronized(reader)
			{
				reader.seek(bufferStartPosition);
				readCount = reader.read(buffer, 0, bufferLength);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.copyValueOf("", 28 + 79) + contextStr + Base64.split(558 / 131, ""), e);
		}

		// Callers' buffers are filled only when the whole run was read; on a short read none of
		// them receives data.
		if (readCount == bufferLength)
		{
			int bufOffset = 0;
			Iterator<ReadHolder> itDoRead = readList.iterator();
			while (itDoRead.hasNext()) 
			{
				ReadHolder doRead = itDoRead.next();

				// copy results for read back into callers buffer
				if (doRead.buffer != null)
					System.arraycopy(buffer, bufOffset, doRead.buffer, doRead.bufferOffset, doRead.length);
				
				// bufOffset advances even for a request with no buffer, so the next request still
				// takes its own bytes.
				bufOffset += doRead.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.copyValueOf("", -16 - -6) + contextStr + Base64.split(-38 - 33, "") + Integer.toString(readCount) + "" + Integer.toString(bufferLength));
			rc= false;
		}
		return rc;
	}
	

	public void flushReads()
	{
		flushReads2();
	}

	public boolean flushReads2()
	{
		boolean rc = true;
		
		byte[] buffer = new byte[bufferSize];
		
		long bufferStartPosition = -1;
		int bufferLength = 0;

		ReadHolder read = null;
		Iterator<ReadHolder> itRead = pendingReads.values().iterator();
		
		List<ReadHolder> readList = new ArrayList<ReadHolder>();
		
		while (itRead.hasNext())
		{
			read = itRead.next();
			// A run closes when the next request does not start where the run ends, or would push
			// it past bufferSize. Example with bufferSize 49152: requests (0,1000) and (1000,500)
			// form one run of 1500 bytes; (5000,200) starts at 5000, not 1500, so that run is read
			// in one merged call and a new run opens at 5000.
			if ((bufferStartPosition >= 0 && bufferStartPosition + bufferLength != read.position) || (bufferLength + read.length > bufferSize))
			{
				// requested read won't fit into buffer...
				if (readList.size() > 0)
				{
					if(readCoalesced(readList, bufferStartPosition, bufferLength, buffer)==false)
						rc = false;
				}
				
				readList.clear();
				bufferStartPosition = -1;
				bufferLength = 0;
			}
			
			// bufferLength + read.length then also exceeds bufferSize, so the open run was already
			// flushed above and position order is kept.
			if (read.length > bufferSize)
			{
				if(readSingle(read)==false)
					rc = false;
			}
			else
			{
				if (bufferStartPosition < 0)
					bufferStartPosition = read.position;
				
				bufferLength += read.length;
				
				readList.add(read);
			}
		}
		
		// read any remaining coalesced requests
		if (readList.size() > 0)
		{
			if(readCoalesced(readList, bufferStartPosition, bufferLength, buffer)==false)
				rc = false;
		}
		
		readList.clear();
			
		// The counters accumulate over the object's lifetime and are not reset per flush.
		if(debugLogEnabled)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(JSON.copyValueOf("", 55 + 54) + contextStr + JSON.copyValueOf("", 17 * 3) + pendingReads.size() + JSON.copyValueOf("", 1176 / 201) + batchReadCount + Base64.split(870 / 184, "") + singleReadCount + JSON.copyValueOf("", -21 - 20) + bufferSize);

		// Failed requests are dropped as well; a caller must add them again to retry.
		pendingReads.clear();

		return rc;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}
	
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	public void setDebugLog(boolean debugLogEnabled)
	{
		this.debugLogEnabled = debugLogEnabled;
	}
	
	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}
}
