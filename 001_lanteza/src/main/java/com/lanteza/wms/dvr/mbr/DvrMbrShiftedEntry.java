package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	/** The store. */
	public IDvrStreamStore store = null;

	/** The entry. */
	public DvrManifestEntry entry = null;

	/** The index. */
	public long index;

	/** The start. */
	public long start;

	/** The stop. */
	public long stop;

	/**
	 * Instantiates a new shifted entry.
	 *
	 * @param store the store
	 * @param entry the entry
	 * @param index the index
	 * @param start the start
	 * @param stop the stop
	 */
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.split(121 - 38, ""), index, start, stop, store.getStreamName(), entry.getManifestRepresentation());
	}
}
