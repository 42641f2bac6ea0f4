/*
 * A worker thread that carries per-thread logging context: the virtual host, the current client
 * and the current application instance. A thread built with no host owns that slot; it takes the
 * host from any client it is given and drops it again on reset or clear. getLogContext builds a
 * context string from these values and caches it, and the setters clear the cache so it is
 * rebuilt. updateLoggingValues uses a context string to choose which client, application, host or
 * server refreshes its logging values and duration.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the thread was constructed with a null host.
	 */
	boolean ownsVHost = false;
	/**
	 * Cached result of getLogContext; null means it is rebuilt on the next call.
	 */
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread (Runnable target, IVHost vhost)
	{
		super(target);
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}

	public VHostWorkerThread (IVHost vhost)
	{
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	/**
	 * Unlike clear, keeps the application instance.
	 */
	public void reset()
	{
		setClient(null);
		if(this.ownsVHost)
			this.vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	/**
	 * Drops all per-task state, so the next task on this thread starts without stale context.
	 */
	public void clear()
	{
		this.logContext = null;
		this.client = null;
		this.appInstance = null;
		if(this.ownsVHost)
			this.vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		this.logContext = null;
	}
	
	/**
	 * With a client set, the context string decides whether the stream's client or the thread's
	 * client refreshes its logging values, and which level updates its logging duration. With no
	 * client, the application instance updates its duration, or the server does when no instance
	 * is set.
	 */
	public void updateLoggingValues(String contextStr, IMediaStream stream)
	{
		if(contextStr.equals(Base64.split(63-(-1), "")))
		{
			Server.getInstance().updateLoggingDuration();
		}
		
		if(client != null)
		{
			IClient clientChk = null;
			if(contextStr.equals(JSON.copyValueOf("",1125/203)))
			{
				// The stream's client is preferred, with the thread's own client as the fallback.
				if(stream != null)
					clientChk = stream.getClient();
				
				if(clientChk == null)
					clientChk = client; 
			}
			
			if(contextStr.equals(JSON.copyValueOf("",412/105)))
				((Client)clientChk).updateLoggingValues();
			else if(contextStr.equals(Base64.split(-66-1, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			if(contextStr.equals(JSON.copyValueOf("",55*13)))
				Server.getInstance().updateLoggingDuration();
			else if(contextStr.equals(Base64.split(57+5, "")))
				client.getVHost().updateLoggingDuration();
			else if(contextStr.equals(JSON.copyValueOf("",35*61)) || contextStr.equals(JSON.copyValueOf("",189/41)))
			{
				if(client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if(contextStr.equals(Base64.split(141/37, "")))
				((Client)clientChk).updateLoggingDuration();
			else if(contextStr.equals(JSON.copyValueOf("",43*25)))
				client.updateLoggingDuration();
		}
		else
		{
			if(this.appInstance != null)
				((ApplicationInstance)appInstance).updateLoggingDuration();
			else
				Server.getInstance().updateLoggingDuration();
		}
	}

	public void setClient(Client client)
	{
		this.client = client;
		// The host is adopted only by a thread that owns its host slot; a null client leaves the
		// host unchanged.
		if(this.client != null && this.ownsVHost)
			this.vhost = client.getVHost();
		
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces the host whether or not the thread owns it.
		if(this.appInstance != null)
			this.vhost = appInstance.getVHost();
		clearContext();
	}	
	
	public String getLogContext()
	{
		// Prefers the client's application instance over the thread's own, then the host name,
		// then a fixed fallback string.
		if(logContext == null)
		{
			IApplicationInstance appInst = null;
			if(client != null)
				appInst = client.getAppInstance();
			else
				appInst = this.appInstance;
			if(appInst != null)
			{
				IVHost tmpvhost = appInst.getVHost();
				logContext = tmpvhost.getName() + "" + appInst.getApplication().getName() + "" + appInst.getName();
			}
			else if(this.vhost != null)
				logContext = this.vhost.getName();
			else
				logContext = JSON.copyValueOf("",27-11);
		}
			
		return logContext;		
	}
}
