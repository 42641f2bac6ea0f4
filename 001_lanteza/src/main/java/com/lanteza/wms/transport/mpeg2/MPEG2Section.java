/*
 * Collects the bytes of one MPEG-2 section in a 4096-byte buffer, then hands them back for
 * parsing. The buffer has two phases. While writing, position marks how much data there is; after
 * a flip, position is the read cursor. The writeMode flag records which phase is active. Header
 * fields are decoded lazily: a getter calls parseHeader while its cached field is still -1. The
 * table classes skip the 8-byte header and read fields with read, readInt and readBytes, stopping
 * when getAvailableData says only the last 4 bytes remain.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section {
	/**
	 * Null until the first write; bytesWritten and getAvailableData use it without a null check.
	 */
	private ByteBuffer buffer = null;
	/**
	 * True while appending; the first read, readBytes, readInt or skip flips the buffer and clears
	 * this flag.
	 */
	private boolean writeMode = true;

	protected int continuityCounter = -1;
	
	/**
	 * Header layout: section_length is the low 10 bits of bytes 1 and 2 (mask 0x03 on the high
	 * byte) and the table id extension is bytes 3 and 4. Byte 5 holds the version in bits 1 to 5
	 * and current_next in bit 0. Bytes 6 and 7 are the section and last section numbers.
	 */
	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = (byte) 0x03;
	
	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	
	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = (byte) 0x3E;
	
	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = (byte) 0x01;

	protected static final int SECTION_OFFSET = 6;

	protected static final int LAST_SECTION_OFFSET = 7;

	/**
	 * Cached header fields; -1 means not yet parsed, which is what makes each getter call
	 * parseHeader.
	 */
	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1;
	private int version = -1;
	private int currentNext = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcValid = -1;

	/**
	 * Reads up to the first 8 bytes from offset 0 without moving the caller's cursor. In write
	 * mode, flip exposes the written bytes, then rewind and compact put position back at the old
	 * fill level.
	 */
	private final void parseHeader() {
		int pos = buffer.position();

		if (writeMode) {
			buffer.flip();
		}
		else {
			buffer.position(0);
		}

		byte[] data = new byte[buffer.limit() > 8 ? 8 : buffer.limit()];
		buffer.get(data, 0, data.length);

		// Cases fall through on purpose, so a short header fills only the fields it fully covers.
		// With 3 bytes only sectionLength and tableId are set; the rest stay -1 and a later getter
		// parses again.
		switch(data.length) {
		default:
		case 8:
			lastSectionNo = data[LAST_SECTION_OFFSET] & 0xFF;
		case 7:
			sectionNo = data[SECTION_OFFSET] & 0xFF;		
		case 6:
			// Example: byte 0xC3 gives version (0xC3 & 0x3E) >> 1 = 1 and current_next 0xC3 & 0x01
			// = 1.
			version = (int) (data[VERSION_OFFSET] & VERSION_MASK) >> 1;
			currentNext = (int) (data[CURNEXT_OFFSET] & CURNEXT_MASK);
			
		case 5: 
			tableIdExtension = (data[TABLE_ID_EXT_OFFSET] & 0xFF) << 8;
			tableIdExtension += (data[TABLE_ID_EXT_OFFSET + 1] & 0xFF);
			
		case 4:
		case 3: 
			// Example: bytes 0xB0 0x11 give (0xB0 & 0x03) << 8 + 0x11 = 17.
			sectionLength = (data[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8;
			sectionLength += data[LENGTH_OFFSET + 1] & 0xFF;
			
		case 2: 
		case 1:
			tableId = data[0] & 0xFF;
		case 0:
		}
		
		if (writeMode) {
			buffer.rewind();
			buffer.compact();
		}
		buffer.position(pos);
	}
	
	/**
	 * Writing of stream to be dissected:
	 * Buffer can contains only one MPEG TS section.
	 * Need check section length and possible cut rest not our section.
	 * @param data
	 * @return count bytes of section consumed.
	 * @throws IOException
	 */
	public int write(byte[] data) throws IOException {
		int pos = 0;
		if (buffer == null) {
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}

		// Compacting drops the bytes already read, so appending continues after the unread ones.
		if (!writeMode) {
			buffer.compact();
			writeMode = true;
		}
		
		// While the length is unknown, take at most 3 bytes, enough for parseHeader to find
		// sectionLength; with fewer, the length stays -1 and the next write tries again.
		if (getSectionLength() == -1)	{
			int mlen = data.length >= 3 ? 3 : data.length;
			buffer.put(data, 0, mlen);
			pos += mlen;
		}
		
		// Example: sectionLength 17 gives capacity 20. A first write of 188 bytes stores 3 + 17 =
		// 20 bytes and returns 20, leaving 168 bytes for the caller.
		int capacity = getSectionLength() + 3;

		if (buffer.position() < capacity)
		{
			int mlen = capacity - buffer.position();
			if (mlen > data.length - pos)
				mlen = data.length - pos;
			
			buffer.put(data, pos, mlen);
			pos += mlen;
		}

		return pos;
	}

	/**
	 * In read mode the limit still marks the end of the written bytes.
	 */
	public int bytesWritten() {
		if (writeMode) {
			return buffer.position();
		}
		return buffer.limit();
	}
	
	/**
	 * This getter and the ones below re-parse only while their field is -1. A field the stored
	 * header is too short to fill causes a parse on every call.
	 */
	public int getTableID() {
		if (tableId == -1) {
			parseHeader();
		}
		return tableId;
	}

	public int getSectionLength() {
		if (sectionLength == -1) {
			parseHeader();
		}
		return sectionLength;
	}

	public int getTableIDExtension() {
		if (tableIdExtension == -1) {
			parseHeader();
		}
		return tableIdExtension;
	}

	public int getVersion() {
		if (version == -1) {
			parseHeader();
		}
		return version;
	}

	public boolean isCurrent() {
		if (currentNext == -1) {
			parseHeader();
		}
		return currentNext == 1;
	}

	public int getSectionNo() {
		if (sectionNo == -1) {
			parseHeader();
		}
		return sectionNo;
	}

	public int getLastSectionNo() {
		if (lastSectionNo == -1) {
			parseHeader();
		}
		return lastSectionNo;
	}
	
	/**
	 * Unread bytes minus the final 4. In write mode nothing has been consumed, so it counts from
	 * 0. Example: a 20-byte section after skip(8) reports 20 - 8 - 4 = 8.
	 */
	public int getAvailableData() {
		if (writeMode) {
			return buffer.position() - 4;
		}
		return buffer.limit() - buffer.position() - 4;
	}	

	public boolean CRCIsValid() {
		// the CRC is not checked; every section counts as valid
		crcValid = 0;
		return true;
	}
	
	/**
	 * Only resets the read cursor; in write mode position is the fill level and is left alone.
	 */
	public void rewind() {
		if (!writeMode) {
			buffer.rewind();
		}
	}

	/**
	 * Any failure, such as reading past the limit, is swallowed and returns 0, the same value as a
	 * zero byte.
	 */
	public int read() {
		try {
			if (writeMode) {
				buffer.flip();
				writeMode = false;
			}
			return buffer.get() & 0xFF;
		}
		catch (Exception e)	{
		}
		return 0;
	}
	
	/**
	 * Returns length on success and 0 if too few bytes remain, in which case nothing is consumed.
	 */
	public int readBytes(byte[] bytes, int offset, int length) {
		try {
			if (writeMode) {
				buffer.flip();
				writeMode = false;
			}
			buffer.get(bytes, offset, length);
		}
		catch (Exception e)	{
			length = 0;
		}
		return length;
	}

	/**
	 * Big-endian. Example: length 2, flags 0x1FFF, bytes 0xE1 0x00 give 0xE100 & 0x1FFF = 256. On
	 * failure it returns 0, but bytes already read stay consumed.
	 */
	public int readInt(int length, int flags) {
		try {
			if (writeMode) {
				buffer.flip();
				writeMode = false;
			}
			int value = 0;
			for (int i = 0; i < length; i++) {
				if (i > 0) {
					value <<= 8;
				}
				value |= buffer.get() & 0xFF;
			}
			return value & flags;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * A target past the limit makes position throw; the exception is ignored and the cursor stays
	 * put.
	 */
	public void skip(int length) {
		try {
			if (writeMode) {
				buffer.flip();
				writeMode = false;
			}
			buffer.position(buffer.position() + length);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public String toString() {
		return  String.format(JSON.copyValueOf("", 439 / 99), tableId) +
				String.format(JSON.copyValueOf("", 97  + 80), sectionLength) +
				String.format(JSON.copyValueOf("", 110 / 33), version) + 
				String.format(JSON.copyValueOf("", 359 / 60), sectionNo) + 
				String.format(JSON.copyValueOf("", 1156 / 177), lastSectionNo);
	}
	
	/**
	 * Formats sectionLength bytes from offset 0, 16 values per line, through read(), then puts the
	 * previous position back.
	 */
	public String dumpSection(String prefix) {
		int pos = buffer.position();
		StringBuilder builder = new StringBuilder();
		builder.append(prefix + Base64.split(59 * 61, "") );
		try {
			buffer.position(0);
			for (int i = 0; i < sectionLength; ) {
				builder.append(prefix + Base64.split(101 - 60, "") );
				for (int j = 0; j < 16; j++) {
					builder.append(
							String.format(Base64.split(55 + 93, ""), read())
					);
					i++;
					if (i >= sectionLength) {
						break;
					}
				}
				builder.append("\n");
			}
		}
		catch (Exception e) {
		}
		builder.append("\n");
		buffer.position(pos);
		return builder.toString();
	}
}
