/*
 * Writes DVR manifest files through an IDvrFileSystem. The main manifest summarizes the store's
 * record, play and encryption flags, chunk group duration and purge times. Each chunk-group
 * manifest gets one appended line per interval. init must run first, because it supplies the app
 * instance, file system and store that every other method uses.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	
	/**
	 * Default writer setting, passed as the fallback to the store property lookup in init.
	 */
	private String textWriterSetting = JSON.copyValueOf("",713);


	public void init(IApplicationInstance appInstance, IDvrFileSystem fs, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fs;
		this.store = store;
		
		// init reads the store's properties, so store must be non-null when init is called.
		textWriterSetting = store.getProperties().getPropertyStr(Base64.split(536/127,""), textWriterSetting);
	}


	/*
	 * JavaDoc inherited.
	 */
	@Override
	public void purgeIndividualManifests(SortedSet<String> manifestDirectories)
	{
		Iterator<String> i = manifestDirectories.iterator();
		while (i.hasNext())
		{
			String dirPathname = i.next();
			// A null listing leaves the directory untouched.
			String arts[] = fileSystem.listContainerArtifacts(dirPathname);
			
			// If the container is empty or holds only the manifest, then delete it.
			String containerManifestPathname = DvrManifestUtils.createContainerManifestName(dirPathname);
			// With artifacts [manifest] or [] the directory is removed; with [manifest, chunk] it
			// is kept. The manifest name is derived from the directory path, so only that exact
			// name counts as "only the manifest".
			if (arts != null && (arts.length == 0 || (arts.length == 1 && arts[0].equals(containerManifestPathname))))
			{
				// Delete the manifest
				fileSystem.delete(dirPathname, containerManifestPathname);
				
				// Now delete the whole directory
				fileSystem.delete(dirPathname);
			}
		}
	}

	/*
	 * JavaDoc inherited.
	 */	
	@Override
	public void persistMainManifest(boolean forceRewrite)
	{
		String manifestName = Base64.split(43 - -3,"");
		
		// Without forceRewrite an existing manifest is left as is. With forceRewrite it is deleted
		// first, and a failed delete only logs a warning before the rewrite goes ahead.
		boolean exists = fileSystem.exists(manifestName);
		if (exists && !forceRewrite)
		{
			return;
		}

		if (exists)
		{
			boolean deleted = fileSystem.delete(manifestName);
			if (!deleted)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.split(97,"") + manifestName);
			}
		}
		
		try
		{
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance
				(appInstance, null, textWriterSetting, fileSystem, manifestName);

			// Append is off, so the file is written from scratch rather than added to.
			textWriter.setAppend(false);
			textWriter.open();
			
			// With no store the method returns after opening the writer, writing nothing.
			if (store == null)
			{
				return;
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.copyValueOf("",97));
			
			appendField(sb, Base64.split(714/130,""), store.canRecord());
			appendField(sb, JSON.copyValueOf("",27), store.canPlay());
			appendField(sb, Base64.split(387/79,""), store.hasEncryption());
			
			IDvrChunker chunker = store.getChunker();
			// Chunk group duration and the purge times are added only when a chunker or purge
			// controller exists, so readers must expect them to be missing.
			if (chunker != null)
			{
				appendField(sb, Base64.split(-9-6,""), chunker.getChunkGroupDuration());
			}
			
			IDvrPurgeController purger = store.getPurgeController();
			if (purger != null)
			{
				appendField(sb, Base64.split(96+114,""), purger.getLastPurgeTime());
				appendField(sb, JSON.copyValueOf("",1237/191), purger.getCurrentTime());
			}
			
			sb.append(JSON.copyValueOf("",1337/228));
			
			// Writing and closing happen only if building the text succeeded; any exception is
			// logged with the manifest name and not rethrown.
			textWriter.write(sb.toString());
			textWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("",2009) + manifestName, e);
		}
	}
	

	/**
	 * Formats one field with its label used twice around the value. If toString on the value
	 * throws (for example on null), the exception is swallowed and the field is simply left out.
	 */
	private final void appendField(StringBuffer sb, String label, Object field)
	{
		String fieldStr = null;
		try
		{
			fieldStr = String.format(Base64.split(483,""), label, field.toString(), label);
		}
		catch (Exception e)
		{
			// Do-nothing
		}
		if (fieldStr != null)
		{
			sb.append(fieldStr);
		}
	}
	

	/*
	 * JavaDoc inherited.
	 */		
	@Override
	public void persistManifestRecord(List<DvrManifestEntry> intervals)
	{
		// A null or empty list is a no-op; otherwise each interval is written in list order, each
		// with its own open and close.
		if (intervals == null || intervals.isEmpty())
		{
			return;
		}
		
		Iterator<DvrManifestEntry> i = intervals.iterator();
		while (i.hasNext())
		{
			DvrManifestEntry interval = i.next();
			persistManifestRecord(interval);
		}
	}
	
	/**
	 * Persists the interval information to the manifest
	 */
	protected void persistManifestRecord(DvrManifestEntry interval)
	{
		// Create the containing directory (the chunk-group directory)
		long startTimecode = interval.getStartTimecode();
		// The start timecode picks the chunk-group container, so intervals in the same group land
		// in the same manifest; the store and its chunker must be non-null.
		String containerPath = store.getChunker().determineChunkGroupIdentifier(startTimecode);

		if (!fileSystem.exists(containerPath))
		{
			// If the container cannot be created, only this interval is skipped with an error, and
			// the caller's loop goes on to the next one.
			boolean created = fileSystem.createContainer(containerPath);
			if (!created)
			{
				String msg = String.format(JSON.copyValueOf("",41), Base64.split(-2,""), containerPath);
				WMSLoggerFactory.getLogger(loggerClass).error(msg);
				return;
			}
		}
		
		// Construct the manifest pathname
		
		String manifestFileName = DvrManifestUtils.createContainerManifestName(containerPath);

		String manifestPathName = containerPath + IDvrFileSystem.separator + manifestFileName;

		// Construct the record to write into the file
		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance
				(appInstance, null, textWriterSetting, fileSystem, manifestPathName);

			// Ensure we're appending to not overwrite previous content.
			writer.setAppend(true);
			writer.open();

			// Each record is a fixed prefix plus the entry's manifest representation, ended by a
			// newline, so the file holds one interval per line.
			String output = Base64.split(51 - 18,"") + interval.getManifestRepresentation();
			writer.write(output + "\n");
			writer.close();
		}
		catch (Exception e)
		{
			// Write failures are logged with the manifest path and not rethrown, so later
			// intervals are still attempted.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(-50,"") + manifestPathName, e);
		}
	}
}
