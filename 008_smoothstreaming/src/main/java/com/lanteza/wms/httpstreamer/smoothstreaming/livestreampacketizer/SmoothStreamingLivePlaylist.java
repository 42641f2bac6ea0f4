/*
 * Keeps an ordered list of bitrate keys beside a map from key to entry, so a rendition can be
 * found by bitrate or by playlist position. Adding, lookup, remapping and listing stream names are
 * synchronized on the playlist, while the audio and entry-bitrate properties use plain,
 * unsynchronized accessors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate playlist: its video renditions keyed by bitrate in playlist order, and the stream and bitrates
 * of its audio.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * Both collections hold the same keys: the list fixes the playlist order, and each entry's
	 * index is its key's position in that list.
	 */
	private List<String> bitrates = new ArrayList<String>();
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// A new bitrate is appended, and its entry gets the next index, so the third distinct put
		// gets index 2. Putting an existing bitrate replaces the entry but keeps the old position.
		if (!entries.containsKey(bitrate))
		{
			entry.setIndex(bitrates.size());
			bitrates.add(bitrate);
		}
		else
			entry.setIndex(bitrates.indexOf(bitrate));
		entries.put(bitrate, entry);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/**
	 * An index out of range, negative included, returns null rather than throwing.
	 */
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public synchronized List<String> getBitrates()
	{
		// A copy is returned, so callers cannot change the playlist order through it.
		return new ArrayList<String>(bitrates);
	}

	/**
	 * Renames bitrate keys (old to new) in place; the playlist order stays.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateRemap)
	{
		// A fresh map is built and swapped in at the end, so a renamed key cannot overwrite an old
		// key that has not yet been visited. Bitrates absent from the remap keep their key:
		// {"350":"400"} turns 350,800 into 400,800.
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (int i = 0; i < bitrates.size(); i++)
		{
			String oldKey = bitrates.get(i);
			String newKey = bitrateRemap.get(oldKey);
			if (newKey == null)
				newKey = oldKey;
			SmoothStreamingLivePlaylistEntry entry = entries.get(oldKey);
			entry.setBitrate(newKey);
			newEntries.put(newKey, entry);
			bitrates.set(i, newKey);
		}
		entries = newEntries;
	}

	/**
	 * The distinct stream names of the renditions and of the audio.
	 */
	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (String bitrate : bitrates)
		{
			String name = entries.get(bitrate).getStreamName();
			// A name shared by several renditions appears once, at the position of its first
			// rendition, and null names are skipped.
			if (name != null && !names.contains(name))
				names.add(name);
		}
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
