/*
 * Base class for entries of a DVR manifest: every entry carries a type discriminator, an index,
 * DVR start and stop timecodes, a packet time and a UTC time. Subclasses supply the binary layout
 * through serialize(DataOutputStream) and a text form through getManifestRepresentation, and
 * DvrManifestEntryFactory reads the binary layout back by switching on the type. The byte-array
 * serialize wraps the stream variant, and getCommonInitialTextRepString provides the text prefix
 * the shown subclasses start from.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written as the first byte of each shown subclass record; the factory reads packet and UTC
	 * times (and, for time-map entries, a chunk index) only when this byte is above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	protected int index;
	protected int type;
	
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode()
	{
		return dvrStart;
	}
	
	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Stop minus start in the same units as the timecodes; codec entries set stop equal to start
	 * and so report 0.
	 */
	public long getDuration()
	{
		return (dvrStop - dvrStart);
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream out);
	
	/**
	 * Collects the subclass's stream output in memory; since subclasses log and swallow write
	 * errors, a failure can yield a partial array.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(bufferStream);
		serialize(dataStream);
		
		return bufferStream.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	/**
	 * Shared text prefix with index, type, start, packet time and UTC time, which subclasses
	 * extend with their own fields.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(JSON.copyValueOf("", (3*39)), Base64.split((203/58), ""), index, JSON.copyValueOf("'-%3", (29*47)), type, Base64.split((1465/226), ""), dvrStart, JSON.copyValueOf("", (13*9)), packetTime, JSON.copyValueOf("", (-50-43)), utcTime);
	}
	
	/**
	 * Returns an empty string for null or zero-length input instead of encoding nothing.
	 */
	protected String encodeBytes(byte[] bytes)
	{
		String ret = "";
		
		if (bytes != null && bytes.length != 0)
			ret = Base64.encodeBytes(bytes);
		
		return ret;
	}
	
}
