/*
 * Checks the media cache against one or more basic sources whose items are PatternItem. It covers
 * reads clipped at the item length, choosing a source by name prefix, and the gc rules for items
 * in use, items past their time to live and flushed items. Each test gets a fresh cache from
 * setUp, and tearDown shuts it down.
 */
package com.lanteza.wms.mediacache.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.mediacache.impl.MediaCacheSourceBasic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaCacheTest
{
	/** A source item of 4000 bytes whose byte at position p is (byte)(p % 251). */
	public static class PatternItem extends MediaCacheItemBase
	{
		@Override
		public boolean init(String mediaName, IMediaCacheStoreItem storeItem)
		{
			// The item length is fixed at 4000, which the first test uses as its end of file.
			length = 4000;
			lastModified = 1;
			return super.init(mediaName, storeItem);
		}

		@Override
		public boolean exists()
		{
			return true;
		}

		@Override
		public MediaCacheReadResult read(MediaCacheReadContext context, long offset, long len)
		{
			MediaCacheReadResult result = new MediaCacheReadResult();
			result.buffer = new byte[(int)len];
			// The byte array overload below fills the new buffer.
			result.len = read(context, offset, result.buffer, 0, len);
			return result;
		}

		@Override
		public long read(MediaCacheReadContext context, long pos, byte[] buffer, long offset, long len)
		{
			// Returns len even for positions past 4000. The 10-byte result in the first test
			// therefore comes from the cache, not from here.
			for(int i=0;i<len;i++)
				buffer[(int)offset+i] = (byte)((pos+i) % 251);
			return len;
		}
	}

	private MediaCache mediaCache = null;

	@Before
	public void setUp()
	{
		mediaCache = new MediaCache();
		mediaCache.init();
	}

	@After
	public void tearDown()
	{
		mediaCache.shutdown();
	}

	/**
	 * Registers a source that serves PatternItem in blocks of 1000 bytes, with the given prefix
	 * and time-to-live limits.
	 */
	private MediaCacheSourceBasic addSource(String name, String prefix, long minTimeToLive, long maxTimeToLive)
	{
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName(name);
		source.setPrefix(prefix);
		source.setBaseClass(PatternItem.class.getName());
		source.setDefaultBlockSize(1000);
		source.setMinTimeToLive(minTimeToLive);
		source.setMaxTimeToLive(maxTimeToLive);
		mediaCache.addSource(name, source);
		return source;
	}

	@Test
	public void readerReadsTheItemFromItsPositionUpToItsLength()
	{
		MediaCacheSourceBasic source = addSource("files", "", 60000, 1200000);
		IMediaCacheReader reader = mediaCache.acquireReader("a.mp4");
		// Only 10 bytes remain after 3990, so the read of 100 returns 10 and leaves buffer[10..99]
		// at zero.
		reader.seek(3990);
		byte[] buffer = new byte[100];
		assertEquals(10, reader.read(buffer, 0, 100));
		assertEquals(4000, reader.getFilePointer());
		byte[] expected = new byte[100];
		for(int i=0;i<10;i++)
			expected[i] = (byte)((3990+i) % 251);
		assertArrayEquals(expected, buffer);
		// nothing is in a store, so all of it came from the source
		assertEquals(10, source.getPerformanceCount().getReadSource());
		assertEquals(10, mediaCache.getPerformanceCount().getMissStoreFull());
		mediaCache.releaseReader(reader);
	}

	@Test
	public void mediaNameGoesToTheSourceWhosePrefixItHas()
	{
		// Media names are matched by prefix. A name under c/ matches no source, so there is no
		// source and no reader.
		addSource("a", "a/", 0, 0);
		MediaCacheSourceBasic b = addSource("b", "b/", 0, 0);
		assertSame(b, mediaCache.getSourceFromMediaName("b/x.mp4"));
		assertNull(mediaCache.getSourceFromMediaName("c/x.mp4"));
		assertNull(mediaCache.acquireReader("c/x.mp4"));
	}

	@Test
	public void gcKeepsAnItemWhileItIsReadAndDropsItAfterItsTimeToLive() throws Exception
	{
		// The maximum time to live is 1, so after the 20 ms sleep only a held reader can keep the
		// item.
		addSource("files", "", 0, 1);
		IMediaCacheReader reader = mediaCache.acquireReader("a.mp4");
		// The reader is still held, so gc keeps the item.
		mediaCache.gc();
		assertEquals(1, mediaCache.getItemCount());
		mediaCache.releaseReader(reader);
		Thread.sleep(20);
		mediaCache.gc();
		assertEquals(0, mediaCache.getItemCount());
	}

	@Test
	public void gcDropsAFlushedItemBeforeItsTimeToLive()
	{
		// The time to live is long, so the item outlives gc until it is flushed.
		addSource("files", "", 600000, 1200000);
		mediaCache.releaseReader(mediaCache.acquireReader("a.mp4"));
		mediaCache.gc();
		assertEquals(1, mediaCache.getItemCount());
		// After the flush the next gc drops the item, even though its time to live has not passed.
		mediaCache.flushItemFromCache("a.mp4");
		mediaCache.gc();
		assertEquals(0, mediaCache.getItemCount());
	}
}
