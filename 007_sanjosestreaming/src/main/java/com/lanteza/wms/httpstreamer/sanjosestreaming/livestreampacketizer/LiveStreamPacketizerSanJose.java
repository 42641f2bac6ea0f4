package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Packetizes a live stream for HDS: its packets go, as FLV tags, into F4F fragments (mdat boxes) that start on a video key
 * frame (or, for audio only streams, on an audio packet) once the chunk duration target is reached. Each fragment begins
 * with the stream's metadata and codec config so that it plays on its own. The last fragments are kept; the bootstrap
 * info (abst box) and the F4M manifest are built from them.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase
{
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;

	private static final String MANIFEST_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">\n";

	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;

	private Object chunkLock = new Object();
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	private int chunkCounter = 0;
	private int bootstrapVersion = 0;
	private long bitrate = -1;
	private SanJoseTSHolder metaDataChunk = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private LiveStreamPacketizerSanJoseChunk chunk = null;
	private byte[] videoConfigBlock = null;
	private byte[] audioConfigBlock = null;
	private boolean hasVideo = false;

	protected String randomSessionStr = null;

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);

		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
	}

	@Override
	public void internalResetStream(IMediaStream stream)
	{
		chunk = null;
		videoConfigBlock = null;
		audioConfigBlock = null;
		hasVideo = false;
		synchronized (chunkLock)
		{
			chunks.clear();
			metaDataChunk = null;
			codecInfoVideo = null;
			bootstrapVersion++;
		}
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());

		int type = packet.getType();
		long timecode = packet.getAbsTimecode();
		int codec = -1;
		boolean isCodecConfig = false;
		boolean isKey = false;
		if (type == 9)
		{
			if (!isPacketizeVideo())
				return;
			hasVideo = true;
			codec = FLVUtils.getVideoCodec(packet);
			isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			isKey = FLVUtils.isVideoKeyFrame(packet);
		}
		else if (type == 8)
		{
			if (!isPacketizeAudio())
				return;
			codec = FLVUtils.getAudioCodec(packet);
			isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
		}
		else if (type == 18)
		{
			if (!isPacketizeData())
				return;
		}
		else
			return;

		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode);
		holder.setKey(isKey);
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block == null)
			return;

		if (isCodecConfig)
		{
			if (type == 9)
			{
				videoConfigBlock = block;
				setCodecInfoVideo(packet);
			}
			else
				audioConfigBlock = block;
		}
		else if (type == 18 && isOnMetaData(packet))
		{
			synchronized (chunkLock)
			{
				metaDataChunk = new SanJoseTSHolder(type, codec, block, 0, block.length, timecode);
			}
		}

		// a fragment starts on a video key frame, or on any audio packet while the stream has shown no video
		boolean isSwitchPoint = type == 9 ? isKey && !isCodecConfig : (type == 8 && !hasVideo && !isCodecConfig);
		if (isSwitchPoint)
		{
			if (chunk != null && (timecode - chunk.getStartTimecode()) >= chunkDurationTarget)
				endChunk(timecode);
			if (chunk == null)
				startChunk(timecode);
		}

		if (chunk != null && !isCodecConfig)
			addBlock(chunk, holder, block);
		else if (chunk != null)
			chunk.addBlock(block, 0, block.length);
	}

	private final boolean isOnMetaData(AMFPacket packet)
	{
		try
		{
			AMFDataList dataList = new AMFDataList(packet.getData(), 0, packet.getSize());
			return dataList.size() > 0 && dataList.getType(0) == 2 && "onMetaData".equals(dataList.getString(0));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private final void setCodecInfoVideo(AMFPacket packet)
	{
		if (FLVUtils.getVideoCodec(packet) != 7 || packet.getSize() <= 5)
			return;

		H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
		if (h264Info == null)
			return;

		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		videoInfo.setVideoLevel(h264Info.levelIDC);
		videoInfo.setVideoProfile(h264Info.profileIDC);
		videoInfo.setVideoWidth(h264Info.width);
		videoInfo.setVideoHeight(h264Info.height);
		videoInfo.setDisplayWidth(h264Info.displayWidth);
		videoInfo.setDisplayHeight(h264Info.displayHeight);
		videoInfo.setFrameRate(h264Info.frameRate);
		synchronized (chunkLock)
		{
			codecInfoVideo = videoInfo;
		}
	}

	private final void addBlock(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder, byte[] block)
	{
		if (holder.getType() == 8)
			chunk.incAudioCount();
		else if (holder.getType() == 9)
		{
			chunk.incVideoCount();
			if (holder.isKey())
				chunk.incVideoKeyCount();
		}
		chunk.addBlock(block, 0, block.length);
		chunk.incDataSize(holder.getDataLen());
	}

	private final void startChunk(long timecode)
	{
		int chunkId;
		SanJoseTSHolder metaData;
		MediaCodecInfoVideo videoInfo;
		synchronized (chunkLock)
		{
			chunkId = ++chunkCounter;
			metaData = metaDataChunk;
			videoInfo = codecInfoVideo;
		}

		chunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		chunk.setStartTimecode(timecode);
		chunk.setStreamMode(1);
		chunk.setCodecInfoVideo(videoInfo);

		// the fragment carries what a player needs to start with it: metadata and codec config, at the fragment's start time
		if (metaData != null)
			chunk.addBlock(retime(metaData.getBlock(), timecode), 0, metaData.getLen());
		if (videoConfigBlock != null)
			chunk.addBlock(retime(videoConfigBlock, timecode), 0, videoConfigBlock.length);
		if (audioConfigBlock != null)
			chunk.addBlock(retime(audioConfigBlock, timecode), 0, audioConfigBlock.length);
	}

	private final byte[] retime(byte[] tag, long timecode)
	{
		byte[] copy = tag.clone();
		BufferUtils.longToByteArray(timecode & 0xffffff, copy, 4, 3);
		copy[7] = (byte)((timecode >> 24) & 0xff);
		return copy;
	}

	private final void endChunk(long timecode)
	{
		LiveStreamPacketizerSanJoseChunk lastChunk = chunk;
		chunk = null;

		lastChunk.setDuration(timecode - lastChunk.getStartTimecode());
		lastChunk.addMDATHeader();

		synchronized (chunkLock)
		{
			chunks.put(lastChunk.getChunkIndex(), lastChunk);
			while (chunks.size() > maxChunkCount)
				chunks.remove(chunks.firstKey());
			bootstrapVersion++;

			long size = 0;
			long duration = 0;
			for (LiveStreamPacketizerSanJoseChunk item : chunks.values())
			{
				size += item.getSize();
				duration += item.getDuration();
			}
			bitrate = duration > 0 ? (size * 8L * 1000L) / duration : -1;
		}
	}

	public Object getLock()
	{
		return chunkLock;
	}

	public boolean isPlaylistReady()
	{
		synchronized (chunkLock)
		{
			return chunks.size() >= Math.min(playlistChunkCount, maxChunkCount);
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkId)
	{
		synchronized (chunkLock)
		{
			return chunks.get((int)chunkId);
		}
	}

	/**
	 * The ids of the first and last fragment held, or null when there is none
	 */
	public long[] getChunkRange()
	{
		synchronized (chunkLock)
		{
			if (chunks.isEmpty())
				return null;
			return new long[] {chunks.firstKey(), chunks.lastKey()};
		}
	}

	public int getFirstChunkId()
	{
		synchronized (chunkLock)
		{
			return chunks.isEmpty() ? -1 : chunks.firstKey();
		}
	}

	public int getLastChunkId()
	{
		synchronized (chunkLock)
		{
			return chunks.isEmpty() ? -1 : chunks.lastKey();
		}
	}

	public int getChunkCount()
	{
		synchronized (chunkLock)
		{
			return chunks.size();
		}
	}

	public SanJoseTSHolder getMetaDataChunk()
	{
		synchronized (chunkLock)
		{
			return metaDataChunk;
		}
	}

	/**
	 * The bitrate of the fragments held, in bits per second; -1 before the first fragment is done
	 */
	public int getCalculatedBitrate()
	{
		synchronized (chunkLock)
		{
			return (int)bitrate;
		}
	}

	public int getABSTBoostrapVersion()
	{
		synchronized (chunkLock)
		{
			return bootstrapVersion;
		}
	}

	/**
	 * The bootstrap info that a player starts with: the last fragments of the playlist chunk count, so that it starts near
	 * the live point
	 */
	public byte[] getABSTStartData()
	{
		synchronized (chunkLock)
		{
			List<LiveStreamPacketizerSanJoseChunk> list = new ArrayList<LiveStreamPacketizerSanJoseChunk>(chunks.values());
			return buildABST(list.subList(Math.max(0, list.size() - playlistChunkCount), list.size()));
		}
	}

	/**
	 * The bootstrap info of all fragments held
	 */
	public byte[] getABSTFullData()
	{
		synchronized (chunkLock)
		{
			return buildABST(new ArrayList<LiveStreamPacketizerSanJoseChunk>(chunks.values()));
		}
	}

	private final byte[] buildABST(List<LiveStreamPacketizerSanJoseChunk> list)
	{
		if (list.isEmpty())
			return null;

		LiveStreamPacketizerSanJoseChunk lastChunk = list.get(list.size() - 1);
		byte[] buf4 = new byte[4];
		byte[] buf8 = new byte[8];
		SanJoseRandomAccessBuffer abst = new SanJoseRandomAccessBuffer(64 + list.size() * 16);

		long abstPos = abst.getFilePointer();
		abst.write(buf4); // size
		abst.write(new byte[] {'a', 'b', 's', 't'});
		abst.write(buf4); // version and flags
		BufferUtils.longToByteArray(bootstrapVersion, buf4, 0, 4);
		abst.write(buf4);
		abst.write(0x20); // profile 0, live, no update
		BufferUtils.longToByteArray(1000, buf4, 0, 4); // time scale
		abst.write(buf4);
		BufferUtils.longToByteArray(lastChunk.getStartTimecode() + lastChunk.getDuration(), buf8, 0, 8); // current media time
		abst.write(buf8);
		abst.write(new byte[8]); // SMPTE time code offset
		abst.write(0); // movie identifier
		abst.write(0); // server entry count
		abst.write(0); // quality entry count
		abst.write(0); // DRM data
		abst.write(0); // metadata

		abst.write(1); // segment run table count
		long asrtPos = abst.getFilePointer();
		abst.write(new byte[4]);
		abst.write(new byte[] {'a', 's', 'r', 't'});
		abst.write(new byte[4]); // version and flags
		abst.write(0); // quality entry count
		BufferUtils.longToByteArray(1, buf4, 0, 4); // segment run entry count
		abst.write(buf4);
		abst.write(buf4); // first segment: 1
		BufferUtils.longToByteArray(lastChunk.getChunkIndex(), buf4, 0, 4); // fragments in the segment
		abst.write(buf4);
		abst.writeAtomSize(asrtPos);

		abst.write(1); // fragment run table count
		long afrtPos = abst.getFilePointer();
		abst.write(new byte[4]);
		abst.write(new byte[] {'a', 'f', 'r', 't'});
		abst.write(new byte[4]); // version and flags
		BufferUtils.longToByteArray(1000, buf4, 0, 4); // time scale
		abst.write(buf4);
		abst.write(0); // quality entry count
		BufferUtils.longToByteArray(list.size(), buf4, 0, 4); // fragment run entry count
		abst.write(buf4);
		for (LiveStreamPacketizerSanJoseChunk item : list)
		{
			BufferUtils.longToByteArray(item.getChunkIndex(), buf4, 0, 4);
			abst.write(buf4);
			BufferUtils.longToByteArray(item.getStartTimecode(), buf8, 0, 8);
			abst.write(buf8);
			BufferUtils.longToByteArray(item.getDuration(), buf4, 0, 4);
			abst.write(buf4);
		}
		abst.writeAtomSize(afrtPos);
		abst.writeAtomSize(abstPos);
		abst.close();

		return abst.toArray();
	}

	/**
	 * The F4M manifest of this stream
	 */
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer(MANIFEST_HEADER);
		sb.append("\t<id>" + streamName + "</id>\n\t<streamType>live</streamType>\n");
		appendMedia(sb, this, streamName, 1, -1);
		sb.append("</manifest>\n");
		return sb.toString();
	}

	/**
	 * The F4M manifest of the streams of a multi bitrate (SMIL) index that are ready, each under its own session; the
	 * names of a request's bitrate and bootstrap parts are hidden strings, so the URLs carry neither
	 */
	public static String getMultibitratePlaylistF4M(String name, IHTTPStreamerSanJoseIndex index, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		List<String> indexNames = index.getStreamNames();
		List<Long> bitrates = index.getBitrates();

		StringBuffer sb = new StringBuffer(MANIFEST_HEADER);
		sb.append("\t<id>" + name + "</id>\n\t<streamType>live</streamType>\n");
		int bootstrapId = 1;
		for (String streamName : streamNames)
		{
			LiveStreamPacketizerSanJose packetizer = packetizers.get(streamName);
			int pos = indexNames.indexOf(streamName);
			if (packetizer == null || pos < 0 || pos >= bitrates.size())
				continue;
			appendMedia(sb, packetizer, streamName, bootstrapId++, bitrates.get(pos));
		}
		sb.append("</manifest>\n");
		return sb.toString();
	}

	private static final void appendMedia(StringBuffer sb, LiveStreamPacketizerSanJose packetizer, String streamName, int bootstrapId, long indexBitrate)
	{
		String base = packetizer.getRandomSessionStr() + "/";
		String attrs = "";
		MediaCodecInfoVideo videoInfo = null;
		SanJoseTSHolder metaData = null;
		synchronized (packetizer.getLock())
		{
			videoInfo = packetizer.codecInfoVideo;
			metaData = packetizer.metaDataChunk;
		}
		if (videoInfo != null && videoInfo.getDisplayWidth() > 0 && videoInfo.getDisplayHeight() > 0)
			attrs += " width=\"" + videoInfo.getDisplayWidth() + "\" height=\"" + videoInfo.getDisplayHeight() + "\"";
		int bitrate = indexBitrate > 0 ? (int)indexBitrate : packetizer.getCalculatedBitrate();
		if (bitrate > 0)
			attrs += " bitrate=\"" + (bitrate / 1000) + "\"";

		sb.append("\t<bootstrapInfo profile=\"named\" id=\"bootstrap" + bootstrapId + "\" url=\"" + base + "\"/>\n");
		sb.append("\t<media streamId=\"" + streamName + "\" bootstrapInfoId=\"bootstrap" + bootstrapId + "\" url=\"" + base + "\"" + attrs + ">\n");
		if (metaData != null && metaData.getLen() > 15)
		{
			// the tag's AMF payload, without its header and previous tag size
			sb.append("\t\t<metadata>" + Base64.encodeBytes(metaData.getBlock(), metaData.getOffset() + 11, metaData.getLen() - 15, Base64.DONT_BREAK_LINES) + "</metadata>\n");
		}
		sb.append("\t</media>\n");
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
}
