/*
 * Builds a MediaList for a stream name, given the list reader and the stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

public interface IMediaListProvider
{
	public MediaList resolveMediaList(IMediaListReader mediaListReader, IMediaStream stream, String streamName);
}
