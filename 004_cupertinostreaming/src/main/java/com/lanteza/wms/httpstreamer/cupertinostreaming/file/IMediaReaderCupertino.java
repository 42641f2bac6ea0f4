/*
 * A reader first splits a media file into chunks, storing them in an IHTTPStreamerCupertinoIndex.
 * Later it writes the data of one indexed chunk for a rendition and bitrate, taking ID3 header and
 * footer frames and an encryptor. close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * A media reader that can serve a file over HLS: it indexes the file into chunks and fills a chunk.
 */
public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor, boolean isIFRAMEPlaylist);
	public void close();
}
