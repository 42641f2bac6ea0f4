/*
 * Hands an optimizer the reader it works on.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);
}
