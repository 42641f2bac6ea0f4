package com.lanteza.wms.stream.live;

// the play side of a live stream, played by a LivePlayer
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		player = new LivePlayer(this);
	}
}
