/*
 * Takes the chunklist text and chunks produced by a LiveStreamPacketizerCupertino and pushes them
 * over HTTP to an ingest server, one rendition at a time. createOutputItem reads a snapshot of
 * each selected rendition's chunklist and wraps every chunk newer than the last one sent, together
 * with the tag lines that come before it. sendOutput then posts each chunk, records it in the
 * shared playlistMap through addPlaylistEntry, posts the rebuilt chunklists, posts the master
 * playlist until one post succeeds, and finally deletes chunks that have fallen out of the window.
 * The lock field guards the pending-playlist flag and the cached bitrates, and playlistMap is
 * synchronized on itself. The adaptive-group methods build a combined playlist from the rendition
 * descriptions of several members.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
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
 * Acts both as the output builder that turns packetizer state into output items and as one member
 * of an adaptive group whose descriptions feed a combined group playlist.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public final static Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public final static String CLASSNAME = "";
	public final static String LIVESTREAMPACKETIZER_NAME = "";
	public final static String HTTPADAPTER_NAME = "";
	
	/**
	 * Minimum width that padInt is asked to produce for the segment directory number in chunk
	 * paths.
	 */
	public final static int DIRINDEXPADDING = 8;
	public final static String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_MAP = "";
    public final static String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public final static String CUPERTINO_PLAYLISTENTRY_ITEM = "";

	public final static String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public final static String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";

	public static final String PLAYLISTNAME = "";
	
	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";
	/**
	 * Holds one chunklist file name for each rendition index from 0 to 3. sendOutput uses it for
	 * the chunklist upload path, and getAkamaiPlaybackChunklistURL uses it for the playback URL.
	 */
	public final static String[] CHUNKLISTNAMES = new String[] { Base64.split(539 / 119, ""), Base64.split(61 * 5, ""), JSON.copyValueOf("", 17 * 29), Base64.split(-11 - -22, "") };
	
	/**
	 * Rendition indices index chunkLists, CHUNKLISTNAMES and the keys of playlistMap.
	 * RENDITIONINDEX_COUNT (4) sets the size of those arrays and the bound of every rendition
	 * loop.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;
	
	/**
	 * Each flag is 1 shifted by its index, giving 1, 2, 4 and 8, so the renditions field can hold
	 * any combination. For example, 3 selects audio/video and audio-only.
	 */
	public static final int RENDITION_AUDIOVIDEO = (1 << RENDITIONINDEX_AUDIOVIDEO);
	public static final int RENDITION_AUDIOONLY = (1 << RENDITIONINDEX_AUDIOONLY);
	public static final int RENDITION_VIDEOONLY = (1 << RENDITIONINDEX_VIDEOONLY);
	public static final int RENDITION_KEYFRAMEONLY = (1 << RENDITIONINDEX_KEYFRAMEONLY);

	// start variable instance data
						
	private PushPublishHTTPPusher pusher = null;

	/**
	 * Bit mask of the RENDITION_* flags that are pushed. By default only the audio/video rendition
	 * is selected.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	/**
	 * chunksInSegment counts the chunks posted into the current segment directory. segmentSequence
	 * names that directory and advances when the count reaches chunksPerSegment in sendOutput.
	 */
	private int chunksInSegment = 0;
	private int segmentSequence = 0;
	/**
	 * When true, sendOutput issues a DELETE for every playlist entry that addPlaylistEntry has
	 * marked for deletion.
	 */
	private boolean deleteSentChunks = true;
		
	/**
	 * Statistics are written only by sendOutput, without a lock. disconnect logs them as success
	 * and attempt pairs.
	 */
	private int counterPostChunkAttempts = 0;
	private int counterPostChunkSuccess = 0;
	private int counterDeleteChunkAttempts = 0;
	private int counterDeleteChunkSuccess = 0;
	private int counterPostChunklistAttempts = 0;
	private int counterPostChunklistSuccess = 0;
	private int counterPostPlaylistAttempts = 0;
	private int counterPostPlaylistSuccess = 0;
	private long bytesSent = 0;
	
	/**
	 * Guards playlistUpdatePending, the cached bitrates and packetizerPlaylistCount. These are
	 * shared between createOutputItem, sendOutput, buildRenditionAttributes and
	 * resetNewPacketizer.
	 */
	private Object lock = new Object();

	/**
	 * A value of -1 means not sampled yet. buildRenditionAttributes then falls back to the
	 * packetizer's live value or to the configured default.
	 */
	private long cachedVideoBitrate = -1;
	private long cachedAudioBitrate = -1;
	/**
	 * Counts the createOutputItem calls since the last packetizer reset. Bitrates are sampled once
	 * this count reaches 3.
	 */
	private int packetizerPlaylistCount = 0;
	/**
	 * Starts true and is set true again by resetNewPacketizer. Only a master playlist POST that
	 * returns 2xx clears it, so a failed post is rebuilt and retried with the next item.
	 */
	private boolean playlistUpdatePending = true;
				
	/**
	 * Runs a licence check before the instance can be used. It reads two values from
	 * MediaStreamBase.sinfo and passes them through RTMPRequestAdapter.fS, then searches the
	 * result for either of two substrings.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		try
		{
			String sInfo = (String)MediaStreamBase.sinfo.get("");
			byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String s = RTMPRequestAdapter.fS(bb, sInfo);
			// The constructor throws if neither expected substring occurs in the string that fS
			// returned.
			if (!(s.indexOf(JSON.copyValueOf("", 37 + 10) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0
					|| s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 44 - -8)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0))
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Sets the playlist names, protocol name and default domain suffix before super.init runs, so
	 * those values are in place during base setup. Application properties can then override the
	 * domain-related settings.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> vhpMap, boolean retryOnFail)
	{
		this.playlistCrossName = JSON.copyValueOf("", 31 - 21) + appInstance.getContextStr() + "" + srcStreamName;
		this.playlistName = JSON.copyValueOf("", 35 * 37);
		this.akamaiProtocolName = Base64.split(52 - 22, "");
		this.httpIngressDomainSuffix = Base64.split(284 / 71, "");
		super.init(appInstance, srcStreamName, stream, params, vhpMap, retryOnFail);
				
		WMSProperties props = appInstance.getProperties();
		// The second lookup uses the first result as its default, so the second property wins when
		// both are set.
		httpIngressDomainSuffix = props.getPropertyStr(Base64.split(36 - -60, ""), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(Base64.split(41 * 7, ""), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(Base64.split(59 - 50, ""), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.copyValueOf("", 715 / 151), httpPlaybackDomainOverride);
		supportRedundancyManifests = props.getPropertyBoolean(Base64.split(97 + 24, ""), supportRedundancyManifests);
	}

	/**
	 * Returns null when the streamer context is missing or the packetizer is not a
	 * LiveStreamPacketizerCupertino. Otherwise it returns an item holding the rewritten chunklist
	 * text for each rendition, the chunks whose id is above lastChunkId, and the master playlist
	 * text when an update is pending.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer livePacketizerIn, int lastChunkId)
	{
		PushPublishHTTPOutputItem item = null;

		HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 13 + 38), false);
		if (ctx != null && livePacketizerIn instanceof LiveStreamPacketizerCupertino)
		{
			int renditionIndex = 0;
			// The chunkLists array has one slot per rendition index. Slots of unselected or
			// unsupported renditions stay null, and sendOutput and buildPlaylistText rely on that.
			item = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			item.liveStreamPacketizer = (ILiveStreamPacketizer)livePacketizerIn;
			LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)livePacketizerIn;

			boolean playlistUpdatePendingLocal = false;
			// Bitrates are sampled on the third call after a reset, while the cached value is
			// still negative. Calls 1 and 2 leave -1, call 3 stores the packetizer's values, and
			// later calls keep them. The pending flag is copied so the rest of the method works
			// with one value without holding the lock.
			synchronized(lock)
			{
				packetizerPlaylistCount++;
				if (packetizerPlaylistCount >= 3 && cachedVideoBitrate < 0)
				{
					cachedVideoBitrate = livePacketizer.getCalculatedBitrate();
					cachedAudioBitrate = livePacketizer.getCalculatedAudioBitrate();
				}
				playlistUpdatePendingLocal = playlistUpdatePending;
			}

			StringBuffer playlistSB = null;

			// Master playlist text is built only while an update is pending. Otherwise playlistSB
			// stays null and the item carries no playlistStrA.
			if (playlistUpdatePendingLocal)
			{
				playlistSB = new StringBuffer();
				playlistSB.append(JSON.copyValueOf("", -58 - 51));
				
				int extXVersion = ctx.getExtXVersion();
				if (extXVersion > 0)
					playlistSB.append(JSON.copyValueOf("", 59 * 5).replace("", ""+extXVersion+"") + "\n");
			}
			
			// All four indices are tried, but the switch has no case for the keyframe-only index.
			// That index leaves playlist null and produces no chunks or master entry even when its
			// bit is set.
			for (renditionIndex = 0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
			{
				// Tests a single bit of the mask. For example, a renditions value of 5 (1 | 4)
				// selects indices 0 and 2.
				if ((this.renditions & (1 << renditionIndex)) == (1 << renditionIndex))
				{
					String playlist = null;
                    String replaceTag = "";
					switch(renditionIndex)
					{
						case RENDITIONINDEX_AUDIOVIDEO:
							playlist = livePacketizer.getPlaylistStr();
							if (playlistUpdatePendingLocal)
							{
								playlistSB.append(buildRenditionAttributes(1 << renditionIndex, ctx, livePacketizer) + "\n");
								playlistSB.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
							}
							break;
						case RENDITIONINDEX_AUDIOONLY:
							playlist = livePacketizer.getPlaylistAudioStr();
							if (playlistUpdatePendingLocal)
							{
								playlistSB.append(buildRenditionAttributes(1 << renditionIndex, ctx, livePacketizer) + "\n");
								playlistSB.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
							}
							// replaceTag is substituted by one step of the replacement chain
							// below. Audio/video leaves it empty, so that step removes the matched
							// text instead.
							replaceTag = JSON.copyValueOf("", 1010 / 206);
							break;
						case RENDITIONINDEX_VIDEOONLY:
							playlist = livePacketizer.getPlaylistVideoStr();
							if (playlistUpdatePendingLocal)
							{
								playlistSB.append(buildRenditionAttributes(1 << renditionIndex, ctx, livePacketizer) + "\n");
								playlistSB.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
							}
							replaceTag = JSON.copyValueOf("", 15 * 29);
							break;
					}
					
					if (playlist != null)
					{
						// Rewrites the packetizer's chunklist text before it is stored and
						// scanned. Every step but one deletes the matched text, and one step swaps
						// in the rendition's replaceTag.
						playlist = playlist.replace(Base64.split(233 / 53, ""), "")
							.replace(JSON.copyValueOf("", 53 * 13), "")
							.replace(Base64.split(49 * 5, ""), "")
							.replace(Base64.split(1312 / 237, ""), "")
							.replace(JSON.copyValueOf("", -66 - 58), "")
							.replace(JSON.copyValueOf("", 3 - -31), "")
							.replace(JSON.copyValueOf("", 5 * 23), replaceTag)
							.replace(Base64.split(27 + 109, ""), "")
							.replace(JSON.copyValueOf("", 364 / 100), "")
							.replace(JSON.copyValueOf("", 57 * 19), "")
							.replace(JSON.copyValueOf("", 29 * 55), "")
							.replace(Base64.split(3 * 3, ""), "");
									
						// store playlist (complete)
						item.chunkLists[renditionIndex] = playlist;
						
						// add chunks to output
						String[] chunkList = playlist.split("\n");
						// Chooses the ids to consider, which are the newest ones up to the smaller
						// of the packetizer's playlist count and getPlaylistCount(). For example,
						// with getChunkCount 20, first id 0 and counts 6 and 4, chunkListCount is
						// 4 and the ids are 16 to 19.
						long lastPlaylistChunkId = livePacketizer.getChunkCount();
						long firstPlaylistChunkId = livePacketizer.getFirstChunkId();
						
						int chunkListCount = livePacketizer.getPlaylistChunkCount();
						chunkListCount = Math.min(getPlaylistCount(), chunkListCount);
						chunkListCount = Math.min(chunkListCount, (int)lastPlaylistChunkId);
						
						firstPlaylistChunkId += (lastPlaylistChunkId - chunkListCount);
						
						for(int i = 0; i < chunkListCount; i++)
						{
							LiveStreamPacketizerCupertinoChunk chunk = null;
							
							int chunkId = i + (int)firstPlaylistChunkId;
									
							switch(renditionIndex)
							{
								case RENDITIONINDEX_AUDIOVIDEO:
									chunk = (LiveStreamPacketizerCupertinoChunk)livePacketizer.getChunkById(chunkId);
									break;
								case RENDITIONINDEX_AUDIOONLY:
									chunk = (LiveStreamPacketizerCupertinoChunk)livePacketizer.getChunkAudioById(chunkId);
									break;
								case RENDITIONINDEX_VIDEOONLY:
									chunk = (LiveStreamPacketizerCupertinoChunk)livePacketizer.getChunkVideoById(chunkId);
									break;
							}
							// Missing chunks are skipped without a log. A chunk whose own index
							// differs from the requested id is logged and skipped.
							if (chunk == null)
								continue;
							if (chunkId != chunk.getChunkIndex())
							{
								WMSLoggerFactory.getLogger(CLASS).error(Base64.split(43 - -41, "")+getContextStr()+JSON.copyValueOf("", 74 + 29) + chunkId + "" + chunk.getChunkIndex() + "");
								continue;
							}
	
							// Chunks at or below lastChunkId were handled by an earlier item, so
							// only newer ones go into the output.
							if (chunkId <= lastChunkId)
								continue;

							PushPublishHTTPOutputItemChunk playlistChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
							String playlistChunkKey = null;
							String playlistChunkDiscontinuity = null;
							String playlistChunkMap = null;
                            String playlistChunkByteRange = null;
							
							String playlistChunkDescription = null;
							String playlistChunkMediaName = null;
							String playlistHeader = "";
							boolean isPlaylistHeader = true;
							double playlistDuration = 0;
							long playlistIdIndex = chunk.getChunkIndexForPlaylist();
							
							// Scans the whole chunklist for this chunk. Lines are added to the
							// header until applyAdaptiveStreaming first returns true. Tag lines
							// are remembered as they pass, and the scan stops at the first info
							// line that mentions the chunk's playlist index.
							for(int c=0; c < chunkList.length; c++)
							{
								String chunkLine = chunkList[c];
								// collect the playlist header lines
								if (isPlaylistHeader)
								{
									if (applyAdaptiveStreaming(chunkLine))
										isPlaylistHeader = false;
									else
									{
										if (playlistHeader.length() > 0)
											playlistHeader += '\n';
										playlistHeader += chunkLine;
									}
								}
								
								// append any special tags in this chunk section
								if (chunkLine.startsWith(Base64.split(-46 - 18, "")))
									playlistChunkKey = chunkLine;
								if (chunkLine.startsWith(Base64.split(45 * 27, "")))
									playlistChunkDiscontinuity = chunkLine;
                                if (chunkLine.startsWith(Base64.split(35 * 27, "")))
                                    playlistChunkMap = chunkLine;
                                if (chunkLine.startsWith(Base64.split(31 + 23, "")))
                                    playlistChunkByteRange = chunkLine;

								// find the chunk info line
								if (chunkLine.startsWith(JSON.copyValueOf("", 499 / 85)) && chunkLine.indexOf("" + playlistIdIndex + "") >= 0)
								{
									// take the description line and the media line
									if (c > 0)
									{
										playlistChunkDescription = chunkList[c-1];
										playlistChunkMediaName = chunkList[c];
										
										// extract duration
										int idx = playlistChunkDescription.indexOf("");
										if (idx >= 0)
										{
											String dur = playlistChunkDescription.substring(idx+1);
											idx = dur.indexOf("");
											if (idx >= 0)
												dur = dur.substring(0,idx);
											try
											{
												playlistDuration = Double.parseDouble(dur);
											}
											catch (Exception e) {}
										}
									}
									break;
								}
								// required reset of these items at segment boundaries
								if (chunkLine.startsWith(Base64.split(99 + 73, "")))
								{
									playlistChunkKey = null;
									playlistChunkDiscontinuity = null;
									playlistChunkMap = null;
									playlistChunkByteRange = null;
								}
							}
							
							// Only chunks whose description and media line were both found are
							// queued. The entry gets every tag and the header collected during the
							// scan.
							if (playlistChunkDescription != null && playlistChunkMediaName != null)
							{
								playlistChunk.chunk = chunk;
								playlistChunk.renditionIndex = renditionIndex;
								PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlistChunk.playlistEntry;
								playlistEntry.playlistChunkDescription = playlistChunkDescription;
								playlistEntry.playlistChunkMediaName = playlistChunkMediaName;
								playlistEntry.playlistDuration = playlistDuration;
								playlistEntry.playlistChunkKey = playlistChunkKey;
								playlistEntry.playlistChunkDiscontinuity = playlistChunkDiscontinuity;
								playlistEntry.playlistChunkMap = playlistChunkMap;
                                playlistEntry.playlistChunkByteRange = playlistChunkByteRange;
								playlistEntry.playlistHeader = playlistHeader;
								playlistEntry.chunkListId = playlistIdIndex;
								item.chunks.add(playlistChunk);
							}
							else
								WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 59 * 15)+getContextStr()+Base64.split(34 + 95, "") + playlistIdIndex + Base64.split(51 * 25, "")+playlist);
						}
					}
				}
			}
			// The master text is attached only when this call built it, so sendOutput can tell
			// whether it has a playlist to post.
			if (playlistUpdatePendingLocal && playlistSB != null)
			{
				item.playlistStrA = playlistSB.toString();
				if (pushPublishHTTPPlayListDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(33 * 59, "") + getContextStr() + JSON.copyValueOf("", 31 * 7) + (redundant ? (sendToBackupServer ? JSON.copyValueOf("", 805 / 148) : Base64.split(-37 - -26, "")) : "") + JSON.copyValueOf("", 25 * 35) + item.playlistStrA);
			}
		}
		
		return item;
	}
	
	/**
	 * Steps run in a fixed order: post chunks, post chunklists, post the master playlist, then
	 * delete expired chunks. The chunklists are built from the entries added while the chunks are
	 * posted, and deletions use the marks set during that same step.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteReader httpw, int chunksPerSegment)
	{
		// re-create chunklist from output
		String[][] chunkList = new String[RENDITIONINDEX_COUNT][];
		// Splits the stored chunklist text into lines for each rendition. Renditions without text
		// stay null, and no chunk of such a rendition is ever created.
		for(int r=0; r < RENDITIONINDEX_COUNT; r++)
		{
			if (item.chunkLists[r]!=null)
				chunkList[r] = item.chunkLists[r].split("\n");
		}

		String ingressPath = getIngressPath();
		int playlistCount = getPlaylistCount();
		
		// The packetizer's session string becomes part of every chunk directory and of every
		// delete path.
		String sessionStr = ((LiveStreamPacketizerCupertino)item.liveStreamPacketizer).getRandomSessionStr();

		for(PushPublishHTTPOutputItemChunk pChunk : item.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)pChunk.chunk;
							
			PacketFragmentList fragmentList = buildPacketFragments(chunk);
			
			// locate chunk URL
			String chunkURL = Base64.split(3 - 33, "") + chunk.getChunkIndexForPlaylist() + JSON.copyValueOf("", 17 * 55);
			String lookfor = "" + chunk.getChunkIndexForPlaylist() + "";
			for(int i=0; i < chunkList[pChunk.renditionIndex].length; i++)
			{
				if (chunkList[pChunk.renditionIndex][i].indexOf(lookfor) >= 0)
				{
					chunkURL = chunkList[pChunk.renditionIndex][i];
					break;
				}	
			}
			
			// Chunks go under the ingress path, then the session string, then the padded segment
			// number. chunkNoPath is the same prefix without the ingress path, and
			// addPlaylistEntry prepends it to the media name.
			String dstUriNoSegment = ingressPath + "" + sessionStr + "" + padInt(segmentSequence, DIRINDEXPADDING);
			String chunkNoPath = sessionStr + "" + padInt(segmentSequence, DIRINDEXPADDING);
			
			String dstUri = dstUriNoSegment + "" + chunkURL;
			
			PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)pChunk.playlistEntry;
			
			// add chunk to playlist entry map
			playlistEntry = addPlaylistEntry(pChunk.renditionIndex, playlistEntry, chunk, chunkNoPath, playlistCount);
			// addPlaylistEntry returns the entry it was given once the media name has been
			// rewritten with the segment prefix. The destination then becomes the ingress path
			// plus that rewritten name.
			if (playlistEntry != null)
			{
				chunkURL = playlistEntry.playlistChunkMediaName;
				dstUri = ingressPath + "" + chunkURL;
			}
			
			HTTPByteReaderResult result = null;
			
			// With fakePosts set, a 200 result is made up and nothing is sent, so counters and
			// logging behave as if the upload had succeeded.
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpw.write(dstUri, fragmentList);
				// close connection if reusing sockets is not allowed
				if (!reuseSockets)
					httpw.close();
			}
			
			counterPostChunkAttempts++;
			// Any 2xx status counts as success. Failed chunks are not retried here.
			if(result != null && result.status >= 200 && result.status < 300)
			{
				counterPostChunkSuccess++;
				bytesSent += fragmentList.size();
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 2 + 57)+getContextStr()+JSON.copyValueOf("", 41 * 31) + renditionName(pChunk.renditionIndex) + Base64.split(1299 / 226, "") + chunk.getChunkIndex() + JSON.copyValueOf("", 55 - -47) + dstUri + JSON.copyValueOf("", 25 * 17) + (result == null ? JSON.copyValueOf("", 106 - 25) : Integer.valueOf(result.status)));
				
			// If the limit of chunks in a segment is reached,
			// then increase the segment directory
			chunksInSegment++;
			if (chunksInSegment >= chunksPerSegment)
			{
				chunksInSegment = 0;
				segmentSequence++;
			}
		}
		
		// send the chunklist of each rendition
		for(int r=0; r < RENDITIONINDEX_COUNT; r++)
		{
			// buildPlaylistText returns null for renditions that have no list in playlistMap, so
			// only renditions that have received chunks get a chunklist upload.
			String playlistStr = buildPlaylistText(r);

			if (playlistStr != null)
			{
				String dstUri = ingressPath + "" + CHUNKLISTNAMES[r];
	
				HTTPByteReaderResult result = null;
				
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = httpw.write(dstUri, playlistStr);
					// close connection if reusing sockets is not allowed
					if (!reuseSockets)
						httpw.close();
				}
				
				counterPostChunklistAttempts++;
				if(result != null && result.status >= 200 && result.status < 300)
				{
					counterPostChunklistSuccess++;
					// For chunklists and the master playlist, bytesSent grows by the string length
					// in characters.
					bytesSent += playlistStr.length();
				}
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(124 / 40, "")+getContextStr()+Base64.split(-50 - 62, "") + renditionName(r) + Base64.split(31 * 43, "") + dstUri + JSON.copyValueOf("", 630 / 99) + (result == null ? Base64.split(95 + 60, "") : Integer.valueOf(result.status)));
			}
		}
		
		// send playlist
		boolean playlistUpdatePendingLocal = false;
		// The flag is read again here because resetNewPacketizer may have set it since the item
		// was built.
		synchronized(lock)
		{
			playlistUpdatePendingLocal = playlistUpdatePending;
		}
		// The master playlist is posted only if this item carries one and an update is still
		// pending. Clearing the flag only on success keeps it retrying.
		if (item.playlistStrA != null && playlistUpdatePendingLocal)
		{
			String dstUri = ingressPath + "" + Base64.split(5 + 57, "");

			HTTPByteReaderResult result = null;
			
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpw.write(dstUri, item.playlistStrA);
				// close connection if reusing sockets is not allowed
				if (!reuseSockets)
					httpw.close();
			}

			counterPostPlaylistAttempts++;
			if (result != null && result.status >= 200 && result.status < 300)
			{
				synchronized(lock)
				{
					playlistUpdatePending = false;
				}
				counterPostPlaylistSuccess++;
				bytesSent += item.playlistStrA.length();
			}
			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -7 - -16)+getContextStr()+JSON.copyValueOf("", 5 * 57) + dstUri + Base64.split(-9 - 58, "") + (result == null ? JSON.copyValueOf("", 57 - 42) : Integer.valueOf(result.status)));
		}
				
		// Deletes entries from the head of each rendition list while the head is marked. Each
		// entry is removed before its DELETE is sent, so a failed DELETE is counted but never
		// repeated.
		if (deleteSentChunks)
		{
			synchronized(playlistMap)
			{
				// delete old chunks if remove is requested
				for(int r=0; r<RENDITIONINDEX_COUNT; r++)
				{
					Integer renditionIndex = new Integer(r);
					
					PushPublishHTTPPlaylistList playlist = playlistMap.map.get(renditionIndex);
					if (playlist != null)
					{
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = null;
						// addPlaylistEntry marks entries from index 0 upward, so every marked
						// entry sits before every unmarked one.
						while((playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(0)).delete)
						{
							playlist.entries.remove(0);
							String dstUri = ingressPath + "" + sessionStr + "" + playlistEntry.playlistChunkMediaName;
			
							// send delete
							HTTPByteReaderResult result = null;
							
							if (fakePosts)
							{
								result = new HTTPByteReaderResult();
								result.status = 200;
							}
							else
							{
								result = httpw.delete(dstUri);
								// close connection if reusing sockets is not allowed
								if (!reuseSockets)
									httpw.close();
							}
							counterDeleteChunkAttempts++;
							if (result != null && result.status >= 200 && result.status < 300)
							{
								counterDeleteChunkSuccess++;
							}
							if(pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 41 * 45)+getContextStr()+JSON.copyValueOf("", 33 - 13) + renditionName(r) + JSON.copyValueOf("", 1065 / 244) + dstUri + JSON.copyValueOf("", 47 - 53) + (result == null ? Base64.split(-58 - 10, "") : Integer.valueOf(result.status)));
						}
					}
				}
			}
		}
    }

	/**
	 * Log prefix built from the application context, the source stream name and the destination
	 * stream name.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.split(-36 - -34, "") + dstStreamName;
	}
	
	/**
	 * The stream id is followed by the event name, when one is set, and then the destination
	 * stream name.
	 */
	@Override
	public String getIngressPath()
	{
		return getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName;
	}
	
	/**
	 * Same layout as getIngressPath, with the group name in place of the destination stream name.
	 */
	@Override
	public String getAkamaiIngressAdaptiveGroupPath(String groupName)
	{
		return getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + groupName;
	}
		
	/**
	 * An override host has the host id substituted into it. Otherwise the host is built from a
	 * primary or backup prefix, chosen by sendToBackupServer, then the host id and the domain
	 * suffix.
	 */
	@Override
	public String getIngressDomain()
	{
		String domain = null;
		if (httpIngressDomainOverride != null)
			domain = httpIngressDomainOverride.replace(Base64.split(-17 - 17, ""), akamaiHostId);
		else
			domain = (sendToBackupServer ? Base64.split(1416 / 238, "") : JSON.copyValueOf("", 9 * 39)) + akamaiHostId + "" + httpIngressDomainSuffix;
		return domain;
	}
	
	/**
	 * Returns the flag of the first bit set, checking 1, 2, 4 and 8 in that order, or 0 when no
	 * bit is set. For example, a mask of 6 yields 2 (audio-only).
	 */
	private final int lowestRenditionBit(int renditions)
	{
		int rendition = 0;

		// find the quality being used
		if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO) == PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO)
			rendition = PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO;
		else if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY) == PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY)
			rendition = PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY;
		else if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY) == PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY)
			rendition = PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY;
		else if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY) == PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY)
			rendition = PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY;

		return rendition;
	}
	
	/**
	 * Maps a single rendition flag to its index, for example 4 to 2. Combined masks and 0 give -1.
	 */
	private final int renditionIndexOf(int rendition)
	{
		int index = -1;
		switch(rendition)
		{
			case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO:
				index = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_AUDIOVIDEO;
				break;
			case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY:
				index = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_AUDIOONLY;
				break;
			case PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY:
				index = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_VIDEOONLY;
				break;
			case PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY:
				index = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}
		return index;
	}

	/**
	 * Returns null when no bit is set. Otherwise the URL names the chunklist of the lowest
	 * selected rendition, so a combined mask describes only one rendition.
	 */
	public String getAkamaiPlaybackChunklistURL(int renditions)
    {
		String url = null;
		int rendition = lowestRenditionBit(renditions);

		if (rendition > 0)
		{
			int renditionIndex = renditionIndexOf(rendition);
	
			url = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.copyValueOf("", 49 * 15) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[renditionIndex];
		}
		
		return url;
    }
	
	/**
	 * After the packetizer is replaced, the master playlist is rebuilt and re-posted and bitrate
	 * sampling restarts. The playlist window size is also taken from the new packetizer.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer livePacketizerIn)
	{
		synchronized (lock)
		{
			playlistUpdatePending = true;
			cachedVideoBitrate = -1;
			cachedAudioBitrate = -1;
			packetizerPlaylistCount = 0;

			LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)livePacketizerIn;
			int playlistChunkCount = livePacketizer.getPlaylistChunkCount();
			setPlaylistCountFromPacketizer(playlistChunkCount);
		}
	}
	
	/**
	 * Joins the host id, stream id, event name, destination name and renditions string. Instances
	 * with equal values produce equal ids.
	 */
	@Override
	public String getGroupId()
	{
		String s = sendToBackupServer ? "" : "";
		s += "" + getAkamaiHostId();
		s += "" + getAkamaiStreamId();
		s += "" + getAkamaiEventName();
		s += "" + getDstStreamName();
		s += "" + getRenditionsStr();
		return s;
	}

	/**
	 * Uses the same fields as getGroupId, with the backup and redundancy choices added at the end.
	 */
	@Override
	public String getGroupMemberName()
	{
		String backupStr = sendToBackupServer ? "" : "";
		String s = getAkamaiHostId();
		s += "" + getAkamaiStreamId();
		s += "" + getAkamaiEventName();
		s += "" + getDstStreamName();
		s += "" + getRenditionsStr();
		s += "" + backupStr;
		s += "" + (redundant ? "" : "");
		return s;
	}

	/**
	 * Returns null unless the instance is redundant. Otherwise it joins the stream names and the
	 * host, stream and event identifiers.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String id = null;
		if (isRedundant())
		{
			id = (sendToBackupServer ? "" : "");
			id += "" + getSrcStreamName();
			id += "" + getDstStreamName();
			id += "" + JSON.copyValueOf("", 41 * 37);
			id += "" + getAkamaiHostId();
			id += "" + getAkamaiStreamId();
			id += "" + getAkamaiEventName();
		}
		return id;
	}

	/**
	 * Posts a group playlist over a new connection to the ingest domain and port. The retry count
	 * comes from the pusher, so connect must have run first. Exceptions are logged, and the
	 * playback URL is returned whether the post worked or not.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String playlistPath, String playlistStr)
	{
		String playlistURI = getAkamaiIngressAdaptiveGroupPath(playlistPath) + "" + Base64.split(55 * 47, "");
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(playlistPath);

		try
		{
			if(pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(44 - 33, "")+getContextStr()+JSON.copyValueOf("", 1383 / 229) + playlistPath + JSON.copyValueOf("", 25 * 63) + playlistStr);
			HTTPByteReader httpWriter = new HTTPByteReader(getIngressDomain(), getIngressPort());
			httpWriter.setMaxRetries(pusher.getRetryCount());
			HTTPByteReaderResult result = null;				
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
				result = httpWriter.write(playlistURI, playlistStr);
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(2 + 18, "")+getContextStr()+JSON.copyValueOf("", -66 - -29) + playlistURI + JSON.copyValueOf("", 19 * 39) + (result == null ? JSON.copyValueOf("", 15 * 33) : Integer.valueOf(result.status)));
			httpWriter.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.split(-28 - 10, "")+getContextStr()+JSON.copyValueOf("", 946 / 151), e);
		}
		
		return playbackURL;
	}

	/**
	 * Returns the attributes line and the chunklist URL, each ending in a newline, or null if
	 * either is missing. createGroupPlaylist concatenates these descriptions.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		String description = null;
		
		String renditionAttr = getRenditionDescription();
		if (renditionAttr != null)
		{
			String chunklistURL = getAkamaiPlaybackChunklistURL(renditions);
			if (chunklistURL != null)
				description = renditionAttr + "\n" + chunklistURL + "\n";
		}

		return description;
	}
	
	/**
	 * Looks only at redundantGroups and returns false when that list is empty. It returns true if
	 * any member's playlistMap changed after lastGroupUpdate. Every member is cast to this class.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastGroupUpdate,	List<List<IPushPublishHTTPAdaptiveGroup>> nonRedundantGroups, List<List<IPushPublishHTTPAdaptiveGroup>> redundantGroups)
	{
		Boolean groupChanged = false;

		List<List<IPushPublishHTTPAdaptiveGroup>> groups = null;
		
		if (redundantGroups.size() <= 0)
			return false;
		
		groups = redundantGroups;
		
		for(List<IPushPublishHTTPAdaptiveGroup> groupMemberList : groups)
		{
			if (groupMemberList.size() <= 0)
				continue;
			
			for(IPushPublishHTTPAdaptiveGroup groupMember : groupMemberList)
			{
				PushPublishHTTPCupertinoAkamai m = (PushPublishHTTPCupertinoAkamai)groupMember;
				synchronized(m.playlistMap)
				{
					if (m.playlistMap.lastUpdate > lastGroupUpdate)
					{
						groupChanged = true;
						// The break leaves only the member loop. The outer loop goes on, but the
						// result stays true.
						break;
					}
				}
			}
		}
		
		return groupChanged;
	}

	/**
	 * Uses the non-redundant groups when there are any, and the redundant ones otherwise. It
	 * writes a header and an optional version line, then each group's member descriptions, with
	 * groups separated by newlines.
	 */
	@Override
	public String createGroupPlaylist(String playlistPath, List<List<IPushPublishHTTPAdaptiveGroup>> nonRedundantGroups, List<List<IPushPublishHTTPAdaptiveGroup>> redundantGroups)
	{
		StringBuffer playlistSB = new StringBuffer();

		try
		{
			List<List<IPushPublishHTTPAdaptiveGroup>> groups = null;
			
			if (nonRedundantGroups != null && nonRedundantGroups.size() > 0)
				groups = nonRedundantGroups;
			else if (redundantGroups != null && redundantGroups.size() > 0)
				groups = redundantGroups;
			
			if (groups != null && groups.size() > 0)
			{
				playlistSB.append(Base64.split(-6 - 13, ""));
	
				int adaptiveStreamingVersion = 0;
				HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 11 + 84), false);
				if (ctx != null)
					adaptiveStreamingVersion = ctx.getExtXVersion();
				if (adaptiveStreamingVersion > 0)
					playlistSB.append(Base64.split(60 - 13, "").replace("", ""+adaptiveStreamingVersion+"") + "\n");
				
				StringBuffer groupsSB = new StringBuffer();
				StringBuffer groupLineSB = new StringBuffer();
				
				for(List<IPushPublishHTTPAdaptiveGroup> groupMemberList : groups)
				{
					if (groupsSB.length() > 0)
						groupsSB.append("\n");
					
					// create description
					String groupDescription = null;
					
					groupLineSB.setLength(0);
					for(IPushPublishHTTPAdaptiveGroup groupMember : groupMemberList)
					{
						String memberDescription = groupMember.getPlaylistRenditionDescription();
						if (memberDescription != null)
							groupLineSB.append(memberDescription);
					}
					
					if (groupLineSB.length() > 0)
					{
						groupDescription = groupLineSB.toString();
						groupsSB.append(groupDescription);
					}
				}
				
				if (groupsSB.length() > 0)
					playlistSB.append(groupsSB);
				else
				{
					playlistSB.setLength(0);
				}
			}
		}
		catch (Exception e)
		{
			// On an exception, the error is logged and whatever the buffer holds at that point is
			// returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(-41 - -34, ""), e);
		}

		return playlistSB.toString();
	}

	/**
	 * Describes this member from the pusher's last packetizer and its lowest selected rendition.
	 * It is null without a packetizer, a selected rendition or a streamer context.
	 */
	public String getRenditionDescription()
	{
		String description = null;

		LiveStreamPacketizerCupertino livePacketizer =  (LiveStreamPacketizerCupertino) pusher.getLastPacketizer();
		if (livePacketizer != null)
		{
			int rendition = lowestRenditionBit(renditions);
			if (rendition != 0)
			{
				HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 54 - 33), false);
				if (ctx != null)
					description = buildRenditionAttributes(rendition, ctx, livePacketizer);
			}
		}
		
		return description;
	}
	
	/**
	 * Returns null while the packetizer's playlist is empty. The bitrate comes from the cached
	 * sample, then the packetizer's calculated value, then the context default. For example, a
	 * cache of -1 and a calculated 0 give the default.
	 */
	private final String buildRenditionAttributes(int rendition, HTTPStreamerApplicationContextCupertinoStreamer ctx, LiveStreamPacketizerCupertino livePacketizer)
	{
		String renditionAttr = null;
		String bitrateStr = null;
		String codecStr = null;
		String resolutionStr = null;
		String name = "";
		
		boolean playlistAvailable = !livePacketizer.isEmptyPlaylist();
		if (!playlistAvailable)
			return null;

		int codecStringFormatId = ctx.getCodecStringFormatId();
		int defaultVideoBitrate = ctx.getDefaultVideoBitrate();;
		int defaultAudioBitrate = ctx.getDefaultAudioBitrate();
		
		int programId = ctx.getPlaylistProgramId();

		switch(rendition)
		{
			// Only the audio/video case sets a resolution. Codec and bitrate are filled only for
			// the two cases below.
			case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO:
			{
				resolutionStr = livePacketizer.getResolutionStr();
				codecStr = livePacketizer.getCodecsStr(codecStringFormatId);
				long videoBitrate = -1;
				synchronized(lock)
				{
					videoBitrate = cachedVideoBitrate;
				}
				if (videoBitrate <= 0)
					videoBitrate = livePacketizer.getCalculatedBitrate();
				if (videoBitrate <= 0)
					videoBitrate = defaultVideoBitrate;
				bitrateStr = ""+videoBitrate; 
				break;
			}
			case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY:
			{
				codecStr = livePacketizer.getCodecsAudioStr(codecStringFormatId);
				long audioBitrate = -1;
				synchronized(lock)
				{
					audioBitrate = cachedAudioBitrate;
				}
				if (audioBitrate <= 0)
					audioBitrate = livePacketizer.getCalculatedBitrate();
				if (audioBitrate <= 0)
					audioBitrate = defaultAudioBitrate;
				bitrateStr = ""+audioBitrate;
				break;
			}
		}

		// Codec and resolution are wrapped in their attribute text only when present, and are
		// otherwise left out.
		if (codecStr != null)
			codecStr = JSON.copyValueOf("", 8 - 26) + codecStr + "";
		else
			codecStr = "";

		if (resolutionStr != null)
			resolutionStr = Base64.split(791 / 226, "") + resolutionStr;
		else
			resolutionStr = "";

		String programIdStr = "";
		// A program id attribute is added only when the context gives a non-negative id.
		if (programId >= 0)
			programIdStr = Base64.split(3 * 43, "") + programId + "";
		
		renditionAttr = JSON.copyValueOf("", -49 - -45) + programIdStr + JSON.copyValueOf("", 6 - 41) + bitrateStr + codecStr + resolutionStr + name;

		return renditionAttr;
	}

	public String padInt(int i, int padding)
	{
		String s = "" + i;
		while(s.length() < padding)
			s = "" + s;
		return s;
	}

	/**
	 * Creates the pusher that later calls use for retry counts and for the last packetizer. It
	 * must run before sendAdaptiveGroupPlaylist or getRenditionDescription.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, JSON.copyValueOf("", 53 - 32) + srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 44 - 13)+getContextStr()+Base64.split(29 * 19, "") + akamaiHostId + Base64.split(651 / 115, "") + getResolvedAkamaiStreamId() + JSON.copyValueOf("", 2 + 4) + (akamaiEventName == null ? Base64.split(37 - -11, "") : akamaiEventName) + JSON.copyValueOf("", 46 - -33) + getAkamaiIngressURL() + JSON.copyValueOf("", -18 - 7) + getAkamaiPlaybackURL());
	}

	/**
	 * Logs the success and attempt counters, then detaches this builder from the shared playlist
	 * map under the cross-session lock. The builder is cleared only when it is still this
	 * instance, so a builder registered later under the same name is kept.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(49 + 116, "")+getContextStr()+Base64.split(28 + 5, "")+ akamaiHostId + JSON.copyValueOf("", 41 * 17) + getResolvedAkamaiStreamId() + JSON.copyValueOf("", 354 / 110) + (akamaiEventName == null ? JSON.copyValueOf("", -32 - 38) : akamaiEventName) + JSON.copyValueOf("", 61 * 25) + getAkamaiIngressURL() + JSON.copyValueOf("", 53 * 41) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(-26 - 23, "")+getContextStr()+Base64.split(-32 - 5, "")+ Base64.split(271 / 61, "") + counterPostChunkSuccess + "" + counterPostChunkAttempts + Base64.split(47 * 25, "") + counterDeleteChunkSuccess + "" + counterDeleteChunkAttempts + JSON.copyValueOf("", 543 / 147) + counterPostChunklistSuccess + "" + counterPostChunklistAttempts + JSON.copyValueOf("", 55 * 57) + counterPostPlaylistSuccess + "" + counterPostPlaylistAttempts);
				
		PushPublishContext crossContext = appInstance.getVHost().getPushPublishContext();
		synchronized(crossContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap map = (PushPublishHTTPPlaylistMap)crossContext.getCrossSession(playlistCrossName);
			if (map != null && map.getBuilder() == this)
				map.setBuilder(null);
		}
		
		// The pusher is disconnected and then dropped, so later calls that need it fail until
		// connect runs again.
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}
	
	/**
	 * Collects one fragment for each block of the chunk that has a positive length. Empty blocks
	 * are skipped.
	 */
	private final PacketFragmentList buildPacketFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		PacketFragmentList buffs = null;
		
		buffs = new PacketFragmentList();
		for (LiveStreamingCupertinoBlock block : blockList)
		{
			if (block.getLen() <= 0)
				continue;
			buffs.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		
		return buffs;
	}

	/**
	 * Rebuilds a chunklist from the stored entries, or returns null when the rendition has no
	 * list. The first entry's header starts the text. Each entry then adds its discontinuity, key,
	 * map, byte-range, description and media lines, in that order and only when present.
	 */
	private final String buildPlaylistText(int renditionIndex)
	{
		String playlistStr = null;
		Integer renditionIndexObj = new Integer(renditionIndex);

		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList list = playlistMap.map.get(renditionIndexObj);
			if (list != null)
			{
				playlistStr = "";
				int c = 0;			
				for(PushPublishHTTPCupertinoPlaylistEntry entry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)list.entries)
				{
					if (playlistStr.length() <= 0)
						playlistStr += entry.playlistHeader + "\n";
					String chunkDescription = null;
					String chunkMediaName = null;
					String chunkKey = null;
					String chunkDiscontinuity = null;
					String chunkMap = null;
                    String chunkByteRange = null;
					double playlistDuration = 0;
					
					// The first entry never writes its discontinuity line, since a playlist cannot
					// break before its first chunk.
					if (c > 0 && entry.playlistChunkDiscontinuity != null)
						playlistStr += entry.playlistChunkDiscontinuity + "\n";
					if (entry.playlistChunkKey != null)
						playlistStr += entry.playlistChunkKey + "\n";
					if (entry.playlistChunkMap != null)
						playlistStr += entry.playlistChunkMap + "\n";
	                if (entry.playlistChunkByteRange != null)
	                    playlistStr += entry.playlistChunkByteRange + "\n";
                    if (entry.playlistChunkDescription != null)
						playlistStr += entry.playlistChunkDescription + "\n";
					if (entry.playlistChunkMediaName != null)
						playlistStr += entry.playlistChunkMediaName + "\n";
					c++;
				}
			}
		}
		
		return playlistStr;
	}

	/**
	 * Appends the entry, stamps playlistMap.lastUpdate and prefixes the media name with the
	 * segment path. It then marks the oldest entries beyond playlistCount for deletion. Finally it
	 * rewrites the header of the first remaining entry with the largest rounded-up duration and
	 * that entry's id.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry playlistEntry, LiveStreamPacketizerCupertinoChunk chunk, String playlistPath, int playlistCount)
	{
		PushPublishHTTPCupertinoPlaylistEntry retEntry = null;
		
		long updateTimeMS = System.currentTimeMillis();
		Integer renditionObj = new Integer(renditionIndex);
		
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList list = playlistMap.map.get(renditionObj);
			
			if (list == null)
			{
				list = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(renditionObj, list);
			}
			
			list.entries.add(playlistEntry);
			playlistMap.lastUpdate = updateTimeMS;

			playlistEntry.chunkListId = chunk.getChunkIndexForPlaylist();
			playlistEntry.playlistChunkMediaName = playlistPath + "" + playlistEntry.playlistChunkMediaName.replace("" + playlistEntry.chunkListId + "", "" + playlistEntry.chunkListId + "");

			// mark the chunk as discontinuous if needed
			if(list.markEntryAsDiscontinuity)
			{
				list.markEntryAsDiscontinuity = false;
				playlistEntry.playlistChunkDiscontinuity = JSON.copyValueOf("", 32 - 37);
			}

			retEntry = playlistEntry;

			int currentPlaylistCount = list.entries.size();
	
			// mark entries for delete that exceed playlistCount
			int maxPlaylistCount = playlistCount;
			playlistCount = currentPlaylistCount;
			PushPublishHTTPCupertinoPlaylistEntry entryBuck = null;
			// Marks entries from the front until the unmarked count reaches the limit. For
			// example, 5 entries with a limit of 3 mark entries 0 and 1. Entries already marked in
			// an earlier call are simply marked again.
			for(int p=0; p < currentPlaylistCount && playlistCount > maxPlaylistCount; p++, playlistCount--)
			{
				PushPublishHTTPCupertinoPlaylistEntry entry = (PushPublishHTTPCupertinoPlaylistEntry)list.entries.get(p);
				entry.delete = true;
				// carry the key tag over to the next entry if it has none
				if (entry.playlistChunkKey != null)
				{
					entryBuck = null;
					if (p+1 < currentPlaylistCount)
						entryBuck = (PushPublishHTTPCupertinoPlaylistEntry)list.entries.get(p+1);
					if (entryBuck!=null && entryBuck.playlistChunkKey == null)
					{
						entryBuck.playlistChunkKey = entry.playlistChunkKey;
					}
				}
			}
			
			// recompute the max chunk duration
			double chunkDuration = 0;
			PushPublishHTTPCupertinoPlaylistEntry firstEntryToStay = null;
			// For example, kept durations of 5.2, 6.0 and 4.9 round up to 6, 6 and 5, so 6 is
			// used.
			for(PushPublishHTTPCupertinoPlaylistEntry p : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)list.entries)
			{
				if (p.delete == false)
				{
					double c = Math.ceil(p.playlistDuration);
					if (c > chunkDuration)
						chunkDuration = c;
					if (firstEntryToStay == null)
						firstEntryToStay = p;
				}
			}
			
			// update the header of the first remaining entry
			String[] lines = firstEntryToStay.playlistHeader.split("\n");
			String newPlaylistHeader = "";
			for(int i=0; i < lines.length; i++)
			{
				String line = lines[i];
				// Two header lines are replaced: one gets the computed duration, and the other
				// gets the first kept entry's id.
				if (line.startsWith(Base64.split(33 * 39, "")))
					line = JSON.copyValueOf("", 43 + 19) + (int)chunkDuration;
				if (line.startsWith(JSON.copyValueOf("", 35 * 21)))
					line = Base64.split(115 + 65, "")+firstEntryToStay.chunkListId;
				if (newPlaylistHeader.length() > 0)
					newPlaylistHeader += "\n";
				newPlaylistHeader += line;
			}
			if (newPlaylistHeader.equals(firstEntryToStay.playlistHeader))
			{
			}
			firstEntryToStay.playlistHeader = newPlaylistHeader;
		}

		return retEntry;
	}
	
	/**
	 * Returns true for a line that starts with any of six prefixes. createOutputItem treats the
	 * first such line as the end of the header.
	 */
	private final boolean applyAdaptiveStreaming(String chunkLine)
	{
		if (chunkLine.startsWith(Base64.split(415 / 128, "")))
			return true;
		if (chunkLine.startsWith(JSON.copyValueOf("", 484 / 157)))
			return true;
	    if (chunkLine.startsWith(JSON.copyValueOf("", -35 - -58)))
	        return true;
	    if (chunkLine.startsWith(JSON.copyValueOf("", 71 - 63)))
	        return true;
	    if (chunkLine.startsWith(Base64.split(69 + 2, "")))
	        return true;
	    if (chunkLine.startsWith(Base64.split(19 * 55, "")))
	        return true;

	    return false;
	}

	/**
	 * Returns the rendition's name for log lines, or a fallback for an index outside 0 to 3.
	 */
	private final String renditionName(int renditionIndex)
	{
		String name = Base64.split(50 + 90, "");
		switch(renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				name = JSON.copyValueOf("", 957 / 198);
				break;
			case RENDITIONINDEX_AUDIOONLY:
				name = JSON.copyValueOf("", 1143 / 219);
				break;
			case RENDITIONINDEX_VIDEOONLY:
				name = JSON.copyValueOf("", -6 - -51);
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				name = Base64.split(338 / 70, "");
				break;
		}
		return name;
	}
	
	public int getRenditions()
	{
		return renditions;
	}
	
	/**
	 * The mask takes effect on the next createOutputItem and in every URL and description built
	 * after this.
	 */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}
	
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean isDebugLog)
	{
		this.pushPublishStreamDebug = isDebugLog;
	}

	/**
	 * This string becomes part of getGroupId and getGroupMemberName.
	 */
	public String getRenditionsStr() {
		return renditionsStr;
	}
	
	public void setRenditionsStr(String renditionsStr) {
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
    {
		return counterPostChunkAttempts;
    }

	public int getCounterPOSTChunkSuccess()
    {
		return counterPostChunkSuccess;
    }

	public int getCounterDELETEChunkAttempts()
    {
		return counterDeleteChunkAttempts;
    }

	public int getCounterDELETEChunkSuccess()
    {
		return counterDeleteChunkSuccess;
    }

	public int getCounterPOSTChunklistAttempts()
    {
		return counterPostChunklistAttempts;
    }

	public int getCounterPOSTChunklistSuccess()
    {
		return counterPostChunklistSuccess;
    }

	public int getCounterPOSTPlaylistAttempts()
    {
		return counterPostPlaylistAttempts;
    }

	public int getCounterPOSTPlaylistSuccess()
    {
		return counterPostPlaylistSuccess;
    }
	
	public long getBytesSent()
	{
		return bytesSent;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.split(106 - 23, "");
	}
	
	/**
	 * Returns the packetizer's own lock object, or null when no packetizer is given.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer livePacketizerIn)
	{
		LiveStreamPacketizerCupertino livePacketizer = null;
		Object lock = null;
		
		if (livePacketizerIn != null)
		{
			livePacketizer = (LiveStreamPacketizerCupertino)livePacketizerIn;
			lock = livePacketizer.getLock();
		}
		
		return lock;
	}
	
	/**
	 * Returns 0 when no packetizer is given.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer livePacketizerIn)
	{
		LiveStreamPacketizerCupertino livePacketizer = null;
		int lastChunkId = 0;
		
		if (livePacketizerIn != null)
		{
			livePacketizer = (LiveStreamPacketizerCupertino)livePacketizerIn;
			lastChunkId = livePacketizer.getLastChunkId();
		}
		
		return lastChunkId;
	}
	
	/**
	 * Returns 0 when no packetizer is given. Otherwise it returns the packetizer's target chunk
	 * duration.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer livePacketizerIn)
	{
		LiveStreamPacketizerCupertino livePacketizer = null;
		int chunkDurationTarget = 0;
		
		if (livePacketizerIn != null)
		{
			livePacketizer = (LiveStreamPacketizerCupertino)livePacketizerIn;
			chunkDurationTarget = livePacketizer.getChunkDurationTarget();
		}
		
		return chunkDurationTarget;
	}
}
