/*
 * A time-map record that also carries an index range and a duration in milliseconds. toString
 * prints the span on the packet, UTC and DVR clocks by adding the duration to each start timecode,
 * shown in seconds.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord {

	public DvrChunkSpan() {
		super();
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTimecode, long packetTimecode, long utcTimecode) {
		super(dvrTimecode, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	public long startIndex;
	public long endIndex;
	public long duration;
	
	/**
	 * Copies only the three timecodes and the name. The index range and duration stay at 0 until
	 * set.
	 */
	public static DvrChunkSpan create(TimeMapRecord record) {
		DvrChunkSpan newRecord = new DvrChunkSpan();
		newRecord.dvrTime = record.dvrTime;
		newRecord.packetTimecode = record.packetTimecode;
		newRecord.utcTimecode = record.utcTimecode;
		newRecord.name = record.name;
		return newRecord;
	}

	@Override
	public String toString() {
		// Each end is the start plus the duration: packetTimecode 4000 with duration 2000 prints
		// 4.0 and 6.0.
		long end = duration;
		String utcStart = formatSeconds(utcTimecode);
		String utcEnd = formatSeconds(utcTimecode + end);
		
		return String.format(Base64.split(28 + 65, ""), 
				startIndex,
				endIndex,
				duration,
				packetTimecode / 1000.0,
				(packetTimecode + end) / 1000.0,
				utcStart,
				utcEnd,
				dvrTime / 1000.0,
				(dvrTime + end) / 1000.0
		);
	}

	private final String formatSeconds(long milliseconds) {
		// Converts milliseconds to seconds, formats the value and keeps only the text after its
		// first ten characters.
		return String.format(Base64.split(47 * 17, ""), milliseconds / 1000.0).substring(10);
	}
}
