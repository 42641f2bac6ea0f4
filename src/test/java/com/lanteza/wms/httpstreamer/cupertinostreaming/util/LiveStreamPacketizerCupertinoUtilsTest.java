/*
 * Checks that encryptChunk2, handed an 8-byte key instead of a 16-byte one, leaves no block of the
 * chunk holding the clear input bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.util.Arrays;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoUtilsTest
{
	@Test
	public void chunkIsNotLeftClearWhenItCannotBeEncrypted()
	{
		byte[] clear = {0x47, 0x40, 0x00, 0x10, 1, 2, 3, 4};
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(3);
		chunk.addBlock(clear, 0, clear.length);

		// an 8-byte key: the key string was half the length of an AES-128 key
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo("0011223344556677", new byte[8], "key"));

		// Each block's byte range is compared with the input; an equal range would mean that block
		// went out unencrypted.
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			assertFalse(Arrays.equals(clear, Arrays.copyOfRange(block.getBuffer(), block.getOffset(), block.getOffset() + block.getLen())));
	}
}
