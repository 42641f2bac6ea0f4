/*
 * Encryption info that serializes to a new array or into a caller's buffer at an offset.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] bytes, int offset);
}
