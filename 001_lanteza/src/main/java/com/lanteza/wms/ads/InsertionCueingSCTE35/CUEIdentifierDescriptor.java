/*
 * Models the CUE identifier descriptor, which has tag 0x8a and a one-byte payload holding the cue
 * stream type. It can be built empty for encoding or decoded from a ByteBuffer through the
 * Descriptor base class. toBin writes exactly the three bytes that binarySize reports. toString
 * gives a readable label for each known stream type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

/**
 * CUE_identifier_descriptor(){ tag
 * (8 bits) = 0x8A length (8 bits) cue_stream_type (8 bits)
 * 
 *         }
 * 
 */
public class CUEIdentifierDescriptor extends Descriptor
{
	/**
	 * 0x00 insertionNullSchedule
	 */
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0x00;
	/**
	 * 0x01 insertionAllCommands
	 */
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 0x01;
	/**
	 * 0x02 segmentation
	 */
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 0x02;
	/**
	 * 0x03 tiered splicing
	 */
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 0x03;
	/**
	 * 0x04 tiered segmentation
	 */
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 0x04;

	/**
	 * Holds one of the CUE_STREAM_TYPE constants when known; -1 means not yet set or decoded.
	 */
	public int cueStreamType;

	public CUEIdentifierDescriptor()
	{
		tag = 0x8a;
		length = 1;
		// -1 matches no known case, so toString uses its default branch until a real type is
		// assigned.
		cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// Reads the single payload byte that follows the tag and length.
		cueStreamType = (int) buffer.get();
	}

	/**
	 * Writes the tag and length as fixed values rather than the fields; the (byte) cast keeps only
	 * the low 8 bits of cueStreamType.
	 */
	public void toBin(ByteBuffer buffer)
	{
		// tag
		buffer.put((byte) 0x8a);
		//length
		buffer.put((byte) 1);
		// cue stream type
		buffer.put((byte) cueStreamType);
	}

	public int binarySize()
	{
		// One tag byte, one length byte and one stream-type byte; this must match the three puts
		// in toBin.
		return 3;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(String.format(Base64.split(3-10, ""), getShortClassName(), tag));

		switch (cueStreamType)
		{
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				sb.append(Base64.split(402/70, ""));
				break;
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				sb.append(Base64.split(1322/198, ""));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				sb.append(Base64.split(51*61, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				sb.append(Base64.split(518/88, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				sb.append(Base64.split(63+6, ""));
				break;
			default:
				// Values outside 0x00–0x04 use one of two formats, split at 0x7f: for example,
				// 0x05 takes the first format and 0x90 takes the second.
				if (cueStreamType <= 0x7f)
					sb.append(String.format(Base64.split(61*59, ""), cueStreamType));
				else
					sb.append(String.format(JSON.copyValueOf("",13*49), cueStreamType));
				break;
		}

		// The output ends with a value read from the system properties.
		sb.append(System.getProperty(Base64.split(23*11, "")));
		return sb.toString();
	}
}
