/*
 * An item's record in a MediaCacheStore: its media, properties and block paths, its properties,
 * and a block mask. updateBlockMask receives a mask, a block to set and a block count.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	public long length();

	public void setLength(long length);

	public MediaCacheStore getStore();

	public String getMediaPath();

	public String getPropertiesPath();

	public String getBlockPath();

	public Properties getProperties();

	public void setProperties(Properties props);

	public byte[] getBlockMask();

	public void setBlockMask(byte[] bytes);

	public void updateBlockMask(byte[] bytes, long blockToSet, long blocks);

	public void initMedia(long fileSize);
}
