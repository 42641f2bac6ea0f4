/*
 * Connects MINA network sessions to a media caster. When a session is created, it gets three
 * attributes: a list, the caster and a Boolean set to false. When it opens, the handler records
 * the remote address, registers the session with the caster's virtual host, and notifies both the
 * caster and the host. When it closes, the handler tells the caster and then unregisters the
 * session from the host. Received messages are handled one at a time under a handler-wide count,
 * and each one is passed as a ByteBuffer to the data receiver if one is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of threads currently draining messages in messageReceived. It is read and changed
	 * only while synchronized on this handler, and it is raised only from 0, so it stays 0 or 1.
	 */
	private int processingCount = 0;
	/**
	 * Optional sink for incoming data; when it is null, handled messages are discarded by
	 * forwardData.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;
	
    public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
    	super();
    	this.mediaCaster = mediaCaster;
    	this.dataReceiver = dataReceiver;
	}

    public void sessionCreated(IoSession session) 
    {
       	// Sets up the per-session attributes before sessionOpened runs, so they already exist when
       	// the session opens or a message arrives.
       	session.setAttribute(JSON.copyValueOf("", 51 * 33), new ArrayList<Object>());
    	session.setAttribute(Base64.split(765 / 117, ""), mediaCaster);    	
    	session.setAttribute(JSON.copyValueOf("", 882 / 169), new Boolean(false));
    	
    }

    
    public void sessionOpened(IoSession session) 
    {
		// Fallback value kept when the remote address is not an InetSocketAddress.
		String remoteAddress = Base64.split(636 / 106, "");
        SocketAddress addr = session.getRemoteAddress();
        if (addr instanceof InetSocketAddress)
        	remoteAddress = ((InetSocketAddress)addr).getAddress().toString().replace("", "");
        session.setAttribute(Base64.split(29 - 14, ""), remoteAddress);
    	// Registers with the virtual host before telling the caster, and sends the host
    	// notification last; sessionClosed tells the caster first and the host second.
    	VHost vhost = (VHost)mediaCaster.getVHost();
    	vhost.addSession(session);
    	mediaCaster.sessionOpened(session);
    	vhost.notifySessionOpen(session,16,null);
    }

    public void sessionClosed(IoSession session) 
    {
    	VHost vhost = (VHost)mediaCaster.getVHost();
    	mediaCaster.sessionClosed(session);
    	vhost.removeSession(session);
    }

   
    private final void dispatchMessage(IoSession session, Object message)
    {
    	forwardData(session,message);
    }

    private final void rejectSession(IoSession session)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.copyValueOf("", 57 * 63));
		session.close();
    }

    /**
     * Dispatches messages without reentry. The first caller claims the count and loops, taking
     * queued messages from the front of the list until it is empty, while concurrent callers only
     * append and return. Example: if A is being dispatched when B and C arrive, B and C are queued
     * and then dispatched in that order by the same thread.
     */
    public void messageReceived(IoSession session, Object message)
    {
		@SuppressWarnings("unchecked")
		List<Object> queue = (List<Object>)session.getAttribute(JSON.copyValueOf("", 57 * 37));
    	
        // Only one thread processes messages at a time; others queue theirs
        synchronized (this)
        {
        	if (this.processingCount > 0)
        	{
        		queue.add(message);
        		return;
        	}
        	this.processingCount++;
        }

        Object handleMessage = null;
        boolean doMoreWork = true;
        Object nextMessage = message;
        while (doMoreWork)
        {    
        	if(handleMessage == null)
        		handleMessage = nextMessage;
        			
		    // A null message closes the session instead of being forwarded, and the loop still
		    // goes on to any queued messages.
		    if (handleMessage == null)
		    {	
		    	rejectSession(session);
		    }
		    else
		    {
		    	dispatchMessage(session,handleMessage);
		    }
		   
		    // The empty check and the decrement share one lock with the append above, so a message
		    // queued by another caller of this queue cannot be left waiting with no thread
		    // draining it.
		    synchronized (this)
		    {
		    	if (queue.size() > 0)
		    	{
		    		nextMessage = queue.remove(0);
				    handleMessage = null;
				}	
		    	else
		    	{
		    		doMoreWork = false;
		    		this.processingCount--;
		    	}
		    }	
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause) 
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.split(27 - -12, "") + cause.toString(),cause);
    	session.close();
    }
	
    /**
     * Casts to a MINA ByteBuffer, so a message of any other type raises ClassCastException.
     */
    private final void forwardData(IoSession session, Object message)
    {
    	if(dataReceiver != null)
    		dataReceiver.onData((ByteBuffer)message);
    }

}
