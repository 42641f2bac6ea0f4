package com.lanteza.wms.protocol.wowz;

/**
 * The WOWZ protocol offer inside an RTMP handshake: bytes 8 to 11 of the 1536 byte handshake
 * block hold the marker 'W','O','W','Z' and byte 12 the protocol version the side offers.
 */
public class WOWZUtils
{
	public static final int MARKER_OFFSET = 8;
	public static final byte[] MARKER = {'W', 'O', 'W', 'Z'};

	/**
	 * Protocol version offered in the client's handshake block at offset, 0 when it offers none.
	 */
	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		return getVersion(data, offset);
	}

	/**
	 * Protocol version accepted in the server's handshake block at offset, 0 when it accepts none.
	 */
	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		return getVersion(data, offset);
	}

	/**
	 * Writes the marker and version into the handshake block at offset.
	 */
	public static void setWOWZVersion(byte[] data, int offset, int version)
	{
		System.arraycopy(MARKER, 0, data, offset + MARKER_OFFSET, MARKER.length);
		data[offset + MARKER_OFFSET + MARKER.length] = (byte)version;
	}

	private static int getVersion(byte[] data, int offset)
	{
		int pos = offset + MARKER_OFFSET;
		if (data == null || data.length < pos + MARKER.length + 1)
			return 0;
		for (int i = 0; i < MARKER.length; i++)
		{
			if (data[pos + i] != MARKER[i])
				return 0;
		}
		return data[pos + MARKER.length] & 0xff;
	}
}
