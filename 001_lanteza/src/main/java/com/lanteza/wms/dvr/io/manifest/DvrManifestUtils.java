package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrManifestUtils
{
	public static final String CONTAINER_MANIFEST_SUFFIX = "_manifest.txt";

	// file name of the manifest of a chunk container: the container's last path part and the manifest suffix
	public static String createContainerManifestName(String containerPath)
	{
		String name = containerPath == null ? "" : containerPath;
		while (name.endsWith(IDvrFileSystem.separator))
			name = name.substring(0, name.length() - IDvrFileSystem.separator.length());
		int pos = name.lastIndexOf(IDvrFileSystem.separator);
		if (pos >= 0)
			name = name.substring(pos + IDvrFileSystem.separator.length());
		return name + CONTAINER_MANIFEST_SUFFIX;
	}
}
