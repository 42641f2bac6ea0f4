package com.lanteza.wms.stream.publish;

// a source that a Stream publishes from: play sends what is due and tells whether there is more
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);

	public void close();
}
