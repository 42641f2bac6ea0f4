package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers of a virtual host's sessions: each one checks the session it holds.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
