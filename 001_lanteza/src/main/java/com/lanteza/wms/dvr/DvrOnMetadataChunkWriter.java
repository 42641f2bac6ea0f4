/*
 * Writes an MP4 atom that carries the raw bytes of an AMF metadata packet into a buffer the caller
 * supplies. getFragmentSize gives the byte count to reserve for one packet, and
 * writeAtomUUIDMetadataInfo writes the atom starting at a given offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.split(31 * 51, ""));
	
	public static int getFragmentSize(AMFPacket amfPacket)
	{
		// The fixed part is 40 bytes, plus the packet data length; for example, a 100-byte payload
		// gives 140, and a null packet or null data gives 40.
		int size = 8 // mp4 frame header
				+ 32; // frame
		
		if(amfPacket != null)
		{
			byte data[] = amfPacket.getData();
			if(data != null)
				size += data.length;
		}
		return size;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] buffer, int offs, MP4FragmentWriterContext context, AMFPacket amfPacket)
	{
		int i;
		int bi = offs;
		
		// bi keeps the position returned by startAtom, and stopAtom later gets it together with
		// the end position i.
		bi = i = startAtom(buffer, bi, context);
		
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, i, METADATA_INFO_GUID_BYTES.length);
		i += METADATA_INFO_GUID_BYTES.length;
		
		// A version byte of 1 is followed by three zero flag bytes, then a four-byte payload
		// length.
		buffer[i++] = (byte)1;
		BufferUtils.intToByteArray(0, buffer, i, 3);
		i += 3;

		byte[] metadata = null;
		int metaLength = 0;
		if (amfPacket != null)
		{
			metadata = amfPacket.getData();
			if (metadata != null)
				metaLength = metadata.length;
		}
		
		BufferUtils.intToByteArray(metaLength, buffer, i, 4);
		i += 4;
		
		// A null packet or null data leaves the length field at 0 with no payload after it.
		if (metaLength > 0 && metadata != null)
		{
			System.arraycopy(metadata, 0, buffer, i, metaLength);
			i += metaLength;
		}
		
		stopAtom(buffer, i, context, JSON.copyValueOf("", 39 - 18), bi);

		// Returns the offset just past the payload, where the caller can go on writing.
		return i;
	}
	
}
