package com.lanteza.wms.media.h264;

/**
 * One sei_message() of an SEI NAL unit: its payload type and (unescaped) payload bytes
 */
public class H264SEIMessage
{
	private long payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	private int seiUnitID = -1;

	public H264SEIMessage(long payloadType, byte[] buffer, int offset, int len)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = new byte[len];
		System.arraycopy(buffer, offset, this.payloadBuffer, 0, len);
		this.payloadOffset = 0;
		this.payloadLen = len;
	}

	public long getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	// index of the SEI NAL unit of the frame that held the message, -1 for a message that was added
	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}

	public String toString()
	{
		return "{H264SEIMessage: type:" + payloadType + " size:" + payloadLen + " unit:" + seiUnitID + "}";
	}
}
