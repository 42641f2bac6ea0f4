/*
 * Stand-in for an outside class that no package registry serves: finds and decodes an MPEG audio
 * frame header in a byte buffer. The tables come from the stand-in javazoom.jl.decoder.Header.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	/**
	 * Reads the four bytes at the start of data as a frame header.
	 * Returns the header word, or 0 where they hold no valid header.
	 */
	public static int syncHeader(byte syncmode, byte[] data, MP3HeaderData header)
	{
		if (data == null || data.length < 4)
			return 0;
		int word = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		if ((word & 0xffe00000) != 0xffe00000)
			return 0;
		if (((word >>> 19) & 3) == 1 || ((word >>> 17) & 3) == 0 || ((word >>> 12) & 0xf) == 0xf || ((word >>> 12) & 0xf) == 0 || ((word >>> 10) & 3) == 3)
			return 0;
		return word;
	}

	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData header)
	{
		int versionBits = (headerstring >>> 19) & 3;
		header.h_version = (versionBits == 3) ? Header.MPEG1 : Header.MPEG2_LSF;
		header.h_sample_frequency = (headerstring >>> 10) & 3;
		if (versionBits == 0)
			header.h_version = Header.MPEG25_LSF;
		header.h_layer = 4 - ((headerstring >>> 17) & 3);
		header.h_protection_bit = (headerstring >>> 16) & 1;
		header.h_bitrate_index = (headerstring >>> 12) & 0xf;
		header.h_padding_bit = (headerstring >>> 9) & 1;
		header.h_mode = (headerstring >>> 6) & 3;
		header.h_mode_extension = (headerstring >>> 4) & 3;
		header.framesize = calculateFrameSize(header);
	}

	public static int frequency(MP3HeaderData header)
	{
		return Header.frequencies[header.h_version][header.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		if (header.h_layer == 1)
			return 384;
		if (header.h_layer == 3 && header.h_version != Header.MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * Size of the frame in bytes, less its four header bytes.
	 */
	public static int calculateFrameSize(MP3HeaderData header)
	{
		int bitrate = header.bitrate_instant();
		int frequency = frequency(header);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int size;
		if (header.h_layer == 1)
			size = ((12 * bitrate / frequency) + header.h_padding_bit) * 4;
		else
			size = (samples_per_frame(header) / 8) * bitrate / frequency + header.h_padding_bit;
		return size - 4;
	}
}
