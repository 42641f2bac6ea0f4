/*
 * Models an MPEG-2 transport stream descriptor as a one-byte tag, a one-byte length and a body,
 * and builds the matching subclass from a buffer. decodeDescriptor peeks the tag and picks a
 * subclass whose ByteBuffer constructor consumes the two header bytes. It then calls
 * decodeDescriptorData to consume the body: the base class keeps the body as raw bytes, while
 * subclasses parse it into fields. toBin and binarySize write and size the same tag-length-body
 * layout.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor
{
	public final static int DESCRIPTOR_TAG_VIDEO = 2;
	public final static int DESCRIPTOR_TAG_AUDIO = 3;
	public final static int DESCRIPTOR_TAG_HIERARCHY = 4;
	public final static int DESCRIPTOR_TAG_REGISTRATION = 5;
	public final static int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 6;
	public final static int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 7;
	public final static int DESCRIPTOR_TAG_VIDEO_WINDOWS = 8;
	public final static int DESCRIPTOR_TAG_CA = 9;
	public final static int DESCRIPTOR_TAG_ISO_639_LANG = 10;
	public final static int DESCRIPTOR_TAG_SYSTEM_CLOCK = 11;
	public final static int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 12;
	public final static int DESCRIPTOR_TAG_COPYRIGHT = 13;
	public final static int DESCRIPTOR_TAG_MAX_BITRATE = 14;
	public final static int DESCRIPTOR_TAG_PRIVATE_DATA = 15;
	public final static int DESCRIPTOR_TAG_SMOOTHING_BUF = 16;
	public final static int DESCRIPTOR_TAG_STD = 17;
	public final static int DESCRIPTOR_TAG_IBP = 18;
	public final static int DESCRIPTOR_TAG_MP4_VIDEO = 27;
	public final static int DESCRIPTOR_TAG_MP4_AUDIO = 28;
	public final static int DESCRIPTOR_TAG_IOD = 29;
	public final static int DESCRIPTOR_TAG_SL = 30;
	public final static int DESCRIPTOR_TAG_FMC = 31;
	public final static int DESCRIPTOR_TAG_EXT_ES_ID = 32;
	public final static int DESCRIPTOR_TAG_MUXCODE = 33;
	public final static int DESCRIPTOR_TAG_FMX_BUFSIZE = 34;
	public final static int DESCRIPTOR_TAG_MULTIPLE_BUF = 35;
	public final static int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 36;
	public final static int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 0x52;
	public final static int DESCRIPTOR_TAG_AC3 = 0x6a;
	public final static int DESCRIPTOR_TAG_ENHANCED_AC3 = 0x7a;
	public final static int DESCRIPTOR_TAG_CUE_IDENTIFIER = 0x8a;

	public int tag = 0;
	/**
	 * Counts body bytes only, not the two header bytes.
	 */
	public int length = 0;
	/**
	 * Set only by the base decodeDescriptorData; AC3Descriptor, EnhancedAC3Descriptor and
	 * LanguageDescriptor override that method and leave it null.
	 */
	public byte[] data = null;
	
	public Descriptor()
	{
	}
	
	public Descriptor(ByteBuffer tsBuffer)
	{
		// Masking with 0xff maps the signed byte to 0–255, so a tag byte 0x8a (signed -118)
		// becomes 138 and matches DESCRIPTOR_TAG_CUE_IDENTIFIER. A length byte 0xC8 likewise
		// becomes 200 rather than a negative number.
		this.tag = (int)(tsBuffer.get() & 0xff);
		this.length = (int)(tsBuffer.get() & 0xff);
	}
	
	public void decodeDescriptorData(ByteBuffer tsBuffer)
	{
		data = new byte[length];
		// Copies exactly length bytes. If fewer remain, ByteBuffer.get throws
		// BufferUnderflowException and leaves the position unchanged.
		tsBuffer.get(data, 0, length);
	}
	
	public void toBin(ByteBuffer buffer)
	{
		// Only the low eight bits of tag and length are written, so each must be 0–255 to
		// round-trip.
		buffer.put((byte)(tag & 0xff));
		buffer.put((byte)(length & 0xff));
		// With data null, only the two header bytes are written.
		if (data != null) {
			for(int i=0; i<data.length; i++) {
				buffer.put(data[i]);
			}
		}
	}

	public int binarySize()
	{
		// Two header bytes plus the body; for example, length 4 gives 6.
		return 2 + length;
	}
	
	public static Descriptor decodeDescriptor(ByteBuffer tsBuffer)
	{
		Descriptor descriptor = null;
		try
		{
			// peek at the tag without consuming it
			tsBuffer.mark();
			int tag = tsBuffer.get() & 0xff;
			// mark before the read and reset after it restore the position, so the chosen
			// constructor reads the tag again together with the length.
			tsBuffer.reset();
			
			// Tags without a dedicated case fall back to the base class, which keeps the body as
			// raw bytes. This includes named tags such as audio or CA.
			switch(tag)
			{				
				case DESCRIPTOR_TAG_VIDEO:
					descriptor = new VideoStreamDescriptor(tsBuffer);
					break;					
				case DESCRIPTOR_TAG_REGISTRATION:
					descriptor = new RegistrationDescriptor(tsBuffer);
					break;
				case DESCRIPTOR_TAG_ISO_639_LANG:
					descriptor = new LanguageDescriptor(tsBuffer);
					break;
				case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					descriptor = new StreamIdentifierDescriptor(tsBuffer);
					break;
				case DESCRIPTOR_TAG_AC3:
					descriptor = new AC3Descriptor(tsBuffer);
					break;
				case DESCRIPTOR_TAG_ENHANCED_AC3:
					descriptor = new EnhancedAC3Descriptor(tsBuffer);
					break;
				case DESCRIPTOR_TAG_CUE_IDENTIFIER:
					descriptor = new CUEIdentifierDescriptor(tsBuffer);
					break;
				default:
					descriptor = new Descriptor(tsBuffer);
					break;
			}	
			// The body is decoded after construction so that the chosen subclass's override of
			// decodeDescriptorData runs.
			descriptor.decodeDescriptorData(tsBuffer);
		}
		catch(Exception e)
		{
			// Any exception, such as a buffer underflow, is logged and swallowed. The method
			// returns null if construction failed, or the partly decoded descriptor if the body
			// decode failed, and the buffer position stays wherever the failure occurred.
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 8 + 12) + e);
		}
		return descriptor;
	}

	public String getShortClassName()
	{
		// Splits the fully qualified class name and keeps the last piece; if the separator does
		// not occur, the whole name is returned.
		String[] spl = getClass().getName().split(JSON.copyValueOf("", -32 + 44));
		return spl[spl.length-1];		
	}

	/**
	 * Maps a tag to a display name, with a default for any tag without a case, then appends the
	 * numeric tag so unknown tags can still be told apart.
	 */
	public static String getDescriptorName(int tag) {
		String name;
		switch (tag) {				
		case DESCRIPTOR_TAG_VIDEO: name = Base64.split(-13 - -61, "");	break;					
		case DESCRIPTOR_TAG_AUDIO: name = Base64.split(24 + 3, "");	break;					
		case DESCRIPTOR_TAG_HIERARCHY: name = JSON.copyValueOf("", 55 + 98); break;
		case DESCRIPTOR_TAG_REGISTRATION: name = Base64.split(89 - 56, ""); break;
		case DESCRIPTOR_TAG_DATA_STREAM_ALIGN: name = Base64.split(27 - -64, ""); break;
					
		case DESCRIPTOR_TAG_TGT_BACKGRD_GRID: name = Base64.split(549 / 92, ""); break;					
		case DESCRIPTOR_TAG_VIDEO_WINDOWS: name = JSON.copyValueOf("", 33 * 33);	break;					
		case DESCRIPTOR_TAG_CA: name = JSON.copyValueOf("", 43 * 23);	break;					
		case DESCRIPTOR_TAG_ISO_639_LANG: name = JSON.copyValueOf("", 676 / 123); break;
		case DESCRIPTOR_TAG_SYSTEM_CLOCK: name = JSON.copyValueOf("", 34 - 12); break;
					
		case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL: name = Base64.split(27 + 120, ""); break;
		case DESCRIPTOR_TAG_COPYRIGHT: name = JSON.copyValueOf("", 18 + 63);	break;					
		case DESCRIPTOR_TAG_MAX_BITRATE: name = JSON.copyValueOf("", 1472 / 242); break;
		case DESCRIPTOR_TAG_PRIVATE_DATA: name = Base64.split(16 + 73, ""); break;
		case DESCRIPTOR_TAG_SMOOTHING_BUF: name = Base64.split(16 - 12, ""); break;
					
		case DESCRIPTOR_TAG_STD: name = Base64.split(752 / 111, ""); break;
		case DESCRIPTOR_TAG_IBP: name = Base64.split(-40 - 58, ""); break;
		case DESCRIPTOR_TAG_MP4_VIDEO: name = Base64.split(856 / 128, "");	break;					
		case DESCRIPTOR_TAG_MP4_AUDIO: name = JSON.copyValueOf("", 7 * 17); break;
		case DESCRIPTOR_TAG_IOD: name = Base64.split(34 - 28, ""); break;
					
		case DESCRIPTOR_TAG_SL: name = JSON.copyValueOf("", 85 + 69); break;
		case DESCRIPTOR_TAG_FMC: name = JSON.copyValueOf("", 37 + 9);	break;					
		case DESCRIPTOR_TAG_EXT_ES_ID: name = Base64.split(-17 - -42, ""); break;
		case DESCRIPTOR_TAG_MUXCODE: name = JSON.copyValueOf("", 4 + 37); break;
		case DESCRIPTOR_TAG_FMX_BUFSIZE: name = Base64.split(16 - -19, ""); break;
					
		case DESCRIPTOR_TAG_MULTIPLE_BUF: name = Base64.split(10 - 17, ""); break;
		case DESCRIPTOR_TAG_FLEX_MUX_TIMING: name = JSON.copyValueOf("", 433 / 94);	break;					
		case DESCRIPTOR_TAG_STREAM_IDENTIFIER: name = JSON.copyValueOf("", 21 * 29); break;
		case DESCRIPTOR_TAG_AC3: name = JSON.copyValueOf("", -81 + 99); break;
		case DESCRIPTOR_TAG_ENHANCED_AC3: name = Base64.split(11 * 21, ""); break;
		case DESCRIPTOR_TAG_CUE_IDENTIFIER: name = JSON.copyValueOf("", 542 / 131); break;
		default: name = Base64.split(-45 - 23, "");
		}
		return name + JSON.copyValueOf("", 102 + 12) + tag; 
	}
	
	@Override
	public String toString()
	{
		// Formats the class name, tag, body length and a system property value into one string.
		return String.format(JSON.copyValueOf("", -53 - 13), 
				this.getShortClassName(), this.tag, this.length, System.getProperty(Base64.split(100 + 62, "")));
	}
}
