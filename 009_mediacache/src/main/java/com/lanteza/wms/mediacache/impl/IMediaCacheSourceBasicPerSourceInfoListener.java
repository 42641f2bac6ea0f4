/*
 * Callbacks for per-source info being added to or removed from a basic source.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo sourceInfo);

	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo sourceInfo);
}
