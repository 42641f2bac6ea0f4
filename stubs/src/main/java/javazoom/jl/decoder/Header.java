/*
 * Stand-in for the fork of jlayer (javazoom.jl.decoder) that the product read MP3 files with from
 * a com.lanteza.io.IRandomAccessReader; no package registry serves that fork. Own code written from
 * its callers and the MPEG-1/2/2.5 audio frame header layout: one decoded frame header, with only
 * the members the tree calls (MediaReaderMP3 and its HTTP streaming subclasses, and the tables
 * that javazoom.jl.decoder.buffered reads).
 */
package javazoom.jl.decoder;

public class Header
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	/** Sample rate in Hz by [version][sample rate index]; index 3 is reserved. */
	public static final int[][] frequencies = {
		{22050, 24000, 16000, 0},
		{44100, 48000, 32000, 0},
		{11025, 12000, 8000, 0}};

	/** Bit rate in bits per second by [version][layer - 1][bit rate index]; 0 for free format and the bad index 15. */
	public static final int[][][] bitrates = {
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}},
		{{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
		 {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
		 {0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}},
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}}};

	private byte[] headerBytes = new byte[4];
	private int version = MPEG1;
	private int layer = 3;
	private int protectionBit = 1;
	private int bitrateIndex = 0;
	private int sampleFrequency = 0;
	private int paddingBit = 0;
	private int mode = STEREO;

	// from a Xing, Info or VBRI header in the frame body
	private boolean vbr = false;
	private int vbrFrames = 0;
	private long vbrBytes = 0;

	/**
	 * Decodes four bytes as a frame header. Returns null where they hold no frame header this
	 * reader can use (no sync word, a reserved version, layer or sample rate, free format or the
	 * bad bit rate index).
	 */
	static Header parse(byte[] data)
	{
		int word = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		if ((word & 0xffe00000) != 0xffe00000)
			return null;
		int versionBits = (word >>> 19) & 3;
		int layerBits = (word >>> 17) & 3;
		int bitrateBits = (word >>> 12) & 0xf;
		int frequencyBits = (word >>> 10) & 3;
		if (versionBits == 1 || layerBits == 0 || bitrateBits == 0 || bitrateBits == 0xf || frequencyBits == 3)
			return null;

		Header header = new Header();
		System.arraycopy(data, 0, header.headerBytes, 0, 4);
		header.version = (versionBits == 3) ? MPEG1 : ((versionBits == 2) ? MPEG2_LSF : MPEG25_LSF);
		header.layer = 4 - layerBits;
		header.protectionBit = (word >>> 16) & 1;
		header.bitrateIndex = bitrateBits;
		header.sampleFrequency = frequencyBits;
		header.paddingBit = (word >>> 9) & 1;
		header.mode = (word >>> 6) & 3;
		return header;
	}

	/**
	 * Reads a Xing/Info or VBRI header where the frame body holds one (body = the frame after its
	 * four header bytes). Xing and VBRI mark a variable bit rate file.
	 */
	void readVBRHeader(byte[] body, int length)
	{
		int xingOffset = (version == MPEG1) ? ((mode == SINGLE_CHANNEL) ? 17 : 32) : ((mode == SINGLE_CHANNEL) ? 9 : 17);
		if (protectionBit == 0)
			xingOffset += 2;
		if (layer == 3 && xingOffset + 8 <= length && (tagAt(body, xingOffset, "Xing") || tagAt(body, xingOffset, "Info")))
		{
			vbr = tagAt(body, xingOffset, "Xing");
			int flags = readInt(body, xingOffset + 4);
			int pos = xingOffset + 8;
			if ((flags & 1) != 0 && pos + 4 <= length)
			{
				vbrFrames = readInt(body, pos);
				pos += 4;
			}
			if ((flags & 2) != 0 && pos + 4 <= length)
				vbrBytes = readInt(body, pos) & 0xffffffffL;
		}
		else if (32 + 18 <= length && tagAt(body, 32, "VBRI"))
		{
			vbr = true;
			vbrBytes = readInt(body, 32 + 10) & 0xffffffffL;
			vbrFrames = readInt(body, 32 + 14);
		}
	}

	private static boolean tagAt(byte[] data, int offset, String tag)
	{
		for (int i = 0; i < tag.length(); i++)
		{
			if (data[offset + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] data, int offset)
	{
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	/**
	 * Length of the whole frame in bytes, its four header bytes included.
	 */
	int frameLength()
	{
		int bitrate = bitrates[version][layer - 1][bitrateIndex];
		int frequency = frequency();
		if (layer == 1)
			return ((12 * bitrate / frequency) + paddingBit) * 4;
		return (samples_per_frame() / 8) * bitrate / frequency + paddingBit;
	}

	public int layer()
	{
		return layer;
	}

	public int mode()
	{
		return mode;
	}

	public int frequency()
	{
		return frequencies[version][sampleFrequency];
	}

	/**
	 * Bit rate in bits per second: the average from a Xing/VBRI header where it gives the frame
	 * count and byte count, else the rate of this frame.
	 */
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)(vbrBytes * 8L * frequency() / ((long)vbrFrames * samples_per_frame()));
		return bitrates[version][layer - 1][bitrateIndex];
	}

	public int samples_per_frame()
	{
		if (layer == 1)
			return 384;
		if (layer == 3 && version != MPEG1)
			return 576;
		return 1152;
	}

	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Number of frames in streamsize bytes of audio: the frame count of a Xing/Info/VBRI header
	 * where there is one, else the stream size over the mean frame length at this bit rate.
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (vbrFrames > 0)
			return vbrFrames;
		double meanFrameLength = (double)samples_per_frame() * bitrates[version][layer - 1][bitrateIndex] / (8.0 * frequency());
		if (meanFrameLength <= 0)
			return 0;
		return (int)Math.round(streamsize / meanFrameLength);
	}

	/**
	 * Copies the four header bytes of this frame to the start of syncHeader.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		System.arraycopy(headerBytes, 0, syncHeader, 0, 4);
	}
}
