/*
 * Pushes a live stream from a packetizer to an HTTP ingest server as F4M manifests, media chunks
 * and a bootstrap box. It also acts as a member of an adaptive group whose combined manifest it
 * can build and send. createOutputItem prepares one push cycle without sending anything, and
 * sendOutput then posts that item in a fixed order and deletes chunks that left the playlist
 * window. playlistMap, guarded by its own monitor, records which chunks are on the server;
 * stateLock guards the set-level dirty flag and the last stream-level manifest. connect must run
 * before sendAdaptiveGroupPlaylist, which reads the pusher's retry count.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * Serves both as the per-cycle output builder and as an adaptive group member;
 * groupPlaylistNeedsUpdating casts every group member to this class.
 */
public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String STREAMNAMEPLACHOLDER = "";
	public static final String SETLEVELPLAYLISTNAME = "";
	public static final String REPRESENTATIONID = "";
	public static final String STREAMLEVELPLAYLISTNAME = "";
	public static final String BOOTSTRAPURL = "";
	public static final String BOOTSTRAPINFOID = "";
	public static final String MEDIAURLFILENAME = "";
	public static final String CHUNKLISTNAME = "";
	public static final String CHUNKIDPLACEHOLDER = "";
	public static final String CHUNKMEDIANAME = "";

	public static final String TAB1 = "    ";
	public static final String TAB2 = "        ";
	/**
	 * Expected chunk duration target, in the packetizer's duration-target units; createOutputItem
	 * compares it with the packetizer's target, and a mismatch only logs a warning while pushing
	 * continues.
	 */
	public static final int AKAMAISANJOSECHUNKDURATION = 6000;

	/**
	 * Created in connect and disconnected and cleared in disconnect; sendAdaptiveGroupPlaylist
	 * reads its retry count.
	 */
	private PushPublishHTTPPusher pusher = null;

	/**
	 * When true, sendOutput removes entries flagged by addPlaylistEntry and issues an HTTP DELETE
	 * for each; when false, flagged entries stay in the list and are skipped by buildAbst.
	 */
	private boolean deleteSentChunks = true;

	/**
	 * Per-request counters: sendOutput increments the first of each pair on every attempt and the
	 * second on a 2xx status, and disconnect logs them; they are updated without a lock.
	 */
	private int chunksSent = 0;
	private int chunksSentOk = 0;
	private int deletesAttempted = 0;
	private int deletesOk = 0;
	private int indexPlaylistSent = 0;
	private int indexPlaylistOk = 0;
	private int playlistAWrites = 0;
	private int playlistAOk = 0;
	private int playlistBWrites = 0;
	private int playlistBOk = 0;
	/**
	 * Manifest posts add the string length in characters, while chunk and bootstrap posts add the
	 * fragment list size.
	 */
	private long bytesSent = 0L;

	/**
	 * Guards playlistDirty and lastPlaylistF4M, which createOutputItem, sendOutput and
	 * resetNewPacketizer can touch from different threads.
	 */
	private Object stateLock = new Object();
	/**
	 * Starts true so the first cycle sends the set-level manifest. sendOutput clears it only on a
	 * 2xx response, and resetNewPacketizer sets it again.
	 */
	private boolean playlistDirty = true;

	/**
	 * Pre-incremented on each bootstrap build, so successive bootstraps carry 1, 2, 3 and so on;
	 * resetNewPacketizer leaves it unchanged.
	 */
	private int fragmentSequence = 0;
	/**
	 * Zero means initBitrate has not run yet; once it is non-zero, initBitrate does nothing.
	 */
	private int bitrate = 0;
	private String bitrateStr = null;	// in Bps
	private String kbpsStr = null; 		// in Kbps
	/**
	 * Last stream-level manifest placed in an output item; a new rendering is sent only if it
	 * differs. resetNewPacketizer sets it to null, and since equals(null) is false, the next cycle
	 * always sends the manifest.
	 */
	private String lastPlaylistF4M = "";
	/**
	 * When non-empty, it replaces kbpsStr when building the chunklist URL, bootstrap ids, manifest
	 * paths and per-chunk media names.
	 */
	private String representationId = null;

	/**
	 * Pairs serialized bootstrap bytes with the first and last chunk ids written into its fragment
	 * table; -1 means no entry was written.
	 */
	class ABSTData
	{
		byte[] bytes = null;

		long firstChunkId = -1L;
		long lastChunkId = -1L;
	}

	/**
	 * Refuses construction unless a licence check passes. It reads values from
	 * MediaStreamBase.sinfo, derives a key string from them with RTMPRequestAdapter.fS, and
	 * searches it for either of two marker strings. Any exception during the check counts as
	 * failure, and failure throws LicensingException, so every caller creating an instance must
	 * handle it.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
		boolean validKey = false;
		try
		{
			String appTypeCopy = (String) MediaStreamBase.sinfo.get("");
			String skey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), appTypeCopy);
			int p = skey.indexOf(JSON.copyValueOf("", 1408 / 248) + RTMPRequestAdapter.fN(ModuleConnect.getN(131)));
			if (p >= 0)
				validKey = true;
			else
			{
				p = skey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 1158 / 246)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131)));
				if (p >= 0)
					validKey = true;
			}
		}
		catch(Exception e)
		{
		}

		if (!validKey)
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}


	/**
	 * Sets the cross-session playlist name from the application context and source stream name,
	 * plus the playlist and protocol names, before super.init runs so the base init sees them.
	 * Application properties may then override the ingress domain suffix (two property names are
	 * read in turn, and the later one wins if present), the ingress and playback domain overrides
	 * and the redundancy-manifest flag; each defaults to the value already held.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> akamaiMap, HashMap<String, String> redundancyMap, boolean redundant)
	{
		playlistCrossName = Base64.split(11 - 51, "") + appInstance.getContextStr() + "" + srcStreamName;
		playlistName = Base64.split(55 - -18, "");
	    akamaiProtocolName = JSON.copyValueOf("", 33 * 23);
		super.init(appInstance, srcStreamName, srcStream, akamaiMap, redundancyMap, redundant);
		WMSProperties props = appInstance.getProperties();
		httpIngressDomainSuffix = props.getPropertyStr(JSON.copyValueOf("", 415 / 91), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(JSON.copyValueOf("", 1010 / 163), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(JSON.copyValueOf("", 16 - -43), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.copyValueOf("", 18 + 15), httpPlaybackDomainOverride);
		supportRedundancyManifests = props.getPropertyBoolean(Base64.split(-61 - -38, ""), supportRedundancyManifests);
	}

	/**
	 * Returns this rendition's media element line for a set-level manifest. It holds a playback
	 * chunklist URL named by representationId when set, otherwise by kbpsStr, plus the bitrate in
	 * kbps. The result is an empty string until initBitrate has set kbpsStr, so a group manifest
	 * built before this instance's first push cycle leaves the rendition out. An exception is
	 * logged and also yields an empty string.
	 */
	public String getSetLevelMediaElements()
    {
		String setLevel = "";
		if (kbpsStr != null)
		{
			StringBuffer sb = new StringBuffer();
			try
			{
				String url = getAkamaiPlaybackChunklistURL(!StringUtils.isEmpty(representationId) ? Base64.split(273 / 57, "").replace("", representationId) : JSON.copyValueOf("", 43 + 64).replace("", kbpsStr));
				String attributes = JSON.copyValueOf("", 5 * 33) + url + "";
				attributes += Base64.split(-58 - 1, "") + kbpsStr + "";
				sb.append(JSON.copyValueOf("", 61 - -4) + attributes + Base64.split(50 - -12, "") + "\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.split(58 + 23, ""), e);
			}

			setLevel = sb.toString();
		}
		return setLevel;
    }

	/**
	 * Renders the stream-level body: a bootstrap info line, then a media line with optional
	 * dimensions, the kbps bitrate and a URL joining the packetizer's random session string with
	 * the media name, then the metadata as Base64 when the packetizer holds a metadata chunk. An
	 * exception is logged and the text appended so far is returned.
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose liveStreamPacketizer)
    {
		StringBuffer sb = new StringBuffer();
		byte[] metadataBlock = null;
		int metadataOffset = 0;
		int metadataLen = 0;
		int extraPad = 0;
		String metadataB64 = null;

		try
		{
			SanJoseTSHolder metaDataTS = liveStreamPacketizer.getMetaDataChunk();
			if (metaDataTS != null)
			{
				metadataBlock = metaDataTS.getBlock();
				// The encoded payload starts 11 bytes past the holder's offset and is 15 bytes
				// shorter than its length; a holder at offset 100 with length 215 gives the 200
				// bytes from 111 to 310.
				metadataOffset = metaDataTS.getOffset() + 11;
				metadataLen = metaDataTS.getLen()-15;
				if (metadataBlock[metadataOffset + extraPad] == 0x00)
					extraPad++;
			}

			if (metadataBlock != null)
				metadataB64 = Base64.encodeBytes(metadataBlock, metadataOffset, metadataLen, 8);

			int width = 0;
			int height = 0;
			// Dimensions come from the packetizer's newest chunk. If that chunk or its video codec
			// info is missing, width and height stay 0 and the dimension attributes are omitted.
			LiveStreamPacketizerSanJoseChunk chunk = liveStreamPacketizer.getChunkByIndex(liveStreamPacketizer.getLastChunkId());
			if (chunk != null)
			{
				MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
				if (videoCodecInfo != null)
				{
					width = videoCodecInfo.getDisplayWidth();
					height = videoCodecInfo.getDisplayHeight();
				}
			}

			String bootstrapInfoString1 = !StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", 678 / 170).replace("", representationId) : Base64.split(-39 - 20, "").replace("", kbpsStr);
			String bootstrapInfoAttribs1 = JSON.copyValueOf("", 890 / 174) + bootstrapInfoString1 + "";
			String bootstrapInfoProfile = Base64.split(-42 - -60, "");
			String bootstrapInfoString2 = !StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", -36 + 74).replace("", representationId) : Base64.split(67 + 36, "").replace("", kbpsStr);
			String bootstrapInfoAttribs2 = JSON.copyValueOf("", -37 + 111) + bootstrapInfoString2 + "";
			sb.append(JSON.copyValueOf("", 689 / 100) + bootstrapInfoAttribs1 + bootstrapInfoProfile + bootstrapInfoAttribs2 + Base64.split(61 * 19, "") + "\n");

			String attrs = "";

			// Both values must be positive; a known width with an unknown height still omits both.
			if (width > 0 && height > 0)
				attrs = Base64.split(788 / 220, "") + width + JSON.copyValueOf("", -8 - -35) + height + "";

			String attribBitrate = Base64.split(-65 - -13, "") + kbpsStr + "";

			String mediaUrl;
			if (!StringUtils.isEmpty(representationId))
			{
				String media = JSON.copyValueOf("", 45 - -63);
				mediaUrl = media.replace(media, representationId);
			}
			else
				mediaUrl = JSON.copyValueOf("", 1086 / 246).replace("", kbpsStr);

			// sendOutput posts chunks under the same session string, so the media URL here points
			// where the chunks were written.
			String sessionUrl = liveStreamPacketizer.getRandomSessionStr();

			String attribUrl = Base64.split(62 - -26, "") + sessionUrl + "" + mediaUrl + "";

			sb.append(Base64.split(9 * 17, "") + bootstrapInfoString1 + "" + attrs + attribBitrate + attribUrl + "" + "\n");
			// The metadata element is added only when a metadata chunk existed and was encoded.
			if (metadataB64 != null)
				sb.append(JSON.copyValueOf("", 337 / 100) + metadataB64 + Base64.split(-8 - -6, "") + "\n");

			sb.append(JSON.copyValueOf("", 19 + 19));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 110 + 34), e);
		}

		return sb.toString();
    }


    // builds the set level or stream level f4m manifest
    public String getPlaylistF4M(LiveStreamPacketizerSanJose liveStreamPacketizer, boolean setLevel)
    {
    	StringBuffer sb = new StringBuffer();
		try
		{
			String ln = "\n";
			sb.append(JSON.copyValueOf("", 10 + 91));
			sb.append(JSON.copyValueOf("", 44 + 85));

			String streamName = dstStreamName;

			if (streamName != null)
				sb.append(Base64.split(7 * 19, "") + streamName + Base64.split(177 / 41, "") + ln);

			// Only the stream-level manifest gets this element before the media elements; the
			// set-level one goes straight to them.
			if (!setLevel)
				sb.append(JSON.copyValueOf("", 11 + 81));

			String levelMediaElements = null;
			if (setLevel)
				levelMediaElements = getSetLevelMediaElements();
			else
				levelMediaElements = getStreamLevelMediaElements(liveStreamPacketizer);

			sb.append(levelMediaElements);
			sb.append(JSON.copyValueOf("", 47 - -22));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 67 + 39), e);
		}

    	return sb.toString();
    }

    /**
     * Serializes a bootstrap box from rendition 0's playlist. It writes a header, version and
     * flags, a sequence number, a profile byte, the value 1000, the start timecode, the stream id
     * and quality strings, then a second box with one segment entry and a third box with one entry
     * per unflagged playlist entry. initialSize is only the buffer's starting capacity; the real
     * box sizes are patched by writeAtomSize after the content is written. The whole build holds
     * playlistMap's monitor, so addPlaylistEntry and the delete pass cannot change the entries
     * midway.
     */
    private final byte[] buildAbst()
    {
    	ABSTData sanJoseABSTData = null;

    	SanJoseRandomAccessBuffer raf = null;

    	long firstChunkId = -1L;
    	long lastChunkId = -1L;

    	try
		{
    		synchronized(playlistMap)
    		{
    			PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(new Integer(0));
    			if (playlistList != null)
    			{
    				int firstChunkIndex = -1;
    				int count = 0;
    				for (PushPublishHTTPPlaylistEntry baseEntry : playlistList.entries)
    				{
    					// Entries flagged for deletion are left out of the count. firstChunkIndex
    					// takes the chunkListId of the first unflagged entry, and fragment ids are
    					// numbered consecutively from it.
    					if (baseEntry.delete)
							continue;
    					count++;
						if (firstChunkIndex == -1)
							firstChunkIndex = (int)((PushPublishHTTPSanJosePlaylistEntry)baseEntry).chunkListId;
    				}

    				// Nothing is built when the list is missing or has no unflagged entry; raf
    				// then stays null.
    				if (count > 0 && firstChunkIndex != -1)
    				{
						int numFragments = 1;

						String idString = dstStreamName;
						String qualityModifier = JSON.copyValueOf("", 11 - 27);
						String logoUrl = "";
						String nextUrl = "";
						String secondBoxString = "";
						String thirdBoxString = "";

						LiveStreamPacketizerSanJoseChunk values[] = new LiveStreamPacketizerSanJoseChunk[1];
						// The box's start timecode comes from the first list entry's chunk,
						// falling back to 5000 if that chunk is null.
						values[0] = ((PushPublishHTTPSanJosePlaylistEntry)playlistList.entries.get(0)).chunk;

						int count2 = count;

						// capacity estimate for the box and its two child tables
						int initialSize = 0;
						initialSize += 8;
						initialSize += 4;
						initialSize += 4;
						initialSize += 1;
						initialSize += 4;
						initialSize += 8;
						initialSize += 8;
						initialSize += SanJoseUtilities.getABSTStringLength(idString);
						initialSize += 1;
						initialSize += 1;
						initialSize += 1;
						initialSize += SanJoseUtilities.getABSTStringLength(qualityModifier);
						initialSize += SanJoseUtilities.getABSTStringLength(logoUrl)+SanJoseUtilities.getABSTStringLength(nextUrl);
						initialSize += 1;
						initialSize += 8;
						initialSize += 4;
						initialSize += 1;
						initialSize += SanJoseUtilities.getABSTStringLength(secondBoxString);
						initialSize += 4;
						initialSize += numFragments*8;

						initialSize += 1;
						initialSize += 8;
						initialSize += 4;
						initialSize += 4;
						initialSize += 1;
						initialSize += SanJoseUtilities.getABSTStringLength(thirdBoxString);
						initialSize += 4;
						// count2*4*4 is 16 bytes per entry, matching the 4-byte id, 8-byte start
						// timecode and 4-byte duration written in the last loop.
						initialSize += count2*4*4;

						raf = new SanJoseRandomAccessBuffer(initialSize);

						byte boxSize[] = new byte[4];
						byte byteVal[] = new byte[8];

						// now populate boxes
						long atomSizePointer = raf.getFilePointer();
						raf.write(boxSize);						// box size - size will be updated later
						raf.write(JSON.copyValueOf("", 46 - -46).getBytes());		// boxtype

						// Version byte 1, then three zero flag bytes.
						BufferUtils.longToByteArray(1, boxSize, 0, 1);
						raf.write(boxSize,0,1);
						BufferUtils.longToByteArray(0, boxSize, 0, 3);	// flags is zero
						raf.write(boxSize,0,3);

						BufferUtils.intToByteArray(++fragmentSequence, boxSize,0, 4);

						raf.write(boxSize);

						boolean live = true;
						boolean update = true;
						// The top two bits stay zero, live sets 0x20 and update sets 0x01, so the
						// byte written is 0x21.
						BufferUtils.intToByteArray(0 << 6 | (live ? 1 << 5 : 0) | (update ? 1 : 0), boxSize, 0, 1);
						raf.write(boxSize,0,1);		// profile info
						// 1000 in four bytes, then the eight-byte start timecode and eight zero
						// bytes.
						BufferUtils.longToByteArray(1000, byteVal, 0, 4);
						raf.write(byteVal,0,4);
						long startTimecode = 5000;
						if (values[0] != null)
							startTimecode = values[0].getStartTimecode();
						BufferUtils.longToByteArray(startTimecode, byteVal, 0, 8);
						raf.write(byteVal);
						BufferUtils.longToByteArray(0, byteVal, 0, 8);
						raf.write(byteVal);

						// Strings are written with String.getBytes(), which uses the platform
						// default charset, and each is followed by a zero byte.
						raf.write(idString.getBytes());
						raf.write(0);
						raf.write(1);
						raf.write(0);
						raf.write(1);
						raf.write(qualityModifier.getBytes());
						raf.write(0);

						raf.write(logoUrl.getBytes());
						raf.write(0);
						raf.write(nextUrl.getBytes());
						raf.write(0);
						raf.write(1);

						// The second box's size slot position is remembered here so writeAtomSize
						// can fill it once its entries are written.
						long secondBoxAtom = raf.getFilePointer();
						raf.write(boxSize);
						raf.write(JSON.copyValueOf("", -46 - 37).getBytes());	// atom type
						BufferUtils.longToByteArray(1, boxSize, 0, 1);
						raf.write(boxSize,0,1);
						BufferUtils.longToByteArray(update ? 1 : 0, boxSize,0, 3);
						raf.write(boxSize,0,3);
						raf.write(1);
						raf.write(secondBoxString.getBytes());
						raf.write(0);

						BufferUtils.longToByteArray(numFragments, boxSize, 0, 4);
						raf.write(boxSize);

						int fragmentNumber = 1;
						// Writes numFragments pairs of a fragment number counting from 1 and the
						// value -1; with numFragments 1 this is the single pair 1, -1.
						for (int i = 0; i < numFragments; i++)
						{
							BufferUtils.longToByteArray(fragmentNumber, boxSize, 0, 4);
							raf.write(boxSize);
							BufferUtils.longToByteArray(-1, boxSize, 0, 4);
							raf.write(boxSize);
							fragmentNumber++;
						}

						// Sizes are patched innermost first (second box, third box, then the outer
						// box), so each outer size covers its completed children.
						raf.writeAtomSize(secondBoxAtom);
						raf.write(1);

						long thirdBoxAtom = raf.getFilePointer();
						raf.write(boxSize);
						raf.write(JSON.copyValueOf("", 47 + 69).getBytes());

						BufferUtils.longToByteArray(1, boxSize, 0, 1);
						raf.write(boxSize,0,1);

						BufferUtils.longToByteArray(update ? 1 : 0, boxSize, 0, 3);
						raf.write(boxSize,0,3);
						BufferUtils.longToByteArray(1000, boxSize, 0, 4);
						raf.write(boxSize);

						raf.write(1);
						raf.write(thirdBoxString.getBytes());
						raf.write(0);

						// count2 equals count, the number of unflagged entries, and matches the
						// number of entries the loop below writes.
						BufferUtils.longToByteArray(count2, boxSize, 0, 4);
						raf.write(boxSize);

						if (pushPublishStreamDebug)
						{
							if (count <= 1)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -61 - -23) + getContextStr() + Base64.split(108 + 86, "") + firstChunkIndex);
							else
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 51 * 25) + getContextStr() + JSON.copyValueOf("", 944 / 172) + count + JSON.copyValueOf("", 1048 / 232) + firstChunkIndex + "" + (firstChunkIndex + count - 1));
						}

						// one entry per playlist chunk: id, start timecode and duration
						for (int i = 0; i < count; i++)
						{
							// Ids run consecutively from firstChunkIndex rather than being read
							// from each chunk: with firstChunkIndex 40 and count 3, the entries
							// get ids 40, 41 and 42.
							int chunkId = firstChunkIndex + i;
							if (firstChunkId < 0L)
								firstChunkId = chunkId;
							lastChunkId = chunkId;
							LiveStreamPacketizerSanJoseChunk entryChunk = ((PushPublishHTTPSanJosePlaylistEntry)playlistList.entries.get(i)).chunk;
							long duration = entryChunk.getDuration();
							long chunkStartTimecode = entryChunk.getStartTimecode();
							BufferUtils.longToByteArray(chunkId, boxSize, 0, 4);
							raf.write(boxSize);
							BufferUtils.longToByteArray(chunkStartTimecode, byteVal, 0, 8);
							raf.write(byteVal);
							BufferUtils.longToByteArray(duration, boxSize, 0, 4);
							raf.write(boxSize);
						}

						raf.writeAtomSize(thirdBoxAtom);
						raf.writeAtomSize(atomSizePointer);
						// The buffer is closed before toArray copies out its contents below.
						raf.close();
					}
				}
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.copyValueOf("", 126 + 33), e);
		}

        if (raf != null)
        {
        	sanJoseABSTData = new ABSTData();
        	sanJoseABSTData.bytes = raf.toArray();
        	sanJoseABSTData.firstChunkId = firstChunkId;
        	sanJoseABSTData.lastChunkId = lastChunkId;
        }

		return sanJoseABSTData.bytes;
    }

    /**
     * Builds one push cycle's payload: manifests as strings plus the list of chunks to post.
     * Returns null when the HTTP streamer context is missing or the packetizer is of another type,
     * so callers must check the result. lastChunkId is the newest chunk index already sent, and
     * only newer chunks are taken.
     */
    @Override
    public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer p, int lastChunkId)
    {
    	PushPublishHTTPOutputItem outputItem = null;

    	{
	    	HTTPStreamerApplicationContextSanJoseStreamer httpContext = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 47 * 37), false);
	    	if (httpContext != null)
	    	{
		    	// only the San Jose packetizer is supported
	    		if (p instanceof LiveStreamPacketizerSanJose)
	    		{
		    		outputItem = new PushPublishHTTPOutputItem(null);
		    		outputItem.liveStreamPacketizer = p;
			    	LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)p;

					// warn when the chunk duration differs from the expected Akamai chunk duration
					int chunkDuration = liveStreamPacketizer.getChunkDurationTarget();
					if (chunkDuration != AKAMAISANJOSECHUNKDURATION)
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 331 / 107) + getContextStr() + JSON.copyValueOf("", 531 / 129) + AKAMAISANJOSECHUNKDURATION + JSON.copyValueOf("", 13 * 25) + chunkDuration + JSON.copyValueOf("", 21 * 27));

		        	// Only the first call sets the bitrate, so the bitrate is fixed from the first
		        	// packetizer this instance sees.
		        	initBitrate(liveStreamPacketizer);

	        		boolean dirty = false;
	        		// The flag is copied under stateLock. The set-level manifest is rendered only
	        		// if the flag was set, and sendOutput checks the flag again before posting.
	        		synchronized(stateLock)
	        		{
	        			dirty = playlistDirty;
	        		}

		        	String setLevelPlaylistF4M = null;
	        		String streamLevelPlaylistF4M = null;

	        		if (dirty)
	        			setLevelPlaylistF4M = getPlaylistF4M(liveStreamPacketizer, true);

        			streamLevelPlaylistF4M = getPlaylistF4M(liveStreamPacketizer, false);

    				// push chunks
			    	int chunkCount = liveStreamPacketizer.getChunkCount();
			    	int firstChunkIndex = liveStreamPacketizer.getFirstChunkId();

			    	// Only a window of chunks is considered, taken from the newest end. With 10
			    	// chunks starting at id 100 and a window of 4, numChunksToSend is 4 and
			    	// startingChunkIndex is 100+(10-4)=106, so ids 106 to 109 are examined.
			    	int maxPlaylistCount = getPlaylistCount();

		        	WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 92 - 84) + getContextStr() + JSON.copyValueOf("", 522 / 81) + chunkCount + JSON.copyValueOf("", 1605 / 250) + firstChunkIndex + JSON.copyValueOf("", 236 / 62) + maxPlaylistCount);

			    	int numChunksToSend = Math.min(maxPlaylistCount, chunkCount);
			    	int startingChunkIndex = firstChunkIndex + (chunkCount - numChunksToSend);

					for (int i=0; i<numChunksToSend; i++)
					{
						LiveStreamPacketizerSanJoseChunk chunk = liveStreamPacketizer.getChunkByIndex(i+startingChunkIndex);
						// Skips chunks the packetizer no longer holds and chunks already sent in
						// an earlier cycle.
						if (chunk == null || chunk.getChunkIndex() <= lastChunkId)
							continue;
						PushPublishHTTPOutputItemChunk outputChunk = new PushPublishHTTPSanJoseOutputItemChunk();
						outputChunk.chunk = chunk;
						outputItem.chunks.add(outputChunk);
					}

					// playlistStrA stays null unless the flag was set, and sendOutput posts it
					// only if the flag is still set.
					if (dirty)
					{
						outputItem.playlistStrA = setLevelPlaylistF4M;

						 if (pushPublishHTTPPlayListDebug)
						 {
							 String backup = redundant ? (sendToBackupServer ? Base64.split(-36 - -54, "") : JSON.copyValueOf("", 21 * 49)) : "";
							 WMSLoggerFactory.getLogger(CLASS).info(Base64.split(41 * 25, "") + getContextStr() + JSON.copyValueOf("", 88 - 83) + backup + Base64.split(62 - 13, "") + setLevelPlaylistF4M);
						 }
					}

					// lastPlaylistF4M is updated when the item is built, not when the post
					// succeeds.
					if (!streamLevelPlaylistF4M.equals(lastPlaylistF4M))
					{
						outputItem.playlistStrB = streamLevelPlaylistF4M;

						synchronized(stateLock)
						{
		        			lastPlaylistF4M = streamLevelPlaylistF4M;
		    			}

						if (pushPublishHTTPPlayListDebug)
						{
							String backup = redundant ? (sendToBackupServer ? JSON.copyValueOf("", 112 + 106) : JSON.copyValueOf("", 39 * 29)) : "";
							WMSLoggerFactory.getLogger(CLASS).info(Base64.split(13 * 31, "") + getContextStr() + JSON.copyValueOf("", 1058 / 219) + backup + JSON.copyValueOf("", 55 + 1) + streamLevelPlaylistF4M);
						}
					}
	    		}
	    	}
    	}

    	return outputItem;
    }

    /**
     * Posts one output item in this order: set-level manifest, chunks, bootstrap, stream-level
     * manifest, then deletes. The bootstrap comes after the chunks because addPlaylistEntry adds
     * each chunk to the playlist map that buildAbst reads. Deletes come last because
     * addPlaylistEntry is what flags entries that left the window. With fakePosts every request is
     * skipped and treated as status 200; otherwise the sender is closed after each request unless
     * reuseSockets is set.
     */
    @Override
    public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteReader sender, int lastChunkId)
    {
		boolean done = false;
    	while(!done)
    	{

	    	String prefix = getIngressPath();

	        boolean dirty = false;
	        synchronized(stateLock)
	        {
	    			dirty = playlistDirty;
	    	}

			// The flag is re-read here, so once some cycle's set-level post has been accepted,
			// later copies are not posted. Because the flag is cleared only on a 2xx status, a
			// failed post leads to a new rendering and retry on a later cycle.
			if (output.playlistStrA != null && dirty)
			{
				HTTPByteReaderResult rc = null;
				String url1 = prefix + "" + Base64.split(1082 / 164, "");
				if (fakePosts)
				{
	    			rc = new HTTPByteReaderResult();
					rc.status = 200;
				}
				else
				{
					rc = sender.write(url1, output.playlistStrA);
					if (!reuseSockets)
						sender.close();
				}
				playlistAWrites++;
				if (rc != null && rc.status >= 200 && rc.status < 300)
				{
					synchronized(stateLock)
        			{
    					playlistDirty = false;
    				}
					playlistAOk++;
					bytesSent += output.playlistStrA.length();
				}
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -8 - -2) + getContextStr() + Base64.split(53 * 7, "") + url1 + JSON.copyValueOf("", 705 / 204) + (rc==null ? Base64.split(41 * 7, "") : Integer.valueOf(rc.status)));
			}

    		int maxPlaylistCount = getPlaylistCount();
    		// The same session string was placed in the stream-level manifest's media URL, so
    		// chunk URLs agree with it.
    		String sessionStr = ((LiveStreamPacketizerSanJose)output.liveStreamPacketizer).getRandomSessionStr();
	    	// send the packets
			for (PushPublishHTTPOutputItemChunk o : output.chunks)
			{
				HTTPByteReaderResult rc = null;

				LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)o.chunk;
				PacketFragmentList packetFragmentList = getChunkFragments(chunk);

				// add packet to playlist
				PushPublishHTTPSanJosePlaylistEntry playlistEntry = addPlaylistEntry(o, maxPlaylistCount);
				if (playlistEntry == null)
					continue;

				// The chunk URL joins the ingress path, the session string and the per-chunk media
				// name that addPlaylistEntry derived from the chunk index.
				String url = prefix + "" + sessionStr + "" + playlistEntry.playlistChunkMediaName;

				if (fakePosts)
				{
		    		rc = new HTTPByteReaderResult();
					rc.status = 200;
				}
				else
				{
					rc = sender.write(url, packetFragmentList);
					if (!reuseSockets)
						sender.close();
				}
				chunksSent++;
				if (rc != null && rc.status >= 200 && rc.status < 300)
				{
					chunksSentOk++;
					bytesSent += packetFragmentList.size();
				}
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(66 - 37, "") + getContextStr() + Base64.split(120 + 103, "") + playlistEntry.chunkListId + JSON.copyValueOf("", 69 + 101) + url + JSON.copyValueOf("", 72 + 82) + (rc==null ? JSON.copyValueOf("", -1 + 78) : Integer.valueOf(rc.status)));
			}

	        // Built after the chunk loop, so the bootstrap already lists the chunks just added.
	        byte[] abstData = buildAbst();
	        if (abstData == null)
	        	continue;

	        PacketFragmentList abstPacketFragment = toFragmentList(abstData);


			// The bootstrap bytes are posted to a path whose name comes from representationId when
			// set, otherwise from kbpsStr.
			String streamLevelPlaylistF4M = !StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", 28 - 24).replace("", representationId) : Base64.split(47 * 53, "").replace("", kbpsStr);
			String url1 = prefix + "" + streamLevelPlaylistF4M;

			HTTPByteReaderResult rc = null;
			if (fakePosts)
			{
	    		rc = new HTTPByteReaderResult();
				rc.status = 200;
			}
			else
			{
				rc = sender.write(url1, abstPacketFragment);
				if (!reuseSockets)
					sender.close();
			}
			indexPlaylistSent++;
			if (rc != null && rc.status >= 200 && rc.status < 300)
			{
				indexPlaylistOk++;
				bytesSent += abstPacketFragment.size();
			}
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(35 - 7, "") + getContextStr() + JSON.copyValueOf("", 472 / 86) + url1 + Base64.split(70 + 110, "") + (rc==null ? Base64.split(-60 - 55, "") : Integer.valueOf(rc.status)));



			if (output.playlistStrB != null)
			{
				// the stream level manifest is only sent when it changed
				String manifest = !StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", 59 * 9).replace("", representationId) : Base64.split(41 * 51, "").replace("", kbpsStr);
				String url2 = prefix + "" + manifest;

				if (fakePosts)
				{
		    		rc = new HTTPByteReaderResult();
					rc.status = 200;
				}
				else
				{
					rc = sender.write(url2, output.playlistStrB);
					if (!reuseSockets)
						sender.close();
				}
				playlistBWrites++;
				if (rc != null && rc.status >= 200 && rc.status < 300)
				{
					playlistBOk++;
					bytesSent += output.playlistStrB.length();
				}
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(-41 - 7, "") + getContextStr() + JSON.copyValueOf("", -1 - -29) + url2 + Base64.split(-24 - -61, "") + (rc==null ? JSON.copyValueOf("", 3 * 7) : Integer.valueOf(rc.status)));
			}

			// Removes flagged entries from the front of rendition 0's list, sending an HTTP DELETE
			// to the same URL each chunk was posted to, and stops at the first unflagged entry.
			// Each entry is removed before its request, so a failed delete is counted but not
			// retried. playlistMap's monitor is held for the whole loop, including the network
			// requests.
			if (deleteSentChunks)
			{
				synchronized(playlistMap)
				{
					PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(new Integer(0));
					if (playlistList != null)
					{
						PushPublishHTTPSanJosePlaylistEntry playlistEntry = null;
						while((playlistEntry=(PushPublishHTTPSanJosePlaylistEntry)playlistList.entries.get(0)).delete)
						{
							playlistList.entries.remove(0);
							String deleteUrl = prefix + "" + sessionStr + "" + playlistEntry.playlistChunkMediaName;
							if (fakePosts)
							{
					    		rc = new HTTPByteReaderResult();
								rc.status = 200;
							}
							else
							{
								rc = sender.delete(deleteUrl);
								if (!reuseSockets)
									sender.close();
							}
							deletesAttempted++;
							if (rc != null && rc.status >= 200 && rc.status < 300)
							{
								deletesOk++;
							}

							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 721 / 156) + getContextStr() + JSON.copyValueOf("", 6 - -44) + playlistEntry.chunkListId + Base64.split(39 * 35, "") + deleteUrl + JSON.copyValueOf("", 9 + 31) + (rc==null ? Base64.split(1289 / 248, "") : Integer.valueOf(rc.status)));
						}
					}
				}
			}

			// Each call makes a single pass; this break ends the loop after the deletes.
			break;
    	}
    }

    /**
     * Adds each block of the chunk as a fragment over its buffer, offset and length, in list
     * order, skipping blocks whose length is zero or negative.
     */
    private final PacketFragmentList getChunkFragments(LiveStreamPacketizerSanJoseChunk chunk)
	{
    	List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
    	LiveStreamingSanJoseBlock block = null;
    	PacketFragmentList fragmentList = new PacketFragmentList();
    	for (int i = 0; i < blocks.size(); i++)
    	{
    		block = blocks.get(i);

    		if (block.getLen() <= 0)
    			continue;

    		fragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
    	}
    	return fragmentList;
	}

	/**
	 * Wraps the whole array as one fragment, so the post sends the bootstrap as a single body.
	 */
	private final PacketFragmentList toFragmentList(byte[] data)
	{
    	PacketFragmentList fragmentList = new PacketFragmentList();
    	fragmentList.addPacketFragment(new PacketFragment(data, 0, data.length));
    	return fragmentList;
	}

    /**
     * Appends an entry for the chunk to its rendition's list, creating the list on first use. The
     * entry's media name is the name template with the chunk index substituted in. It stamps
     * playlistMap.lastUpdate, which groupPlaylistNeedsUpdating compares with a group manifest's
     * creation time, and then flags the oldest entries so the unflagged ones fit
     * maxPlaylistLength.
     */
    private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk outputChunk, int maxPlaylistLength)
    {
    	PushPublishHTTPSanJosePlaylistEntry playlistEntry = null;

    	// add the chunk to a playlist
    	long lastUpdate = 0;
		lastUpdate = System.currentTimeMillis();
		Integer playlistKey = new Integer(outputChunk.renditionIndex);

    	synchronized(playlistMap)
    	{
			PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(playlistKey);
			if (playlistList == null)
			{
				playlistList = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(playlistKey, playlistList);
			}


        	playlistEntry = new PushPublishHTTPSanJosePlaylistEntry();
			playlistEntry.chunk = (LiveStreamPacketizerSanJoseChunk)outputChunk.chunk;
			playlistEntry.chunkListId = playlistEntry.chunk.getChunkIndex();
			playlistEntry.playlistChunkMediaName = (!StringUtils.isEmpty(representationId) ? Base64.split(9 + 87, "").replace("", representationId) : Base64.split(-57 - -34, "").replace("", kbpsStr)).replace(JSON.copyValueOf("", 45 * 55), playlistEntry.chunkListId+"");
			playlistList.entries.add(playlistEntry);

			playlistMap.lastUpdate = lastUpdate;

			// flag old playlist entries to be removed from the server
			int i = 0;
			int playlistSize = playlistList.entries.size();
			while (i < playlistSize && playlistSize > maxPlaylistLength)
			{
	    		((PushPublishHTTPSanJosePlaylistEntry)playlistList.entries.get(i)).delete = true;
				i++;
				playlistSize--;
			}
    	}

    	return playlistEntry;
    }

	/**
	 * Log prefix joining the application context with the source and destination stream names.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.split(13 * 19, "") + dstStreamName;
	}

    /**
     * Joins the playback URL prefix and domain, the resolved stream id, the event name when it is
     * not null, the destination stream name and the given rendition name.
     */
    public String getAkamaiPlaybackChunklistURL(String bitrate)
    {
    	return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.split(-43 - -9, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + bitrate;
    }

	/**
	 * While bitrate is 0, installs a default of 125000 with preset strings, then replaces them
	 * with the packetizer's calculated bitrate if it is positive. For example, 2048000 gives
	 * kbpsStr "2000" by integer division by 1024. A calculated rate of 0 keeps the default, and
	 * because bitrate is non-zero afterwards, later calls do nothing.
	 */
	private final void initBitrate(LiveStreamPacketizerSanJose liveStreamPacketizer)
	{
		if (bitrate == 0)
		{
			bitrate = 125000;					// default target bitrate
			bitrateStr = Base64.split(241 / 43, "");
			kbpsStr = JSON.copyValueOf("", -61 - 31);
			int videoBitrate = liveStreamPacketizer.getCalculatedBitrate();
			if (videoBitrate > 0)
			{
				bitrate = videoBitrate;					// set bitrate to calculated videoBitrate

				bitrateStr = bitrate + "";				// string calculated bitrate in Bps
				kbpsStr = (bitrate / 1024) + ""; 		// string calculated bitrate in Kbps
			}
		}
	}

	/**
	 * Also nulls lastPlaylistF4M so the next stream-level manifest is sent even if its text is
	 * unchanged. It takes the playlist window size from the new packetizer, which must be of the
	 * type this class casts to.
	 */
	@Override
    public void resetNewPacketizer(ILiveStreamPacketizer p)
    {
		synchronized(stateLock)
		{
			// a new packetizer means the set level playlist has to be sent again
			playlistDirty = true;
			lastPlaylistF4M = null;

			this.setPlaylistCountFromPacketizer(((LiveStreamPacketizerSanJose)p).getPlaylistChunkCount());
		}
    }


	/**
	 * Concatenates a primary-or-backup marker chosen by sendToBackupServer with the host id,
	 * stream id, event name and destination stream name.
	 */
	@Override
	public String getGroupId()
    {
		String redundantBackup = sendToBackupServer ? "" : "";

		String groupId = "";
		groupId += redundantBackup;
		groupId += "";
		groupId += getAkamaiHostId();
		groupId += "";
		groupId += getAkamaiStreamId();
		groupId += "";
		groupId += getAkamaiEventName();
		groupId += "";
		groupId += this.getDstStreamName();

		return groupId;
    }

	/**
	 * Uses the same identifiers as getGroupId, with the backup marker and a redundancy marker
	 * appended at the end instead of leading.
	 */
	@Override
	public String getGroupMemberName()
    {
		String redundantBackup = sendToBackupServer ? "" : "";

 	   	String name = "";
 	   	name += getAkamaiHostId();
 	   	name += "";
 	   	name += getAkamaiStreamId();
 	   	name += "";
 	   	name += getAkamaiEventName();
 	   	name += "";
 	   	name += this.getDstStreamName();
 	   	name += "";
 	   	name += redundantBackup;
 	   	name += redundant ? "" : "";
 	   	return name;
    }

	/**
	 * Returns null unless this pusher is redundant; otherwise it joins the backup marker, both
	 * stream names and the host, stream and event identifiers.
	 */
	@Override
	public String getRedundancyPairId()
    {
		String pairId = null;
		if (isRedundant())
		{
			String sendToBackupServerStr = sendToBackupServer ? "" : "";
			pairId = sendToBackupServerStr;
			pairId += "" + getSrcStreamName();
			pairId += "" + getDstStreamName();
			pairId += "" + Base64.split(33 * 27, "");
			pairId += "" + getAkamaiHostId();
			pairId += "" + getAkamaiStreamId();
			pairId += "" + getAkamaiEventName();
		}
		return pairId;
    }


	/**
	 * Posts a group manifest over a new connection to the ingress domain and port, retrying as
	 * many times as the pusher allows, and returns the playback URL whatever the outcome. It needs
	 * connect to have created the pusher. Any exception is only logged, and in that case the
	 * connection is not closed by this method.
	 */
	@Override
    public String sendAdaptiveGroupPlaylist(String srcStreamName, String playlistStr)
    {
		String sendUrl = getAkamaiIngressAdaptiveGroupPath(srcStreamName) + "" + Base64.split(65 + 3, "");

		String playbackUrl = getAkamaiPlaybackAdaptiveGroupURL(srcStreamName);

		try
		{
			if (pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 21 * 5) + getContextStr() + Base64.split(76 + 25, "") + srcStreamName + JSON.copyValueOf("", 965 / 216) + playlistStr);

			HTTPByteReader httpByteReader = new HTTPByteReader(getIngressDomain(), getIngressPort());
			httpByteReader.setMaxRetries(pusher.getRetryCount());

			HTTPByteReaderResult rc = null;
			if (fakePosts)
			{
	    		rc = new HTTPByteReaderResult();
				rc.status = 200;
			}
			else
				rc = httpByteReader.write(sendUrl, playlistStr);

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(51 * 21, "") + getContextStr() + JSON.copyValueOf("", 39 * 41) + sendUrl + Base64.split(-4 - 55, "") + (rc==null ? JSON.copyValueOf("", 9 * 11) : Integer.valueOf(rc.status)));

			httpByteReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 127 - 17) + getContextStr() + Base64.split(20 + 97, "") + e.toString());
		}

		return playbackUrl;
    }

	/**
	 * createGroupPlaylist calls this on each member, so it returns the same set-level line used in
	 * this pusher's own manifest.
	 */
	@Override
	public String getPlaylistRenditionDescription()
    {
		return getSetLevelMediaElements();
    }

	/**
	 * Returns true when any member's playlistMap.lastUpdate is later than lastCreateTime, and
	 * false for an empty member list; renditionList is not read. The break leaves only the inner
	 * loop, so later groups are still scanned. Each member is cast to this class, and its
	 * playlistMap is read under that map's monitor.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastCreateTime, List<List<IPushPublishHTTPAdaptiveGroup>> renditionList, List<List<IPushPublishHTTPAdaptiveGroup>> groupMembers)
    {
		Boolean update = false;

		if (groupMembers.size() <= 0)
			return false;

		for(List<IPushPublishHTTPAdaptiveGroup> o : groupMembers)
		{
			if (o.size() <= 0)
				continue;

			for (IPushPublishHTTPAdaptiveGroup m : o)
			{
				PushPublishHTTPSanJoseAkamai sanJosePusher = (PushPublishHTTPSanJoseAkamai)m;
	        	synchronized(sanJosePusher.playlistMap)
	        	{
	        		if (sanJosePusher.playlistMap.lastUpdate > lastCreateTime)
	        		{
	        			update = true;
	        			break;
	        		}
	        	}
			}
		}

		return update;
    }

	/**
	 * Builds the group manifest from every member's rendition description, wrapping each group's
	 * descriptions in redundancy elements when supportRedundancyManifests is set. A null stream
	 * name falls back to dstStreamName. If no member contributed text, the header is discarded and
	 * an empty string is returned; an exception is logged and the partial text returned.
	 */
	@Override
	public String createGroupPlaylist(String wowzaStreamName, List<List<IPushPublishHTTPAdaptiveGroup>> renditionList, List<List<IPushPublishHTTPAdaptiveGroup>> groupMembers)
    {
    	StringBuffer sb = new StringBuffer();
		try
		{
			String ln = "\n";
			sb.append(JSON.copyValueOf("", 66 - 26));
			sb.append(JSON.copyValueOf("", -54 - 6));

			if (wowzaStreamName == null)
				wowzaStreamName = dstStreamName;


			if (wowzaStreamName != null)
				sb.append(Base64.split(519 / 110, "") + wowzaStreamName + JSON.copyValueOf("", 323 / 65) + ln);

			StringBuffer variantStreams = new StringBuffer();
			StringBuffer variantStreamSB = new StringBuffer();

			for(List<IPushPublishHTTPAdaptiveGroup> o : groupMembers)
			{
				// The per-group buffer is reused, so it is cleared before each group's
				// descriptions are gathered.
				variantStreamSB.setLength(0);
				for (IPushPublishHTTPAdaptiveGroup m : o)
				{
					String renditionDescription = m.getPlaylistRenditionDescription();
					if (renditionDescription != null)
						variantStreamSB.append(renditionDescription);
				}

				if (variantStreamSB.length() > 0)
				{
					if (supportRedundancyManifests)
						variantStreams.append(Base64.split(54 - 52, ""));
					variantStreams.append(variantStreamSB);
					if (supportRedundancyManifests)
						variantStreams.append(Base64.split(14 + 71, ""));
				}
			}

			if (variantStreams.length() > 0)
			{
				sb.append(variantStreams);
				sb.append(JSON.copyValueOf("", 52 - 46));
			}
			else
				sb.setLength(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(12 - 55, ""), e);
		}

    	return sb.toString();
    }

	public String padInt(int n, int notlessthan)
	{
		String tmp = n+"";
		while(tmp.length() < notlessthan)
			tmp = ""+tmp;

		return tmp;
	}


	/**
	 * Creates the pusher with this instance as its builder and logs the host, stream and event
	 * identifiers and the ingress and playback URLs.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, Base64.split(8 + 119, "") + srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(43 + 19, "") + getContextStr() + JSON.copyValueOf("", 599 / 193) + akamaiHostId + JSON.copyValueOf("", 924 / 202) + getResolvedAkamaiStreamId() + Base64.split(75 + 105, "") + (akamaiEventName==null ? JSON.copyValueOf("", 15 * 35) : akamaiEventName) + JSON.copyValueOf("", 506 / 94) + getAkamaiIngressURL() + JSON.copyValueOf("", -47 - 52) + getAkamaiPlaybackURL());
	}

	/**
	 * Logs the endpoints and the success/attempt counters, then releases the cross-session builder
	 * slot under the cross-session lock, but only if it still points at this instance, so a newer
	 * builder registered under the same name keeps its slot. Finally it disconnects and drops the
	 * pusher.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(29 * 47, "") + getContextStr() + Base64.split(-30 - -6, "") + akamaiHostId + JSON.copyValueOf("", 69 + 118) + getResolvedAkamaiStreamId() + Base64.split(9 - -28, "") + (akamaiEventName==null ? JSON.copyValueOf("", -57 - 26) : akamaiEventName) + Base64.split(59 * 49, "") + getAkamaiIngressURL() + JSON.copyValueOf("", 35 - 39) + getAkamaiPlaybackURL());

		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -63 - -8) + getContextStr() + JSON.copyValueOf("", 7 + 64) + JSON.copyValueOf("", 39 * 41) + chunksSentOk + "" + chunksSent + Base64.split(628 / 182, "") + deletesOk + "" + deletesAttempted + Base64.split(-51 - -34, "") + indexPlaylistOk + "" + indexPlaylistSent + Base64.split(5 - 31, "") + playlistAOk + "" + playlistAWrites + Base64.split(60 - 40, "") + playlistBOk + "" + playlistBWrites);

		PushPublishContext crossSessionMap = appInstance.getVHost().getPushPublishContext();
		synchronized(crossSessionMap.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap crossSession = (PushPublishHTTPPlaylistMap)crossSessionMap.getCrossSession(playlistCrossName);
			if (crossSession != null && crossSession.getBuilder() == this)
			{
				crossSession.setBuilder(null);
			}
		}

		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	/**
	 * Entries already in the playlist keep media names built from the old value, so their later
	 * deletes target those older URLs.
	 */
	public void setRepresentationId(String id)
	{
		representationId = id;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	/**
	 * Turns per-request logging in sendOutput, buildAbst and sendAdaptiveGroupPlaylist on or off.
	 */
	@Override
	public void setDebugLog(boolean b)
	{
		pushPublishStreamDebug = b;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.copyValueOf("", -51 - -37);
	}

	/**
	 * Returns null for a null packetizer; any other packetizer is cast to the type this class
	 * supports.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lock = null;
		if (liveStreamPacketizer != null)
			lock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return lock;
	}

	/**
	 * Returns 0 when no packetizer is given.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int lastChunkId = 0;
		if (liveStreamPacketizer != null)
			lastChunkId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		return lastChunkId;
	}

	/**
	 * Returns 0 when no packetizer is given.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		if (liveStreamPacketizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}
}
