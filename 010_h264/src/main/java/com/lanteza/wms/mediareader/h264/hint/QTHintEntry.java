/*
 * Represents one RTP packet described by a hint sample and assembles its bytes.
 * QTHintEntries.parseEntry fills the header fields, flags and data entries. getPacketSize gives
 * the 12-byte fixed header plus every data entry's payload size, so a caller can size packetData
 * before calling fillPacket. fillPacket writes the fixed header, then lets each data entry append
 * its payload in table order.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry {

	public static final byte DATAMODE_NOOP=0;					// noop mode
	public static final byte DATAMODE_IMMEDIATE=1;				// immediate mode
	public static final byte DATAMODE_SAMPLE=2;					// sample mode
	public static final byte DATAMODE_SAMPLEDESCRIPTION=3;		// sample description mode

	/**
	 * Eight entries are preallocated; only the first dataCount are current.
	 */
	public QTHintDataEntry[] dataEntries=null;
	public int dataCount=0;
	
	public int relativeTransmissionTime=0;
	public int timecodeOffset=0;

	// Used to build the RTP header
	// fields include the version field, the padding field,
	// the extension bit, the number of CSRC entries, 
	// the marker bit (generally the top bit of 0x80)
	// and generally the payload type (anything else)
	public byte headerInfo[] = new byte[2];
	public int seqNum=0;
	public byte flags[]=new byte[2];
	public boolean hasTLV=false;
	public boolean isBFrame=false;
	public boolean isRFrame=false;

	public QTHintEntry() {
		
        dataEntries = new QTHintDataEntry[8];
    	for(int i=0;i<dataEntries.length;i++) {
    		dataEntries[i] = new QTHintDataEntry();
    	}
	}

	/**
	 * Same growth rule as QTHintEntries: grows only, reusing existing objects.
	 */
	private final void resizeDataEntries() {
		if(dataCount>dataEntries.length) {
			QTHintDataEntry[] newentries = new QTHintDataEntry[dataCount];
			for(int i=0;i<newentries.length;i++) {
				if(i<dataEntries.length)
					newentries[i]=dataEntries[i];
				else
					newentries[i]=new QTHintDataEntry();
			}
			dataEntries=newentries;
		}
	}

	public void setDataCount(int count) {
		dataCount=count;
		resizeDataEntries();
	}
	
	public int getPacketSize() {
		// 12 covers what fillPacket writes before the payload: 2 header, 2 sequence, 4 packetTime
		// and 4 timecodeTime bytes. Entries of 14 and 1000 bytes give 1026.
		int packetSize=12;
		for(int i=0;i<dataCount;i++) {
			packetSize+=dataEntries[i].getPacketSize();
		}
		return packetSize;
	}

	
	/**
	 * Returns the first nonzero offset among the data entries, or 0; an offset of exactly 0 is
	 * treated the same as none.
	 */
	public int getPacketOffset() {
		int packetOffset=0;
		
		for(int i=0;i<dataCount;i++) {
			int temp = dataEntries[i].getPacketOffset();
			if(temp>0) {
				packetOffset=temp;
				break;
			}
		}
		
		return packetOffset;
	}
	
	/**
	 * packetData needs room for getPacketSize bytes from offset; only the low 32 bits of
	 * packetTime are written.
	 */
	public void fillPacket(byte[] packetData,byte[] trackData,int offset,long packetTime,int timecodeTime,RandomAccessFile raf, QTMediaCursor mdatReader) {
		int pos=offset;
	
		System.arraycopy(headerInfo, 0, packetData, pos, headerInfo.length);
		pos+=headerInfo.length;
		
		// Big-endian low 16 bits, so seqNum 0x1234 becomes 0x12 then 0x34.
		packetData[pos+0]=(byte)(0xff & (seqNum>>8));
		packetData[pos+1]=(byte)(0xff & (seqNum));
		pos+=2;

		packetData[pos + 0] = (byte) (0xff & (packetTime >> 24));
		packetData[pos + 1] = (byte) (0xff & (packetTime >> 16));
		packetData[pos + 2] = (byte) (0xff & (packetTime >> 8));
		packetData[pos + 3] = (byte) (0xff & (packetTime));
		pos+=4;

		packetData[pos + 0] = (byte) (0xff & (timecodeTime >> 24));
		packetData[pos + 1] = (byte) (0xff & (timecodeTime >> 16));
		packetData[pos + 2] = (byte) (0xff & (timecodeTime >> 8));
		packetData[pos + 3] = (byte) (0xff & (timecodeTime));
		pos+=4;

		for(int i=0;i<dataCount;i++) {
			try {
				// A failing entry is printed and does not advance pos, so later entries still run
				// and are written where it would have gone.
				pos+=dataEntries[i].fillPacket(packetData, trackData,pos,raf,mdatReader);
			}
			catch(Exception ex) {
				System.out.println(Base64.split(1 + 113, "")+ex.toString());
			}
		}
	}	
	
	@Override
	public String toString() {
		// Prints the packet fields, then each current data entry with its index.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 86 - 14) + relativeTransmissionTime + "\n");
		sb.append(JSON.copyValueOf("", 85 + 21) + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(Base64.split(-26 - -36, "") + seqNum + "\n");
		sb.append(JSON.copyValueOf("", -50 - -44) + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(Base64.split(-16 - 57, "") + hasTLV + "\n");
		sb.append(JSON.copyValueOf("", 37 * 59) + isBFrame + "\n");
		sb.append(Base64.split(8 + 31, "") + isRFrame + "\n");
		sb.append(Base64.split(480 / 136, "") + timecodeOffset + "\n");
		sb.append(Base64.split(23 - -36, "") + dataCount + "\n");
		for(int i=0;i<dataCount;i++) {
			sb.append(JSON.copyValueOf("", 52 - 10) + i + "\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}
}
