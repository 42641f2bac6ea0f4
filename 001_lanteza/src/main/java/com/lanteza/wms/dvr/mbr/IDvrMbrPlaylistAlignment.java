/*
 * Declares how a multi-bitrate playlist alignment is used. Entries are added and looked up by
 * bitrate or stream name, and each bitrate maps to its own stream store. Aligned entries can be
 * fetched by a store's index or by time, and a store index can be converted to a playlist index.
 * Callers can also list the bitrates above or below a given one, all under one time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
    public int getAlignmentType();

    public IDvrConstants.DvrTimeScale getTimeScale();
    
    public WMSProperties getProperties();

    public Set<Long> getBitRates();

	public IDvrStreamStore getStore(Long bitrate);

    public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);
    
    public void add(DvrPlaylistAlignmentEntry alignmentEntry);

    public String getId();

    public String getDebugId();

    public int size();

    public DvrPlaylistAlignmentEntry get(String streamName);

    public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);

    public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);

    /**
     * Converts an index that is local to one bitrate's store into the index in the shared
     * playlist, so stores of different bitrates can be compared.
     */
    public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex);

    public int getMinimumGapSize();
    
    public Set<Long> getHigherBitRates(Long bitrate);

    public Set<Long> getLowerBitRates(Long bitrate);
    
    public void recalculateHighwater();
}
