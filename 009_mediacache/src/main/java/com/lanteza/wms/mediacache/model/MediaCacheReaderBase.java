package com.lanteza.wms.mediacache.model;

/**
 * A reader's item, read position and the object its item keeps for it; the subclass opens and reads.
 */
public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0;
	protected Object opaqueObject = null;

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
