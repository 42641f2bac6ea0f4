/*
 * Lets I/O code set a request's numeric state.
 */
package com.lanteza.io;

public interface IIORequest
{
	public void setState(int state);
}
