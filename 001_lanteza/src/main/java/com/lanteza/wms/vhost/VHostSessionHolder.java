package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * What a virtual host knows of one open network session: the session, when it opened, the
 * protocol and client it was identified as, and the idle handler registered for it.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public long startTime = -1;
	public int protocol = -1;
	public Client client = null;
	public IIdleNotify idleNotify = null;
}
