/*
 * Named storage for a store, with containers that hold artifacts; names resolve to the absolute
 * paths that the file readers and writers here open. DvrManifestReader lists the containers and
 * joins each one to its manifest name with separator.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	public void init(IApplicationInstance appInstance,String basePath,String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean delete(String name);
	public boolean delete(String containerName, String name);
	public String[] listContainerArtifacts(String containerName);
	public String[] listContainers();
	public boolean createContainer(String name);
	public boolean rename(String oldName, String newName);
	public boolean exists(String name);
	public boolean exists(String containerName,String artifact);
	public boolean doesStreamContainerExist(String containerName);
	public String getAbsolutePath(String name);
	public String getBasePath();
	public long getSize(String name);
	/**
	 * Joins a container name to an artifact name, as in the manifest path the reader builds.
	 */
	public static final String separator = "/";
}
