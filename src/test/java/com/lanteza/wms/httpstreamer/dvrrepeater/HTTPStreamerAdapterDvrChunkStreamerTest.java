/*
 * Checks that the private addChunkToHolder, called by reflection, stores the stream type it is
 * given on the block it adds to the holder.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrChunk;

import java.lang.reflect.Method;

import org.junit.Test;

public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void aCollectedChunkKeepsItsStreamType() throws Exception
	{
		Method add = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("addChunkToHolder", DvrRawChunksHolder.class, int.class, int.class, DvrChunk.class);
		add.setAccessible(true);
		DvrRawChunksHolder holder = new DvrRawChunksHolder();

		// an audio chunk, index 3
		add.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), holder, 8, 3, new DvrChunk());

		// The type 8 passed in must come back on the first block.
		assertEquals(8, holder.getBlockList().get(0).getType());
	}
}
