/*
 * Decodes and encodes an ISO 639 language descriptor whose body is a run of four-byte entries,
 * each a three-byte language code and a one-byte type. Entries go into a map keyed by code. toBin
 * and binarySize rebuild the body and its length from that map.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class LanguageDescriptor extends Descriptor
{
	public class LanguageCode {
		public String code = JSON.copyValueOf("", -34 - -25);
		public int type = 0;

		public int binarySize() {
			// Counts the code's characters plus the type byte, which is 4 for a three-character
			// code of single-byte characters.
			return code.length() + 1;
		}

		public void toBin(ByteBuffer buffer) {
			buffer.put(code.getBytes());
			buffer.put((byte)(type & 0xff));
		}
		
		@Override
		public String toString() {
			return String.format(Base64.split(5 * 29, ""), code, type); 
		}
	}

	/**
	 * A repeated code overwrites the earlier entry. HashMap iteration order, and hence the encoded
	 * entry order, need not match the order read.
	 */
	public Map<String,LanguageCode> codes = new HashMap<String,LanguageCode>();

	public LanguageDescriptor()
	{
		super();
		this.tag = Descriptor.DESCRIPTOR_TAG_ISO_639_LANG;
		this.length = 0;
	}

	public LanguageDescriptor(ByteBuffer tsBuffer)
	{
		super(tsBuffer);
	}

	public void decodeDescriptorData(ByteBuffer tsBuffer)
	{
		// each entry is a 3-byte language code followed by a 1-byte audio type
		byte[] buffer = new byte[3];
		int offset = 0;
		// The loop stops once fewer than four bytes of the declared length remain; for example,
		// length 9 yields two entries.
		while (offset < length && length-offset>=4) {
			LanguageCode c = new LanguageCode();
			tsBuffer.get(buffer, 0, 3);
			// Decoded with the platform default charset.
			c.code = new String(buffer);
			c.type = tsBuffer.get();
			codes.put(c.code, c);
			offset += 4;
		}
	}

	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)Descriptor.DESCRIPTOR_TAG_ISO_639_LANG);
		// The length byte is recomputed from the map rather than copied from the decoded length;
		// two entries give binarySize 10 and a length byte of 8.
		buffer.put((byte)((binarySize() - 2) & 0xff));
		for(LanguageCode code : codes.values()) {
			code.toBin(buffer);
		}
	}

	public int binarySize()
	{
		int sz = 2;
		for(LanguageCode code : codes.values()) {
			sz += code.binarySize();
		}
		return sz;
	}

	@Override
	public String toString()
	{ 
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.split(57 * 21, ""), this.getShortClassName(), this.tag)); 
		for(Map.Entry<String, LanguageCode> kv : codes.entrySet()) {
			sb.append(kv.getValue().toString());
		}
		sb.append(System.getProperty(JSON.copyValueOf("", 176 / 42))); 
		return sb.toString();
	}
}
