package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

/**
 * A fragment while its samples are gathered: its id, the summed frame durations, the media info it is written with and
 * the encryption data of its samples.
 */
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	public long fragmentId = 0;
	public long durationAccum = 0;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
