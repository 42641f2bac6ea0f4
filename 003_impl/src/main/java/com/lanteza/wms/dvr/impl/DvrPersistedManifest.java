package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recordable store: kept in memory and written through its persister. New entries are appended to
 * the manifest of their chunk container; a refresh rewrites the main manifest with the store's state. While refresh is
 * disabled (the store is being loaded from its files) nothing is written.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void refreshManifest()
	{
		if (persister != null && !isManifestRefreshDisabled())
			persister.persistMainManifest(true);
	}

	@Override
	public synchronized void addToManifest(List<DvrManifestEntry> entries)
	{
		super.addToManifest(entries);
		if (persister == null || isManifestRefreshDisabled() || entries == null || entries.isEmpty())
			return;
		persister.persistMainManifest(false);
		persister.persistManifestRecord(entries);
	}
}
