package com.lanteza.wms.server;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * What the server sends back for one request: the body that the adapters write to its output
 * stream and, for HTTP (when it carries a protocol string such as the request's), the response
 * code and headers that RtmpResponseEncoder puts before the body.
 */
public class RtmpResponseMessage
{
	private String vhostName = null;
	private ByteArrayOutputStream body = null;

	private String protocolStr = null;
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private boolean responseSet = false;

	private int clientId = -1;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * The stream the body is written to: the virtual host's kind of output stream where it names one
	 * that keeps its bytes, a FasterByteArrayOutputStream otherwise.
	 */
	public OutputStream getOutputStream()
	{
		responseSet = true;
		if (body == null)
		{
			IVHost vhost = vhostName == null ? null : VHostSingleton.getInstance(vhostName);
			IFasterByteArrayOutputStream out = vhost instanceof VHost ? ((VHost)vhost).getOutputStream() : null;
			body = out instanceof ByteArrayOutputStream ? (ByteArrayOutputStream)out : new FasterByteArrayOutputStream();
		}
		return body;
	}

	public int getContentLength()
	{
		return body == null ? 0 : body.size();
	}

	public int getBodyLength()
	{
		return getContentLength();
	}

	public ByteBuffer getBody()
	{
		return ByteBuffer.wrap(getBodyBytes());
	}

	public List<ByteBuffer> getBodyList()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		if (getContentLength() > 0)
			ret.add(getBody());
		return ret;
	}

	byte[] getBodyBytes()
	{
		return body == null ? new byte[0] : body.toByteArray();
	}

	public void clearBody()
	{
		if (body != null)
			body.reset();
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseSet = true;
	}

	// a header set again under a name that differs only in case replaces the one before
	public void setHeader(String name, String value)
	{
		removeHeader(name);
		headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		for (Iterator<String> i = headers.keySet().iterator(); i.hasNext();)
		{
			if (i.next().equalsIgnoreCase(name))
				i.remove();
		}
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	// false until a response code is set or a body is written: a request held back gets no answer yet
	public boolean isResponseValid()
	{
		return responseSet;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public void addResponseListener(IResponseListener listener)
	{
		responseListeners.add(listener);
	}

	public void notifyResponseStart()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStop(this);
	}
}
