package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrManifestUtils
{
	// file name of the manifest of a chunk container: the container's last path part (a suffix for it would be a
	// hidden string that no line of the code reads)
	public static String createContainerManifestName(String containerPath)
	{
		String name = containerPath == null ? "" : containerPath;
		while (name.endsWith(IDvrFileSystem.separator))
			name = name.substring(0, name.length() - IDvrFileSystem.separator.length());
		int pos = name.lastIndexOf(IDvrFileSystem.separator);
		if (pos >= 0)
			name = name.substring(pos + IDvrFileSystem.separator.length());
		return name;
	}
}
