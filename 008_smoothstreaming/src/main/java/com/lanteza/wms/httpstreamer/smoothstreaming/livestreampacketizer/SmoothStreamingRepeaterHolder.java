/*
 * Turns one repeater step into a byte record and back. serialize writes a version byte, the
 * repeater type and track type as bytes, then sequence, fragment id, start time and end time as
 * longs, and finally a payload chosen by repeater type. deserialize reads the fields back in
 * exactly that order, so any field added to one method must be added at the same place in the
 * other. Blocks of bytes are written as a four-byte length followed by the bytes. Both methods log
 * failures and return null rather than throw.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One step of a live packetizer that an origin hands to its edges: a fragment's start (repeater type 1), a sample (2),
 * its header and media info (3), its end (4), a reset (5), PlayReady key info (6) or a control message (100), for the
 * audio (type 8) or video (type 9) track.
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Codes are written with writeByte and read with the signed readByte, so a new code above 127
	 * would read back negative and match no case. Only PACKET, HEADER, KEYINFO and MSG carry a
	 * payload.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_PACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_RESET = 5;
	public static final int REPEATER_KEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Track type. When header media info is written or read, 8 selects the audio info and any
	 * other value selects the video info.
	 */
	private int type = 0;
	private int repeaterType = 0;
	private long sequence = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Each payload field below is used only for its own repeater type and is left null for the
	 * others.
	 */
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * The fixed part is 3 bytes plus 4 longs, which is 35 bytes; a START, END or RESET record is
	 * just those 35 bytes. A PACKET record adds 4+8+8+4 bytes, then 4 more for the block length
	 * and n data bytes, for 63+n in total.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// Version byte; deserialize reads it and ignores its value.
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeByte(type);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);
			switch (repeaterType)
			{
				case REPEATER_PACKET:
					// A packet step needs mediaPacket set. A null here throws
					// NullPointerException, which the IOException handler below does not catch.
					dos.writeInt(mediaPacket.getType());
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeLong(mediaPacket.getCTTS());
					dos.writeInt(mediaPacket.getFrameType());
					// The packet's whole fragment list is flattened into one block, and
					// deserialize rebuilds it as a single PacketFragment.
					writeBlock(dos, mediaPacket.getFragmentList().toByteArray());
					break;
				case REPEATER_HEADER:
					PacketFragment header = fragmentHeader.getHeaderData();
					// Copies only the header fragment's window (offset, len) of its buffer, not
					// the whole backing array.
					writeBlock(dos, copyOf(header));
					// A missing media info is written as a zero-length block, which deserialize
					// turns back into null info.
					writeBlock(dos, type == 8 ? (mediaInfoAudio == null ? null : mediaInfoAudio.serialize()) : (mediaInfoVideo == null ? null : mediaInfoVideo.serialize()));
					break;
				case REPEATER_KEYINFO:
					writeBlock(dos, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
					break;
				case REPEATER_MSG:
					// A null message is sent as an empty string, so it reads back as "" rather
					// than null. writeUTF throws an IOException for text over 65535 encoded bytes,
					// which makes serialize return null.
					dos.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
			}
			dos.flush();
			return os.toByteArray();
		}
		catch (IOException e)
		{
			// Callers must treat a null return as failure.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: ", e);
		}
		return null;
	}

	/**
	 * Reads only data[offset, offset+len). Any exception, such as truncated input or a bad block
	 * length, is logged and gives null instead of a partly filled holder.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset, len));
			dis.readByte(); // serialize version
			holder.repeaterType = dis.readByte();
			holder.type = dis.readByte();
			holder.sequence = dis.readLong();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			switch (holder.repeaterType)
			{
				case REPEATER_PACKET:
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(dis.readInt());
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readLong());
					packet.setFrameType(dis.readInt());
					packet.getFragmentList().addPacketFragment(new PacketFragment(readBlock(dis)));
					holder.mediaPacket = packet;
					break;
				case REPEATER_HEADER:
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(readBlock(dis)));
					byte[] mediaInfo = readBlock(dis);
					// A zero-length block leaves both info fields null.
					if (mediaInfo.length > 0 && holder.type == 8)
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(mediaInfo, 0, mediaInfo.length);
					else if (mediaInfo.length > 0)
						holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mediaInfo, 0, mediaInfo.length);
					break;
				case REPEATER_KEYINFO:
					byte[] keyInfo = readBlock(dis);
					// A zero-length block leaves playReadyKeyInfo null.
					if (keyInfo.length > 0)
						holder.playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyInfo));
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: ", e);
			holder = null;
		}
		return holder;
	}

	/**
	 * Example: a fragment with offset 10 and len 4 gives a new 4-byte array holding
	 * buffer[10..13].
	 */
	private static byte[] copyOf(IPacketFragment fragment)
	{
		byte[] bytes = new byte[fragment.getLen()];
		System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, 0, bytes.length);
		return bytes;
	}

	/**
	 * A null array and an empty array both write length 0, and both read back as an empty array,
	 * not null.
	 */
	private static void writeBlock(DataOutputStream dos, byte[] bytes) throws IOException
	{
		int len = bytes == null ? 0 : bytes.length;
		dos.writeInt(len);
		if (len > 0)
			dos.write(bytes);
	}

	/**
	 * The length is checked against the bytes left in the stream before the array is allocated. A
	 * corrupt length therefore fails with an IOException instead of allocating a huge array or
	 * reading past the record.
	 */
	private static byte[] readBlock(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if (len < 0 || len > dis.available())
			throw new IOException("block length " + len);
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	/**
	 * Within this class only deserialize sets this field and repeaterMessage.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
