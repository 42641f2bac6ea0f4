package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * FLV tags and the first bytes of RTMP media payloads: an audio payload starts with the codec
 * (high 4 bits), a video payload with the frame type (high 4 bits) and the codec (low 4 bits);
 * for AVC/HEVC the second byte is 0 for the codec configuration and bytes 2 to 4 hold the
 * composition time offset.
 */
public class FLVUtils
{
	public static final int AUDIOCODINGFORMAT_MP3 = 2;
	public static final int AUDIOCODINGFORMAT_AAC = 10;

	public static final int VIDEOCODEC_H264 = 7;
	public static final int VIDEOCODEC_H265 = 12;

	private static final String[] VIDEO_CODECS = {"", "JPEG", "SorensonSpark", "ScreenVideo", "VP6", "VP6A", "ScreenVideo2", "H264", "", "", "", "", "H265"};
	private static final String[] AUDIO_CODECS = {"PCM", "ADPCM", "MP3", "PCM_LE", "Nellymoser16", "Nellymoser8", "Nellymoser", "G711_ALAW", "G711_MULAW", "", "AAC", "Speex", "", "", "MP3_8", "DeviceSpecific"};
	private static final String[] FRAME_TYPES = {"", "KEY", "INTER", "DISPOSABLE", "GENERATED", "INFO"};

	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getAudioCodec(packet.getFirstByte()) : -1;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getVideoCodec(packet.getFirstByte()) : -1;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getFrameType(packet.getFirstByte()) : -1;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == 9 && getVideoFrameType(packet) == 1;
	}

	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		int codec = getVideoCodec(firstByte);
		return (codec == VIDEOCODEC_H264 || codec == VIDEOCODEC_H265) && secondByte == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() > 1 && isVideoCodecConfig(packet.getFirstByte(), packet.getSecondByte());
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return packet.getType() == 8 && packet.getSize() > 1 && getAudioCodec(packet.getFirstByte()) == AUDIOCODINGFORMAT_AAC && packet.getSecondByte() == 0;
	}

	/**
	 * Composition time offset (signed 24 bits) of an AVC/HEVC picture payload, else 0.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		if (data == null || data.length < 5)
			return 0;
		int codec = getVideoCodec(data[0]);
		if ((codec != VIDEOCODEC_H264 && codec != VIDEOCODEC_H265) || data[1] != 1)
			return 0;
		int offset = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		return (offset << 8) >> 8;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		return packet.getSize() >= 5 ? getVideoTimecodeOffset(packet.getData()) : 0;
	}

	/**
	 * Layer (1 to 3) in the MPEG audio frame header after the first byte, else 0.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (packet.getSize() < 3 || (data[1] & 0xff) != 0xff || (data[2] & 0xe0) != 0xe0)
			return 0;
		int layerBits = (data[2] >> 1) & 0x03;
		return layerBits == 0 ? 0 : 4 - layerBits;
	}

	private static String name(String[] names, int id)
	{
		return (id >= 0 && id < names.length && names[id].length() > 0) ? names[id] : "Unknown(" + id + ")";
	}

	private static int id(String[] names, String name)
	{
		for (int i = 0; name != null && i < names.length; i++)
		{
			if (names[i].length() > 0 && names[i].equalsIgnoreCase(name.trim()))
				return i;
		}
		return -1;
	}

	public static String videoCodecToString(int codec)
	{
		return name(VIDEO_CODECS, codec);
	}

	public static String audioCodecToString(int codec)
	{
		return name(AUDIO_CODECS, codec);
	}

	public static String frameTypeToString(int frameType)
	{
		return name(FRAME_TYPES, frameType);
	}

	public static String streamCodecToString(int codec)
	{
		return "Codec" + codec;
	}

	public static int videoCodecStringToId(String codec)
	{
		return id(VIDEO_CODECS, codec);
	}

	public static int audioCodecStringToId(String codec)
	{
		return id(AUDIO_CODECS, codec);
	}

	/**
	 * Codec name as onMetaData gives it: the MP4 sample entry name for AVC, HEVC and AAC, else the FLV codec id.
	 */
	public static String videoCodecToMetaDataString(int codec)
	{
		return codec == VIDEOCODEC_H264 ? "avc1" : codec == VIDEOCODEC_H265 ? "hvc1" : Integer.toString(codec);
	}

	public static String audioCodecToMetaDataString(int codec)
	{
		return codec == AUDIOCODINGFORMAT_AAC ? "mp4a" : codec == AUDIOCODINGFORMAT_MP3 ? ".mp3" : Integer.toString(codec);
	}

	/**
	 * The AMF values of a data packet (an AMF3 data packet starts with a format byte), else null.
	 */
	private static AMFDataList getDataList(AMFPacket packet)
	{
		if ((packet.getType() != 18 && packet.getType() != 15) || packet.getSize() == 0)
			return null;
		byte[] data = packet.getData();
		int offset = (packet.getType() == 15 && data[0] == 0) ? 1 : 0;
		AMFDataList list = new AMFDataList(data, offset, packet.getSize() - offset);
		// @setDataFrame ahead of the handler name
		if (list.size() > 1 && list.getType(0) == AMFData.DATA_TYPE_STRING && list.getType(1) == AMFData.DATA_TYPE_STRING && "@setDataFrame".equals(list.getString(0)))
			list.remove(0);
		return (list.size() > 0 && list.getType(0) == AMFData.DATA_TYPE_STRING) ? list : null;
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		AMFDataList list = getDataList(packet);
		return list != null && "onMetaData".equals(list.getString(0));
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		OnMetadataBasic metadata = new OnMetadataBasic();
		AMFDataList list = getDataList(packet);
		if (list == null || !"onMetaData".equals(list.getString(0)) || !(list.get(1) instanceof AMFDataObj))
			return metadata;
		AMFDataObj obj = (AMFDataObj)list.get(1);
		metadata.audiodatarate = obj.getDouble("audiodatarate");
		metadata.videodatarate = obj.getDouble("videodatarate");
		metadata.framerate = obj.getDouble("framerate");
		return metadata;
	}

	/**
	 * An onCuePoint data packet with its time (seconds) set to the timecode (milliseconds); any other packet as it is.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		AMFDataList list = getDataList(packet);
		if (list == null || !"onCuePoint".equals(list.getString(0)) || !(list.get(1) instanceof AMFDataObj))
			return packet;
		((AMFDataObj)list.get(1)).put("time", new AMFDataItem(timecode / 1000.0));
		byte[] data = list.serialize();
		if (packet.getType() == 15)
		{
			byte[] withFormat = new byte[data.length + 1];
			System.arraycopy(data, 0, withFormat, 1, data.length);
			data = withFormat;
		}
		AMFPacket newPacket = packet.clone();
		newPacket.setDataBuffer(data);
		return newPacket;
	}

	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer data, int dataLength, long timecode)
	{
		byte[] bytes = new byte[dataLength];
		data.duplicate().get(bytes);
		AMFPacket packet = new AMFPacket(18, 0, dataLength);
		packet.addData(bytes, 0, dataLength);
		AMFPacket updated = updateOnCuePointTimecode(packet, timecode);
		return updated == packet ? data : ByteBuffer.wrap(updated.getData());
	}

	/**
	 * Merges the audio (8), video (9) and data (18) payloads, each list with its list of timecodes,
	 * into packets in timecode order (data, then audio, then video at equal timecodes). A data
	 * payload takes its type from extraPackets where that holds a number for it. lastTCs keeps the
	 * last audio, video and data timecode.
	 */
	public static List<AMFPacket> interleavePackets(List audio, List video, List data, List audioTCs, List videoTCs, List dataTCs, List extraPackets, long[] lastTCs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		List[] buffers = {data, audio, video};
		List[] timecodes = {dataTCs, audioTCs, videoTCs};
		int[] types = {18, 8, 9};
		int[] stateIndex = {2, 0, 1};
		int[] pos = new int[3];
		while (true)
		{
			int next = -1;
			long nextTC = 0;
			for (int i = 0; i < 3; i++)
			{
				if (buffers[i] == null || pos[i] >= buffers[i].size())
					continue;
				long tc = ((Number)timecodes[i].get(pos[i])).longValue();
				if (next < 0 || tc < nextTC)
				{
					next = i;
					nextTC = tc;
				}
			}
			if (next < 0)
				break;
			int type = types[next];
			if (next == 0 && extraPackets != null && pos[0] < extraPackets.size() && extraPackets.get(pos[0]) instanceof Number)
				type = ((Number)extraPackets.get(pos[0])).intValue();
			ByteBuffer buf = ((ByteBuffer)buffers[next].get(pos[next])).duplicate();
			buf.rewind();
			AMFPacket packet = new AMFPacket(type, 1, buf.limit());
			byte[] bytes = new byte[buf.limit()];
			buf.get(bytes);
			packet.addData(bytes, 0, bytes.length);
			packet.setAbsTimecode(nextTC);
			packets.add(packet);
			if (lastTCs != null)
				lastTCs[stateIndex[next]] = nextTC;
			pos[next]++;
		}
		return packets;
	}

	public static void writePackets(OutputStream out, List audio, List video, List data, List audioTCs, List videoTCs, List dataTCs, List extraPackets, long[] lastTCs, IFLVWriterAdjustTimecode adjust) throws IOException
	{
		for (AMFPacket packet : interleavePackets(audio, video, data, audioTCs, videoTCs, dataTCs, extraPackets, lastTCs))
		{
			ByteBuffer buf = packet.getDataBuffer();
			if ((packet.getType() == 18 || packet.getType() == 15) && adjust != null)
				buf = adjust.adjustDataTimecode(buf, packet.getSize(), packet.getAbsTimecode());
			writeChunk(out, buf, buf.remaining(), packet.getAbsTimecode(), (byte)packet.getType());
		}
	}

	/**
	 * One FLV tag: type, size, timestamp, stream id 0, the payload, then the tag's total size.
	 */
	public static MediaWriterStatus writeChunk(OutputStream out, ByteBuffer data, int len, long timecode, byte type)
	{
		byte[] tag = new byte[11 + len + 4];
		tag[0] = type;
		BufferUtils.intToByteArray(len, tag, 1, 3);
		BufferUtils.longToByteArray(timecode & 0xffffff, tag, 4, 3);
		tag[7] = (byte)(timecode >> 24);
		if (len > 0)
			data.duplicate().get(tag, 11, len);
		BufferUtils.intToByteArray(11 + len, tag, 11 + len, 4);
		try
		{
			out.write(tag);
		}
		catch (IOException e)
		{
			return new MediaWriterStatus(e);
		}
		return new MediaWriterStatus();
	}

	/**
	 * FLV file header (audio and video flags set) and the first previous-tag-size.
	 */
	public static void writeShortHeader(OutputStream out) throws IOException
	{
		out.write(new byte[] {'F', 'L', 'V', 1, 0x05, 0, 0, 0, 9, 0, 0, 0, 0});
	}

	public static void writeHeader(OutputStream out, double duration, Map<String, Object> extraMetadata)
	{
		writeHeader(out, duration, -1, -1, null, extraMetadata);
	}

	/**
	 * FLV header and an onMetaData tag with the duration (seconds), the size and encoder where known, and the extra values.
	 */
	public static void writeHeader(OutputStream out, double duration, int height, int width, String encoder, Map<String, Object> extraMetadata)
	{
		AMFDataMixedArray metadata = new AMFDataMixedArray();
		metadata.put("duration", new AMFDataItem(duration));
		if (width >= 0)
			metadata.put("width", new AMFDataItem(width));
		if (height >= 0)
			metadata.put("height", new AMFDataItem(height));
		if (encoder != null)
			metadata.put("videoencoder", new AMFDataItem(encoder));
		if (extraMetadata != null)
		{
			for (Map.Entry<String, Object> entry : extraMetadata.entrySet())
			{
				AMFData[] values = AMFUtils.convertParams(new Object[] {entry.getValue()});
				if (values != null)
					metadata.put(entry.getKey(), values[0]);
			}
		}
		AMFDataList list = new AMFDataList();
		list.add("onMetaData");
		list.add(metadata);
		byte[] bytes = list.serialize();
		try
		{
			writeShortHeader(out);
		}
		catch (IOException e)
		{
			return;
		}
		writeChunk(out, ByteBuffer.wrap(bytes), bytes.length, 0, (byte)18);
	}

	public static byte getHeaderFlags(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			raf.seek(4);
			return raf.readByte();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static void writeHeaderFlags(File file, byte flags)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			raf.seek(4);
			raf.writeByte(flags);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Timecode of the last tag of an FLV file (found from the file's last previous-tag-size), 0 when it has none.
	 */
	public static long getLastTC(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			long length = raf.length();
			if (length < 13 + 15)
				return 0;
			raf.seek(length - 4);
			long tagSize = raf.readInt() & 0xffffffffL;
			long tagStart = length - 4 - tagSize;
			if (tagSize < 11 || tagStart < 13)
				return 0;
			raf.seek(tagStart + 4);
			byte[] ts = new byte[4];
			raf.readFully(ts);
			return ((ts[3] & 0xffL) << 24) | BufferUtils.byteArrayToLong(ts, 0, 3);
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/**
	 * Sets the duration (seconds) in the onMetaData tag at the start of an FLV file, in place.
	 */
	public static void writeDuration(File file, double duration)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			if (raf.length() < 13 + 11)
				return;
			raf.seek(13);
			byte[] header = new byte[11];
			raf.readFully(header);
			if (header[0] != 18)
				return;
			int size = BufferUtils.byteArrayToInt(header, 1, 3);
			byte[] tag = new byte[(int)Math.min(size, raf.length() - 24)];
			raf.readFully(tag);
			byte[] key = "duration".getBytes(StandardCharsets.UTF_8);
			for (int i = 2; i + key.length + 9 <= tag.length; i++)
			{
				if (BufferUtils.byteArrayToInt(tag, i - 2, 2) != key.length || tag[i + key.length] != 0)
					continue;
				boolean match = true;
				for (int k = 0; k < key.length && match; k++)
					match = tag[i + k] == key[k];
				if (match)
				{
					raf.seek(24 + i + key.length + 1);
					raf.writeDouble(duration);
					return;
				}
			}
		}
		catch (IOException e)
		{
		}
	}
}
