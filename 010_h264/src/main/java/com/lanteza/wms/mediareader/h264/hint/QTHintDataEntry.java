/*
 * Holds one data-table entry of a hint sample and copies its payload into an RTP packet buffer.
 * QTHintEntries.parseEntry fills only the fields that the entry's dataSource mode uses. Immediate
 * entries carry their bytes inline. Sample entries point at a byte range inside a media sample,
 * and sample-description entries are decoded but cannot be copied. QTHintEntry adds up
 * getPacketSize over its entries to size a packet, then calls fillPacket on each entry in order,
 * moving its write position on by the count each call returns.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry {
	public byte dataSource = 0;

	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes because parseEntry always copies 14 inline bytes for immediate mode;
	 * dataSize says how many of them are payload.
	 */
	public byte data[] = new byte[14];

	/**
	 * A negative index makes fillPacket take bytes from the caller's trackData array instead of
	 * reading the media file.
	 */
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	/**
	 * Byte offset inside the referenced sample or trackData, distinct from the packet write
	 * position passed to fillPacket.
	 */
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	/**
	 * Immediate entries count dataSize, sample and sample-description entries count length, and
	 * noop or unknown modes count 0.
	 */
	public int getPacketSize() {
		switch (dataSource) {
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return dataSize;
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}
		return 0;
	}
	
	/**
	 * Unlike getPacketSize, immediate entries count as 0 here, so only bytes that live outside the
	 * hint are reported.
	 */
	public int getDataSize() {
		switch (dataSource) {
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}
		return 0;
	}
	
	/**
	 * Gives 0 for immediate and noop entries, which QTHintEntry.getPacketOffset treats as "no
	 * offset" and skips.
	 */
	public int getPacketOffset() {
		switch (dataSource) {
		case QTHintEntry.DATAMODE_SAMPLE:
			return offset;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return offset;
		}
		return 0;
	}
	
	/**
	 * Writes at packetData[offset] and returns the number of bytes this entry claims, which the
	 * caller adds to its position.
	 */
	public int fillPacket(byte[] packetData,byte[] trackData,int offset,RandomAccessFile raf, QTMediaCursor mdatReader) throws Exception {
		int byteCount=0;
		switch (dataSource) {
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy(this.data, 0, packetData, offset, this.dataSize);
			byteCount+=dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			try{
				if(trackRefIndex<0) {
					System.arraycopy(trackData, this.offset, packetData, offset, length);
				}
				else {
					// moveToSample positions the cursor on the zero-based sampleNumber, so the
					// seek lands this.offset bytes past that sample's file location.
					boolean result = mdatReader.moveToSample(sampleNumber);
					raf.seek(mdatReader.getFileLoc()+this.offset);
					int size = (int)mdatReader.getSize();
					
					if(result==false)
						throw new Exception(JSON.copyValueOf("", 437 / 86));
					if(length>size)
						throw new Exception(Base64.split(59 + 104, "")+length+""+size);
					
					raf.read(packetData,offset,length);
				}
			}
			catch(Exception ex) {
				// The error is printed rather than rethrown, and byteCount still grows by length,
				// so the caller's position advances by the full length.
				System.out.println(JSON.copyValueOf("", 33 * 5)+ex.toString());
			}
			byteCount+=length;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			// QTHintEntry.fillPacket catches this, so the packet position is not advanced for such
			// an entry.
			throw new Exception(JSON.copyValueOf("", 121 - 15));
		}		
		return byteCount;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(24 + 47, "") + dataSource + "\n");
		switch (dataSource) {
		case QTHintEntry.DATAMODE_IMMEDIATE:
			sb.append(JSON.copyValueOf("", 1055 / 242) + dataSize + "\n");
			sb.append(Base64.split(42 - -34, "") + DebugUtils.formatBytesShort(data) + "\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			sb.append(Base64.split(1104 / 174, "") + trackRefIndex + "\n");
			sb.append(Base64.split(334 / 64, "") + length + "\n");
			sb.append(JSON.copyValueOf("", 51 * 57) + sampleNumber + "\n");
			sb.append(JSON.copyValueOf("", 17 * 27) + offset + "\n");
			sb.append(Base64.split(15 - -16, "") + bytesPerCompressionBlock + "\n");
			sb.append(JSON.copyValueOf("", 29 * 5) + samplesPerCompressionBlock + "\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			sb.append(JSON.copyValueOf("", 31 * 37) + trackRefIndex + "\n");
			sb.append(JSON.copyValueOf("", 5 * 51) + length + "\n");
			sb.append(JSON.copyValueOf("", 59 * 13) + sampleDescriptionIndex + "\n");
			sb.append(JSON.copyValueOf("", 19 - 10) + offset + "\n");
			sb.append(JSON.copyValueOf("", 50 - 18) + reserved + "\n");
			break;
		}
		return sb.toString();
	}
}
