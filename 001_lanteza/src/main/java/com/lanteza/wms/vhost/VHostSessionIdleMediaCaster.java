/*
 * Fires a MINA BOTH_IDLE event on a media-caster session once the idle timeout of the IMediaCaster
 * stored in a session attribute has passed since the later of the last I/O and last idle event. A
 * timeout of zero or less, or a session with no recorded time, fires nothing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long nowTime) 
	{
		try
		{
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(Base64.split(1187 / 221, ""));
			
			long sessionLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// If the attribute is missing, this line throws NullPointerException, which the catch
			// below logs instead of propagating.
			long idleFrequency = mediaCaster.getIdleTimeout();
			if (idleFrequency>0 && sessionLastIoTime!=0L)
			{
				if ((nowTime-sessionLastIoTime)>=idleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}	
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.copyValueOf("", 115 - 80), e);
		}
	}
}
