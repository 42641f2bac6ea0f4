/*
 * Connects Apache MINA session events for one UDP endpoint to an IUDPMessageHandler. sessionOpened
 * wraps each IoSession in an RTPUDPTransportMinaSession, stores it as a session attribute and
 * passes it to the handler. sessionClosed looks that wrapper up and forwards it, and
 * messageReceived passes each message on together with the sender address when one is known. All
 * mutable state except the two counters is read and written under lock. After the first
 * sessionClosed or an unbind, newly created sessions are rejected and killed through the
 * RTPContext's UDP transport manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{

    /**
     * Set to null by unbind; while null, opens, closes and messages are ignored.
     */
    private IUDPMessageHandler handler = null;
    private AtomicLong receivedCount = new AtomicLong();
    private AtomicLong sentCount = new AtomicLong();
    private InetSocketAddress localAddress = null;
    /**
     * Guards handler, session, acceptingSessions and sessions.
     */
    private Object lock = new Object();
    public static final String TRANSPORTSESSION = "";
    private boolean debugEnabled = false;
    private IoSession session = null;
    /**
     * Goes false on the first sessionClosed or on unbind and is never set back to true.
     */
    private boolean acceptingSessions = true;
    private RTPContext rtpContext = null;
    /**
     * Holds every created session, rejected ones included, until its sessionClosed removes it.
     */
    private List<IoSession> sessions = new ArrayList<IoSession>();
    
	public RTPUDPHandler(IUDPMessageHandler handler,InetSocketAddress localAddress,RTPContext rtpContext)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		
		synchronized(lock)
		{
			this.handler = handler;
		}
		this.localAddress = localAddress;
		this.rtpContext = rtpContext;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.copyValueOf("", 15 + 8) + handler);
    }
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}
	
	public long getSentPacketCount()
	{
		return sentCount.get();
	}

	public long incSentPacketCount()
	{
		return sentCount.incrementAndGet();
	}
	
	/**
	 * Returns the most recently accepted session, or null after a close or an unbind.
	 */
	public IoSession getSession()
	{
		IoSession ret = null;
		synchronized(lock)
		{
			ret = this.session;
		}
		return ret;
	}
	
    public void sessionCreated(IoSession session)
    {
    	boolean killSession = false;
        synchronized(lock)
        {
        	if (acceptingSessions)
        		this.session = session;
        	else
        		killSession = true;
        	
        	// Rejected sessions are recorded too, so getActiveSessions lists them until they
        	// close.
        	sessions.add(session);
        }
        
        // The kill is requested after the lock is released; with a null rtpContext a rejected
        // session is only recorded and stays open.
        if (killSession && rtpContext != null)
        {
        	rtpContext.getUDPTransportManager().killSession(session);
        }
        
        if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.split(200 / 41, ""));
    }
	
	public void sessionOpened(IoSession session) 
	{
    	IUDPMessageHandler handler = null;
		synchronized(lock)
		{ 
			handler = this.handler;
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.split(17*47, "") + handler);

		if (handler != null)
		{
	        // One wrapper per opened session, kept as an attribute so sessionClosed can hand the
	        // same object back to the handler.
	        RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
	        transportSession.init(session,this);
	        session.setAttribute(JSON.copyValueOf("", -42 - 5), transportSession);
	        handler.sessionOpened(transportSession);
		}
	}
	
    public void sessionClosed(IoSession session) throws Exception 
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.split(77+5, ""));

		IUDPMessageHandler handler = null;
		
    	synchronized(lock)
		{ 
			handler = this.handler;
			// Closing any session stops acceptance, so a session created afterwards is killed in
			// sessionCreated.
			acceptingSessions = false;
			this.session = null;
	        sessions.remove(session);
		}
    	
    	if (handler != null)
    	{
        	RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(Base64.split(564 / 158, ""));
    		if (transportSession != null)
    			handler.sessionClosed(transportSession);
    	}
    }
 
    public List<IoSession> getActiveSessions()
    {
    	// Copying under the lock lets callers iterate while sessions are added or removed.
    	List<IoSession> ret = new ArrayList<IoSession>();
    	synchronized(lock)
    	{ 
    		ret.addAll(sessions);
    	}
    	return ret;
    }
    
    /**
     * Clears the handler and stops acceptance, then returns the current session (or null) for the
     * caller to close.
     */
    public IoSession unbind()
    {
    	if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.copyValueOf("", 53 * 31));

    	IoSession ret = null;
    	synchronized(lock)
    	{ 
    		ret = session;
    		this.handler = null;
        	acceptingSessions = false;
    		session = null;
    	}
    	return ret;
    }
    
	public void messageReceived(IoSession session, Object message) 
	{
		IUDPMessageHandler handler = null;
		
    	synchronized(lock)
		{ 
			handler = this.handler;
		}
    	
    	if (handler != null)
		{
    		SocketAddress sockAddr = null;
    		// Only a BroadcastIoSession provides the sender address; for any other session the
    		// handler receives null.
    		if (session instanceof BroadcastIoSession)
    			sockAddr = ((BroadcastIoSession)session).getRemoteAddress();
    		handler.handleMessage(sockAddr,message);
    		
			// look for first message
			if (receivedCount.incrementAndGet() == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.split(49*63, "") + this.localAddress + Base64.split(48-37, "") + ((sockAddr == null)?(JSON.copyValueOf("", -48-52)):(sockAddr.toString())));
		}
	}
	
    /**
     * Exceptions are only logged, and only when debug logging is enabled; the session is not
     * closed here.
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(JSON.copyValueOf("", 3*63) + cause.toString() + Base64.split(-60-61, "") + ((cause.getCause() != null) ? cause.getCause().toString()
			        : (JSON.copyValueOf("", 76 - 40))));
    }

}
