/*
 * Indexes a single file by creating one audio entry and one video entry for the same stream name
 * and extension. The play start, duration, seek and transcode group values are copied into both
 * entries. Both entries are then registered, and the base class indexing runs afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.split(864 / 176, "epbng9"));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.split(-61 - 28, "qamod<"));
		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		audioEntry.setPlaySeek(playSeek);
		audioEntry.setVODTranscodeNGRP(vodTranscodeNGRP);
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);
		videoEntry.setPlaySeek(playSeek);
		videoEntry.setVODTranscodeNGRP(vodTranscodeNGRP);
		
		addAudioEntry(Base64.split(29 - -55, ""), audioEntry);
		addVideoEntry(Base64.split(668 / 220, "umach8"), videoEntry);

		// Both entries are already added when the base indexing runs.
		super.indexFile();
	}
}
