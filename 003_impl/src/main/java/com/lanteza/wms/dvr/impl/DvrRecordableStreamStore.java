/*
 * Stream store that can both record and play a DVR stream kept on a file system. Chunks go under a
 * container path built from the application context string and the normalized stream name. An
 * optional chunk interceptor, named by a property read in init, can veto each storeChunks call
 * before the base class stores it. The file system and manifest writer are created lazily and
 * once, and the persisted manifest uses that writer. Purging deletes chunk artifact files and then
 * asks the writer to update the manifests of every container touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;
	protected String streamContainer;
	protected boolean storageSystemInitialized;

	private IDvrChunkInterceptorDelegate chunkInterceptorDelegate = null;

	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		// Runs inside the constructor, so an overriding initStreamContainer sees subclass fields
		// that are not yet initialized.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int sequenceNumber1, DvrPacketHolder packetHolder1, int sequenceNumber2, DvrPacketHolder packetHolder2, int sequenceNumber3,
			DvrPacketHolder packetHolder3)
	{
		// With no interceptor, which holds until init runs or when the property is empty, every
		// call goes straight to the base store.
		if (chunkInterceptorDelegate != null)
			if (!chunkInterceptorDelegate.shouldStoreChunk(sequenceNumber1, packetHolder1, sequenceNumber2, packetHolder2, sequenceNumber3, packetHolder3))
				return new DvrChunkStorageInfo(-1L);  // discard the chunk
		return super.storeChunks(sequenceNumber1, packetHolder1, sequenceNumber2, packetHolder2, sequenceNumber3, packetHolder3);
	}

	@Override
	public void init()
	{
		super.init();
		// A missing property falls back to the empty string, which leaves the interceptor unset.
		String purgeControlInterceptor = super.properties.getPropertyStr(JSON.copyValueOf("", 51 - -33), "");
		if (!StringUtils.isEmpty(purgeControlInterceptor)) {
			chunkInterceptorDelegate = DvrChunkInterceptorFactory.createInstance(this, purgeControlInterceptor);
		}
	}

	protected void initializeStorageSystem()
	{
		// The flag is set even when createFileSystem reports failure, so a failed creation is
		// logged once and not retried.
		if (!storageSystemInitialized)
		{
			IApplicationInstance applicationInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(applicationInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(applicationInstance, super.manifestPersisterClass, super.fileSystem, this);
			if (!super.fileSystem.doesFileSystemExist())
			{
				boolean createdFileSystem = super.fileSystem.createFileSystem();
				if (!createdFileSystem)
				{
					String err = String.format(JSON.copyValueOf("", 28 - 53), Base64.split(57 * 45, ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(logClass).error(err);
				}
			}
			storageSystemInitialized = true;
		}
	}

	protected void stopIfMaximumRecordingReached()
	{
		// The recorded duration is read for the video type (9) when the stream has video,
		// otherwise for audio (8).
		int type = 8;
		if (hasVideo())
		{
			type = 9;
		}
		if (super.manifest == null)
		{
			return;
		}
		long recordedDuration = super.manifest.getRecordedDuration(type);
		// Stops only past a 10% margin over a positive limit: with 3600 seconds the threshold is
		// 3600*1000*1.1 = 3,960,000. A limit of 0 or less never stops recording.
		if ((super.maxRecordingLengthSeconds > 0L) && recordedDuration > super.maxRecordingLengthSeconds * 1000L * 1.1)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 17 * 31), getContextStr(), Long.valueOf(super.maxRecordingLengthSeconds)));
			stopRecording();
		}
	}

	protected void initPurgeController()
	{
		// The class name comes from the base purgeControlClass; the result is null if the factory
		// fails.
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance applicationInstance, String streamName)
	{
		String dvrStreamNameNormalized = normalizeStreamName(streamName);
		String streamContainer = applicationInstance.getContextStr() + IDvrFileSystem.separator + dvrStreamNameNormalized;
		return streamContainer;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrManifestChunkEntry)
	{
		DvrChunk chunk = null;
		DvrChunkArtifact dvrArtifact = dvrManifestChunkEntry.getDvrArtifact();
		// Reads the chunk back from the artifact path recorded in the manifest entry.
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), dvrArtifact.getPath());
		return chunk;
	}

	public void createManifest()
	{
		// Uses the manifest writer created in initializeStorageSystem; isManifestLoaded is set
		// only after initialize returns.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}

	protected void getUniqueContainerSet(SortedSet<String> containers, Collection<DvrManifestEntry> manifestChunkEntries)
	{
		// A null collection adds nothing, and the sorted set drops duplicate container names.
		if (manifestChunkEntries == null)
		{
			return;
		}
		for (DvrManifestEntry e : manifestChunkEntries)
		{
			addUniqueContainer(containers, e);
		}
	}

	protected void addUniqueContainer(SortedSet<String> containers, DvrManifestEntry e)
	{
		// Only chunk entries with a non-null artifact add a container; other entry types and nulls
		// are ignored.
		if (e == null)
			return;
		if (e instanceof DvrManifestChunkEntry)
		{
			DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry) e).getDvrArtifact();
			if (dvrArtifact != null)
				containers.add(dvrArtifact.container);
		}
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> manifestChunkEntries)
	{
		// Does nothing when there are no entries or no file system, which initializeStorageSystem
		// creates.
		if (manifestChunkEntries == null || manifestChunkEntries.isEmpty() || super.fileSystem == null)
		{
			return;
		}
		// unique set of all containers to access during manifest pruning
		SortedSet<String> containers = new TreeSet<String>();
		// Containers are gathered before deletion, so the manifest purge afterwards covers every
		// container that lost an artifact.
		getUniqueContainerSet(containers, manifestChunkEntries);

		// remove all chunk artifacts
		for (DvrManifestEntry e : manifestChunkEntries)
		{
			if (e == null)
				continue;
			if (e instanceof DvrManifestChunkEntry)
			{
				DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry) e).getDvrArtifact();
				super.fileSystem.delete(dvrArtifact.getPath());
			}
		}

		// update individual manifests
		super.manifestWriter.purgeIndividualManifests(containers);
	}

}
