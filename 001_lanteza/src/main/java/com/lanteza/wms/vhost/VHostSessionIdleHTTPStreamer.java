/*
 * For an HTTP streaming session, this check reads the session-info attribute and its HTTP streamer
 * adapter. It fires a MINA BOTH_IDLE event once the adapter's idle frequency has passed since the
 * last idle event. Elapsed time is measured from the last idle time alone; the combined I/O and
 * idle time only confirms that the session has some recorded activity. A missing vhost, session,
 * info or adapter, or a frequency of zero or less, skips the check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

	public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
	{
		public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
		{
			super(sessionHolder);
		}

		@Override
		public void onIdle(long nowTime) 
		{
			try
			{
				if (sessionHolder.vhost != null && sessionHolder.session != null){
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.split(978 / 234, ""));
					if (rtmpSessionInfo != null){
						IHTTPStreamerAdapter IHTTPStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
						if (IHTTPStreamerAdapter != null){
							long idleFrequency = IHTTPStreamerAdapter.getIdleFrequency();
							long sessionLastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
							long lastIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
							
							if (idleFrequency>0 && sessionLastIoTime!=0L)
							{
								// For example, with a frequency of 1000 and the last idle event at
								// 5000, it fires at nowTime 6000 or later even if I/O happened at
								// 5900.
								if ((nowTime-lastIdle)>=idleFrequency)
								{
									sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
									sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
								}	
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.split(872 / 222, ""), e);
			}
		}
	}
