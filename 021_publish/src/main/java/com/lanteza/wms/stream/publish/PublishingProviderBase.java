package com.lanteza.wms.stream.publish;

// what the publishing providers share: whether they pass the source's onMetaData on
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
