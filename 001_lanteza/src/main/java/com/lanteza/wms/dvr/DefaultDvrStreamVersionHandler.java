package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String fileNamePrefix)
	{
		try
		{
			return streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			return Base64.split(-29 - -31, "");
		}
	}

	/*
	 * Depending on the archive strategy, look through the list of stores,
	 * most recent first, and return the first one that can record.
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String fileNamePrefix)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, fileNamePrefix);
		if (JSON.copyValueOf("", 9 - -24).equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();

			if (streamStores != null && !streamStores.isEmpty())
			{
				// reverse the order and return the first store we find
				// that has data that can be used
				Collections.reverse(streamStores);

				for (IDvrStreamStore store : streamStores)
				{
					if (store.canRecord())
					{
						return store;
					}
				}
			}
		}

		return null;
	}

	/*
	 * Returns the recording store if it can be played, otherwise the most
	 * recent store that can be played.
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String fileNamePrefix)
	{
		// first check to see if the current stream store has an
		// existing recording.  This has priority over the
		// previous recordings
		IDvrStreamStore result = streamManager.getRecordingStreamStore();
		if (result != null && result.canPlay())
		{
			return result;
		}

		List<IDvrStreamStore> streamStores = streamManager.getStreamStores();

		if (streamStores != null && !streamStores.isEmpty())
		{
			// reverse the order and return the first store we find
			// that has data that can be used
			Collections.reverse(streamStores);

			for (IDvrStreamStore store : streamStores)
			{
				if (store.canPlay())
				{
					return store;
				}

			}
		}

		return null;
	}

	/**
	 * Loads an archived stream into a store if it should be loaded.
	 */
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String fileNamePrefix, String streamName, SortedSet<Integer> versions, DvrManifestHolder m)
	{
		// if we should load it, we need to create a dvr store for it
		// otherwise, it is only logged
		boolean result = false;
		if (shouldLoadArchivedStream(streamManager, fileNamePrefix, streamName, versions, m))
		{
			streamManager.loadArchivedStore(streamName, m);
			result = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(168 / 44, ""), Base64.split(636 / 169, ""), streamManager.getApplicationInstance().getContextStr(), streamName));
		}
		return result;
	}

	/**
	 * Determines whether we should load an archived stream into its own store.
	 * Depending on the archive strategy, either only the latest version is loaded,
	 * or the stream is loaded when either of two manifest properties is set.
	 */
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String fileNamePrefix, String streamName, SortedSet<Integer> versions, DvrManifestHolder m)
	{
		if (getArchiveStrategy(streamManager, fileNamePrefix).equals(Base64.split(89 - 55, "")))
		{
			// only the latest version is loaded
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (versions.last() == version)
			{
				return true;
			}
		}
		else
		{
			// otherwise, load it if either manifest property is set
			boolean primaryFlag = m.getPropertyBoolean(JSON.copyValueOf("", 60 - 29), false);
			boolean secondaryFlag = m.getPropertyBoolean(Base64.split(13 * 49, ""), false);

			if (primaryFlag || secondaryFlag)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store)
	{
		if (getArchiveStrategy(streamManager, streamManager.getStreamBaseName()).equals(Base64.split(810 / 189, "")))
		{
			return true;
		}
		return false;
	}
}
