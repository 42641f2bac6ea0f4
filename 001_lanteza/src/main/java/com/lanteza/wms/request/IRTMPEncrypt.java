package com.lanteza.wms.request;

/**
 * Stream cipher state of one direction of an encrypted connection: encrypt and decrypt are the same operation, in place.
 */
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buf, int offset, int len);
}
