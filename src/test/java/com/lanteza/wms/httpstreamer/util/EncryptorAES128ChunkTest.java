package com.lanteza.wms.httpstreamer.util;

import static org.junit.Assert.assertEquals;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptorAES128ChunkTest
{
	// an encryptor as the streamers' encryptors are made: it names its cipher in useClass
	private static class NamedCipherEncryptor extends EncryptorAES128Chunk
	{
		NamedCipherEncryptor(String transformation)
		{
			useClass = transformation;
			init(null, 1, new SecretKeySpec(new byte[16], "AES"));
		}
	}

	// the segment is encrypted with the cipher the encryptor names, not with one wired in beside it
	@Test
	public void aSegmentIsEncryptedWithTheCipherTheEncryptorNames()
	{
		byte[] segment = new byte[16];
		assertEquals(16, new NamedCipherEncryptor("AES/CBC/NoPadding").encryptChunk(segment, 0, 16, true).length);
		assertEquals(32, new NamedCipherEncryptor("AES/CBC/PKCS5Padding").encryptChunk(segment, 0, 16, true).length);
	}
}
