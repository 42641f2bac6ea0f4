package com.lanteza.wms.stream;

/**
 * Where a media reader stands in its file, to seek back to later.
 */
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
