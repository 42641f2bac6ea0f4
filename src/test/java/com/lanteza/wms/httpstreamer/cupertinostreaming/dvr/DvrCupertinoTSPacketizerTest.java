package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DvrCupertinoTSPacketizerTest
{
	@Test
	public void aHolderThatCannotBeEncryptedIsNotAddedInTheClear()
	{
		// a chunk encryptor whose cipher failed: it hands back no bytes
		ICupertinoEncryptor failing = (ICupertinoEncryptor)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ICupertinoEncryptor.class},
				(proxy, method, args) -> method.getName().equals("isChunkEncryptor") ? Boolean.TRUE : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		packetizer.init(chunk, null, 0, 0, null, 0, null, 0);
		packetizer.setEncryptor(failing);

		byte[] clear = {0x47, 1, 2, 3};
		packetizer.replaceHolder(new CupertinoTSHolder(9, 7, clear, 0, clear.length, 0, 0), false);
		packetizer.replaceHolder(null, true);

		assertTrue(chunk.getBlockList().isEmpty());
	}
}
