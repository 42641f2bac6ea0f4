package com.lanteza.wms.media.ac3;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and builds AC-3 and E-AC-3 (ETSI TS 102 366) sync frame headers and their dac3/dec3 boxes.
 * The codec config of an AC-3 stream is the dac3/dec3 box of its sync frame.
 */
public class AC3Utils
{
	public static final int SYNCWORD = 0x0B77;
	public static final String BOX_DAC3 = "dac3";
	public static final String BOX_DEC3 = "dec3";

	public static final int[] SAMPLERATES = {48000, 44100, 32000};
	public static final int[] SAMPLERATES_REDUCED = {24000, 22050, 16000};
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	public static final int[] EAC3_BLOCKS = {1, 2, 3, 6};
	// channel masks of urn:dolby:dash:audio_channel_configuration:2011 (bit 15 = L ... bit 0 = LFE)
	public static final int[] ACMOD_CHANNEL_LAYOUT = {0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800};

	private static class Bits
	{
		byte[] data;
		int pos;
		int end;

		Bits(byte[] data, int offset, int len)
		{
			this.data = data;
			this.pos = offset * 8;
			this.end = (offset + len) * 8;
		}

		int read(int n)
		{
			if (pos + n > end)
				throw new IndexOutOfBoundsException();
			int v = 0;
			for (int i = 0; i < n; i++, pos++)
				v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
			return v;
		}
	}

	private static class BitsOut
	{
		byte[] data;
		int pos = 0;

		BitsOut(int size)
		{
			data = new byte[size];
		}

		void write(int v, int n)
		{
			for (int i = n - 1; i >= 0; i--, pos++)
				if (((v >> i) & 1) != 0)
					data[pos >> 3] |= (byte)(0x80 >> (pos & 7));
		}
	}

