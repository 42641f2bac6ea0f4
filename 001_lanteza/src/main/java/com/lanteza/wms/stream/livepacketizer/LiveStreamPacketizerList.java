/*
 * Registry of packetizer definitions keyed by name, with lookup, existence test and a name
 * listing. getLiveStreamPacketizerDefs exposes the backing map itself, so entries are added or
 * removed through it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList {
	/**
	 * A HashMap, so one definition per name; putting an existing name replaces the earlier
	 * definition.
	 */
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public LiveStreamPacketizerList() {
	}

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() {
		return liveStreamPacketizerDefs;
	}

	/**
	 * A fresh list copied from the key set, in no fixed order; editing it leaves the registry
	 * unchanged.
	 */
	public List<String> getLiveStreamPacketizerNames() {
		return new ArrayList<String>(this.liveStreamPacketizerDefs.keySet());
	}

	/**
	 * Null when no definition has that name.
	 */
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String packetizerName) {
		return this.liveStreamPacketizerDefs.get(packetizerName);
	}

	public boolean containsLiveStreamPacketizerDef(String packetizerName) {
		return this.liveStreamPacketizerDefs.containsKey(packetizerName);
	}

	public String toString() {
		return String.format(Base64.split(825/144,""), liveStreamPacketizerDefs);
	}
}
