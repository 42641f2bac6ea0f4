/*
 * Maps DVR storage onto local directories. init resolves streamDir as the streamContainer
 * directory under basePath. The container and artifact operations resolve names under streamDir,
 * while the stream-level operations resolve them under basePath. Two-part names are joined by
 * joinContainerPath before the single-name operation runs. Every method that touches streamDir
 * needs init to run first; otherwise the null streamDir throws a NullPointerException. Debug
 * logging happens only when the debug field is true.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	/**
	 * Gates every debug log call in this class; error logging does not depend on it.
	 */
	private boolean debug = false;

    private static final Class<DvrDefaultFileSystem> LOG_CLASS = DvrDefaultFileSystem.class;
    protected IApplicationInstance appInstance;
    protected String basePath;
    protected String streamContainer;
    protected File streamDir;

    public DvrDefaultFileSystem()
	{
	}

    public String getStreamContainer()
    {
    	return streamContainer;
    }
    
    public void init(IApplicationInstance appInstance,String basePath,String streamContainer)
    {
    	this.appInstance = appInstance;
    	this.basePath = basePath;
    	this.streamContainer = streamContainer;
    	// File(String, String) uses the child name alone when the parent is null, so a null
    	// basePath resolves streamContainer against the working directory.
    	streamDir = resolveBaseFile(streamContainer);
    	if (debug)
    	{
    		WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(Base64.split(-15 - 24,""),Base64.split(-59 - -6,""), streamDir.getAbsolutePath()));
    	}
    }
    
    @Override
    public boolean doesFileSystemExist()
    {
    	boolean exists = streamDir.exists();
    	if (debug)
        	WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(JSON.copyValueOf("",33 * 33),JSON.copyValueOf("",16 + 79), exists));
    	return exists;
    }
    
    @Override
   	public boolean createFileSystem()
   	{
   		if (debug)
       		WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(JSON.copyValueOf("",33 * 37),JSON.copyValueOf("",1 + 109), streamDir.getAbsolutePath()));
   		// A directory that already exists skips creation but must still pass the write check
   		// below.
   		if (!streamDir.exists())
   		{
   			if (!streamDir.mkdirs())
   			{
   				WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.copyValueOf("",26 + 50),streamDir.getAbsolutePath()));
   				return false;
   			}
   			else if (debug)
   				WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(Base64.split(-14 - -28,""),streamDir.getAbsolutePath()));
   		}
   		// The directory must be writable even when it was just created, so this check also catches
   		// a directory that was created but cannot be written.
   		if(!streamDir.canWrite())
   		{
   			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.copyValueOf("",-12 - -37),streamDir.getAbsolutePath()));
   			return false;
   		}
   		return true;
   	}

   	public boolean deleteFileSystem()
   	{
        boolean result = FileUtils.deleteDirectory(streamDir);
    	if (debug)
        	WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(Base64.split(19 + 50,""),JSON.copyValueOf("",53 - 15), result));
        return result;
   	}

    public boolean moveFileSystem(String newStreamContainer)
    {
    	if (debug)
        	WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(JSON.copyValueOf("",-65 - 35),JSON.copyValueOf("",23 * 41), streamDir, newStreamContainer));
        File newStreamDirFile = resolveBaseFile(newStreamContainer);
        // The rename goes to basePath/newStreamContainer, and its outcome depends on
        // File.renameTo, which can fail across file systems.
        boolean result = streamDir.renameTo(newStreamDirFile);
        if (!result)
        	WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.split(10 - 32,"")+newStreamDirFile);
        return result;
    }
    
    @Override
	public boolean delete(String name)
	{
		boolean result = false;
		if (debug)
        	WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.copyValueOf("",22 + 126)+name+"");
        File f = resolveContainerFile(name);
		// A missing file returns false without attempting deletion. File.delete also fails on a
		// directory that is not empty.
		if (f.exists())
			result = f.delete();
		if (debug)
		{
			if (!result)
	        	WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.split(126 + 125,"")+f.getAbsolutePath() + JSON.copyValueOf("",21 * 33));
			else
	        	WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.copyValueOf("",-22 - 18)+f.getAbsolutePath());
		}
		return result;
	}

	@Override
	public boolean delete(String containerName, String name)
	{
		containerName = joinContainerPath(containerName, name);
		return delete(containerName);
	}
	
	// returns array of artifacts within a container
	@Override
	public String[] listContainerArtifacts(String containerName)
	{
		File f = resolveContainerFile(containerName);
		// File.list returns null rather than an empty array when the container is missing or is
		// not a directory.
		return f.list();
	}

	public String[] listContainers()
	{
		File[] containerDirList = streamDir.listFiles();
		List<String> containerList = new ArrayList<String>();

		// listFiles returns null when streamDir is missing or unreadable, and the result is then
		// an empty array.
		if (containerDirList != null)
		{
			for(int i=0;i<containerDirList.length;i++)
			{
				// Plain files directly under streamDir are skipped, so only subdirectories count
				// as containers.
				if(containerDirList[i].isDirectory())
					containerList.add(containerDirList[i].getName());
			}
		}

		return containerList.toArray(new String[containerList.size()]);
	}
	
	@Override
	public boolean createContainer(String name)
	{
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.copyValueOf("",45 - -61)+name+"");

		File f = resolveContainerFile(name);
		// An existing path returns true, even if it is a file rather than a directory.
		if (!f.exists())
		{
			if (!f.mkdirs())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.copyValueOf("",377 / 64),f.getAbsolutePath()));
				return false;
			}
			else if (debug)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(Base64.split(-1 - 57,""),f.getAbsolutePath()));
		}
		return true;
	}

	public boolean rename(String oldName, String newName)
	{
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.split(-28 - 29,"")+oldName+""+newName+"");

		File f = resolveContainerFile(oldName);
		if (!f.exists())
			return false;
		
		// Both names resolve under streamDir, so this renames within the stream directory.
		return f.renameTo(resolveContainerFile(newName));
	}

	@Override
	public boolean exists(String name)
	{
		File f = resolveContainerFile(name);
		boolean exists = f.exists();
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.copyValueOf("",-62 - -46)+name+JSON.copyValueOf("",7 * 15)+exists);
		return exists;
	}

	public boolean exists(String containerName,String artifact)
	{
		containerName = joinContainerPath(containerName, artifact);
		return exists(containerName);
	}
	
	public boolean doesStreamContainerExist(String containerName)
	{
		// Resolves against basePath, unlike exists, so it tests for a sibling stream directory
		// rather than a container inside this one.
		return resolveBaseFile(containerName).exists();
	}

	public String getAbsolutePath(String name)
	{
		File f = resolveContainerFile(name);
		return f.getAbsolutePath();
	}
	
	@Override
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String name)
	{
		File f = resolveContainerFile(name);
		// File.length returns 0 for a missing file.
		return f.length();
	}

	private final File resolveContainerFile(String name)
	{
		return new File(streamDir, name);
	}
	
	private final File resolveBaseFile(String name)
	{
		return new File(basePath,name);
	}
	
	private final String joinContainerPath(String containerName,String name)
	{
		// A null or empty container returns the name alone, so ("", "a") gives "a". A null name
		// returns the container, so ("c", null) gives "c". Otherwise ("c", "a") gives "c", then
		// IDvrFileSystem.separator, then "a".
		if(containerName == null || "".equals(containerName))
			return name;
		
		if(name == null)
			return containerName;
		
		return containerName + IDvrFileSystem.separator + name; 
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("",15 - -45),basePath,streamContainer,streamDir.getAbsolutePath());
	}
}
