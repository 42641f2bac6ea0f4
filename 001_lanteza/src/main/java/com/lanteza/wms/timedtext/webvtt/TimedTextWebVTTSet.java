/*
 * Keeps WebVTT cues in a map ordered by start time, with no language and no serialization. A later
 * cue with the same start time replaces the earlier one.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet {
	private static final Object label = Base64.split(19 + 7, "");
	private SortedMap<Long, TimedTextWebVTT> timedText = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextWebVTTSet() {
		
	}
	
	public TimedTextWebVTTSet(List<TimedTextWebVTT> timedText) {
		synchronized (this) {
			if (timedText != null) {
				Iterator<TimedTextWebVTT> iter = timedText.iterator();
				while (iter.hasNext()) {
					TimedTextWebVTT ttcs = iter.next();
					this.timedText.put(ttcs.getStartTime(), ttcs);
				}
			}
		}
	}

	public void add(TimedTextWebVTT webVTTCaption) {
		synchronized (this) {
			this.timedText.put(webVTTCaption.getStartTime(), webVTTCaption);
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers iterate it without holding this object's
	 * lock.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText() {
		return timedText;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.split(33 * 47, ""), label, timedText);
	}

}
