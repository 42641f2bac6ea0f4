package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The manifest of a repeater (edge) store: held in memory only and filled with the entries received from the origin.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
