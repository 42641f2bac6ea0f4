/*
 * Decodes EBML elements of a WebM or Matroska file from a WebMRandomAccessReaderBuffer and turns
 * the body of a Tracks element into listener calls. readId and readSize decode variable length
 * integers, and the other read helpers decode values of a given size. parseTracks steps over each
 * child, always seeking to its end, and passes each track entry to parseTrackEntry.
 * parseTrackEntry reads all nested children in one flat loop, then reports what it gathered to the
 * listener held by the WebMReaderContext. An unknown size runs to the end of the enclosing range.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WebMReaderParser
{
	// the count of bytes of an EBML variable length integer, from the position of the first set bit of its first byte
	private static int vintLength(int firstByte, int maxLength) throws IOException
	{
		// Example: 0x1A has its first set bit under the fourth mask, 0x10, which gives length 4.
		for (int len = 1; len <= maxLength; len++)
		{
			if ((firstByte & (0x80 >> (len - 1))) != 0)
				return len;
		}
		// Reached when no marker bit lies within maxLength bits, such as a zero byte, or 0x08 when
		// maxLength is 4.
		throw new IOException("WebMReaderParser: invalid EBML length byte: " + firstByte);
	}

	// an element id keeps its length marker bits, as WebMConstants holds them
	public static long readId(WebMRandomAccessReaderBuffer ra) throws IOException
	{
		int b = ra.read();
		int len = vintLength(b, 4);
		// Bytes 0x1A 0x45 0xDF 0xA3 give the id 0x1A45DFA3.
		long id = b;
		for (int i = 1; i < len; i++)
			id = (id << 8) | ra.read();
		return id;
	}

	// the size of an element, -1 where it is unknown (all value bits set)
	public static long readSize(WebMRandomAccessReaderBuffer ra) throws IOException
	{
		int b = ra.read();
		int len = vintLength(b, 8);
		// The mask keeps the value bits after the marker: length 1 gives 0x7F, length 2 gives
		// 0x3F, length 8 gives 0.
		long mask = 0xFF >> len;
		long value = b & mask;
		// Example: 0x82 gives length 1 and size 2. Both 0xFF alone and 0x01 followed by seven 0xFF
		// bytes give -1.
		boolean unknown = value == mask;
		for (int i = 1; i < len; i++)
		{
			int next = ra.read();
			unknown &= next == 0xFF;
			value = (value << 8) | next;
		}
		return unknown ? -1 : value;
	}

	public static long readUnsigned(WebMRandomAccessReaderBuffer ra, long size) throws IOException
	{
		long value = 0;
		// Big-endian: 0x01 0x00 gives 256, and size 0 gives 0 without reading.
		for (long i = 0; i < size; i++)
			value = (value << 8) | ra.read();
		return value;
	}

	public static double readFloat(WebMRandomAccessReaderBuffer ra, long size) throws IOException
	{
		if (size == 4)
			return Float.intBitsToFloat((int) readUnsigned(ra, 4));
		if (size == 8)
			return Double.longBitsToDouble(readUnsigned(ra, 8));
		// Sizes other than 4 and 8, including 0, are skipped, so the reader still ends after the
		// element.
		ra.seek(ra.getFilePointer() + size);
		return 0.0;
	}

	public static byte[] readBytes(WebMRandomAccessReaderBuffer ra, long size) throws IOException
	{
		// Checked before allocating: an unknown size of -1, or a size that runs past the buffer
		// end, throws.
		if (size < 0 || size > ra.length() - ra.getFilePointer())
			throw new IOException("WebMReaderParser: invalid element size: " + size);
		byte[] value = new byte[(int) size];
		// Size 0 returns an empty array without reading; a short read throws EOFException.
		if (size > 0 && ra.read(value, 0, value.length) != value.length)
			throw new EOFException();
		return value;
	}

	public static String readString(WebMRandomAccessReaderBuffer ra, long size) throws IOException
	{
		byte[] value = readBytes(ra, size);
		// The text stops at the first zero byte, so trailing zero padding is dropped.
		int len = 0;
		while (len < value.length && value[len] != 0)
			len++;
		return new String(value, 0, len, StandardCharsets.UTF_8);
	}

	// parses the track entries in the next length bytes (the body of a Tracks element) and hands each to the context's listener
	public static void parseTracks(WebMRandomAccessReaderBuffer ra, WebMReaderContext readerContext, long length) throws IOException
	{
		// Clamped, so a length that runs beyond the buffer stops at its end.
		long end = Math.min(ra.length(), ra.getFilePointer() + length);
		while (ra.getFilePointer() < end)
		{
			long id = readId(ra);
			long size = readSize(ra);
			long dataEnd = size < 0 ? ra.length() : Math.min(ra.length(), ra.getFilePointer() + size);
			if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(ra, readerContext, dataEnd);
			// Seeking to the child's end after parseTrackEntry leaves the position right, however
			// much the entry parser read.
			ra.seek(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer ra, WebMReaderContext readerContext, long end) throws IOException
	{
		// Fields whose elements are absent are reported with these defaults.
		long trackNumber = 0;
		long trackUID = 0;
		long defaultDuration = 0;
		String name = null;
		String language = null;
		byte[] codecPrivate = null;

		boolean video = false;
		long width = 0;
		long height = 0;
		long[] cropping = new long[WebMConstants.PIXELCROP_TOTAL];
		double fps = 0.0;

		boolean audio = false;
		double samplingFreq = 0.0;
		// Read as an unsigned integer and widened to double.
		double bitDepth = 0.0;
		long channels = 0;

		boolean compression = false;
		long compAlgo = 0;
		byte[] compSettings = null;

		while (ra.getFilePointer() < end)
		{
			long id = readId(ra);
			long size = readSize(ra);
			// dataEnd is used only to skip unmatched elements. Value reads consume their own size,
			// and the group ids fall through without seeking, so the next pass reads the group's
			// first child.
			long dataEnd = size < 0 ? end : Math.min(end, ra.getFilePointer() + size);

			// the groups inside a track entry are read in the same loop: their children's ids differ from the entry's own
			if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
				video = true;
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
				audio = true;
			else if (id == WebMConstants.MATROSKA_ID_ENCODINGCOMPRESSION)
				compression = true;
			else if (id == WebMConstants.MATROSKA_ID_TRACKCONTENTENCODINGS || id == WebMConstants.MATROSKA_ID_TRACKCONTENTENCODING)
				continue;
			else if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				trackUID = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKNAME)
				name = readString(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKLANGUAGE)
				language = readString(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = readBytes(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				width = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				height = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPB)
				cropping[WebMConstants.PIXELCROP_BOTTOM] = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPT)
				cropping[WebMConstants.PIXELCROP_TOP] = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPL)
				cropping[WebMConstants.PIXELCROP_LEFT] = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPR)
				cropping[WebMConstants.PIXELCROP_RIGHT] = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				fps = readFloat(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFreq = readFloat(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_ENCODINGCOMPALGO)
				compAlgo = readUnsigned(ra, size);
			else if (id == WebMConstants.MATROSKA_ID_ENCODINGCOMPSETTINGS)
				compSettings = readBytes(ra, size);
			else
				ra.seek(dataEnd);
		}

		// With a null listener, the entry's elements are still consumed but nothing is reported.
		WebMReaderParserNotifyBase listener = readerContext.getParserListener();
		if (listener == null)
			return;

		// content compression algorithm 0 is zlib
		if (video)
			listener.onTrackVideo(trackNumber, trackUID, width, height, cropping, fps, compression && compAlgo == 0);
		// Audio receives the compression algorithm, or -1 when no compression element was seen.
		if (audio)
			listener.onTrackAudio(samplingFreq, bitDepth, channels, compression ? compAlgo : -1);
		// Each entry reaches onTrack last, whether or not it had a video or audio group.
		listener.onTrack(trackNumber, trackUID, compSettings, defaultDuration, name, language, codecPrivate);
	}
}
