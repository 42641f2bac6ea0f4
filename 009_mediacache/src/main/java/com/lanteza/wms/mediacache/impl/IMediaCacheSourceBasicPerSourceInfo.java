package com.lanteza.wms.mediacache.impl;

/**
 * What a basic source keeps for each host it reads from, by name.
 */
public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();

	public void setName(String name);
}
