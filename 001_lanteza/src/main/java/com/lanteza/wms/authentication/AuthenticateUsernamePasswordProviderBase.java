/*
 * Base for username and password providers. It keeps the client, RTP session and virtual host
 * handed in through the setters in protected fields for subclasses, and leaves password lookup and
 * user existence to them.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * Each context field stays null until its setter is called.
	 */
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	@Override
	public abstract String getPassword(String username);

	@Override
	public abstract boolean userExists(String username);

	@Override
	public void setClient(IClient client)
	{
		this.client = client;
	}

	@Override
	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
