/*
 * Holds one recorded DVR chunk: its media bytes, start times in four clocks, duration, bitrate,
 * encryption infos and audio or video codec info. serialize writes a version byte, a flag byte
 * naming which optional parts follow, four longs, two ints, then the length-prefixed encryption
 * block and media bytes. deserialize reads them back in that order. The codec info is not part of
 * the record; deserialize recovers it by parsing the media bytes. deepCopy clones the bytes and
 * codec infos but shares the encryption holder with the source.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrChunk
{
	private static final int SERIALIZE_VERSION = 1;
	/**
	 * Flag bits of the record's second byte, each marking an optional length-prefixed block; the
	 * reader expects the encryption block before the media bytes.
	 */
	private static final int FLAG_BYTES = 0x01;
	private static final int FLAG_ENCRYPTS = 0x02;

	private byte[] bytes = null;
	private long dvrStart = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;

	public void deepCopy(DvrChunk chunk)
	{
		// The byte array is cloned, so changes to the copy's bytes don't reach the source chunk.
		this.bytes = chunk.bytes == null ? null : chunk.bytes.clone();
		this.dvrStart = chunk.dvrStart;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		// The encryption holder is shared by reference with the source, not copied.
		this.encrypts = chunk.encrypts;
		this.mediaInfoAudio = null;
		if (chunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		this.mediaInfoVideo = null;
		if (chunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
	}

	// headerOnly leaves out the chunk's media bytes
	public byte[] serialize(boolean headerOnly)
	{
		try
		{
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bufferStream);

			// A header-only record sets no bytes flag, so deserializing it leaves this chunk's
			// bytes and codec info untouched.
			boolean hasBytes = !headerOnly && bytes != null;
			boolean hasEncrypts = encrypts != null && !encrypts.isEmpty();

			out.writeByte(SERIALIZE_VERSION);
			// With bytes and encryptions both present the flag byte is 0x01 | 0x02 = 0x03; with
			// neither it is 0.
			out.writeByte((hasBytes ? FLAG_BYTES : 0) | (hasEncrypts ? FLAG_ENCRYPTS : 0));
			// The fixed header is 1 + 1 + 4 * 8 + 2 * 4 = 42 bytes before the optional blocks.
			out.writeLong(dvrStart);
			out.writeLong(utcStart);
			out.writeLong(packetStart);
			out.writeLong(packetStart90);
			out.writeInt(duration);
			out.writeInt(bitrate);
			if (hasEncrypts)
			{
				byte[] encBytes = encrypts.serialize();
				out.writeInt(encBytes.length);
				out.write(encBytes);
			}
			if (hasBytes)
			{
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			out.flush();
			return bufferStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunk.class).error("DvrChunk.serialize", e);
		}
		// Any write error is logged and reported as null, so callers must handle a null record.
		return null;
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// The version byte is skipped and not checked.
		buffer.get(); // version
		// The flag byte is read signed; only its low two bits are tested.
		int flags = buffer.get();
		this.dvrStart = buffer.getLong();
		this.utcStart = buffer.getLong();
		this.packetStart = buffer.getLong();
		this.packetStart90 = buffer.getLong();
		this.duration = buffer.getInt();
		this.bitrate = buffer.getInt();
		if ((flags & FLAG_ENCRYPTS) != 0)
		{
			byte[] encBytes = new byte[buffer.getInt()];
			buffer.get(encBytes);
			// A new holder replaces the old one only when the flag is set; otherwise the earlier
			// encryptions stay.
			this.encrypts = new DvrEncryptionInfoHolder();
			this.encrypts.deserialize(encBytes);
		}
		if ((flags & FLAG_BYTES) != 0)
		{
			this.bytes = new byte[buffer.getInt()];
			buffer.get(this.bytes);
			// Codec info comes from the new bytes; if no codec atom is found the previous codec
			// info is kept.
			readCodecInfo();
		}
	}

	// the codec info travels inside the chunk's movie atom
	private void readCodecInfo()
	{
		try
		{
			// Each level (root, moov, the uuid atom with the codec-info GUID) may be missing,
			// which ends the search without error.
			IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(bytes);
			IAtom movieAtom = rootAtom == null ? null : rootAtom.getAtom("moov");
			IAtom codecInfoAtom = movieAtom == null ? null : movieAtom.getAtom("uuid", DvrChunkCreator.CODEC_INFO_GUID_BYTES);
			if (codecInfoAtom == null)
				return;
			UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
			// Type 9 fills the video info and type 8 the audio info, the same numbers the manifest
			// uses for its video and audio channels; other types are ignored.
			if (codecInfo.type == 9)
				this.mediaInfoVideo = (MediaCodecInfoVideo) codecInfo.codecInfo;
			else if (codecInfo.type == 8)
				this.mediaInfoAudio = (MediaCodecInfoAudio) codecInfo.codecInfo;
		}
		catch (Exception e)
		{
			// Parse failures are logged, not thrown, so deserialize still completes with the bytes
			// set.
			WMSLoggerFactory.getLogger(DvrChunk.class).error("DvrChunk.readCodecInfo", e);
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public DvrEncryptionInfoHolder getEncrypts()
	{
		return encrypts;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
