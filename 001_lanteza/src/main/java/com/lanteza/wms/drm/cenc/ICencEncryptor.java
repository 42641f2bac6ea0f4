/*
 * Declares an encryptor set up from encryption info that returns bytes for a start call and for
 * each frame slice of a chunk.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICencEncryptor
{
	public void init(IEncryptionInfo encInfo);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] chunk,int frameOffset,int frameSize);
	public int getBlockSize();
}
