package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages of a video frame. The frame can be rebuilt with the list (injectSEIMessages) once it is modified.
 */
public class H264SEIMessages
{
	public static final int STREAMTYPE_H264 = 0;
	public static final int STREAMTYPE_H265 = 1;

	public static final int FLV_VIDEO_HEADER_SIZE = 5;

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		modified = true;
		return messages.remove(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	private static boolean isSEIUnit(byte[] data, int nalOffset, int streamType)
	{
		if (streamType == STREAMTYPE_H265)
		{
			int type = (data[nalOffset] >> 1) & 0x3f;
			return type == 39 || type == 40;
		}
		return (data[nalOffset] & 0x1f) == H264Utils.NAL_TYPE_SEI;
	}

	/**
	 * The SEI messages of an H.264 video packet (FLV video header, then length prefixed NAL units), null when it holds no frame data
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= FLV_VIDEO_HEADER_SIZE)
			return null;
		return extractSEIMessages(packet.getData(), FLV_VIDEO_HEADER_SIZE, packet.getSize() - FLV_VIDEO_HEADER_SIZE, nalUnitLen);
	}

	/**
	 * The SEI messages of a frame of length prefixed H.264 NAL units, null when the NAL units do not parse
	 */
	public static H264SEIMessages extractSEIMessages(byte[] data, int offset, int length, int nalUnitLen)
	{
		H264SEIMessages ret = new H264SEIMessages();
		int pos = 0;
		int unitID = 0;
		while (pos + nalUnitLen < length)
		{
			int rsize = BufferUtils.byteArrayToInt(data, offset + pos, nalUnitLen);
			if (rsize <= 0 || pos + nalUnitLen + rsize > length)
				return null;
			int nalOffset = offset + pos + nalUnitLen;
			if (isSEIUnit(data, nalOffset, STREAMTYPE_H264))
			{
				int first = ret.getMessageCount();
				extractSEIMessagesFromSEIUnit(ret, STREAMTYPE_H264, data, nalOffset, rsize);
				for (int i = first; i < ret.getMessageCount(); i++)
					ret.getMessage(i).setSEIUnitID(unitID);
				unitID++;
			}
			pos += nalUnitLen + rsize;
		}
		return ret;
	}

	/**
	 * Adds the messages of one SEI NAL unit (with its NAL header: 1 byte for H.264, 2 for H.265) to messages
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int streamType, byte[] data, int offset, int length)
	{
		int headerSize = streamType == STREAMTYPE_H265 ? 2 : 1;
		if (length <= headerSize)
			return;
		byte[] rbsp = H264Utils.nalUnescape(data, offset + headerSize, length - headerSize);
		int pos = 0;
		// sei_message() until the rbsp trailing bits
		while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80)
		{
			long payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			if (pos + payloadSize > rbsp.length)
				break;

			messages.addMessage(new H264SEIMessage(payloadType, rbsp, pos, payloadSize));
			pos += payloadSize;
		}
	}

	/**
	 * An H.264 SEI NAL unit (escaped, with its NAL header) that holds the messages
	 */
	public byte[] toSEIUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			long value = message.getPayloadType();
			for (; value >= 255; value -= 255)
				rbsp.write(0xff);
			rbsp.write((int)value);
			value = message.getPayloadLen();
			for (; value >= 255; value -= 255)
				rbsp.write(0xff);
			rbsp.write((int)value);
			rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		rbsp.write(0x80);

		byte[] raw = rbsp.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(H264Utils.NAL_TYPE_SEI);
		int zeros = 0;
		for (byte b : raw)
		{
			if (zeros >= 2 && (b & 0xff) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * The frame with its SEI NAL units replaced by one that holds this list's messages (after an access unit delimiter when it starts with one)
	 */
	public PacketFragmentList injectSEIMessages(byte[] data, int offset, int length, int nalUnitLen)
	{
		PacketFragmentList list = new PacketFragmentList();
		byte[] seiUnit = messages.isEmpty() ? null : toSEIUnit();
		boolean seiAdded = false;
		int pos = 0;
		while (pos + nalUnitLen < length)
		{
			int rsize = BufferUtils.byteArrayToInt(data, offset + pos, nalUnitLen);
			if (rsize <= 0 || pos + nalUnitLen + rsize > length)
				break;
			int nalOffset = offset + pos + nalUnitLen;
			int type = data[nalOffset] & 0x1f;
			if (!seiAdded && type != H264Utils.NAL_TYPE_AUD && seiUnit != null)
			{
				list.addPacketFragment(new PacketFragment(BufferUtils.intToByteArray(seiUnit.length, nalUnitLen), 0, nalUnitLen));
				list.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
				seiAdded = true;
			}
			if (type != H264Utils.NAL_TYPE_SEI)
				list.addPacketFragment(new PacketFragment(data, offset + pos, nalUnitLen + rsize));
			pos += nalUnitLen + rsize;
		}
		if (!seiAdded && seiUnit != null)
		{
			list.addPacketFragment(new PacketFragment(BufferUtils.intToByteArray(seiUnit.length, nalUnitLen), 0, nalUnitLen));
			list.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
		}
		modified = false;
		return list;
	}

	/**
	 * Rebuilds the data of a video packet (FLV video header, then NAL units) with this list's messages
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		PacketFragmentList list = injectSEIMessages(data, FLV_VIDEO_HEADER_SIZE, size - FLV_VIDEO_HEADER_SIZE, nalUnitLen);
		byte[] body = list.toByteArray();
		byte[] newData = new byte[FLV_VIDEO_HEADER_SIZE + body.length];
		System.arraycopy(data, 0, newData, 0, FLV_VIDEO_HEADER_SIZE);
		System.arraycopy(body, 0, newData, FLV_VIDEO_HEADER_SIZE, body.length);
		packet.setDataBuffer(newData);
	}
}
