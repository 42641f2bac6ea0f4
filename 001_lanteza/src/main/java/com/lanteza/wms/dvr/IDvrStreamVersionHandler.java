/*
 * Chooses among stored versions of a stream by file name prefix. It gives an archive strategy name
 * and an existing store to record into or play from. For archived streams it decides whether to
 * handle, load or delete them, given the sorted version numbers and the main manifest as a
 * DvrManifestHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String fileNamePrefix);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String fileNamePrefix);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String fileNamePrefix);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String fileNamePrefix, String streamName, SortedSet<Integer> versions, DvrManifestHolder m);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String fileNamePrefix, String streamName, SortedSet<Integer> versions, DvrManifestHolder m);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);
}
