/*
 * Subtype that adds no methods to the optimizer interface.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
}
