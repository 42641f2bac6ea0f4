/*
 * Writes manifests for a store: the main manifest, with an option to force a rewrite, and records
 * of entries. purgeIndividualManifests takes a sorted set of directory names.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fs, IDvrStreamStore store);
	public void purgeIndividualManifests(SortedSet<String> manifestDirectories);
	public void persistMainManifest(boolean forceRewrite);
	public void persistManifestRecord(List<DvrManifestEntry> intervals);
}
