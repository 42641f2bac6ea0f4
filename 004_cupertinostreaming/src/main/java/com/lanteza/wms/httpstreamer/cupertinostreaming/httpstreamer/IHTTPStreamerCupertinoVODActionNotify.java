/*
 * Declares callbacks on a VOD index and on each chunk filled for it. onCreate, onInit, onOpen and
 * onIndex all get the same set of arguments: the index, the application context, the HTTP session,
 * the file path, the base file name and idx. onFillChunkStart and onFillChunkEnd come as a pair
 * around the filling of one chunk and carry the index item, the chunk and an audio-only flag.
 * onDestroy gets nothing but the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Listens to the life of the VOD indexes of an application's HLS streams and to the filling of their chunks.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String baseFileName, String idx);
	public void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String baseFileName, String idx);
	public void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String baseFileName, String idx);
	public void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String baseFileName, String idx);
	/**
	 * audioOnly is the only rendition detail these chunk callbacks receive;
	 * IHTTPStreamerCupertinoVODActionNotify3 adds overloads that pass the whole rendition instead.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	/**
	 * Unlike the other index callbacks, this one has no session, path or file name to go with the
	 * index.
	 */
	public void onDestroy(IHTTPStreamerCupertinoIndex index);
}