	/**
	 * Decodes the sync frame header at offset, null when there is none
	 */
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		if (data == null || len < 6 || offset < 0 || offset + len > data.length)
			return null;
		if ((((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)) != SYNCWORD)
			return null;

		int bsid = (data[offset + 5] >> 3) & 0x1f;
		try
		{
			return bsid > 10 ? decodeEAC3(data, offset, len) : decodeAC3(data, offset, len);
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}

	private static AC3Frame decodeAC3(byte[] data, int offset, int len)
	{
		Bits bits = new Bits(data, offset, len);
		bits.read(16); // syncword
		bits.read(16); // crc1
		AC3Frame frame = new AC3Frame();
		frame.fscod = bits.read(2);
		frame.frmsizecod = bits.read(6);
		if (frame.fscod == 3 || frame.frmsizecod >= BITRATES.length * 2)
			return null;
		frame.bsid = bits.read(5);
		frame.bsmod = bits.read(3);
		frame.acmod = bits.read(3);
		if ((frame.acmod & 1) != 0 && frame.acmod != 1)
			bits.read(2); // cmixlev
		if ((frame.acmod & 4) != 0)
			bits.read(2); // surmixlev
		if (frame.acmod == 2)
			bits.read(2); // dsurmod
		frame.lfeon = bits.read(1);

		frame.sampleRate = SAMPLERATES[frame.fscod];
		frame.bitRate = BITRATES[frame.frmsizecod >> 1];
		int words = frame.bitRate * 96000 / frame.sampleRate;
		if (frame.fscod == 1)
			words += frame.frmsizecod & 1;
		frame.syncFrameSize = words * 2;
		frame.numBlocks = 6;
		setChannels(frame);
		return frame;
	}

	private static AC3Frame decodeEAC3(byte[] data, int offset, int len)
	{
		Bits bits = new Bits(data, offset, len);
		bits.read(16); // syncword
		AC3Frame frame = new AC3Frame();
		frame.eac3 = true;
		bits.read(5); // strmtyp, substreamid
		frame.syncFrameSize = (bits.read(11) + 1) * 2;
		frame.fscod = bits.read(2);
		if (frame.fscod == 3)
		{
			int fscod2 = bits.read(2);
			if (fscod2 == 3)
				return null;
			frame.sampleRate = SAMPLERATES_REDUCED[fscod2];
			frame.numBlocks = 6;
		}
		else
		{
			frame.sampleRate = SAMPLERATES[frame.fscod];
			frame.numBlocks = EAC3_BLOCKS[bits.read(2)];
		}
		frame.acmod = bits.read(3);
		frame.lfeon = bits.read(1);
		frame.bsid = bits.read(5);
		frame.bitRate = (int)((long)frame.syncFrameSize * 8 * frame.sampleRate / (frame.numBlocks * 256) / 1000);
		setChannels(frame);
		return frame;
	}

	private static void setChannels(AC3Frame frame)
	{
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = ACMOD_CHANNEL_LAYOUT[frame.acmod] | frame.lfeon;
	}

	/**
	 * Codec config of an AC-3 stream: the whole dac3 (AC-3) or dec3 (E-AC-3) box of its sync frame, as an MP4 sample
	 * entry carries it after its fields
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		byte[] payload = ac3FrameToBox(frame);
		if (payload == null)
			return null;
		byte[] ret = new byte[8 + payload.length];
		BufferUtils.intToByteArray(ret.length, ret, 0, 4);
		System.arraycopy((frame.isEAC3() ? BOX_DEC3 : BOX_DAC3).getBytes(StandardCharsets.US_ASCII), 0, ret, 4, 4);
		System.arraycopy(payload, 0, ret, 8, payload.length);
		return ret;
	}

	/**
	 * Codec config of the frames of one packet: the box of its first (independent) frame
	 */
	public static byte[] getCodecConfig(List<AC3Frame> frames)
	{
		return frames == null || frames.size() == 0 ? null : getCodecConfig(frames.get(0));
	}

	/**
	 * The frame a codec config (see getCodecConfig) describes, null when it is no dac3 or dec3 box
	 */
	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length < 8)
			return null;
		String type = new String(codecConfig, 4, 4, StandardCharsets.US_ASCII);
		if (!type.equals(BOX_DAC3) && !type.equals(BOX_DEC3))
			return null;
		return boxToAC3Frame(codecConfig, 8, codecConfig.length - 8, type.equals(BOX_DEC3));
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		AC3Frame frame = codecConfigToAC3Frame(codecConfig);
		return frame != null && frame.isEAC3();
	}

	/**
	 * Sync frames of an audio packet (its first byte is the codec id byte)
	 */
	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket packet)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		byte[] data = packet.getData();
		int end = packet.getSize();
		int pos = 1;
		while (pos + 6 <= end)
		{
			AC3Frame frame = decodeAC3Frame(data, pos, end - pos);
			if (frame == null || frame.getFrameSize() <= 0)
				break;
			frames.add(frame);
			pos += frame.getFrameSize();
		}
		return frames;
	}

	/**
	 * Payload of the dac3 (AC-3) or dec3 (E-AC-3) box that describes the frame
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame == null)
			return null;
		if (!frame.isEAC3())
		{
			BitsOut out = new BitsOut(3);
			out.write(frame.fscod, 2);
			out.write(frame.bsid, 5);
			out.write(frame.bsmod, 3);
			out.write(frame.acmod, 3);
			out.write(frame.lfeon, 1);
			out.write(frame.frmsizecod >> 1, 5);
			return out.data;
		}
		BitsOut out = new BitsOut(5);
		out.write(frame.bitRate, 13);
		out.write(0, 3); // num_ind_sub - 1
		out.write(frame.fscod, 2);
		out.write(frame.bsid, 5);
		out.write(0, 1); // reserved
		out.write(0, 1); // asvc
		out.write(frame.bsmod, 3);
		out.write(frame.acmod, 3);
		out.write(frame.lfeon, 1);
		out.write(0, 3); // reserved
		out.write(0, 4); // num_dep_sub
		out.write(0, 1); // reserved
		return out.data;
	}

	/**
	 * Reads a dac3 (ec3 false) or dec3 (ec3 true) box payload, null when it is too short
	 */
	public static AC3Frame boxToAC3Frame(byte[] data, int offset, int len, boolean ec3)
	{
		try
		{
			Bits bits = new Bits(data, offset, len);
			AC3Frame frame = new AC3Frame();
			frame.eac3 = ec3;
			if (!ec3)
			{
				frame.fscod = bits.read(2);
				frame.bsid = bits.read(5);
				frame.bsmod = bits.read(3);
				frame.acmod = bits.read(3);
				frame.lfeon = bits.read(1);
				int bitRateCode = bits.read(5);
				if (frame.fscod == 3 || bitRateCode >= BITRATES.length)
					return null;
				frame.frmsizecod = bitRateCode << 1;
				frame.bitRate = BITRATES[bitRateCode];
				frame.sampleRate = SAMPLERATES[frame.fscod];
				frame.syncFrameSize = frame.bitRate * 96000 / frame.sampleRate * 2;
			}
			else
			{
				frame.bitRate = bits.read(13);
				bits.read(3); // num_ind_sub
				frame.fscod = bits.read(2);
				frame.bsid = bits.read(5);
				bits.read(1);
				bits.read(1);
				frame.bsmod = bits.read(3);
				frame.acmod = bits.read(3);
				frame.lfeon = bits.read(1);
				frame.sampleRate = frame.fscod == 3 ? SAMPLERATES_REDUCED[0] : SAMPLERATES[frame.fscod];
			}
			frame.numBlocks = 6;
			setChannels(frame);
			return frame;
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}

	/**
	 * Smooth Streaming codec private data: a WAVEFORMATEX (little endian) followed by the dac3/dec3 box payload
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		if (frame == null || box == null)
			return null;
		byte[] ret = new byte[18 + box.length];
		int formatTag = frame.isEAC3() ? 0xFFFE : 0x2000;
		int blockAlign = frame.getChannels() * 2;
		putLE(ret, 0, formatTag, 2);
		putLE(ret, 2, frame.getChannels(), 2);
		putLE(ret, 4, frame.getSampleRate(), 4);
		putLE(ret, 8, frame.bitRate * 1000 / 8, 4);
		putLE(ret, 12, blockAlign, 2);
		putLE(ret, 14, 16, 2);
		putLE(ret, 16, box.length, 2);
		System.arraycopy(box, 0, ret, 18, box.length);
		return ret;
	}

	private static void putLE(byte[] buf, int offset, int value, int size)
	{
		for (int i = 0; i < size; i++)
			buf[offset + i] = (byte)(value >> (8 * i));
	}

	/**
	 * Term of urn:tva:metadata:cs:AudioPurposeCS:2007 for the frame's bit stream mode
	 */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		switch (frame.bsmod)
		{
			case 2:
				return 1; // visually impaired
			case 3:
				return 2; // hearing impaired
			case 5:
				return 3; // commentary
			default:
				return 6; // main program
		}
	}
}
