/*
 * Stand-in for the fork of jlayer (javazoom.jl.decoder) that the product read MP3 files with from
 * a com.lanteza.io.IRandomAccessReader; no package registry serves that fork. Own code written from
 * its callers (MediaReaderMP3 and its HTTP streaming subclasses): reads whole MPEG audio frames,
 * one at a time, from the reader's current position, past a leading ID3v2 tag and up to a
 * trailing ID3v1 tag. Frames are not decoded to samples.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

public class Bitstream
{
	/** Bytes of the current frame after its four header bytes. */
	public int framesize = 0;
	/** The current frame after its four header bytes (framesize bytes). */
	public byte[] frame_bytes = new byte[2048];

	private IRandomAccessReader reader = null;
	private byte[] headerBytes = new byte[10];
	private long audioStart = 0;
	private long firstFramePos = -1;
	private long tailSize = 0;

	/**
	 * Reads from the reader's current position, which holds the start of the file: skips an ID3v2
	 * tag there and notes an ID3v1 tag at the end of the file.
	 */
	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		audioStart = reader.getFilePointer();
		if (readFully(headerBytes, 10) == 10 && headerBytes[0] == 'I' && headerBytes[1] == 'D' && headerBytes[2] == '3')
		{
			int tagSize = ((headerBytes[6] & 0x7f) << 21) | ((headerBytes[7] & 0x7f) << 14) | ((headerBytes[8] & 0x7f) << 7) | (headerBytes[9] & 0x7f);
			audioStart += 10 + tagSize + (((headerBytes[5] & 0x10) != 0) ? 10 : 0);
		}
		long length = reader.length();
		if (length - 128 >= audioStart)
		{
			reader.seek(length - 128);
			if (readFully(headerBytes, 3) == 3 && headerBytes[0] == 'T' && headerBytes[1] == 'A' && headerBytes[2] == 'G')
				tailSize = 128;
		}
		reader.seek(audioStart);
	}

	private int readFully(byte[] buffer, int length)
	{
		int total = 0;
		while (total < length)
		{
			int count = reader.read(buffer, total, length - total);
			if (count <= 0)
				break;
			total += count;
		}
		return total;
	}

	/**
	 * Reads the next frame from the reader's position, skipping bytes that hold no frame header.
	 * Returns its header, with the rest of the frame in frame_bytes, or null at the end of the
	 * audio (or where the last frame is cut short).
	 */
	public Header readFrame()
	{
		if (reader == null)
			return null;
		long end = reader.length() - tailSize;
		long pos = reader.getFilePointer();
		Header header = null;
		while (header == null)
		{
			if (pos + 4 > end)
				return null;
			reader.seek(pos);
			if (readFully(headerBytes, 4) < 4)
				return null;
			header = Header.parse(headerBytes);
			if (header == null)
				pos++;
		}

		int length = header.frameLength();
		if (pos + length > end)
			return null;
		if (firstFramePos < 0)
			firstFramePos = pos;
		framesize = length - 4;
		if (frame_bytes.length < framesize)
			frame_bytes = new byte[framesize];
		if (readFully(frame_bytes, framesize) < framesize)
			return null;
		header.readVBRHeader(frame_bytes, framesize);
		return header;
	}

	/**
	 * Ends the current frame. readFrame reads each frame whole, so nothing is left to skip.
	 */
	public void closeFrame()
	{
	}

	/**
	 * File offset of the first frame (of the audio after an ID3v2 tag before a frame was read).
	 */
	public long header_pos()
	{
		return (firstFramePos >= 0) ? firstFramePos : audioStart;
	}

	/**
	 * Bytes after the audio: the 128 of an ID3v1 tag, or 0.
	 */
	public long tail_size()
	{
		return tailSize;
	}

	/**
	 * Moves the reader back to the first frame.
	 */
	public void rewind()
	{
		if (reader != null)
			reader.seek(header_pos());
	}

	/**
	 * Lets go of the reader; its owner closes it.
	 */
	public void close()
	{
		reader = null;
	}
}
