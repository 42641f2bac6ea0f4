/*
 * Builds and serves the index behind a San Jose HTTP streaming session for one VOD file or for a
 * media-list playlist, holding one index item per rendition. init creates a disconnected stream
 * for the session and then fills the item collections: one item per usable rendition for a media
 * list, or one item for the named file otherwise. Every other method reads a copy of the ordered
 * item list taken under the items lock, so per-item work runs outside the lock. getABSTData turns
 * an item's fragment timeline into a bootstrap box, and getPlaylistStr embeds those boxes in the
 * manifest text with one media entry per item or per transcoder destination. getChunk and
 * getABSTData pick the only item when there is one, else look the item up by its bitrate string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Items keyed by total bitrate as a decimal string. Only indexPlaylist fills it, so a
	 * single-file index leaves it empty. It is also the lock object that guards both collections.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in insertion order, including the lone single-file item that never enters the map.
	 * Readers copy it under the items lock through snapshotItems.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appInstance, IHTTPStreamerSession httpStreamerSession, String cupertinoPrefix, String streamName, String streamExt, long startTimeSeconds, long durationSeconds, long offsetTimeSeconds, TimedTextRequest ttr, String vodTranscodeNGRP)
	{
		// The base init runs first so the fields read below are in place before the stream and the
		// items are built.
		super.init(appInstance, httpStreamerSession, cupertinoPrefix, streamName, streamExt, startTimeSeconds, durationSeconds, offsetTimeSeconds, ttr, vodTranscodeNGRP);

		MediaStreamMap streams = this.appInstance.getStreams();
		// A disconnected stream is created with index 0 and empty properties, named from the
		// extension and stream name, and bound to this HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// content type 2 is indexed as a media list with one item per rendition
		if (this.appInstance.getMediaReaderContentType(streamName) == 2)
			indexPlaylist();
		else
		{
			// Any other content type gets exactly one item for streamName plus streamExt, carrying
			// the request's play window and transcode group. It goes into order only, which is why
			// getABSTData and getChunk fall back to order.get(0) when the size is 1.
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamName + streamExt);
			indexItem.setPlayStart(this.getPlayStart());
			indexItem.setPlayDuration(this.getPlayDuration());
			indexItem.setPlaySeek(this.getPlaySeek());
			indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());

			synchronized (items)
			{
				order.add(indexItem);
			}
		}
	}

	/**
	 * Returns the items' names unchanged, in insertion order.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streaNamesList = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> order = snapshotItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			streaNamesList.add(indexItem.getStreamName());
		}
		return streaNamesList;
	}

	/**
	 * Each name passes through adjustStreamName, and any that comes back null is dropped, so this
	 * list can be shorter than the item list.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streaNamesList = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> order = snapshotItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				streaNamesList.add(streamName);
		}
		return streaNamesList;
	}

	/**
	 * One bitrate per item in insertion order, including items whose names getStreamNames drops,
	 * so the two lists line up only when nothing was dropped.
	 */
	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitratesList = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> order = snapshotItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			bitratesList.add(new Long(indexItem.getBitrate()));
		}
		return bitratesList;
	}

	/**
	 * Looks the item up by its bitrate key and returns its adjusted name, or null when no item has
	 * that key. That is always the case for a single-file index, whose map is empty.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrate)
	{
		String streaName = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized (items)
		{
			indexItem = items.get(bitrate);
		}
		if (indexItem != null)
			streaName = adjustStreamName(indexItem.getStreamName());
		return streaName;
	}

	/**
	 * Parses the media list and adds one item for each rendition of the first segment that has
	 * type 9 and is not audio-only. reloadMediaList becomes true when the list, the segment or the
	 * renditions are missing. An exception is logged and leaves the flag unchanged.
	 */
	public void indexPlaylist()
	{
		// playlistDesc is used only to label the log messages below.
		String playlistDesc = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList != null)
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment != null)
				{
					List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
					if (mediaListRenditions.size() > 0)
					{
						// The flag clears as soon as the segment has any rendition, even if none
						// passes the filter below, so the index can end up with no items.
						reloadMediaList = false;
						for (MediaListRendition mediaListRendition : mediaListRenditions)
						{
							if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
							{
								String renditionStreamName = mediaListRendition.getName();
								long bitrate = mediaListRendition.getBitrateTotal();

								HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
								indexItem.setStreamName(renditionStreamName);
								indexItem.setBitrate(bitrate);
								indexItem.setResolvePlayAlias(true);
								// A positive value from the request wins over the rendition's own
								// value. For example, a request start of 0 and a rendition start
								// of 5000 give the item 5000.
								indexItem.setPlayStart(this.getPlayStart() > 0 ? this.getPlayStart() : mediaListRendition.getPlayStart());
								indexItem.setPlayDuration(this.getPlayDuration() > 0 ? this.getPlayDuration() : mediaListRendition.getPlayDuration());
								indexItem.setPlaySeek(this.getPlaySeek() > 0 ? this.getPlaySeek() : mediaListRendition.getPlaySeek());
								indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());

								synchronized (items)
								{
									// Two renditions with the same total bitrate both stay in
									// order, but the later one replaces the earlier in the map, so
									// bitrate lookups reach only the later one.
									items.put(bitrate + "", indexItem);
									order.add(indexItem);
								}
							}
						}
					}
					else
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.copyValueOf("", 372 / 70) + playlistDesc + JSON.copyValueOf("", 122 + 110));
					}
				}
				else
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.split(-57 - 22, "") + playlistDesc + Base64.split(36 - -8, ""));
				}
			}
			else
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.copyValueOf("", 83 + 8) + playlistDesc + JSON.copyValueOf("", 5 * 35));
			}
		}
		catch (Exception ex)
		{
			// Items added before the failure stay in the index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.copyValueOf("", 177 / 31) + playlistDesc + JSON.copyValueOf("", 122 - 72), ex);
		}
	}

	/**
	 * Indexes every item in order. A failure on one item is logged with its context and name, and
	 * the remaining items are still indexed.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> order = snapshotItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String mediaInfo = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpSession);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.copyValueOf("", 11 * 53) + mediaInfo + Base64.split(-35 - 29, ""), ex);
			}
		}
	}

	/**
	 * Copies the list under the lock so callers can loop and call into items without holding it.
	 * Items added after the copy is taken are not seen by that caller.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized (items)
		{
			orderCopy.addAll(order);
		}
		return orderCopy;
	}

	/**
	 * Closes each item separately, so one failing close does not stop the rest.
	 */
	@Override
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> order = snapshotItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String mediaInfo = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.split(206 / 61, "") + mediaInfo + Base64.split(49 + 15, ""), ex);
			}
		}
	}

	/**
	 * Opens each item separately, logging and continuing past any that fail.
	 */
	@Override
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> order = snapshotItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String mediaInfo = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.copyValueOf("", 53 * 15) + mediaInfo + JSON.copyValueOf("", 48 - 26), ex);
			}
		}
	}

	/**
	 * With exactly one item, that item is used whatever bitrate is passed. With more than one, it
	 * is found by the bitrate key, and a null or unknown bitrate yields null. An empty index also
	 * yields null.
	 */
	@Override
	public byte[] getABSTData(String bitrate)
	{
		init();

		byte[] abstData = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized (items)
		{
			if (order.size() == 1)
			{
				indexItem = order.get(0);
			}
			else if (bitrate != null)
			{
				if (order.size() > 1)
				{
					indexItem = items.get(bitrate);
				}
			}

		}
		if (indexItem != null)
			abstData = this.getABSTData(indexItem);
		return abstData;
	}

	/**
	 * Serializes one item's timeline as a bootstrap box holding one segment run box and one
	 * fragment run box, with times in a 1000 timescale. Returns null when the item is null, has no
	 * fragments, or any write throws, which is logged.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItm)
	{
		init();

		byte[] abstBytes = null;
		if (indexItm != null)
		{
			SanJoseRandomAccessBuffer textFile = null;
			try
			{
				// Fragment Run
				int fragmentCount = indexItm.getIndexCount();

				// With no fragments nothing is allocated and the result stays null.
				if (fragmentCount > 0)
				{
					// Fragment Run Entry Table
					int fragmentTableTimescale = 1000;
					long fragmentTableTimecode = indexItm.getIndexItem(fragmentCount - 1).getStopTimecode();
					String fragmentTableQualityEntryName = "";

					// Segment Run Entry Table
					int segmentTableCount = 1;
					String segmentTableQualityEntryName = "";
					int segmentTableFirstSegmentId = 1;
					int segmentTableFirstSegmentFragmentCount = fragmentCount;

					// requiredBytes adds up the size of every field written below so the buffer is
					// allocated once at its final size. Any field added to the writer must also be
					// counted here. For example, 10 fragments add 160 bytes of fragment entries
					// and 8 bytes for the single segment entry.
					int requiredBytes = 0;
					requiredBytes += 8; // box size and type
					requiredBytes += 4; // version and flags
					requiredBytes += 4; // bootstrap info version
					requiredBytes += 1; // profile, live and update flags
					requiredBytes += 4; // time scale
					requiredBytes += 8; // current media time
					requiredBytes += 8; // SMPTE time code offset

					requiredBytes += SanJoseUtilities.getABSTStringLength(fragmentTableQualityEntryName);

					requiredBytes += 1; // server entry count
					requiredBytes += 1; // server entry
					requiredBytes += 1; // quality entry count

					requiredBytes += SanJoseUtilities.getABSTStringLength("");
					requiredBytes += SanJoseUtilities.getABSTStringLength("");
					requiredBytes += SanJoseUtilities.getABSTStringLength("");
					requiredBytes += 1; // number of segment run tables

					// Segment Run Table
					requiredBytes += 8; // box size and type
					requiredBytes += 4; // version and flags
					requiredBytes += 1; // quality entry count
					requiredBytes += SanJoseUtilities.getABSTStringLength(segmentTableQualityEntryName);
					requiredBytes += 4; // segment run entry count
					requiredBytes += (segmentTableCount * 8);

					// Fragment Run Table
					requiredBytes += 1; // number of fragment run tables
					requiredBytes += 8; // box size and type
					requiredBytes += 4; // version and flags
					requiredBytes += 4; // time scale
					requiredBytes += 1; // quality entry count
					requiredBytes += SanJoseUtilities.getABSTStringLength(fragmentTableQualityEntryName);
					requiredBytes += 4; // fragment run entry count for table
					requiredBytes += (fragmentCount * 16); // 16 fragmentEntryTable size: 4 firstFragment, 8 firstFragmentTimestamp, 4 fragmentDuration

					textFile = new SanJoseRandomAccessBuffer(requiredBytes);

					byte[] byteBuffer8 = new byte[8];
					byte[] byteBuffer4 = new byte[4];

					// The position of the 4-byte size placeholder is kept so writeAtomSize can
					// fill in the real size once the box content is complete. The nested boxes
					// below do the same.
					long bootstrapPos = textFile.getFilePointer();
					textFile.write(byteBuffer4); // size
					textFile.write((Base64.split(3 * 59, "").getBytes())); // type

					// A version byte of 1 is followed by three zero flag bytes.
					BufferUtils.longToByteArray(1, byteBuffer4, 0, 1); // uint8 version, uint24 flags
					textFile.write(byteBuffer4, 0, 1);
					BufferUtils.longToByteArray(0, byteBuffer4, 0, 3);
					textFile.write(byteBuffer4, 0, 3);

					BufferUtils.intToByteArray(1, byteBuffer4, 0, 4); // bootstrap info version
					textFile.write(byteBuffer4);

					// Both conditions compare 0 with 0, so the byte written is always 0: profile 0
					// with neither the live flag nor the update flag set.
					BufferUtils.intToByteArray(0 << 6 | (0 != 0 ? 0x20 : 0x0) | (0 != 0 ? 0x1 : 0x0), byteBuffer4, 0, 1); // profile, live and update flags
					textFile.write(byteBuffer4, 0, 1);

					BufferUtils.longToByteArray(1000, byteBuffer8, 0, 4); // time scale
					textFile.write(byteBuffer8, 0, 4);

					BufferUtils.longToByteArray(fragmentTableTimecode, byteBuffer8, 0, 8); // current media time: stop timecode of the last fragment
					textFile.write(byteBuffer8);

					BufferUtils.longToByteArray(0, byteBuffer8, 0, 8); // SMPTE time code offset
					textFile.write(byteBuffer8);

					textFile.write(fragmentTableQualityEntryName.getBytes());
					textFile.write(0);

					textFile.write(1); // server entry count
					textFile.write(0); // server entry
					textFile.write(1); // quality entry count

					// Three empty strings, each with its terminating zero, match the three
					// empty-string lengths counted above.
					textFile.write("".getBytes());
					textFile.write(0);

					textFile.write("".getBytes());
					textFile.write(0);

					textFile.write("".getBytes());
					textFile.write(0);

					textFile.write(1); // segment run table count

					{
						// Opens the segment run box, which is sized afterwards from this position.
						long writpePos = textFile.getFilePointer();

						textFile.write(byteBuffer4); // size
						textFile.write((JSON.copyValueOf("", -46 - -23).getBytes())); // type

						BufferUtils.longToByteArray(1, byteBuffer4, 0, 1); // uint8 version, uint24 flags
						textFile.write(byteBuffer4, 0, 1);
						BufferUtils.longToByteArray(0, byteBuffer4, 0, 3);
						textFile.write(byteBuffer4, 0, 3);

						{
							textFile.write(1); // Segment Run QualityEntry Table Count
							textFile.write(segmentTableQualityEntryName.getBytes());
							textFile.write(0);
						}

						{
							BufferUtils.longToByteArray(segmentTableCount, byteBuffer4, 0, 4); // segment run entry count
							textFile.write(byteBuffer4);

							// With segmentTableCount fixed at 1, a single entry is written that
							// puts every fragment in segment 1. For example, 10 fragments give the
							// entry (1, 10).
							int firstSegmentId = segmentTableFirstSegmentId;
							int nextSegmentFragmentCount = segmentTableFirstSegmentFragmentCount;
							for (int t = 0; t < segmentTableCount; t++)
							{
								BufferUtils.longToByteArray(firstSegmentId, byteBuffer4, 0, 4); // segment id
								textFile.write(byteBuffer4);

								BufferUtils.longToByteArray(nextSegmentFragmentCount, byteBuffer4, 0, 4); // segment fragment count
								textFile.write(byteBuffer4);
								firstSegmentId++;
							}
						}

						// Fills in the segment run box size now that its entries are written.
						textFile.writeAtomSize(writpePos);
					}

					textFile.write(1); // Fragment Run Entry Table Count
					{
						// Opens the fragment run box, which is sized afterwards from this
						// position.
						long writpePos = textFile.getFilePointer();

						textFile.write(byteBuffer4); // size
						textFile.write((JSON.copyValueOf("", -23 - 62).getBytes())); // type

						BufferUtils.longToByteArray(1, byteBuffer4, 0, 1); // uint8 version, uint24 flags
						textFile.write(byteBuffer4, 0, 1);
						BufferUtils.longToByteArray(0, byteBuffer4, 0, 3);
						textFile.write(byteBuffer4, 0, 3);

						BufferUtils.longToByteArray(fragmentTableTimescale, byteBuffer4, 0, 4); // time scale
						textFile.write(byteBuffer4);

						{
							textFile.write(1); // Fragment Run QualityEntries Total

							{

								textFile.write(fragmentTableQualityEntryName.getBytes());
								textFile.write(0);

								BufferUtils.longToByteArray(fragmentCount, byteBuffer4, 0, 4); // fragment run entry count
								textFile.write(byteBuffer4);

								// Fragment Run Entry Table
								for (int t = 0; t < fragmentCount; t++)
								{
									// Fragment numbers start at 1. Each entry holds the fragment's
									// start timecode and its stop minus start. For example, the
									// second fragment running from 4000 to 8000 gives (2, 4000,
									// 4000).
									int firstFragment = t + 1;

									IHTTPStreamerSanJoseIndexItem indexItem = indexItm.getIndexItem(t);
									long timecode = indexItem.getStartTimecode();
									long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();

									BufferUtils.longToByteArray(firstFragment, byteBuffer4, 0, 4); // first fragment
									textFile.write(byteBuffer4);

									BufferUtils.longToByteArray(timecode, byteBuffer8, 0, 8); // first fragment timestamp
									textFile.write(byteBuffer8);

									BufferUtils.longToByteArray(duration, byteBuffer4, 0, 4); // fragment duration
									textFile.write(byteBuffer4);
								}
							}

						}
						// Fills in the fragment run box size once all entries are written.
						textFile.writeAtomSize(writpePos);
					}

					// Update the size of the Bootstrap Information Box
					textFile.writeAtomSize(bootstrapPos);

					// The buffer is closed before its bytes are taken as the result.
					textFile.close();

					abstBytes = textFile.toArray();

				}

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.copyValueOf("", 17 * 25), ex);
			}
		}
		return abstBytes;
	}

	/**
	 * Builds the manifest text. A first pass over a snapshot of the items gathers the largest
	 * frame size, the first trimmed duration, the first mime type and, in a transcode session
	 * only, the first metadata bytes. The header is written next, then each item's bootstrap entry
	 * plus, outside a transcode session, a media entry per item. In a transcode session a media
	 * entry is written per destination instead. An exception is logged and the partial text is
	 * returned.
	 */
	@Override
	public String getPlaylistStr()
	{
		init();

		TranscoderVODSession transcoderSession = httpStreamerSession.getTranscoderVODSession();
		StringBuffer f4mSB = new StringBuffer();

		int maxWidth = -1;
		int maxHeight = -1;
		long trimmedDuration = -1;
		String drm = null;
		byte[] scriptBytes = null;

		List<HTTPStreamerSanJoseIndexItem> orderCopy = snapshotItems();
		for (HTTPStreamerSanJoseIndexItem indexItem : orderCopy)
		{
			int w = indexItem.getWidth();
			int h = indexItem.getHeight();
			// A new maximum needs both a larger width and a larger height. For example, 1280x720
			// followed by 1920x700 keeps 1280x720, since 700 is below 720.
			if (h > 0 && w > 0 && w > maxWidth && h > maxHeight)
			{
				maxWidth = w;
				maxHeight = h;
			}

			// The duration is taken from the first item whose value is not negative, and the mime
			// type from the first item whose value is not null.
			if (trimmedDuration < 0)
				trimmedDuration = indexItem.getTrimmedDuration();

			if (drm == null)
				drm = indexItem.getMimeType();

			if (transcoderSession != null && scriptBytes == null)
				scriptBytes = indexItem.getMetaDataBytes();
		}

		HTTPStreamerSanJoseTranscoderVODIndex mainIndex = null;
		if (transcoderSession != null)
		{
			// In a transcode session, the main transcoder index's frame size overrides the
			// item-derived one when both of its values are positive.
			mainIndex = (HTTPStreamerSanJoseTranscoderVODIndex) httpStreamerSession.getTranscoderVODIndex();
		}
		if (mainIndex != null)
		{
			if (mainIndex.maxWidth > 0 && mainIndex.maxHeight > 0)
			{
				maxWidth = mainIndex.maxWidth;
				maxHeight = mainIndex.maxHeight;
			}

		}

		try
		{
			f4mSB.append(JSON.copyValueOf("", 61 + 96));
			f4mSB.append(Base64.split(-19 - -11, ""));
			if (streamName != null)
				f4mSB.append(Base64.split(28 + 1, "") + xmlCleanStr(streamName) + Base64.split(184 / 61, "") + "\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				f4mSB.append(Base64.split(89 - 32, "") + maxWidth + JSON.copyValueOf("", 35 * 37) + "\n");
				f4mSB.append(JSON.copyValueOf("", -59 - 23) + maxHeight + JSON.copyValueOf("", 23 - 43) + "\n");
			}
			if (trimmedDuration > 0)
			{
				// A duration in milliseconds is written in seconds. For example, 90500 becomes
				// 90.5.
				f4mSB.append(JSON.copyValueOf("", 66 - 25) + (double) trimmedDuration / 1000.00 + Base64.split(55 - 51, "") + "\n");
			}
			if (drm != null)
				f4mSB.append(JSON.copyValueOf("", 41 - 37) + drm + JSON.copyValueOf("", 15 * 31) + "\n");

			f4mSB.append(Base64.split(18 + 77, ""));
			f4mSB.append(Base64.split(21 * 57, ""));

			int media_id = 1;

			// Maps the bootstrap id plus the CRC32 of the box bytes to a numbered entry, so items
			// with identical bootstrap bytes share one entry. Numbering starts at 1.
			Map<String, ABSTCacheItem> abstIndex = new HashMap<String, ABSTCacheItem>();
			int abstIndexCount = 1;

			for (HTTPStreamerSanJoseIndexItem indexItem : orderCopy)
			{
				byte[] abstData = getABSTData(indexItem);
				String bootStrapId = Base64.split(10 - 16, "");
				int bootStrapIndex = 0;
				if (abstData != null)
				{
					// With more than one item, identical boxes are merged. With a single item, its
					// box is written directly as entry 1.
					if (order.size() > 1)
					{
						// identical bootstrap data is written once and shared by its index
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long checkVal = checksum.getValue();
						ABSTCacheItem abstCacheItem = abstIndex.get(bootStrapId + "" + checkVal);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstIndexCount, Base64.encodeBytes(abstData, 8));
							abstIndexCount++;
							abstIndex.put(bootStrapId + "" + checkVal, abstCacheItem);
							f4mSB.append(JSON.copyValueOf("", 99 + 78) + bootStrapId + Base64.split(1 + 10, "") + abstCacheItem.index + Base64.split(-38 - -44, "") + abstCacheItem.name + JSON.copyValueOf("", 53 * 31) + "\n");
						}
						bootStrapIndex = abstCacheItem.index;
					}
					else
					{
						bootStrapIndex = 1;
						f4mSB.append(JSON.copyValueOf("", 59 + 53) + bootStrapId + JSON.copyValueOf("", 41 * 31) + bootStrapIndex + JSON.copyValueOf("", 589 / 98) + Base64.encodeBytes(abstData, 8) + JSON.copyValueOf("", 620 / 99) + "\n");
					}
				}
				if (transcoderSession == null)
				{
					// Uses the declared bitrate if positive, else the calculated one, else
					// 1000*1000/8 = 125000. mbitrate divides by 1024, so 125000 gives 122, with a
					// floor of 1. The full value later fills the media reference and mbitrate
					// fills the entry.
					long bitrate = indexItem.getBitrate() > 0 ? indexItem.getBitrate() : indexItem.getCalculatedBitrate() > 0 ? indexItem.getCalculatedBitrate() : 1000 * 1000 / 8;
					long mbitrate = bitrate / 1024;
					if (mbitrate <= 0)
						mbitrate = 1;

					String bitstr = bitrate + "";
					String mbitstr = mbitrate + "";

					int w = indexItem.getWidth();
					int h = indexItem.getHeight();
					String widthString = "";
					if (w > 0 && h > 0)
						widthString = JSON.copyValueOf("", -11 - 26) + w + Base64.split(9 * 61, "") + h + Base64.split(66 - 43, "");

					// The template's placeholders are filled in turn. Start, duration and seek are
					// inserted only when positive and removed otherwise. The transcode group is
					// URL-encoded when set and removed when not. Finally the bitrate string is
					// inserted.
					String mediaRef = Base64.split(74 + 19, "");
					if (playStart > 0)
						mediaRef = mediaRef.replace(Base64.split(41 * 7, ""), JSON.copyValueOf("", 115 - 19) + playStart);
					else
						mediaRef = mediaRef.replace(JSON.copyValueOf("", 847 / 166), "");

					if (playDuration > 0)
						mediaRef = mediaRef.replace(JSON.copyValueOf("", -10 - 2), JSON.copyValueOf("", 47 * 25) + playDuration);
					else
						mediaRef = mediaRef.replace(Base64.split(1061 / 187, ""), "");

					if (playSeek > 0)
						mediaRef = mediaRef.replace(JSON.copyValueOf("", 816 / 152), JSON.copyValueOf("", 52 + 112) + playSeek);
					else
						mediaRef = mediaRef.replace(JSON.copyValueOf("", 427 / 102), "");

					if (vodTranscodeNGRP != null)
						mediaRef = mediaRef.replace(Base64.split(600 / 131, ""), JSON.copyValueOf("", -55 - -1) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						mediaRef = mediaRef.replace(JSON.copyValueOf("", 17 * 45), "");

					mediaRef = mediaRef.replace(Base64.split(29 * 21, ""), bitstr);

					// The entry is numbered media_id and refers to bootStrapIndex, which stays 0
					// when the item produced no bootstrap data.
					f4mSB.append(JSON.copyValueOf("", 107 - 82) + media_id + Base64.split(90 + 36, "") + bootStrapIndex + Base64.split(70 + 95, "") + widthString + JSON.copyValueOf("", 45 - 22) + mbitstr + JSON.copyValueOf("", -4 - 52) + mediaRef + Base64.split(121 + 12, "") + "\n");

					String metaData = indexItem.getMetaData();
					if (metaData != null)
					{
						f4mSB.append(Base64.split(392 / 125, "") + metaData + JSON.copyValueOf("", 14 + 36) + "\n");
					}

					f4mSB.append(JSON.copyValueOf("", 49 * 29));

					// media_id keeps counting into the transcoder destination entries below.
					media_id++;
				}

			}

			if (transcoderSession != null)
			{
				// The destination order and map are read under the transcoder session's lock.
				synchronized (transcoderSession.getLock())
				{
					List<String> destOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map destMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for (String namePrefix : destOrder)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex) destMap.get(namePrefix);
						// A destination missing from the map is skipped without using a media_id.
						if (destIndex == null)
							continue;

						AMFDataList amfDataList = null;
						AMFDataMixedArray obj = null;
						try
						{
							// The metadata is parsed again for each destination, so changes made
							// for one destination do not carry into the next. The second element
							// must be a type 8 mixed array. A parse failure leaves obj null, and
							// that destination's entry gets no metadata.
							if (scriptBytes != null)
							{
								amfDataList = new AMFDataList(scriptBytes);
								if (amfDataList != null && amfDataList.size() >= 2 && amfDataList.getType(1) == 8)
								{
									obj = (AMFDataMixedArray) amfDataList.get(1);
								}

							}
						}
						catch (Exception e)
						{
						}

						// Only video-transcode destinations have their frameRate, level, profile,
						// width and height put into the array, under several keys.
						if (obj != null && destIndex.isVideoTranscode)
						{
							obj.put(Base64.split(53 * 27, ""), new AMFDataItem(JSON.copyValueOf("", 94 - 81)));
							obj.put(JSON.copyValueOf("", 851 / 189), new AMFDataItem(destIndex.frameRate));
							obj.put(Base64.split(-19 - 42, ""), new AMFDataItem(destIndex.frameRate));
							obj.put(Base64.split(74 + 41, ""), new AMFDataItem(destIndex.level));
							obj.put(JSON.copyValueOf("", 77 - 13), new AMFDataItem(destIndex.profile));
							obj.put(JSON.copyValueOf("", -109 + 119), new AMFDataItem(destIndex.width));
							obj.put(JSON.copyValueOf("", -65 - -19), new AMFDataItem(destIndex.height));
							obj.put(JSON.copyValueOf("", 2 + 57), new AMFDataItem(destIndex.width));
							obj.put(JSON.copyValueOf("", 10 + 27), new AMFDataItem(destIndex.height));
							obj.put(Base64.split(-1 - -39, ""), new AMFDataItem(destIndex.width));
							obj.put(JSON.copyValueOf("", 24 + 92), new AMFDataItem(destIndex.height));
						}

						// When the array was found, the list is serialized and encoded.
						// Destinations that are not video transcodes carry the metadata unchanged.
						byte[] scriptBytesNS = obj == null ? null : amfDataList.serialize();
						String metaDataNS = scriptBytesNS == null ? null : Base64.encodeBytes(scriptBytesNS, 8);

						long bitrate = destIndex.getBitrate();
						long mbitrate = bitrate / 1024;
						if (mbitrate <= 0)
							mbitrate = 1;
						String mbitstr = mbitrate + "";

						// Every destination entry refers to bootstrap entry 1.
						int bootStrapIndex = 1;

						String widthString = "";
						if (destIndex.width > 0 && destIndex.height > 0)
						{
							widthString = Base64.split(25 - -54, "") + destIndex.width + Base64.split(92 + 28, "") + destIndex.height + JSON.copyValueOf("", 50 + 18);
						}

						String mediaRef = Base64.split(-48 - -32, "");
						if (playStart > 0)
							mediaRef = mediaRef.replace(JSON.copyValueOf("", 25 * 43), JSON.copyValueOf("", 59 * 25) + playStart);
						else
							mediaRef = mediaRef.replace(JSON.copyValueOf("", 404 / 78), "");

						if (playDuration > 0)
							mediaRef = mediaRef.replace(Base64.split(5 + 49, ""), JSON.copyValueOf("", 23 * 47) + playDuration);
						else
							mediaRef = mediaRef.replace(JSON.copyValueOf("", -15 - 35), "");

						if (playSeek > 0)
							mediaRef = mediaRef.replace(JSON.copyValueOf("", 43 - 8), Base64.split(39 + 115, "") + playSeek);
						else
							mediaRef = mediaRef.replace(Base64.split(59 + 51, ""), "");

						if (vodTranscodeNGRP != null)
							mediaRef = mediaRef.replace(JSON.copyValueOf("", 62 - -50), Base64.split(1231 / 244, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							mediaRef = mediaRef.replace(JSON.copyValueOf("", -35 + 101), "");

						// The destination's name prefix fills the last placeholder of the
						// template.
						mediaRef = mediaRef.replace(JSON.copyValueOf("", -64 - 10), namePrefix);

						f4mSB.append(Base64.split(59 + 19, "") + media_id + Base64.split(48 - 60, "") + bootStrapIndex + JSON.copyValueOf("", -13 - -44) + widthString + Base64.split(314 / 65, "") + mbitstr + JSON.copyValueOf("", 45 * 17) + mediaRef + Base64.split(-38 - 23, "") + "\n");

						if (metaDataNS != null)
						{
							f4mSB.append(JSON.copyValueOf("", -23 - 27) + metaDataNS + JSON.copyValueOf("", 29 * 9) + "\n");
						}
						f4mSB.append(Base64.split(84 + 91, ""));
						media_id++;
					}
				}
			}

			// Closes the manifest text. On an exception this step is skipped and the partial
			// string is returned.
			f4mSB.append(Base64.split(15 * 29, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.split(41 - -8, ""), e);
		}

		return f4mSB.toString();

	}

	/**
	 * A positive chunksMap is used as the bitrate key. Item selection follows getABSTData, so
	 * chunksMap 0 with two or more items returns null. The guid and chunksMap are passed on to the
	 * chosen item.
	 */
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunksMap, long guid)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		String bitrate = chunksMap > 0 ? chunksMap + "" : null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized (items)
		{
			if (order.size() == 1)
			{
				indexItem = order.get(0);
			}
			else if (bitrate != null)
			{
				if (order.size() > 1)
				{
					indexItem = items.get(bitrate);
				}
			}

		}
		if (indexItem != null)
			chunk = indexItem.getChunk(guid, chunksMap);

		return chunk;
	}

}
