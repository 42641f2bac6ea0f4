/*
 * Parses the payload of an MPEG-4 elementary-stream descriptor box from a random-access reader
 * into an ESDSData. readESDSData skips the flags, then walks nested descriptors with
 * readDescriptor, each a one-byte tag plus a variable-length size from readDescriptorLength. It
 * copies the decoder config fields and the decoder-specific bytes. Read errors are caught and
 * printed, and whatever was filled so far is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
	
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;
	
	// length is stored in up to four 7-bit groups, high bit set means another byte follows
	static int readDescriptorLength(IRandomAccessReader reader, byte[] buf)
	{
		int size = 0;
		int count = 4;
		
		try 
		{
			int value;
			do
			{
				// Caps the length at four bytes; if all four have the continuation bit set, the
				// size so far is returned. For example, bytes 0x81 0x10 give (1<<7)|0x10 = 144.
				if (count-- == 0)
					return size;
				reader.read(buf, 0, 1);
				value = BufferUtils.byteArrayToInt(buf, 0, 1);
				size = (size << 7) | (value & 0x7F);
			}
			while ((value & 0x80) != 0);
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 13 * 37) + e.toString());
		}
		
		return size;
	}
	
	static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte[] buf) 
	{
		// Stays null if a read throws, so a caller's desc.tag then throws and lands in
		// readESDSData's catch.
		MP4Descriptor desc = null;
		try 
		{
			reader.read(buf, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readDescriptorLength(reader, buf);
			desc = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 19 * 51) + e.toString());
		}
		return desc;
	}
	
	static ESDSData readESDSData(IRandomAccessReader reader)
	{
		ESDSData esdsData = new ESDSData();
		// Four bytes fit the widest field read here; each read overwrites the front of this shared
		// buffer.
		byte[] buf = new byte[4];
		try
		{
			reader.seek(reader.getFilePointer()+4); // skip dwFlags
			
			MP4Descriptor desc = readDescriptor(reader, buf);
			
			// Three bytes are skipped after an ES descriptor header, otherwise two.
			if (desc.tag == MP4_TAG_ESDS_DESCRIPTOR)	// ES descriptor
				reader.seek(reader.getFilePointer()+3);
			else
				reader.seek(reader.getFilePointer()+2);
			
			desc = readDescriptor(reader, buf);
			if (desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)	// config descriptor
			{
				reader.read(buf, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);
				reader.read(buf, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);
				reader.read(buf,0,3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);
				reader.read(buf,0,4);
				// Converts the whole four-byte buffer, which the preceding read has just filled.
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buf);
				reader.read(buf,0,4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buf);
				desc = readDescriptor(reader, buf);
				if (desc.tag == MP4_TAG_SPEC_DESCRIPTOR)  // spec descriptor
				{
					// A zero length leaves specData unset.
					if (desc.len > 0)
					{
						esdsData.specData = new byte[desc.len];
						reader.read(esdsData.specData, 0, desc.len);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.split(717 / 110, "") + e.toString());
		}
			
		return esdsData;
	}
}
