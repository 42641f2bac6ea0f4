/*
 * Keeps a store's DVR manifest as a sorted map from entry type to channel manifest and forwards
 * most queries to the channel of the asked type. When that channel is absent a query returns
 * empty, zero, null or its input value. Each added entry raises one of four next-index counters to
 * one past the highest index seen. The whole manifest serializes as a version byte, the four
 * counters, a channel count and length-prefixed channel records. deserialize rebuilds the channels
 * from the type found inside each record. Changes and counter reads lock on the manifest.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of a DVR store: one channel manifest per entry type (8 audio, 9 video, 0 onMetadata,
 * 998 time map, 999 codec, others data) and the next index of each kind of entry.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	public static final int CHANNEL_ONMETADATA = 0;
	public static final int CHANNEL_AUDIO = 8;
	public static final int CHANNEL_VIDEO = 9;
	public static final int CHANNEL_TIMEMAP = 998;
	public static final int CHANNEL_CODEC = 999;

	/**
	 * Both values go to every channel that is not the time map, on creation and on deserialize
	 * alike.
	 */
	private static final int LIVE_SPAN = 10;
	private static final int SHORTEN_COUNT = 2;
	/**
	 * Written as the first byte by serialize but not checked by deserialize.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	/**
	 * May be null, in which case channels get no context string.
	 */
	protected IDvrStreamStore store = null;
	/**
	 * A TreeMap keeps channels in ascending type order, so after initialize serialize writes them
	 * as 0, 8, 9, 998, 999.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Audio, video and every data type share nextChunkIndex, so their indexes come from one
	 * sequence.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;
	protected boolean manifestRefreshDisabled = false;

	public DvrManifestBase()
	{
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
	}

	@Override
	public synchronized void initialize()
	{
		// Resetting drops every channel, data channels included, then recreates the five standard
		// ones empty.
		channels.clear();
		nextChunkIndex = 0;
		nextCodecIndex = 0;
		nextMetadataIndex = 0;
		nextTimeMapIndex = 0;
		getOrCreateChannel(CHANNEL_ONMETADATA);
		getOrCreateChannel(CHANNEL_AUDIO);
		getOrCreateChannel(CHANNEL_VIDEO);
		getOrCreateChannel(CHANNEL_TIMEMAP);
		getOrCreateChannel(CHANNEL_CODEC);
	}

	// the in-memory manifest is always current: stores that keep it elsewhere reload it here
	@Override
	public void refreshManifest()
	{
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public boolean isManifestRefreshDisabled()
	{
		return manifestRefreshDisabled;
	}

	protected synchronized DvrChannelManifest getOrCreateChannel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
		{
			// The time-map type gets a DvrTimeMap; every other type, data types included, gets a
			// plain channel manifest.
			channel = type == CHANNEL_TIMEMAP ? new DvrTimeMap() : new DvrChannelManifest(type, false, LIVE_SPAN, SHORTEN_COUNT);
			if (store != null)
				channel.setContextStr(store.getContextStr());
			channels.put(type, channel);
		}
		return channel;
	}

	@Override
	public synchronized void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			// Null entries are skipped and a null list adds nothing.
			if (entry == null)
				continue;
			getOrCreateChannel(entry.getType()).addToManifest(entry);
			// Counters only rise: an entry with an index below one already seen leaves its counter
			// alone.
			countIndex(entry.getType(), entry.getIndex());
		}
	}

	private void countIndex(int type, int index)
	{
		switch (type)
		{
		case CHANNEL_CODEC:
			// Codec entries with indexes 0, 3 and 1 leave nextCodecIndex at 4.
			nextCodecIndex = Math.max(nextCodecIndex, index + 1);
			break;
		case CHANNEL_TIMEMAP:
			nextTimeMapIndex = Math.max(nextTimeMapIndex, index + 1);
			break;
		case CHANNEL_ONMETADATA:
			nextMetadataIndex = Math.max(nextMetadataIndex, index + 1);
			break;
		default:
			// Audio index 5 followed by video index 2 leaves nextChunkIndex at 6, since both share
			// it.
			nextChunkIndex = Math.max(nextChunkIndex, index + 1);
			break;
		}
	}

	@Override
	public synchronized List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup groupOfEntries)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (groupOfEntries == null)
			return purged;
		// Ranges whose type has no channel are skipped; purging never lowers the next-index
		// counters, so new entries keep getting higher indexes.
		for (DvrManifestEntryRange range : groupOfEntries.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null)
				purged.addAll(channel.remove(range));
		}
		return purged;
	}

	@Override
	public synchronized void importManifest(IDvrManifest manifest, boolean replace)
	{
		if (manifest == null)
			return;
		// With replace, the manifest starts over from the five standard channels; without it, the
		// imported entries are added on top of the existing ones.
		if (replace)
			initialize();
		List<Integer> types = new ArrayList<Integer>();
		// From another DvrManifestBase every channel type is copied, data channels included; from
		// any other manifest only the five standard types are asked for.
		if (manifest instanceof DvrManifestBase)
			types.addAll(((DvrManifestBase) manifest).channels.keySet());
		else
			Collections.addAll(types, CHANNEL_ONMETADATA, CHANNEL_AUDIO, CHANNEL_VIDEO, CHANNEL_TIMEMAP, CHANNEL_CODEC);
		for (Integer type : types)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			// Entries go through addToManifest, so the counters also rise from the imported
			// indexes.
			if (channel != null)
				addToManifest(channel.getRecordedEntries());
		}
	}

	@Override
	public synchronized byte[] serialize(boolean skipEntries)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Header is 1 + 4 * 4 + 4 = 21 bytes: version, four counters, channel count.
			out.writeByte(SERIALIZE_VERSION);
			out.writeInt(nextChunkIndex);
			out.writeInt(nextCodecIndex);
			out.writeInt(nextMetadataIndex);
			out.writeInt(nextTimeMapIndex);
			out.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				// Each channel record is length-prefixed so deserialize can cut it out without
				// knowing the channel's format.
				byte[] channelBytes = channel.serialize(skipEntries);
				out.writeInt(channelBytes.length);
				out.write(channelBytes);
			}
			out.flush();
			return bytes.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize", e);
		}
		// On error the result is an empty array rather than null.
		return new byte[0];
	}

	@Override
	public synchronized void deserialize(byte[] data)
	{
		// Existing channels are dropped first, so afterwards only the channels in the data remain.
		channels.clear();
		ByteBuffer in = ByteBuffer.wrap(data);
		in.get(); // version
		nextChunkIndex = in.getInt();
		nextCodecIndex = in.getInt();
		nextMetadataIndex = in.getInt();
		nextTimeMapIndex = in.getInt();
		int count = in.getInt();
		for (int i = 0; i < count; i++)
		{
			byte[] channelBytes = new byte[in.getInt()];
			in.get(channelBytes);
			// a channel starts with its version byte and its type
			int type = ByteBuffer.wrap(channelBytes, 1, 4).getInt();
			// Bytes 1 to 4 of a record give its type; 00 00 03 E6 is 998 and picks a time map.
			DvrChannelManifest channel = type == CHANNEL_TIMEMAP ? new DvrTimeMap() : new DvrChannelManifest(type, false, LIVE_SPAN, SHORTEN_COUNT);
			channel.deserialize(channelBytes);
			// The context string is set after deserialize so the rebuilt channel carries this
			// store's context.
			if (store != null)
				channel.setContextStr(store.getContextStr());
			channels.put(type, channel);
		}
	}

	@Override
	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// Creates the time-map channel when missing, so this never returns null.
		return (IDvrTimeMap) getOrCreateChannel(CHANNEL_TIMEMAP);
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel counts as having no entries.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(CHANNEL_AUDIO);
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(CHANNEL_VIDEO);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(CHANNEL_ONMETADATA);
	}

	// data chunks are the chunks of any other type
	@Override
	public synchronized boolean hasData()
	{
		for (DvrChannelManifest channel : channels.values())
		{
			int type = channel.getType();
			// Any non-empty channel of a type outside the five standard ones, such as type 20 with
			// one entry, makes this true.
			if (type != CHANNEL_ONMETADATA && type != CHANNEL_AUDIO && type != CHANNEL_VIDEO && type != CHANNEL_TIMEMAP && type != CHANNEL_CODEC && !channel.isEmpty())
				return true;
		}
		return false;
	}

	@Override
	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	@Override
	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	@Override
	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	@Override
	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	// the end of the channel's recording
	@Override
	public long getDvrTime(int type)
	{
		// Queries like this one lock only during the synchronized channel lookup; the channel call
		// that follows runs outside the manifest's lock.
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getDvrTime();
	}

	// the entry in force at the time: the last one starting at or before it, else the first one
	private DvrManifestEntry getEntryInForce(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		// The result is null only when the channel is missing or has no first entry.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry != null ? entry : channel.getFirstEntry();
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		// The cast relies on every entry in the codec channel being a codec entry.
		return (DvrManifestCodecEntry) getEntryInForce(CHANNEL_CODEC, dvrTime);
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		return (DvrManifestOnMetadataEntry) getEntryInForce(CHANNEL_ONMETADATA, dvrTime);
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a new empty list, never null.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long focalStartTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(focalStartTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long focalStartTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(focalStartTime, limit);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long focalStartTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(focalStartTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long focalStartTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(focalStartTime, limit);
	}

	@Override
	public int getNumberLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(time);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	@Override
	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getRecordedDuration();
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel the time comes back unchanged, as with expandStartTime and
		// expandEndTime below.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	@Override
	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}
}
