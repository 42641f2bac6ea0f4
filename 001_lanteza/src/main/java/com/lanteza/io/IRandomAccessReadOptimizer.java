package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void setBufferSize(int bufferSize);
	public void setReader(IRandomAccessReader reader);
}
