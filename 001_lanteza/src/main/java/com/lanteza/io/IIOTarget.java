/*
 * The work that IORequest.run invokes between its state changes.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
