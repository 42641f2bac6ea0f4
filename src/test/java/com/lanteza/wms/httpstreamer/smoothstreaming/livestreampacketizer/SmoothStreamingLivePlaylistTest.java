/*
 * Checks SmoothStreamingLivePlaylist, which keys entries by bitrate string, keeps insertion order
 * and can also be read by position.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SmoothStreamingLivePlaylistTest
{
	private static SmoothStreamingLivePlaylistEntry entry(String streamName)
	{
		SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
		entry.setStreamName(streamName);
		return entry;
	}

	@Test
	public void remapRenamesKeysInPlaylistOrder()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		SmoothStreamingLivePlaylistEntry low = entry("low");
		SmoothStreamingLivePlaylistEntry high = entry("high");
		playlist.put("300000", low);
		playlist.put("600000", high);

		// The mapping renames key 300000 to 310000. The entry keeps its first place, the old key
		// stops resolving, and the other entry's index stays 1.
		playlist.remapBitrates(Collections.singletonMap("300000", "310000"));

		assertEquals(Arrays.asList("310000", "600000"), playlist.getBitrates());
		assertSame(low, playlist.get("310000"));
		assertNull(playlist.get("300000"));
		assertSame(low, playlist.get(0));
		assertEquals(1, playlist.get("600000").getIndex());
		// Only two entries exist, so position 2 answers null.
		assertNull(playlist.get(2));
	}

	@Test
	public void streamNamesAreDistinctAndIncludeTheAudio()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		playlist.put("300000", entry("low"));
		playlist.put("400000", entry("low"));
		playlist.put("600000", entry("high"));
		playlist.setAudioStreamName("audio");

		// A name under two bitrates is listed once, in first-seen order, with the audio stream
		// name appended last.
		assertEquals(Arrays.asList("low", "high", "audio"), playlist.getStreamNames());
	}
}
