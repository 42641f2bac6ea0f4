package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container = null;
	public String artifact = null;
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	// path of the artifact within the store's file system
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
}
