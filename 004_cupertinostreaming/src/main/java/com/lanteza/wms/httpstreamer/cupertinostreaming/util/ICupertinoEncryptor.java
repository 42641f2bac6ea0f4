package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

/**
 * Encrypts the chunks of an HLS stream: a chunk encryptor works on the whole chunk's bytes, a sample encryptor on the
 * video NAL units and audio frames before they are packetized.
 */
public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfoPlayReady encInfo, long segmentNumber);
	public void close();
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean chunkEnd);
	public byte[] encryptVideoNALUnit(byte[] buffer, int offset, int length);
	public byte[] encryptAudioFrame(int codecId, byte[] buffer, int offset, int length, int headerSize);
}
