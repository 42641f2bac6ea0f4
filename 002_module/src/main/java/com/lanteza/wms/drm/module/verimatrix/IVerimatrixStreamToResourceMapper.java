package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps a stream name to its key resource. The class is named in the application's properties; without one the module
 * reads a map file.
 */
public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	// a new object on each call (the module fills it in), or null when the stream is not mapped
	public VerimatrixResourceToStream streamToResource(String streamName);
}
