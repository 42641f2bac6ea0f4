/*
 * Base session holding a type code, the push-publish implementation, the source stream and a
 * profile name through plain getters and setters, shared by IPushPublishSession implementations.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	protected int type = 0;
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;
		
	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}

	@Override
	public void setPushPublishImpl(IPushPublish impl)
	{
		pushPublishImpl = impl;	
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public String getProfile()
	{
		return profile;
	}

	@Override
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	@Override
	public String getContextStr()
	{
		// The implementation's context is appended after a space only when one is set, so a
		// session without it still yields a string.
		return Base64.split(59 - -34, "") + profile + (pushPublishImpl != null ? " " + pushPublishImpl.getContextStr() : ""); 
	}

}
