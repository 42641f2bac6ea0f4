/*
 * Fires a MINA BOTH_IDLE event on an HTTP session once the vhost keep-alive timeout has passed
 * since the later of its last I/O and last idle event. For example, with a timeout of 30000 and
 * last activity at 100000, the event fires at nowTime 130000 or later. A timeout of zero or less,
 * or a session with no recorded time, fires nothing, and any exception is logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			long keepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long sessionLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (keepAliveTimeout>0 && sessionLastIoTime!=0L)
			{
				if ((nowTime-sessionLastIoTime)>=keepAliveTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(JSON.copyValueOf("", 5 * 61), e);
		}
	}
}
