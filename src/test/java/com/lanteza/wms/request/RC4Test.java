/*
 * Checks RC4 against a known key and plaintext pair, encrypting in place, then shows that a second
 * instance with the same key restores the plaintext even when the bytes arrive in two calls.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RC4Test
{
	@Test
	public void matchesKnownKeystreamAndDecrypts()
	{
		byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
		byte[] text = "Plaintext".getBytes(StandardCharsets.US_ASCII);
		RC4 rc4 = new RC4();
		rc4.setKey(key, 0, key.length);
		rc4.encrypt(text, 0, text.length);
		assertArrayEquals(BufferUtils.decodeHexString("bbf316e8d940af0ad3"), text);

		RC4 decrypt = new RC4();
		decrypt.setKey(key, 0, key.length);
		// the state runs on across calls
		decrypt.encrypt(text, 0, 4);
		// 4 + 5 covers all 9 bytes of "Plaintext", so the second call must pick up the keystream
		// exactly where the first stopped.
		decrypt.encrypt(text, 4, 5);
		assertArrayEquals("Plaintext".getBytes(StandardCharsets.US_ASCII), text);
	}
}
