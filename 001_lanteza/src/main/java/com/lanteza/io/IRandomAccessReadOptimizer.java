package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void addRequest(long position, int length, byte[] buffer, int bufferOffset);
	public void flushReads();
	public String getContextStr();
	public void setContextStr(String contextStr);
	public int getBufferSize();
	public void setBufferSize(int bufferSize);
	public void setDebugLog(boolean debugLogEnabled);
	public IRandomAccessReader getReader();
	public void setReader(IRandomAccessReader reader);
}
