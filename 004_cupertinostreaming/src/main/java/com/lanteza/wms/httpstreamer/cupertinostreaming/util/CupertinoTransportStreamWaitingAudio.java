package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio frames gathered into one PES packet: their fragments and size, the codec, the frame count and the 90kHz time of the
 * first and the last frame.
 */
public class CupertinoTransportStreamWaitingAudio
{
	public List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	public int size = 0;
	public int codec = -1;
	public int count = 0;
	public long timecode = -1;
	public long lastTimecode = -1;
}
