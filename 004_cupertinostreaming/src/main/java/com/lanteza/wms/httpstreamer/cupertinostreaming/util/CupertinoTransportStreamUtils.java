package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps elementary stream data into MPEG-2 transport stream packets (ISO/IEC 13818-1): PES packets with PTS/DTS cut into
 * 188 byte transport packets with continuity counters, PCR and stuffing; turns FLV video frames into Annex B access units;
 * writes the ID3 tag that starts a packed audio chunk.
 */
public class CupertinoTransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_HEADERLEN = 4;
	public static final int TS_PAYLOADLEN = TS_PACKETLEN - TS_HEADERLEN;

	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] AUD_H264 = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xf0};
	private static final byte[] AUD_H265 = {0x00, 0x00, 0x00, 0x01, 0x46, 0x01, 0x50};

	// owner identifiers of the PRIV frames of a packed audio chunk, defined by the HTTP Live Streaming specification
	private static final String PRIV_TIMESTAMP = "com.apple.streaming.transportStreamTimestamp";
	private static final String PRIV_AUDIODESCRIPTION = "com.apple.streaming.audioDescription";

	/**
	 * Bytes that transport stream packetizing adds to a PES payload of size bytes: the PES header with a PTS and
	 * the transport packet headers and stuffing
	 */
	public static long estimatePacketizationOverheadOther(int size)
	{
		return estimateOverhead(size, 9 + 5, 0);
	}

	/**
	 * Bytes that transport stream packetizing adds to a video frame of size bytes: the PES header with PTS and DTS,
	 * the PCR adaptation field and the transport packet headers and stuffing
	 */
	public static long estimatePacketizationOverheadVideo(int size)
	{
		return estimateOverhead(size, 9 + 10, 8);
	}

	private static long estimateOverhead(int size, int pesHeaderLen, int adaptationLen)
	{
		if (size <= 0)
			return 0;
		int total = size + pesHeaderLen + adaptationLen;
		int packets = (total + TS_PAYLOADLEN - 1) / TS_PAYLOADLEN;
		return (long)packets * TS_PACKETLEN - size;
	}

	/**
	 * The ID3 tag at the start of a packed audio (AAC, MP3, AC-3) chunk: a PRIV frame with the 33 bit 90kHz time of its
	 * first frame and, under sample encryption, a PRIV frame that describes the audio setup.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean sampleEncryption)
	{
		List<byte[]> frames = new ArrayList<byte[]>();

		byte[] timestamp = new byte[8];
		long pts = timecode90 & 0x1ffffffffL;
		for (int i = 0; i < 8; i++)
			timestamp[i] = (byte)(pts >> (56 - 8 * i));
		frames.add(privFrame(PRIV_TIMESTAMP, timestamp));

		if (sampleEncryption)
		{
			byte[] description = audioDescription(audioCodecId, codecInfoAudio);
			if (description != null)
				frames.add(privFrame(PRIV_AUDIODESCRIPTION, description));
		}

		int framesLen = 0;
		for (byte[] frame : frames)
			framesLen += frame.length;

		byte[] tag = new byte[10 + framesLen];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 4; // version 2.4.0
		tag[4] = 0;
		tag[5] = 0; // flags
		writeSyncSafe(tag, 6, framesLen);
		int pos = 10;
		for (byte[] frame : frames)
		{
			System.arraycopy(frame, 0, tag, pos, frame.length);
			pos += frame.length;
		}
		return tag;
	}

	// codec tag, priming, version, setup data length and setup data of the audio setup information
	private static byte[] audioDescription(int audioCodecId, MediaCodecInfoAudio codecInfoAudio)
	{
		String codecTag = null;
		switch (audioCodecId)
		{
			case 10:
				codecTag = "zaac";
				break;
			case 1:
				codecTag = "zac3";
				break;
			default:
				return null;
		}

		byte[] setup = codecInfoAudio == null ? null : codecInfoAudio.getCodecConfig();
		if (setup == null)
			setup = new byte[0];

		byte[] description = new byte[4 + 2 + 1 + 1 + setup.length];
		System.arraycopy(codecTag.getBytes(StandardCharsets.ISO_8859_1), 0, description, 0, 4);
		description[6] = 1;
		description[7] = (byte)setup.length;
		System.arraycopy(setup, 0, description, 8, setup.length);
		return description;
	}

	private static byte[] privFrame(String owner, byte[] data)
	{
		byte[] ownerBytes = owner.getBytes(StandardCharsets.ISO_8859_1);
		int bodyLen = ownerBytes.length + 1 + data.length;
		byte[] frame = new byte[10 + bodyLen];
		frame[0] = 'P';
		frame[1] = 'R';
		frame[2] = 'I';
		frame[3] = 'V';
		writeSyncSafe(frame, 4, bodyLen);
		System.arraycopy(ownerBytes, 0, frame, 10, ownerBytes.length);
		System.arraycopy(data, 0, frame, 10 + ownerBytes.length + 1, data.length);
		return frame;
	}

	private static void writeSyncSafe(byte[] buf, int offset, int value)
	{
		buf[offset] = (byte)((value >> 21) & 0x7f);
		buf[offset + 1] = (byte)((value >> 14) & 0x7f);
		buf[offset + 2] = (byte)((value >> 7) & 0x7f);
		buf[offset + 3] = (byte)(value & 0x7f);
	}

	/**
	 * Turns an FLV H.264 or H.265 video frame into an Annex B access unit: an access unit delimiter, the parameter sets of
	 * the codec config before a key frame that carries none, then each NAL unit behind a start code (sample encrypted
	 * when the context has a sample encryptor). Returns null when the packet holds no frame.
	 */
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext context, AMFPacket packet)
	{
		if (packet == null || packet.getSize() <= 5)
			return null;

		byte[] data = packet.getData();
		int size = packet.getSize();
		int codec = data[0] & 0x0f;
		boolean isKeyFrame = ((data[0] >> 4) & 0x0f) == 1;
		boolean isH265 = codec == 12;

		int nalUnitLen = context.h26xCodecConfigInfo != null ? context.h26xCodecConfigInfo.getNALUnitLen() : 4;
		if (nalUnitLen < 1 || nalUnitLen > 4)
			nalUnitLen = 4;

		// find the NAL units of the frame
		List<int[]> nalUnits = new ArrayList<int[]>();
		boolean hasParameterSets = false;
		int pos = 5;
		while (pos + nalUnitLen <= size)
		{
			int len = 0;
			for (int i = 0; i < nalUnitLen; i++)
				len = (len << 8) | (data[pos + i] & 0xff);
			pos += nalUnitLen;
			if (len <= 0 || pos + len > size)
				break;

			int nalType = nalUnitType(data[pos], isH265);
			if (nalType == (isH265 ? 35 : 9))
			{
				pos += len;
				continue; // the frame gets its own delimiter
			}
			if (isH265 ? (nalType == 32 || nalType == 33) : nalType == 7)
				hasParameterSets = true;
			nalUnits.add(new int[]{pos, len, nalType});
			pos += len;
		}

		if (nalUnits.isEmpty())
			return null;

		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		if (isH265)
			result.addFragment(AUD_H265, 0, AUD_H265.length);
		else
			result.addFragment(AUD_H264, 0, AUD_H264.length);

		if (isKeyFrame && !hasParameterSets)
		{
			if (isH265 && context.h265CodecConfigPart != null)
			{
				addParameterSet(result, context.h265CodecConfigPart.vps, false);
				if (context.h265CodecConfigPart.psps != null)
				{
					for (byte[] sps : context.h265CodecConfigPart.psps)
						addParameterSet(result, sps, false);
				}
				else
					addParameterSet(result, context.h265CodecConfigPart.sps, false);
				addParameterSets(result, context.h265CodecConfigPart);
			}
			else if (!isH265 && context.h264CodecConfigPart != null)
			{
				addParameterSet(result, context.h264CodecConfigPart.sps, context.forceH264BaselineProfile);
				addParameterSets(result, context.h264CodecConfigPart);
			}
		}

		ICupertinoEncryptor encryptor = context.encryptor;
		for (int[] nalUnit : nalUnits)
		{
			int offset = nalUnit[0];
			int len = nalUnit[1];
			int nalType = nalUnit[2];

			byte[] buffer = data;
			if (!isH265 && nalType == 7 && context.forceH264BaselineProfile)
			{
				buffer = forceBaseline(data, offset, len);
				offset = 0;
			}
			else if (encryptor != null && encryptor.isSampleEncryptor() && !isH265 && (nalType == 1 || nalType == 5))
			{
				byte[] encrypted = encryptor.encryptVideoNALUnit(data, offset, len);
				if (encrypted != null)
				{
					buffer = encrypted;
					offset = 0;
					len = encrypted.length;
				}
			}

			result.addFragment(STARTCODE, 0, STARTCODE.length);
			result.addFragment(buffer, offset, len);
		}

		return result;
	}

	private static int nalUnitType(byte header, boolean isH265)
	{
		return isH265 ? ((header >> 1) & 0x3f) : (header & 0x1f);
	}

	private static void addParameterSets(CupertinoTransportStreamVideoFrameResult result, H264CodecConfigParts parts)
	{
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
				addParameterSet(result, pps, false);
		}
	}

	private static void addParameterSet(CupertinoTransportStreamVideoFrameResult result, byte[] nalUnit, boolean forceBaseline)
	{
		if (nalUnit == null || nalUnit.length == 0)
			return;
		byte[] buffer = forceBaseline ? forceBaseline(nalUnit, 0, nalUnit.length) : nalUnit;
		result.addFragment(STARTCODE, 0, STARTCODE.length);
		result.addFragment(buffer, 0, buffer.length);
	}

	// a copy of an SPS that reports the baseline profile (profile_idc 66)
	private static byte[] forceBaseline(byte[] data, int offset, int len)
	{
		byte[] sps = Arrays.copyOfRange(data, offset, offset + len);
		if (sps.length > 1)
			sps[1] = 66;
		return sps;
	}

	/**
	 * Wraps size bytes of fragments into one PES packet of the context's stream id, with the context's PTS (and DTS when
	 * it differs), and cuts it into transport packets of the context's PID. The first packet carries the PCR when the
	 * context has one and signals random access for a sync frame; the last one is padded with adaptation field stuffing.
	 */
	public static byte[] tsWrap(CupertinoTransportStreamPIDContext context, List<PacketFragment> fragments, int size)
	{
		boolean hasPTS = context.pts >= 0;
		boolean hasDTS = hasPTS && context.dts >= 0 && context.dts != context.pts;
		int pesHeaderDataLen = hasDTS ? 10 : (hasPTS ? 5 : 0);

		byte[] pes = new byte[9 + pesHeaderDataLen + size];
		int pos = 0;
		pes[pos++] = 0x00;
		pes[pos++] = 0x00;
		pes[pos++] = 0x01;
		pes[pos++] = (byte)context.streamId;
		int pesPacketLen = 3 + pesHeaderDataLen + size;
		if (context.sendZeroLengthPES || pesPacketLen > 0xffff)
			pesPacketLen = 0;
		pes[pos++] = (byte)(pesPacketLen >> 8);
		pes[pos++] = (byte)pesPacketLen;
		pes[pos++] = (byte)0x84; // marker bits, data alignment
		pes[pos++] = (byte)(hasDTS ? 0xc0 : (hasPTS ? 0x80 : 0x00));
		pes[pos++] = (byte)pesHeaderDataLen;
		if (hasPTS)
		{
			writeTimestamp(pes, pos, hasDTS ? 0x03 : 0x02, context.pts);
			pos += 5;
		}
		if (hasDTS)
		{
			writeTimestamp(pes, pos, 0x01, context.dts);
			pos += 5;
		}
		for (PacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pes, pos, fragment.getLen());
			pos += fragment.getLen();
		}

		return packetize(context, pes, pos);
	}

	private static void writeTimestamp(byte[] buf, int pos, int prefix, long timestamp)
	{
		long ts = timestamp & 0x1ffffffffL;
		buf[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 0x01);
		buf[pos + 1] = (byte)(ts >> 22);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 0x01);
		buf[pos + 3] = (byte)(ts >> 7);
		buf[pos + 4] = (byte)(((ts & 0x7f) << 1) | 0x01);
	}

	private static byte[] packetize(CupertinoTransportStreamPIDContext context, byte[] pes, int pesLen)
	{
		boolean hasPCR = context.pcr >= 0;
		boolean randomAccess = context.signalSyncFrame;

		// the first packet's adaptation field: flags byte, and the PCR
		int firstAdaptationLen = 0;
		if (hasPCR || randomAccess)
			firstAdaptationLen = 2 + (hasPCR ? 6 : 0);

		List<byte[]> packets = new ArrayList<byte[]>();
		int pesPos = 0;
		boolean first = true;
		while (pesPos < pesLen || first)
		{
			byte[] packet = new byte[TS_PACKETLEN];
			int adaptationLen = first ? firstAdaptationLen : 0;
			int payloadLen = Math.min(TS_PAYLOADLEN - adaptationLen, pesLen - pesPos);
			int stuffing = TS_PAYLOADLEN - adaptationLen - payloadLen;
			if (stuffing > 0)
			{
				// stuffing goes into the adaptation field, which needs at least its length byte
				if (adaptationLen == 0)
				{
					adaptationLen = Math.min(stuffing, 2);
					if (adaptationLen == 1)
						stuffing = 0;
					else
						stuffing -= 2;
				}
				adaptationLen += stuffing;
			}

			int pos = 0;
			packet[pos++] = 0x47;
			packet[pos++] = (byte)((first ? 0x40 : 0x00) | ((context.pid >> 8) & 0x1f));
			packet[pos++] = (byte)context.pid;
			packet[pos++] = (byte)((adaptationLen > 0 ? 0x30 : 0x10) | context.nextContinuityCounter());

			if (adaptationLen > 0)
			{
				int fieldEnd = pos + adaptationLen;
				packet[pos++] = (byte)(adaptationLen - 1);
				if (adaptationLen > 1)
				{
					int flags = 0;
					if (first && randomAccess)
						flags |= 0x40;
					if (first && hasPCR)
						flags |= 0x10;
					packet[pos++] = (byte)flags;
					if (first && hasPCR)
					{
						long pcr = context.pcr & 0x1ffffffffL;
						packet[pos++] = (byte)(pcr >> 25);
						packet[pos++] = (byte)(pcr >> 17);
						packet[pos++] = (byte)(pcr >> 9);
						packet[pos++] = (byte)(pcr >> 1);
						packet[pos++] = (byte)(((pcr & 0x01) << 7) | 0x7e);
						packet[pos++] = 0x00;
					}
					while (pos < fieldEnd)
						packet[pos++] = (byte)0xff;
				}
			}

			System.arraycopy(pes, pesPos, packet, pos, payloadLen);
			pesPos += payloadLen;
			packets.add(packet);
			first = false;
		}

		byte[] out = new byte[packets.size() * TS_PACKETLEN];
		for (int i = 0; i < packets.size(); i++)
			System.arraycopy(packets.get(i), 0, out, i * TS_PACKETLEN, TS_PACKETLEN);
		return out;
	}
}
