/*
 * Deletes a store's DVR file system on whatever thread runs it and reports the outcome. run()
 * calls deleteFileSystem(), logs an error if it throws, and then logs info on success or a warning
 * otherwise. Finally it always passes the store, file system and result to the stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes a DVR file system and notifies the stream manager of the result.
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager streamManager;
	protected IDvrStreamStore store;
	protected IDvrFileSystem fileSystem;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run()
	{
		// Stays false when deleteFileSystem() throws, so that path logs both the error and the
		// later warning.
		boolean result = false;
		try
		{
			result = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			// The exception is logged rather than rethrown, so the manager is still notified
			// afterwards.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 1034 / 190), JSON.copyValueOf("", 116 - 52), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
		}

		if (result)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 103 + 123), Base64.split(-36 - 2, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(67 + 91, ""), JSON.copyValueOf("", 55 * 7), streamManager.getContextStr(), fileSystem.getBasePath()));
		}

		// notify the stream manager that the archived store was deleted
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, result);

	}

}
