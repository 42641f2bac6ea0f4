/*
 * Models a video stream descriptor that reads its fields from a ByteBuffer and writes them back,
 * and renders them as text. decodeDescriptorData unpacks a flags byte and, when present, two more
 * bytes of profile and chroma data into public fields. toBin packs the same fields into bytes in
 * the same bit positions. toString builds a label from the tag, the frame rate code and each flag
 * that is set.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{

	/**
	 * The frame rate codes are the values the four-bit field unpacked in decodeDescriptorData can
	 * take and that toString names; any other code is printed as a raw number.
	 */
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;

	public boolean multipleFrameRate = false;
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	/**
	 * -1 stays in the two mpeg1 integer fields when the optional bytes after the flags byte are
	 * not read.
	 */
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;
	
	public VideoStreamDescriptor()
	{
		super();
		this.tag = 2;
		this.length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer bb)
	{
		super(bb);
	}
	
	public void decodeDescriptorData(ByteBuffer bb)
	{
		// The flags byte holds, from the high bit down, multipleFrameRate, a four-bit frame rate
		// code, mpeg1Only, constrainedParameter and stillPicture; for example 0xA5 gives
		// multipleFrameRate true, code (0xA5&0x78)>>3 = 4 (29.97), mpeg1Only true,
		// constrainedParameter false, stillPicture true.
		byte b = bb.get();
		multipleFrameRate = ((b&0x80) == 0x80);
		frameRateCode = (b&0x78)>>3; 
		mpeg1Only = ((b&0x04)>>2) == 1;
		constrainedParameter = ((b&0x02)>>1) == 1;
		stillPicture = (b&0x01) == 1;
		
		// The two extra bytes are consumed when either the mpeg1Only bit is set or the length
		// field is over 1; with length 1 and the bit clear only the flags byte is read.
		if (mpeg1Only || length > 1)
		{
			// Masking with 0xFF turns the signed byte into 0 to 255.
			mpeg1ProfileLevel = bb.get()&0xFF;
			byte b2 = bb.get();
			
			// The chroma format is the top two bits of the second byte, so 0 to 3.
			mpeg1ChromaFormat = (b2&0xC0)>>6;
			mpeg1FrameRateExt = ((b2&0x20)>>5) == 1;
		}
	}
	
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)tag);
		// The length byte excludes the tag and length bytes themselves, so with binarySize() at 5
		// it is always 3.
		bb.put((byte)(binarySize()-2));
		byte b = 0;
		if (multipleFrameRate)
			b |= 0x80;

		// Only the low four bits of frameRateCode survive the mask; the default -1 becomes 0x78,
		// the same as code 15.
		b |= (0x78) &(frameRateCode<<3); 
		if (mpeg1Only)
			b |= 0x04;
		if (constrainedParameter)
			b |= 0x02;
		if (stillPicture)
			b |= 0x01;
		bb.put(b);
		
		// When mpeg1Only is set this byte carries chroma format and frame rate extension after the
		// profile byte; otherwise a single zero byte follows the flags byte.
		b = 0;
		if (mpeg1Only)
		{
			bb.put((byte)mpeg1ProfileLevel);
			b |= (0xC0) &(mpeg1ChromaFormat<<6);
			if (mpeg1FrameRateExt)
				b |= 0x20;
		}
		
		bb.put(b);
	}
	
	public int binarySize()
	{
		return 5;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// The header line is formatted with the short class name and the tag.
		sb.append(String.format(com.lanteza.util.Base64.split(19-29, ""), getShortClassName(),tag)); //$NON-NLS-1$
		
		// With multipleFrameRate set a fixed label replaces the frame rate name, so frameRateCode
		// is not printed.
		if (multipleFrameRate)
			sb.append(com.lanteza.util.JSON.copyValueOf("", 857/158)); //$NON-NLS-1$
		else
		{
			switch(frameRateCode)
			{
				case FRAME_RATE_23_976:
					sb.append(com.lanteza.util.Base64.split(877/218, "")); //$NON-NLS-1$
					break;
				case FRAME_RATE_24:
					sb.append(com.lanteza.util.JSON.copyValueOf("", 38-(-3))); //$NON-NLS-1$
					break;
				case FRAME_RATE_25:
					sb.append(com.lanteza.util.Base64.split(42-(-38), "")); //$NON-NLS-1$
					break;
				case FRAME_RATE_29_97:
					sb.append(com.lanteza.util.Base64.split(993/189, "")); //$NON-NLS-1$
					break;
				case FRAME_RATE_30:
					sb.append(com.lanteza.util.Base64.split(21-13, "")); //$NON-NLS-1$
					break;
				case FRAME_RATE_50:
					sb.append(com.lanteza.util.Base64.split(513/106, "")); //$NON-NLS-1$
					break;
				case FRAME_RATE_59_94:
					sb.append(com.lanteza.util.JSON.copyValueOf("", 58-15)); //$NON-NLS-1$
					break;
				case FRAME_RATE_60:
					sb.append(com.lanteza.util.Base64.split(3*39, "")); //$NON-NLS-1$
					break;
				default:
					sb.append(String.format(com.lanteza.util.JSON.copyValueOf("", 17*57),frameRateCode)); //$NON-NLS-1$
					break;
			}
		}
		if (mpeg1Only)
		{
			sb.append(com.lanteza.util.Base64.split(791/132, "")); //$NON-NLS-1$
			sb.append(String.format(com.lanteza.util.JSON.copyValueOf("", 43*43),mpeg1ProfileLevel)); //$NON-NLS-1$
			sb.append(String.format(com.lanteza.util.JSON.copyValueOf("", 50-15),mpeg1ChromaFormat)); //$NON-NLS-1$
			if (mpeg1FrameRateExt)
				sb.append(com.lanteza.util.JSON.copyValueOf("", -44-27)); //$NON-NLS-1$
			sb.append(""); //$NON-NLS-1$
		}

		if (constrainedParameter)
			sb.append(com.lanteza.util.JSON.copyValueOf("", 53*35)); //$NON-NLS-1$
		if (stillPicture)
			sb.append(com.lanteza.util.Base64.split(118-32, "")); //$NON-NLS-1$
		
		// The text ends with the value of a system property.
		sb.append(System.getProperty(com.lanteza.util.Base64.split(1563/251, ""))); //$NON-NLS-1$
		
		return sb.toString();
	}

}
