package com.lanteza.wms.stream.publish;

// a listener on the playlist items of a Stream
public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);

	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
