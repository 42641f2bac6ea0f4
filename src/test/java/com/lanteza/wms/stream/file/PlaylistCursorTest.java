package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void anInterruptBreaksOnlyTheRunningWriteLoop()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());

		cursor.setSeeking(true);
		assertTrue(cursor.isBreakLoop());
		cursor.setSeeking(false);
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void aCodecConfigIsSentAgainOnlyWhenItChangesOrTheClipStartsOver()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		byte[] config = new byte[] {1, 2, 3};
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 3}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 4}));

		cursor.reset();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 4}));
	}

	@Test
	public void eachWriteStartsWithFreshResults()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		results.setLastTC(100);
		results.setLastTC(400);
		results.setHitEnd(true);
		assertEquals(100, results.getFirstTC());

		results = cursor.getWriteResults();
		assertFalse(results.isHitEnd());
		results.setLastTC(500);
		assertEquals(500, results.getFirstTC());
	}
}
