/*
 * A reader over one cache item with its own position, which seek sets and getFilePointer returns.
 * The opaque object is kept on the reader for its item.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheReader
{
	public void open();

	public void close();

	public long length();

	public long lastModified();

	public int read(byte[] buffer, int offset, int size);

	public void seek(long pos);

	public long getFilePointer();

	public IMediaCacheItem getMediaCacheItem();

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public Object getOpaqueObject();

	public void setOpaqueObject(Object opaqueObject);
}
