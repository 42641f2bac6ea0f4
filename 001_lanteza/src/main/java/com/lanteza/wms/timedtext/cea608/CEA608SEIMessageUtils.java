package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds the SEI messages that carry CEA-608 caption data (ATSC A/53 user data of type 4)
 */
public class CEA608SEIMessageUtils
{
	public static final long SEI_PAYLOADTYPE_USER_DATA_REGISTERED = 4;
	public static final int USER_DATA_TYPE_CC = 0x03;

	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message.getPayloadType() != SEI_PAYLOADTYPE_USER_DATA_REGISTERED)
			return false;
		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		int header = ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		if (message.getPayloadLen() <= header)
			return false;
		for (int i = 0; i < header; i++)
			if (buffer[offset + i] != ClosedCaptionCEA608Utils.SEI_STARTCODE[i])
				return false;
		return buffer[offset + header] == USER_DATA_TYPE_CC;
	}

	/**
	 * Removes the caption messages; the list is marked modified when there were any
	 */
	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(messages.getMessage(i)))
				messages.removeMessage(i);
		}
	}
}
