/*
 * Holds a tag-5 descriptor: a 4-byte format identifier, optionally followed by extra
 * identification bytes. It is decoded from and encoded to a ByteBuffer. binarySize and toBin count
 * the 2-byte tag and length header plus 4 bytes plus the extra bytes.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

// An MPEG2 registration descriptor.
public class RegistrationDescriptor extends Descriptor {
	public static final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = 0x43554549;
	public static final int REG_IDENTIFICATION_HEVC = 0x48455643;

	public int formatIdentifier = 0;
	public byte[] additionalIdentificationData = null;
	
	/**
	 * Sets tag and length directly; toBin ignores length and derives the written length from
	 * binarySize.
	 */
	public RegistrationDescriptor() {
		tag = 5;
		length = 6;
	}
	
	public RegistrationDescriptor(ByteBuffer buffer) {
		super(buffer);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer buffer) {
		// length includes the identifier. Example: length 6 reads 4 identifier bytes and 2 extra
		// bytes; at length 4 or less the extra array stays null.
		formatIdentifier = buffer.getInt();
		if (length > 4) {
			additionalIdentificationData = new byte[length - 4];
			buffer.get(additionalIdentificationData, 0, length - 4);
		}
	}
	
	@Override
	public void toBin(ByteBuffer buffer) {
		buffer.put((byte) 5);
		// The length byte excludes the tag and length bytes. Example: 2 extra bytes give size 8
		// and write 6.
		buffer.put((byte) (binarySize() - 2));
		buffer.putInt(formatIdentifier);
		if (additionalIdentificationData != null) {
			buffer.put(additionalIdentificationData);
		}
	}
	
	@Override
	public int binarySize() {
		int size = 6;
		if (additionalIdentificationData != null) {
			size += additionalIdentificationData.length;
		}
		return size;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(JSON.copyValueOf("", 46 + 75), getShortClassName(),
				tag));
		try {
			// Shows the identifier as 4 characters in the default charset, falling back to hex if
			// that throws.
			builder.append(" " + new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
		}
		catch (Exception e) {
			builder.append(Base64.split(22 + 6, "") + Integer.toHexString(formatIdentifier));
		}
		if (additionalIdentificationData != null) {
			builder.append(DebugUtils.formatBytes(data, 0, data.length));
		}
		builder.append(
				System.getProperty(Base64.split(77 + 89, ""))
		);
		return builder.toString();
	}
}
