/*
 * Decides whether a connection passes, given its counter, its holder and a byte key.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key);
}
