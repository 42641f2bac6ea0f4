/*
 * Keeps CEA-608 entries ordered by start time in a TreeMap, so iteration runs in time order.
 * Writes lock on the instance, but getCEA608TimedText returns the live map itself, so reads made
 * through it happen outside that lock.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set {

	private static final Object header = Base64.split(-5 - -32, "");
	
	private SortedMap<Long, TimedTextCEA608> cea608ByStartTime = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set() {}

	public TimedTextCEA608Set(List<TimedTextCEA608> cea608List) {
		synchronized(this) {
			if(cea608List != null) {
				for(TimedTextCEA608 cea608: cea608List) {
					// A null list gives an empty set. For duplicate start times, the entry that
					// comes later in the list replaces the earlier one.
					cea608ByStartTime.put(cea608.getStartTime(), cea608);
				}
			}
		}
	}

	public void add(TimedTextCEA608 cea608) {
		synchronized(this) {
			// An entry whose start time already exists replaces the stored one.
			cea608ByStartTime.put(cea608.getStartTime(), cea608);
		}
	}

	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText() {
		return cea608ByStartTime;
	}

	@Override
	public String toString() {
		return String.format(
				Base64.split(-50 - 11, ""),
				header,
				cea608ByStartTime
				);
	}

}
