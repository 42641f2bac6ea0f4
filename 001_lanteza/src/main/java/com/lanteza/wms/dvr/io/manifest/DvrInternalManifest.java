package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * A manifest held in memory only: one read from a store's files, or one received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		initialize();
	}

	public DvrInternalManifest(IDvrStreamStore store)
	{
		super(store);
		initialize();
	}
}
