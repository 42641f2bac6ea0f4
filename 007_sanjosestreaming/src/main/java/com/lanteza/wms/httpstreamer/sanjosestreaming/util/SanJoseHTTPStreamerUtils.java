package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads the onMetaData of an on-demand file, as its media reader serialised it (AMF0), for the F4M manifest.
 */
public class SanJoseHTTPStreamerUtils
{
	/**
	 * The bytes of the first metadata item of the reader, or null when it has none
	 */
	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		List metaData = mediaReader.getMetadata();
		if (metaData == null || metaData.isEmpty() || !(metaData.get(0) instanceof ByteBuffer))
			return null;

		ByteBuffer buffer = ((ByteBuffer)metaData.get(0)).duplicate();
		buffer.rewind();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes.length > 0 ? bytes : null;
	}

	/**
	 * The first metadata item of the reader in Base64, as the manifest's metadata element holds it, or null
	 */
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		byte[] bytes = extractMetaDataBytes(mediaReader);
		return bytes == null ? null : Base64.encodeBytes(bytes, Base64.DONT_BREAK_LINES);
	}
}
