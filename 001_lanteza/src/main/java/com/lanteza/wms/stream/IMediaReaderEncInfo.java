package com.lanteza.wms.stream;

/**
 * A media reader that can tell how its media is encrypted.
 */
public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
}
