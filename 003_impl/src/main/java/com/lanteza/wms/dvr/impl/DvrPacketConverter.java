/*
 * Turns a DvrPacketHolder of FLV-style AMF packets into DvrChunk objects whose bytes are a
 * fragmented-MP4 style header followed by the raw media payloads. Each create method converts the
 * holder, or each child of a group holder, into SmoothStreamingMediaPacket wrappers. It then
 * copies timing and encryption details onto the chunk, computes a bitrate from payload sizes,
 * builds a moof/mdat header through DvrChunkCreator and joins header and payload fragments.
 * Metadata chunks take a separate path, with a moof-only header from DvrOnMetadataChunkWriter.
 * Timecodes are scaled by 10000 before they reach the fragment writers.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{

	public DvrPacketConverter()
	{
	}

	/**
	 * The holder's codec info must be a MediaCodecInfoAudio, or the cast below throws
	 * ClassCastException. The video and data variants follow the same steps; only the media-info
	 * setter differs, and the data variant sets none.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int dvrDuration, DvrPacketHolder packetHolder)
	{
		DvrChunk dvrChunk = new DvrChunk();
		// Converted here for the bitrate and the payload; buildMediaHeader converts the same
		// holder again for its own packet list.
		List<DvrMediaPacket> mediaPacketList = collectMediaPackets(packetHolder);
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(dvrDuration);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)packetHolder.getCodecInfo());
		int bitrate = computeBitrate(dvrDuration, mediaPacketList);
		dvrChunk.setBitrate(bitrate);
		// A new holder is filled with the source holder's entries, so the chunk does not share the
		// packet holder's container, though the info objects are the same references. A null or
		// empty source leaves the new holder empty.
		DvrEncryptionInfoHolder encryptionInfoHolderNew = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptionInfoHolder = packetHolder.getEncryptions();
		if (encryptionInfoHolder != null)
		{
			List<IDvrEncryptionInfo> list = encryptionInfoHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(list))
			{
				Iterator<IDvrEncryptionInfo> iterator = list.iterator();
				do
				{
					if (!iterator.hasNext())
					{
						break;
					}
					IDvrEncryptionInfo info = (IDvrEncryptionInfo)iterator.next();
					encryptionInfoHolderNew.addEncryption(info);
				} while (true);
			}
		}
		dvrChunk.setEncrypts(encryptionInfoHolderNew);
		// The header gets the same duration and bitrate already stored on the chunk, since both
		// are passed to the chunk-header atom writer.
		DvrChunkHeader dvrChunkHeader = buildMediaHeader(dvrStart, sequenceNumber, dvrDuration, bitrate, packetHolder);
		byte dvrChunkData[] = writePacketBytes(mediaPacketList, dvrChunkHeader);
		dvrChunk.setBytes(dvrChunkData);
		return dvrChunk;
	}

	/**
	 * Lays out the chunk as the header fragment first, then every fragment of every packet in list
	 * order, and flattens them into one array. The payload appended here follows the MDAT header
	 * that buildMediaHeader wrote.
	 */
	private final byte[] writePacketBytes(List<DvrMediaPacket> mediaPacketList, DvrChunkHeader dvrChunkHeader)
	{
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		PacketFragment headerData = dvrChunkHeader.getHeaderData();
		packetFragmentList.addPacketFragment(headerData);
		for (Iterator<DvrMediaPacket> iterator = mediaPacketList.iterator(); iterator.hasNext();)
		{
			DvrMediaPacket mediaPacket = (DvrMediaPacket)iterator.next();
			SmoothStreamingMediaPacket smoothMediaPacket = mediaPacket.getSmoothMediaPacket();
			PacketFragmentList fragList = smoothMediaPacket.getFragmentList();
			List<IPacketFragment> fragments = fragList.getFragments();
			for (IPacketFragment packetFragment : fragments)
			{
				packetFragmentList.addPacketFragment(packetFragment);
			}
		}

		byte packetData[] = packetFragmentList.toByteArray();
		return packetData;
	}

	/**
	 * Same sequence as createDvrAudioChunk, but the codec info is cast to MediaCodecInfoVideo, so
	 * the holder must carry video codec info.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int dvrDuration, DvrPacketHolder dvrPacketHolder)
	{
		List<DvrMediaPacket> mediaPacketList = collectMediaPackets(dvrPacketHolder);
		DvrChunk dvrChunk = new DvrChunk();
		long packetTimecode = dvrPacketHolder.getPacketTimecode();
		long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();
		long utcTimecode = dvrPacketHolder.getUtcTimecode();
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(dvrDuration);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)dvrPacketHolder.getCodecInfo());
		int bitrate = computeBitrate(dvrDuration, mediaPacketList);
		dvrChunk.setBitrate(bitrate);
		DvrEncryptionInfoHolder encryptionInfoHolderNew = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptionInfoHolder = dvrPacketHolder.getEncryptions();
		if (encryptionInfoHolder != null)
		{
			List<IDvrEncryptionInfo> list = encryptionInfoHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(list))
			{
				Iterator<IDvrEncryptionInfo> iterator = list.iterator();
				do
				{
					if (!iterator.hasNext())
					{
						break;
					}
					IDvrEncryptionInfo info = (IDvrEncryptionInfo)iterator.next();
					encryptionInfoHolderNew.addEncryption(info);
				} while (true);
			}
		}
		dvrChunk.setEncrypts(encryptionInfoHolderNew);
		DvrChunkHeader dvrChunkHeader = buildMediaHeader(dvrStart, sequenceNumber, dvrDuration, bitrate, dvrPacketHolder);
		byte chunkData[] = writePacketBytes(mediaPacketList, dvrChunkHeader);
		dvrChunk.setBytes(chunkData);
		return dvrChunk;
	}

	/**
	 * Writes the moof header and MDAT start for a media chunk into a buffer sized by
	 * DvrChunkCreator.getFragmentSize; each write call returns the next free index. On any
	 * exception the error is logged and null is returned. An empty packet list makes get(0) throw,
	 * which ends here the same way.
	 */
	private final DvrChunkHeader buildMediaHeader(long dvrStart, int sequenceNumber, int dvrDuration, int bitrate, DvrPacketHolder dvrPacketHolder)
	{
		DvrChunkHeader dvrChunkHeader = null;
		try
		{
			List<DvrMediaPacket> dvrMediaPacketList = collectMediaPackets(dvrPacketHolder);
			List<IMP4MediaPacket> smoothStreamingMediaPacketList = new ArrayList<IMP4MediaPacket>(dvrMediaPacketList.size());
			DvrMediaPacket dvrMediaPacket;
			// Collects the smooth packet of each entry in order; the for-update clause runs after
			// the body has assigned dvrMediaPacket.
			for (Iterator<DvrMediaPacket> iterator = dvrMediaPacketList.iterator(); iterator.hasNext(); smoothStreamingMediaPacketList.add(dvrMediaPacket.getSmoothMediaPacket()))
			{
				dvrMediaPacket = (DvrMediaPacket)iterator.next();
			}

			MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mp4FragmentWriterMedia = new MP4FragmentWriterMedia();
			mp4FragmentWriterMedia.packets = smoothStreamingMediaPacketList;
			// The end timecode is the first packet's timecode plus the duration in the same
			// 10000-scaled units: a first packet at 50,000,000 with dvrDuration 2000 gives
			// 70,000,000.
			mp4FragmentWriterMedia.lastTimecode = ((IMP4MediaPacket)smoothStreamingMediaPacketList.get(0)).getTimecode() + dvrDuration * 10000;
			mp4FragmentWriterMedia.timescaleAdjust = 1L;
			mp4FragmentWriterMedia.sequenceNumber = sequenceNumber;
			// Scaled by 10000 like the packet timecodes from toSmoothPacket, so dvrStart 6000
			// becomes 60,000,000.
			mp4FragmentWriterMedia.startTimecode = dvrStart * 10000L;
			mp4FragmentWriterMedia.duration = dvrDuration * 10000;
			IMediaCodecInfo mediaCodecInfo = dvrPacketHolder.getCodecInfo();
			int fragmentBufferSize = DvrChunkCreator.getFragmentSize(mp4FragmentWriterMedia, dvrPacketHolder, false);
			// mediaSize is the payload byte count handed to the MDAT writer; the payload itself is
			// not in this buffer and is appended later by writePacketBytes.
			int mediaSize = DvrChunkCreator.getMediaSize(mp4FragmentWriterMedia);
			byte fragmentBuffer[] = new byte[fragmentBufferSize];
			int index = 0;
			// Atom order matters: the two UUID atoms sit inside moof before MFHD, TRAF wraps TFHD,
			// TRUN, SDTP and a UUID atom, and the MDAT start/stop pair closes the header.
			index = DvrChunkCreator.writeStartMOOF(fragmentBuffer, index, mp4FragmentWriterContext);
			int decCodec = dvrPacketHolder.getCodec();
			index = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragmentBuffer, index, mp4FragmentWriterContext, dvrPacketHolder, dvrStart, dvrDuration, bitrate);
			index = DvrChunkCreator.writeAtomUUIDCodecInfo(fragmentBuffer, index, mp4FragmentWriterContext, mediaCodecInfo, dvrPacketHolder.getType(), decCodec);
			index = DvrChunkCreator.writeAtomMFHD(fragmentBuffer, index, mp4FragmentWriterContext, mp4FragmentWriterMedia);
			index = DvrChunkCreator.writeStartTRAF(fragmentBuffer, index, mp4FragmentWriterContext);
			index = DvrChunkCreator.writeAtomTFHD(fragmentBuffer, index, mp4FragmentWriterContext, mp4FragmentWriterMedia);
			index = DvrChunkCreator.writeAtomTRUN(fragmentBuffer, index, mp4FragmentWriterContext, mp4FragmentWriterMedia);
			index = DvrChunkCreator.writeAtomSDTP(fragmentBuffer, index, mp4FragmentWriterContext, mp4FragmentWriterMedia);
			index = DvrChunkCreator.writeAtomUUID(fragmentBuffer, index, mp4FragmentWriterContext, mp4FragmentWriterMedia);
			index = DvrChunkCreator.writeStopTRAF(fragmentBuffer, index, mp4FragmentWriterContext);
			index = DvrChunkCreator.writeStopMOOF(fragmentBuffer, index, mp4FragmentWriterContext);
			index = DvrChunkCreator.writeStartMDAT(fragmentBuffer, index, mp4FragmentWriterContext);
			index = DvrChunkCreator.writeStopMDAT(fragmentBuffer, index, mp4FragmentWriterContext, mediaSize);
			dvrChunkHeader = new DvrChunkHeader();
			dvrChunkHeader.setHeaderData(new PacketFragment(fragmentBuffer, 0, fragmentBufferSize));
		}
		catch (Exception exceptionObj)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.impl.DvrPacketHandler.class).error(Base64.split(59 * 35, ""), exceptionObj);
		}
		return dvrChunkHeader;
	}

	/**
	 * Builds the header for an onMetadata chunk: a moof holding only a metadata UUID atom built
	 * from the AMF packet, with no track run or MDAT. Returns null after logging if writing fails.
	 */
	private final DvrChunkHeader buildMetadataHeader(long dvrStart, long packetTimecode, AMFPacket amfPacket)
	{
		DvrChunkHeader dvrChunkHeader = null;
		try
		{
			MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
			int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(amfPacket);
			byte avcHeader[] = new byte[fragmentSize];
			int index = 0;
			index = DvrOnMetadataChunkWriter.writeStartMOOF(avcHeader, index, mp4FragmentWriterContext);
			index = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(avcHeader, index, mp4FragmentWriterContext, amfPacket);
			index = DvrOnMetadataChunkWriter.writeStopMOOF(avcHeader, index, mp4FragmentWriterContext);
			dvrChunkHeader = new DvrChunkHeader();
			dvrChunkHeader.setHeaderData(new PacketFragment(avcHeader, 0, fragmentSize));
		}
		catch (Exception exceptionObj)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.impl.DvrPacketHandler.class).error(JSON.copyValueOf("", -36 - -40), exceptionObj);
		}
		return dvrChunkHeader;
	}

	/**
	 * Flattens a holder into media packets. A group yields one entry per child in order, or none
	 * when the child list is null or empty; a single holder yields exactly one. Entries can be
	 * null, because toMediaPacket returns null for a child that is itself a group or whose packet
	 * type is not converted.
	 */
	private final List<DvrMediaPacket> collectMediaPackets(DvrPacketHolder dvrPacketHolder)
	{
		List<DvrMediaPacket> dvrMediaPacketList = new ArrayList<DvrMediaPacket>();
		if (dvrPacketHolder.isGroup())
		{
			List<DvrPacketHolder> dvrPacketHolderList = dvrPacketHolder.getHolders();
			if (dvrPacketHolderList != null && !dvrPacketHolderList.isEmpty())
			{
				DvrPacketHolder dvrPacketHolderChild;
				for (Iterator<DvrPacketHolder> iterator = dvrPacketHolderList.iterator(); iterator.hasNext(); dvrMediaPacketList.add(toMediaPacket(dvrPacketHolderChild)))
				{
					dvrPacketHolderChild = (DvrPacketHolder)iterator.next();
				}

			}
		}
		else
		{
			dvrMediaPacketList.add(toMediaPacket(dvrPacketHolder));
		}
		return dvrMediaPacketList;
	}

	/**
	 * Wraps the converted packet together with the holder's 90-scaled timecode. Returns null for
	 * group holders or when toSmoothPacket yields nothing.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder dvrPacketHolder)
	{
		DvrMediaPacket dvrMediaPacket = null;
		if (!dvrPacketHolder.isGroup())
		{
			AMFPacket amfPacket = dvrPacketHolder.getPacket();
			SmoothStreamingMediaPacket smoothStreamingMediaPacket = toSmoothPacket(amfPacket);
			long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();
			if (smoothStreamingMediaPacket != null)
			{
				dvrMediaPacket = new DvrMediaPacket(smoothStreamingMediaPacket);
				dvrMediaPacket.setTimecode90(packetTimecode90);
			}
		}
		return dvrMediaPacket;
	}

	/**
	 * Maps FLV tag types to smooth packets: 9 is video, 8 is audio and 18 is script data, and any
	 * other type returns null. The timecode is the absolute timecode times 10000, so 1500 becomes
	 * 15,000,000. Byte 0 of the data is the FLV flags byte that codec and frame type are read
	 * from.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amfPacket)
	{
		SmoothStreamingMediaPacket smoothStreamingMediaPacket = null;
		int type = amfPacket.getType();
		int size = amfPacket.getSize();
		long timecode = amfPacket.getAbsTimecode() * 10000L;
		byte data[] = amfPacket.getData();
		int firstByte = data[0] & 0xff;
		int compositionOffset = 0;
		if (type == 9)
		{
			int frameType = FLVUtils.getFrameType(firstByte);
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			// Only codecs 7 and 12 read a composition time offset from the tag, and only when at
			// least five bytes exist; the offset is scaled by 10000 like the timecode.
			if (videoCodec == 7 || videoCodec == 12)
			{
				if (size >= 5)
				{
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
					compositionOffset = timecodeOffset * 10000;
				}
				else
				{
					compositionOffset = 0;
				}
			}
			List<IPacketFragment> list = null;
			PacketFragmentList packetFragmentList = new PacketFragmentList();
			// The payload skips the five-byte video tag header whatever the codec.
			PacketFragment packetFragment = new PacketFragment(data, 5, size - 5);
			packetFragmentList.addPacketFragment(packetFragment);
			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(9);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragments(packetFragmentList);
			smoothStreamingMediaPacket.setTimecode(timecode);
			smoothStreamingMediaPacket.setCTTS(compositionOffset);
			smoothStreamingMediaPacket.setFrameType(frameType);
		}
		else
		if (type == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			int dataOffset = 1;
			// Codec 10 (AAC) has an extra packet-type byte after the flags byte, so its payload
			// starts at offset 2; other audio codecs start at offset 1.
			if (audioCodec == 10)
				dataOffset++;
			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(8);
			smoothStreamingMediaPacket.setTimecode(timecode);
			PacketFragment packetFragment = new PacketFragment(data, dataOffset, size - dataOffset);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragment(packetFragment);
		}
		else
		if (type == 18)
		{
			// Script data keeps its full body from offset 0, with no header stripped.
			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(18);
			smoothStreamingMediaPacket.setTimecode(timecode);
			PacketFragment packetFragment = new PacketFragment(data, 0, size);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragment(packetFragment);
		}
		return smoothStreamingMediaPacket;
	}

	/**
	 * Same as the audio and video variants, but no media codec info is set on the chunk.
	 */
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int dvrDuration, DvrPacketHolder dvrPacketHolder)
	{
		long packetTimecode = dvrPacketHolder.getPacketTimecode();
		long packetTimecode90 = dvrPacketHolder.getPacketTimecode90();
		long utcTimecode = dvrPacketHolder.getUtcTimecode();
		List<DvrMediaPacket> mediaPacketList = collectMediaPackets(dvrPacketHolder);
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(dvrDuration);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		int bitrate = computeBitrate(dvrDuration, mediaPacketList);
		dvrChunk.setBitrate(bitrate);
		DvrEncryptionInfoHolder encryptionInfoHolderNew = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptionInfoHolder = dvrPacketHolder.getEncryptions();
		if (encryptionInfoHolder != null)
		{
			List<IDvrEncryptionInfo> list = encryptionInfoHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(list))
			{
				Iterator<IDvrEncryptionInfo> iterator = list.iterator();
				do
				{
					if (!iterator.hasNext())
					{
						break;
					}
					IDvrEncryptionInfo info = (IDvrEncryptionInfo)iterator.next();
					encryptionInfoHolderNew.addEncryption(info);
				} while (true);
			}
		}
		dvrChunk.setEncrypts(encryptionInfoHolderNew);
		DvrChunkHeader dvrChunkHeader = buildMediaHeader(dvrStart, sequenceNumber, dvrDuration, bitrate, dvrPacketHolder);
		byte dvrChunkData[] = writePacketBytes(mediaPacketList, dvrChunkHeader);
		dvrChunk.setBytes(dvrChunkData);
		return dvrChunk;
	}

	/**
	 * Builds a zero-duration chunk that carries only the metadata header; no bitrate or encryption
	 * is set. packetStart90 is the packet timecode times 90, so 1000 becomes 90000.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket amfPacket)
	{
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode * 90L);
		dvrChunk.setDvrStart(dvrStart);
		dvrChunk.setDuration(0);
		DvrChunkHeader dvrChunkHeader = buildMetadataHeader(dvrStart, packetTimecode, amfPacket);
		PacketFragment headerData = dvrChunkHeader.getHeaderData();
		// The backing buffer is used directly: buildMetadataHeader makes the fragment at offset 0
		// with the buffer's full length, so buffer and fragment are the same bytes.
		byte chunkData[] = headerData.getBuffer();
		dvrChunk.setBytes(chunkData);
		return dvrChunk;
	}

	/**
	 * Sums the converted payload sizes and returns bits per second, with the duration in
	 * thousandths of a second: 250,000 bytes over 2000 gives 250,000*8*1000/2000 = 1,000,000. A
	 * duration of 0 or less yields 0, and the long result is cast to int.
	 */
	private final int computeBitrate(long mediaDuration, List<DvrMediaPacket> mediaPacketList)
	{
		long totalByteCount = 0L;
		DvrMediaPacket dvrMediaPacket;
		SmoothStreamingMediaPacket smoothStreamingMediaPacket;
		for (Iterator<DvrMediaPacket> iterator = mediaPacketList.iterator(); iterator.hasNext(); totalByteCount += smoothStreamingMediaPacket.getSize())
		{
			dvrMediaPacket = (DvrMediaPacket)iterator.next();
			smoothStreamingMediaPacket = dvrMediaPacket.getSmoothMediaPacket();
		}

		int bitrate = 0;
		if (mediaDuration > 0L)
		{
			long bitPerSec = totalByteCount * 8L * 1000L;
			bitrate = (int)(bitPerSec / mediaDuration);
		}
		return bitrate;
	}
}
