/*
 * A channel manifest that also converts times between the DVR, packet and UTC scales and lists its
 * time map records; DvrTimeScaleUtils calls toDvr with the request's own scale.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public long utcToDvr(long timeToConvert);
	public long toDvr(long timeValue, IDvrConstants.DvrTimeScale scale);
	public long ptToDvr(long packetTime);
	public long dvrToUtc(long dvrTime);
	public boolean containsTime(long tm, IDvrConstants.DvrTimeScale scale);
	public long dvrToPt(long dvrTime);
}
