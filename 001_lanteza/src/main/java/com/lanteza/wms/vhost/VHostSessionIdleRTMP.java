/*
 * Calls the RTMP client's doIdle once the client's idle frequency has passed since the later of
 * the session's last I/O and last BOTH_IDLE time, instead of firing a MINA event itself. A
 * frequency of zero or less, or a session with no recorded time, does nothing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long nowTime) 
	{
		try
		{
			long sessionLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			if (idleFrequency>0 && sessionLastIoTime!=0L)
			{
				if ((nowTime-sessionLastIoTime)>=idleFrequency)
				{
					sessionHolder.client.doIdle();
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.split(34 - 13, ""), e);
		}		
	}
}
