/*
 * Holds transcoder definitions keyed by name, plus a setting for how many transcodes may run at
 * once. The getter hands out the HashMap itself, not a copy, so entries a caller puts into that
 * map are exactly what the lookup and contains methods see afterwards.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	// 0: no limit on the transcoders that run at once
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String transcoderName)
	{
		// An unknown name gives null, the same as a name mapped to a null item; use
		// containsLiveStreamTranscoderDef to tell these apart.
		return liveStreamTranscoderDefs.get(transcoderName);
	}

	public boolean containsLiveStreamTranscoderDef(String transcoderName)
	{
		return liveStreamTranscoderDefs.containsKey(transcoderName);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
