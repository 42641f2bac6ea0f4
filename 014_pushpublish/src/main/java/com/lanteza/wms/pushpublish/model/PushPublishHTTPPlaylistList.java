/*
 * Plain holder for one playlist's entries, a discontinuity flag and a bitrate, read and written
 * directly through public fields.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPlaylistList
{
	static final public long CHUNKIDDATEOFFSET = 1404253012L;

	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	public boolean markEntryAsDiscontinuity = false;
	public long bitrate = 0L;
}
