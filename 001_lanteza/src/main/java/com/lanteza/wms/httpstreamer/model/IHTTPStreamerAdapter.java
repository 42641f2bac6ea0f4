/*
 * Declares an HTTP streaming adapter: its properties, streamer item, virtual host, id and session
 * protocol, along with a path test and an idle frequency. It also answers whether an application
 * instance is live or a repeater. Further calls shut down a session and set a thread context for
 * an application instance. The service call answers one request message on a network session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem item);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getID();
	public void setID(String id);
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public boolean canHandle(String pathInfo);
	public int getIdleFrequency();
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public void setThreadContext(IApplicationInstance appInstance);
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
	public HTTPStreamerItem getHTTPStreamerItem();
	public String getAdapterName();
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage);
}
