package com.lanteza.wms.media.ts;

import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.Arrays;

/**
 * Builds the PAT and PMT packets of an MPEG-2 transport stream (ISO/IEC 13818-1) with one program
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PAT_PID = 0;
	public static final int PMT_PID = 4096;
	public static final int PROGRAM_NUMBER = 1;
	public static final int NULL_PID = 0x1fff;

	public static final int STREAMTYPE_MPEG1_VIDEO = 0x01;
	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_AAC_ADTS = 0x0f;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_EAC3 = 0x87;

	private static final byte[] ID3 = {'I', 'D', '3', ' '};

	/**
	 * Stream type of an FLV video codec id, -1 when there is none
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7:
				return STREAMTYPE_H264;
			case 12:
				return STREAMTYPE_H265;
			case 10:
				return STREAMTYPE_MPEG4_VIDEO;
			case 11:
				return STREAMTYPE_MPEG2_VIDEO;
			default:
				return -1;
		}
	}

	public static int audioCodecToStreamType(int audioCodec)
	{
		return audioCodecToStreamType(audioCodec, 0);
	}

	/**
	 * Stream type of an audio codec id (10 AAC, 2 and 14 MP3, 1 AC-3), -1 when there is none
	 */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case 10:
				return STREAMTYPE_AAC_ADTS;
			case 2:
			case 14:
				return STREAMTYPE_MPEG1_AUDIO;
			case 1:
				return STREAMTYPE_AC3;
			default:
				return -1;
		}
	}

	/**
	 * CRC-32 of MPEG-2 sections (polynomial 0x04C11DB7, initial value 0xFFFFFFFF)
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
		{
			crc ^= (data[offset + i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}

	private static int startPacket(byte[] buf, int offset, int pid, long continuityCounter)
	{
		Arrays.fill(buf, offset, offset + TS_PACKETLEN, (byte)0xff);
		int pos = offset;
		buf[pos++] = 0x47;
		buf[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1f)); // payload unit start
		buf[pos++] = (byte)(pid & 0xff);
		buf[pos++] = (byte)(0x10 | (continuityCounter & 0x0f)); // payload only
		buf[pos++] = 0; // pointer field
		return pos;
	}

	private static void endSection(byte[] buf, int sectionStart, int pos)
	{
		// section_length counts from after the length field through the CRC
		int sectionLength = pos - (sectionStart + 3) + 4;
		buf[sectionStart + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		buf[sectionStart + 2] = (byte)(sectionLength & 0xff);
		int crc = crc32(buf, sectionStart, pos - sectionStart);
		buf[pos++] = (byte)(crc >> 24);
		buf[pos++] = (byte)(crc >> 16);
		buf[pos++] = (byte)(crc >> 8);
		buf[pos] = (byte)crc;
	}

	/**
	 * Writes the transport packet of the program association table at offset
	 */
	public static void fillPAT(byte[] buf, int offset, long continuityCounter)
	{
		int pos = startPacket(buf, offset, PAT_PID, continuityCounter);
		int sectionStart = pos;
		buf[pos++] = 0x00; // table_id
		pos += 2; // section_length
		buf[pos++] = 0x00; // transport_stream_id
		buf[pos++] = 0x01;
		buf[pos++] = (byte)0xc1; // version 0, current
		buf[pos++] = 0x00; // section_number
		buf[pos++] = 0x00; // last_section_number
		buf[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		buf[pos++] = (byte)PROGRAM_NUMBER;
		buf[pos++] = (byte)(0xe0 | (PMT_PID >> 8));
		buf[pos++] = (byte)(PMT_PID & 0xff);
		endSection(buf, sectionStart, pos);
	}

	public static void fillPMT(byte[] buf, int offset, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(buf, offset, continuityCounter, disablePCRPID, videoPID, audioPID, -1, videoStreamType, audioStreamType, null, null, false);
	}

	/**
	 * Writes the transport packet of the program map table at offset: the video and audio elementary streams whose stream type
	 * is not negative, and an ID3 timed metadata stream when dataPID is not negative. The PCR is carried by the video PID
	 * (else the audio PID), by none when disablePCRPID.
	 */
	public static void fillPMT(byte[] buf, int offset, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int dataPID, int videoStreamType, int audioStreamType, MediaCodecInfoVideo videoCodecInfo, MediaCodecInfoAudio audioCodecInfo, boolean isLast)
	{
		if (audioStreamType == STREAMTYPE_AC3 && audioCodecInfo != null && AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
			audioStreamType = STREAMTYPE_EAC3;

		int pcrPID = disablePCRPID ? NULL_PID : (videoStreamType >= 0 ? videoPID : audioPID);

		int pos = startPacket(buf, offset, PMT_PID, continuityCounter);
		int sectionStart = pos;
		buf[pos++] = 0x02; // table_id
		pos += 2; // section_length
		buf[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		buf[pos++] = (byte)PROGRAM_NUMBER;
		buf[pos++] = (byte)0xc1; // version 0, current
		buf[pos++] = 0x00;
		buf[pos++] = 0x00;
		buf[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		buf[pos++] = (byte)(pcrPID & 0xff);

		if (dataPID >= 0)
		{
			// metadata_pointer_descriptor of ID3 timed metadata
			byte[] desc = {0x25, 0x0f, (byte)0xff, (byte)0xff, ID3[0], ID3[1], ID3[2], ID3[3], (byte)0xff, ID3[0], ID3[1], ID3[2], ID3[3], 0x00, 0x1f, 0x00, (byte)PROGRAM_NUMBER};
			buf[pos++] = (byte)0xf0;
			buf[pos++] = (byte)desc.length;
			System.arraycopy(desc, 0, buf, pos, desc.length);
			pos += desc.length;
		}
		else
		{
			buf[pos++] = (byte)0xf0; // program_info_length 0
			buf[pos++] = 0x00;
		}

		if (videoStreamType >= 0)
			pos = writeStream(buf, pos, videoStreamType, videoPID, null);
		if (audioStreamType >= 0)
			pos = writeStream(buf, pos, audioStreamType, audioPID, null);
		if (dataPID >= 0)
		{
			// metadata_descriptor of ID3 timed metadata
			byte[] desc = {0x26, 0x0d, (byte)0xff, (byte)0xff, ID3[0], ID3[1], ID3[2], ID3[3], (byte)0xff, ID3[0], ID3[1], ID3[2], ID3[3], 0x00, 0x0f};
			pos = writeStream(buf, pos, STREAMTYPE_METADATA, dataPID, desc);
		}
		endSection(buf, sectionStart, pos);
	}

	private static int writeStream(byte[] buf, int pos, int streamType, int pid, byte[] descriptors)
	{
		int len = descriptors == null ? 0 : descriptors.length;
		buf[pos++] = (byte)streamType;
		buf[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		buf[pos++] = (byte)(pid & 0xff);
		buf[pos++] = (byte)(0xf0 | ((len >> 8) & 0x0f));
		buf[pos++] = (byte)(len & 0xff);
		if (len > 0)
			System.arraycopy(descriptors, 0, buf, pos, len);
		return pos + len;
	}
}
