/*
 * Parses the packet table of one hint sample into reusable QTHintEntry objects. parseEntry reads a
 * big-endian packet count, then reads each packet's header fields, flags, optional TLV block and
 * data table, storing the data table in QTHintDataEntry objects sized through setDataCount. Both
 * entry arrays grow but never shrink, so objects from an earlier parse are overwritten in place.
 * Only the first entryCount entries are current, whatever the array length.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries {
	/**
	 * Masks tested against the second flags byte of each packet entry.
	 */
	public static final int FLAG_ISRFRAME=1;		// isRFrame
	public static final int FLAG_ISBFRAME=2;		// isBFrame
	public static final int FLAG_HASTLV=4;		// hasTLVData

	public int entryCount=0;
	public QTHintEntry[] hintEntries=null;

	public QTHintEntries() {
		
        hintEntries = new QTHintEntry[8];
    	for(int i=0;i<hintEntries.length;i++) {
    		hintEntries[i] = new QTHintEntry();
    	}
	}

	/**
	 * Grows only when entryCount exceeds capacity, keeping existing objects: capacity 8 and count
	 * 11 give an 11-slot array with slots 0–7 reused and 8–10 new.
	 */
	private final void resizeHintEntries() {
		if(entryCount>hintEntries.length) {
			QTHintEntry[] newentries = new QTHintEntry[entryCount];
			for(int i=0;i<newentries.length;i++) {
				if(i<hintEntries.length)
					newentries[i]=hintEntries[i];
				else
					newentries[i]=new QTHintEntry();
			}
			hintEntries=newentries;
		}
	}

	public void setEntryCount(int count) {
		entryCount=count;
		resizeHintEntries();
	}

	public void parseEntry(byte data[],int pos,int len) {
		// The count is two bytes, but pos moves on by four, skipping the count and the two bytes
		// after it.
		int entryCount = BufferUtils.byteArrayToInt(data,pos, 2);
		int tlvEndPos=0;
		pos+=4;

		setEntryCount(entryCount);
		
		for (int i = 0; i < entryCount; i++) {
			// Each packet entry starts with 12 fixed bytes: 4 relative time, 2 header, 2 sequence,
			// 2 flags and 2 data count.
			QTHintEntry hintEntry = hintEntries[i];
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data,pos, 4);
			pos += 4;
			System.arraycopy(data, pos, hintEntry.headerInfo, 0, 2);
			pos += 2;
			hintEntry.headerInfo[0] |= 0x80; // add in a RTP 'marker' flag
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data,pos, 2);
			pos += 2;
			System.arraycopy(data, pos, hintEntry.flags, 0, 2);
			pos += 2;

			int dataCount = BufferUtils.byteArrayToInt(data,pos, 2);
			
			pos += 2;
			// Sizing dataEntries before the loop guarantees dataCount slots exist for the loop
			// below.
			hintEntry.setDataCount(dataCount);
			
			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			// Reset because entry objects are reused and a packet without TLV data must not keep
			// an older offset.
			hintEntry.timecodeOffset=0;
			
			if (hintEntry.hasTLV) {
				// The first 4-byte word is the TLV block's total size including itself, which is
				// why tlvOffset starts at 4.
				tlvEndPos = BufferUtils.byteArrayToInt(data,pos, 4);
				pos +=4;
			
				int tlvOffset=4;
				byte tlvType[] = new byte[4];
				int tlvSize;
				do {
					tlvSize  = BufferUtils.byteArrayToInt(data, pos, 4);
					// A size below 8 cannot hold its own size and type fields, so parsing of the
					// block stops without advancing pos.
					if(tlvSize<8)
						break;
					pos+=4;
					tlvOffset+=4;
		
					System.arraycopy(data, pos, tlvType, 0, 4);
					pos+=4;
					tlvOffset+=4;
							
					// Only this one type is read, taking the first 4 bytes of its payload. Every
					// item is skipped by its full size: with tlvEndPos 16 and one 12-byte item,
					// tlvOffset reaches 4+4+4+4=16 and the loop ends.
					if(new String(tlvType).equals(JSON.copyValueOf("", 696 / 136))) {
						hintEntry.timecodeOffset=BufferUtils.byteArrayToInt(data,pos, 4);
					}
					tlvOffset+=(tlvSize-8);
					pos+=(tlvSize-8);
				} while(tlvOffset<tlvEndPos);
			}
		
			for (int j = 0; j < dataCount; j++) {
				QTHintDataEntry dataEntry = hintEntry.dataEntries[j];
	
				// Immediate, sample and sample-description entries each take 16 bytes: the mode
				// byte plus 15 more. Noop or unknown modes consume only the mode byte.
				dataEntry.dataSource = data[pos];
				pos += 1;
		
				switch (dataEntry.dataSource) {
				case QTHintEntry.DATAMODE_IMMEDIATE:
					dataEntry.dataSize = BufferUtils.byteArrayToShort(data, pos, 1);
					pos += 1;
					System.arraycopy(data, pos, dataEntry.data, 0, 14);
					pos += 14;
					break;
				case QTHintEntry.DATAMODE_SAMPLE:
					dataEntry.trackRefIndex = data[pos];
					pos += 1;
					dataEntry.length = BufferUtils.byteArrayToInt(data,pos, 2);
					pos += 2;
					// A stored sample number of 0 stays 0 after the conversion below.
					dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data,pos, 4);
					pos += 4;
					if(dataEntry.sampleNumber>0) dataEntry.sampleNumber--;	// convert to 0 based array
					dataEntry.offset = BufferUtils.byteArrayToInt(data,pos, 4);
					pos += 4;
					dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data,pos, 2);
					pos += 2;
					dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data,pos, 2);
					pos += 2;
					break;
				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					dataEntry.trackRefIndex = data[pos];
					pos += 1;
					dataEntry.length = BufferUtils.byteArrayToInt(data,pos, 2);
					pos += 2;
					dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data,pos, 4);
					pos += 4;
					dataEntry.offset = BufferUtils.byteArrayToInt(data,pos, 4);
					pos += 4;
					dataEntry.reserved = BufferUtils.byteArrayToInt(data,pos, 4);
					pos += 4;
					break;
				}
			}
		}
	}

	@Override
	public String toString() {
		// Lists the entry count, then each current entry with its index.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(83 - 51, "") + entryCount + "\n");
		for(int i=0;i<entryCount;i++) {
			sb.append(JSON.copyValueOf("", -60 - -31) + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}
	
}
