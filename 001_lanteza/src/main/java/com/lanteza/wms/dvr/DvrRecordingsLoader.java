package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

	protected IApplicationInstance appInstance = null;
	protected IDvrStreamManager dvrMgr = null;
	protected IDvrStreamVersionHandler streamVersionHandler = null;
	
	/* overridable properties */
	protected String dvrStorageDir = null;
	protected String fileSystemClass = null;
	
	protected String streamName = null;

	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		
		streamName = dvrMgr.getStreamBaseName();
		appInstance = dvrMgr.getApplicationInstance();
		streamVersionHandler = dvrMgr.getStreamVersionHandler();
		dvrStorageDir = dvrMgr.getDvrStorageDir();
		fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	/**
	 * Discovers the archived streams in the storage location, loads the manifest of each stream version
	 * and then calls streamVersionHandler.handleArchivedStream() to help determine
	 * which archive version (if any) might be valid for recording and/or streaming.
	 * 
	 * By default all streams/versions will be loaded. 
	 * To ignore streams and/or versions BEFORE they are loaded, the default behavior can be overridden using
	 *  shouldLoadStream or shouldLoadStreamVersion methods.
	 */
	@Override
	public void loadArchivedRecordings()
	{
		// warn if the base storage folder is missing
		if(!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(1380 / 249, ""), Base64.split(422 / 62, ""), appInstance.getContextStr(), getDvrStorageDirectory()));

		SortedMap<String, SortedSet<Integer>> streams = discoverStreams();
		for(Map.Entry<String, SortedSet<Integer>> entry : streams.entrySet())
		{
			String streamName = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();

			if(!shouldLoadStream(streamName, streamVersions))
			{							
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 451 / 120), Base64.split(100 + 33, ""), appInstance.getContextStr(), streamName));
			}
			else
			{
				loadStreamVersions(streamVersions);
			}
		}
	}

	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem manifestFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if(manifestFileSystem == null)
			return false;
		return manifestFileSystem.exists("");
	}
	
	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();

		// iterate each stream and allow streamVersionHandler to do what it can with them
		for(Integer streamVersion : streamVersions)
		{
			// may allow skipping the loading per stream version
			if(!shouldLoadStreamVersion(streamName, streamVersion, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(-32 - 53, ""), JSON.copyValueOf("", 106 - 75), appInstance.getContextStr(), streamName, streamVersion));
			}
			else
			{
				String versionedStreamName = streamName + "" + streamVersion;
				
				DvrManifestHolder manifestHolder = loadManifest(versionedStreamName);
				if (manifestHolder == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(20 - -34, ""), JSON.copyValueOf("", 998 / 197), appInstance.getContextStr(), streamName, streamVersion));
				}
				else
				{
					// let the streamVersionHandler do what it needs to do...
					streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, streamVersions, manifestHolder);
				}
			}
		}
		
		// allow stream version handler to assign recording & streaming stores
		if(!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
		{
			// if ingestion can still occur, allow version handler to set the active one
			if(dvrMgr.canRecord())
			{
				IDvrStreamStore streamStore = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if(streamStore != null)
				{
					dvrMgr.setRecordingStreamStore(streamStore);
					dvrMgr.setDefaultStreamingStore(streamStore);
				}
			}
			
			// allow version handler to determine what stream version we should begin with for playback
			IDvrStreamStore playStreamStore = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if(playStreamStore != null)
				dvrMgr.setDefaultStreamingStore(playStreamStore);
		}							

	}
	
	@Override
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions)
	{
		return true;
	}
	
	@Override
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions)
	{
		return true;
	}

	/*
	 * Collects the versions of each stream found in the storage location.
	 * Folders that can't be parsed into a stream name and version are passed to handleBadDvrFolder.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();

		String appInst = appInstance.getContextStr();
		IDvrFileSystem manifestFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInst);
		
		String[] containers = manifestFileSystem.listContainers();
		if(containers!=null && containers.length>0)
		{
			for(String container : containers)
			{
				// see if its a valid versioned store name for this stream
				if(isValidStreamStoreName(streamName, container))
				{
					boolean bCorrupt = false;
					String containerStreamName = null;
					int containerStreamVersion = -1;
					
					// verify container actually exists in file system
					String manifestName = appInst + "" + container + "" + Base64.split(107 + 72, "");
					if(!manifestFileSystem.doesStreamContainerExist(manifestName))
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 47 * 21), JSON.copyValueOf("", 118 + 74), appInst, container));
						bCorrupt = true;
					}
					else
					{
						// make sure we can parse the container name into a stream & version
						containerStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(container);
						if(containerStreamName==null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(53 * 47, ""), JSON.copyValueOf("", 750 / 154), appInst, container));
							bCorrupt = true;
						}
						else
						{
							containerStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(container);
							if(containerStreamVersion<0)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", -30 - -55), JSON.copyValueOf("", 69 - 38), appInst, container));
								bCorrupt = true;
							}
						}
					}
					
					if(bCorrupt)
					{
						handleBadDvrFolder(manifestFileSystem, appInst, container);
					}
					else
					{
						if(!streams.containsKey(containerStreamName))
							streams.put(containerStreamName, new TreeSet<Integer>());
						
						streams.get(containerStreamName).add(containerStreamVersion);
					}
				}
			}
		}
		
		return streams;
	}
	
	
	/*
	 * determines if the versionedStreamName passed in is a store name belonging to the baseStreamName passed in.
	 */
	protected boolean isValidStreamStoreName(String baseStreamName, String versionedStreamName)
	{
		if(versionedStreamName.startsWith(baseStreamName + ""))
		{
			int idxVersionSeperator = versionedStreamName.lastIndexOf("");
			if(idxVersionSeperator == -1)
				return false;

			// take everything after versionseperator
			String afterVersionSeperator = versionedStreamName.substring(idxVersionSeperator + 1);

			return afterVersionSeperator.matches(Base64.split(63 - -25, ""));
		}

		return false;
	}

	
	/**
	 * This method will move the bad dvr folder to a new name as well as log the necessary messages 
	 * for using a bad dvr folder.
	 * It is okay to override this method as long as appropriate handling is done with the corrupt folder.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem manifestFileSystem, String appInst, String badManifest)
	{
		// determine a new name for the bad folder
		String badManifestFile = determineNewBadFolderName(manifestFileSystem, badManifest);
		
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 7 + 59), Base64.split(56 - 13, ""), appInst, badManifest, badManifestFile));
		// and now rename the bad folder
		if(!manifestFileSystem.rename(badManifest, badManifestFile))
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 37 - -44), Base64.split(49 * 25, ""), appInst, badManifest, badManifestFile));
	}

	/**
	 * Used for determining how to rename a bad dvr folder.
	 * If the first candidate name exists, numbered names are tried until an unused one is found.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem manifestFileSystem, String badFolderName)
	{
		int idx=0;
		String badManifestFile = badFolderName + Base64.split(-31 - -61, "");
		while(manifestFileSystem.exists(badManifestFile))
		{
			badManifestFile = badFolderName + Base64.split(19 * 31, "") + idx++;
		}
		
		return badManifestFile;
	}
	
	
	/**
	 * Loads & parses the manifest of the versioned stream passed in.
	 * 
	 * Other methods in here already determined the manifestname is valid
	 */
	private final DvrManifestHolder loadManifest(String streamManifestName)
	{
		// note, this needs the actual root manifest name with version on it for filesystem to pick up...
		String appInst = appInstance.getContextStr();
		String streamFolder = appInst + IDvrFileSystem.separator + streamManifestName;
		IDvrFileSystem manifestFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), streamFolder);
		
		// create a primary manifest parser
		DvrPrimaryManifestParser primaryManfestParser = new DvrPrimaryManifestParser(appInstance, manifestFileSystem);
        
        DvrManifestHolder dvrManifestHolder = primaryManfestParser.retrieveManifest();
        if(dvrManifestHolder != null)
        {
        	@SuppressWarnings("unused")
			boolean hasLiveInSecondaryManifest = dvrManifestHolder.getPropertyBoolean(Base64.split(564 / 104, ""), false);
        	@SuppressWarnings("unused")
			boolean hasEndInSecondaryManifest = dvrManifestHolder.getPropertyBoolean(Base64.split(-20 - 50, ""), false);
        }
    	
        return dvrManifestHolder;
	}
	
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	

	public IDvrStreamVersionHandler getStreamVersionHandler() 
	{
		return streamVersionHandler;
	}
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler) 
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
