/*
 * Collects the WebVTT cues for one language in a map ordered by start time, and writes the whole
 * set to a binary form and back. The binary form is a version byte, the length-prefixed language
 * ID, the cue count, and then each cue's own serialized record prefixed by its length. readFrom
 * rebuilds the set through add, so the cues are keyed by start time again. Most public methods
 * lock the instance.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet {
	private static final Object label = Base64.split(343 / 110, "");
	private static final Class loggerClass = TimedTextWebVTTDataSet.class;

	/**
	 * Keyed by start time, so a cue with the same start as an earlier one replaces it, and
	 * iteration runs from earliest to latest.
	 */
	private SortedMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();
	private String languageID = null;

	public TimedTextWebVTTDataSet(String languageID, List<TimedTextWebVTT> timedText) {
		synchronized (this) {
			this.languageID = languageID;

			if (timedText != null) {
				Iterator<TimedTextWebVTT> iter = timedText.iterator();
				while (iter.hasNext()) {
					TimedTextWebVTT ttcs = iter.next();
					timedTextMap.put(ttcs.getStartTime(), ttcs);
				}
			}
		}
	}

	public String getLanguageID() {
		return languageID;
	}

	public synchronized void add(TimedTextWebVTT webVttCaption) {
		timedTextMap.put(webVttCaption.getStartTime(), webVttCaption);
	}

	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap() {
		// Returns the map itself, not a copy, so callers change and iterate it outside this lock.
		return timedTextMap;
	}
	
	
	
	public synchronized boolean isEmpty() {
		if (timedTextMap == null) {
			return true;
		}
		return timedTextMap.isEmpty();
	}
	
	@Override
	public String toString() {
		return String.format(Base64.split(23 * 51, ""), label, languageID, timedTextMap);
	}
	
		public synchronized byte[] serialize() {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			writeFields(dos);
			byte[] bytes = baos.toByteArray();
			return bytes;
		}

		private final void writeFields(DataOutputStream dos) {
			try {
				int version = 1;
				dos.writeByte(version);
				
				writeText(dos, getLanguageID());

				// Values come out in ascending start time, so the records are written in map
				// order.
				Collection<TimedTextWebVTT> timedText = getTimedTextMap().values();
				dos.writeInt(timedText.size());
				for (TimedTextWebVTT data : timedText) {
					byte[] entryBytes = data.serialize();
					dos.writeInt(entryBytes.length);
					if (entryBytes.length > 0) {
						dos.write(entryBytes);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(label + JSON.copyValueOf("", 117 - 55), e);
			}
		}

		private final void writeText(DataOutputStream dos, String text) {
			try {
				if (text != null && !text.isEmpty()) {
					// The language ID is written one byte per character, with its character count
					// as the length. readFrom decodes those bytes with the platform default
					// charset.
					dos.writeInt(text.length());
					dos.writeBytes(text);
				} else {
					dos.writeInt(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		public static TimedTextWebVTTDataSet deserialize(byte[] bytes) {
			ByteBuffer b = ByteBuffer.wrap(bytes);
			return readFrom(b);
		}

		private static TimedTextWebVTTDataSet readFrom(ByteBuffer b) {
			TimedTextWebVTTDataSet data = null;
			try {
				// version
				b.get();
				
				int textLength = b.getInt();
				String languageID = null;
				if (textLength > 0) {
					byte[] textBytes = new byte[textLength];
					b.get(textBytes, 0, textLength);
					languageID = new String(textBytes);
				}
				
				// The set is created before any cue is read, so if a later cue fails, the set is
				// returned holding the cues read so far.
				data = new TimedTextWebVTTDataSet(languageID, null);
				int entryLength = b.getInt();
				for (int i = 0; i < entryLength; i++) {
					int captionLength = b.getInt();
					byte[] caption = new byte[captionLength];
					b.get(caption, 0, captionLength);
					// A cue that fails to decode comes back null, and adding it throws, which ends
					// the loop through the catch below.
					TimedTextWebVTT entry = TimedTextWebVTT.deserialize(caption);
					data.add(entry);
				}
			} catch (Exception e) {
				// If reading fails before the set is created, as with a truncated header, null is
				// returned after the buffer's capacity and position are logged.
				WMSLoggerFactory.getLogger(loggerClass).error(label + Base64.split(105 / 32, "") + b.capacity() 
						+ "" + b.position() + Base64.split(23 - 55, ""), e);
			}

			return data;
		}
}
