package com.lanteza.wms.stream;

/**
 * A stream with no client or source behind it: the code creates one to hand a media reader,
 * an index or a module call a stream to work with. Nothing is published into it, so it has
 * nothing to publish or trim.
 */
public class MediaStreamDisconnected extends MediaStream
{
	@Override
	public void publish()
	{
	}

	@Override
	public void trim()
	{
	}
}
