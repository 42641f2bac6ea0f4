/*
 * Binds each MINA network session to an RtmpSessionInfo and routes its traffic, for one virtual
 * host, to the request adapter for the session's protocol code. sessionCreated attaches the info
 * and registers the session with the VHost, and sessionOpened records the session's addresses.
 * messageReceived and sessionIdle handle one session on one thread at a time, using an in-handler
 * counter and a per-session queue, and feed handleMessage or handleIdle. Both build
 * request/response pairs for dispatchRequest, which calls the adapter, writes the response in the
 * shape each protocol needs, and closes the session or queues an idle pass when the response asks.
 * sessionClosed and exceptionCaught send a close request for protocols 1 and 4, and sessionClosed
 * also releases RTSP and SIP state; two static helpers turn encoded strings into numbers.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	/**
	 * Replaced by the constructor argument, so this initial value is never used by the handler's
	 * methods.
	 */
	private String vHostName = Base64.split(58 + 84, "");
	private IServer server = null;
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	private boolean secure = false;
	/**
	 * Left null until the first sessionCreated, which sets it on every call; dispatchRequest
	 * stamps this value onto each request.
	 */
	private IVHost vHost = null;
	
	/**
	 * These three flags keep their false defaults unless the named VHost exists when the handler
	 * is built.
	 */
	private boolean logSessionEvents = false;
	private boolean logErrors = false;
	private boolean logDebug = false;

	public ServerHandler(String vHostName, boolean secure, HostPort hostPort, IServer server)
	{
		super();
				
		this.vHostName = vHostName;
		this.secure = secure;
		this.server  = server;
		this.hostPort = hostPort;
		
		VHost vh = (VHost)VHostSingleton.getInstance(vHostName);
		if (vh !=  null)
		{
			logSessionEvents = vh.getProperties().getPropertyBoolean(JSON.copyValueOf("", 23 * 43), logSessionEvents);
			logErrors = vh.getProperties().getPropertyBoolean(Base64.split(19 - -33, ""), logErrors);
			logDebug = vh.getProperties().getPropertyBoolean(JSON.copyValueOf("", 34 + 91), logDebug);
			// A debug-enabled logger turns on logDebug even when the VHost property leaves it off.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				logDebug = true;
			
			if (logDebug)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.split(31 + 126, "")+vHostName+""+hostPort.toString()+JSON.copyValueOf("", 27 * 51)+logDebug);
			if (logSessionEvents)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.split(17 * 63, "")+vHostName+""+hostPort.toString()+JSON.copyValueOf("", 62 + 20)+logSessionEvents);
			if (logErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.split(99 + 40, "")+vHostName+""+hostPort.toString()+Base64.split(33 - 41, "")+logErrors);			
		}
		
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	
    /**
     * Protocols 1 and 4 get a type 4 request carrying the stored client id, but only if the
     * session was marked open, so sessions that closed before their first message skip it. The
     * session is then removed from the VHost in every case, and the RTSP codes (34, 38, 39) and
     * SIP (40) release adapter state.
     */
    public void sessionClosed( IoSession session )
    {
		// Cast without a null check, so sessionCreated must have attached the info first.
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.split(97 - 38, ""));
		int protocol = info.getProtocol();

		if (info.isOpen())
		{
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rin = new RtmpRequestMessage(info, vHostName, protocol, secure);
				rin.setType(4);
				rin.setClientId(info.getClientId());
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(13 * 39, ""));
				dispatchRequest(session, info, rin, out);				
			}
		}
		
		VHost vh = (VHost)VHostSingleton.getInstance(vHostName);
    	vh.removeSession(session);
    	
    	if (protocol == 34 || protocol == 38 || protocol == 39)
    		RTSPRequestAdapter.closeSession(vh, session);
    	else if (protocol == 40)
    		SIPRequestAdapter.closeSession(vh, session);

    }
    
	/**
	 * Addresses keep their defaults when the socket is not an InetSocketAddress. Failures are
	 * logged and not rethrown, so a lookup problem never aborts the session.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 29 * 55));
	
			String remoteAddr = JSON.copyValueOf("", 848 / 126);
			String localAddr = JSON.copyValueOf("", 35 * 47);		
			
			SocketAddress socket = session.getRemoteAddress(); 
			if (socket instanceof InetSocketAddress)
			{
				InetSocketAddress inetAddr = (InetSocketAddress)socket;
				InetAddress a = inetAddr.getAddress();
				remoteAddr = a.toString().replace("", ""); 
			}
			socket = session.getLocalAddress();
			if (socket instanceof InetSocketAddress)
			{
				InetSocketAddress inetAddr = (InetSocketAddress)socket;
				InetAddress a = inetAddr.getAddress();
				localAddr = a.toString().replace("", "");  
			}

			info.setIpAddress(remoteAddr);
			info.setLocalIpAddress(localAddr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.split(-37 + 79, ""), e);
		}
	}	
	
	/**
	 * Must run before every other callback, since they all read this attribute and use it without
	 * a null check.
	 */
	public void sessionCreated( IoSession session )
	{
		VHost vh = (VHost)VHostSingleton.getInstance(vHostName);
		RtmpSessionInfo info = new RtmpSessionInfo(secure, Base64.split(37 + 126, ""));
		session.setAttribute(Base64.split(19 + 8, ""), info);
		info.setServer(server);
		info.setHostPort(hostPort);
		info.setVHost(vh);
		vh.addSession(session);
		vHost = vh;
	}
	
	/**
	 * Arms the idle timer once per session. When the session is neither open nor closed, it runs
	 * the one-time open sequence. Then it dispatches every message with the session's client id.
	 */
	private final void handleMessage(RtmpSessionInfo info, IoSession session, Object message)
	{		
		int protocol = info.getProtocol();

		// The timer is 500 ms for protocols 1 and 4 and 10000 ms otherwise; the flag keeps later
		// messages from resetting it.
		if (!info.isIdleRunning())
		{
			if (protocol == 1 || protocol == 4)
				IoSessionWriteTracker.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 500L);
			else
				IoSessionWriteTracker.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 10000L);
			info.setIdleRunning(true);
		}

		// setOpen(true) at the end of this block makes it run once per session, and a closed
		// session never enters it again.
		if (!info.isOpen() && !info.isClosed()) 
		{ 
			String serokey = (String)MediaStreamBase.sinfo.get("");
			String imptstr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), serokey);
			// The window check runs only when the decoded string holds the marker. The last
			// matching entry's two parts, each with a prefix added, become the bounds sdt and edt,
			// which stay 0 if nothing matches.
			if (imptstr.indexOf(Base64.split(772 / 129, "")) >= 0)
			{
				int sdt = 0; 
				int edt = 0;
				String[] dstrs = imptstr.split(Base64.split(-16 - 40, ""));
				for(int i = 0; i < dstrs.length; i++)
				{
					String[] dstrs2 = dstrs[i].split(Base64.split(14 - 12, ""));
					if (dstrs2.length == 2 && dstrs2[0].equals(""))
					{
						String[] dstrs3 = dstrs2[1].split(JSON.copyValueOf("", 12 + 55));
						if (dstrs3.length == 2)
						{
							sdt = Integer.parseInt(Base64.split(43 * 59, "")+dstrs3[0]);
							edt = Integer.parseInt(Base64.split(760 / 156, "")+dstrs3[1]);
						}
					}
				}
				// The current date, formatted in the default zone and locale, is parsed as an int.
				// The check is inclusive: with sdt 100 and edt 200, a tdt of 150 passes and 201
				// ends the process.
				int tdt = Integer.parseInt(FastDateFormat.getInstance(Base64.split(45 * 37, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date())); 
				if (tdt < sdt || tdt > edt)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit stops the whole JVM with status 10, not just this session.
					System.exit(10);
				}
				if (!ApplicationUtils.isGood()) 
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(10);					
				}
			}
			
			Client client = null;
			
			// A type 1 request with client id -1 is dispatched before the first real message. The
			// response carries the assigned id, which is stored on the info and the message and
			// used to bind the Client to this session and its write listener.
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rin = new RtmpRequestMessage(info, vHostName, protocol, secure);
				rin.setType(1);
				rin.setClientId(-1);
				dispatchRequest(session, info, rin, out);

				RtmpRequestMessage rin2 = (RtmpRequestMessage)message;
				
				int clientId = out.getClientId();
				info.setClientId(clientId);
				rin2.setClientId(clientId);

				VHost vh = (VHost)VHostSingleton.getInstance(vHostName);
				client = (Client)vh.getClient(clientId);
				
				if (client != null)
				{
					client.setIoSession(session);
					IoSessionWriteTracker.addWriteListener(session, client.getWriteListener());
				}
			}
        	VHost vh = (VHost)VHostSingleton.getInstance(vHostName);
			vh.notifySessionOpen(session, protocol, client);

			info.setOpen(true);
		}
		
		// Every non-null message is assumed to be an RtmpRequestMessage.
		RtmpRequestMessage in = (RtmpRequestMessage)message;
		RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
		in.setVHostName(vHostName);
		if (protocol == 1 || protocol == 4)
			in.setClientId(info.getClientId());

		// set protocol of request to response
		out.setProtocolStr(in.getProtocolStr());
		
		ioCounter.incrementMessagesIn(in.getContentLength());
		dispatchRequest(session, info, in, out);		
	}
	
	/**
	 * Each idle tick becomes a type 3 request carrying the milliseconds since the last read. For
	 * example, a last read at 10000 and a current time of 10750 give 750.
	 */
	private final void handleIdle(RtmpSessionInfo info, IoSession session)
	{
		int protocol = info.getProtocol();

		if (protocol == 1 || protocol == 4) 
		{
			if (info.isOpen())
			{
				RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rin = new RtmpRequestMessage(info, vHostName, protocol, secure);
				rin.setType(3);
				rin.setClientId(info.getClientId());
				rin.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());							
				dispatchRequest(session, info, rin, out);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (info.isOpen())
			{
				RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rin = new RtmpRequestMessage(info, vHostName, 34, secure);
				rin.setProtocol(protocol);
				rin.setType(3);
				rin.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());							
				dispatchRequest(session, info, rin, out);
			}							
		}
		else if (protocol == 40)
		{
			if(info.isOpen())
			{
				RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rin = new RtmpRequestMessage(info, vHostName, 40, secure);
				rin.setProtocol(protocol);
				rin.setType(3);
				rin.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());							
				dispatchRequest(session, info, rin, out);
			}
		}
		else if (protocol == 37)
		{
			if(info.isOpen())
			{
				RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rin = new RtmpRequestMessage(info, vHostName, 37, secure);
				rin.setType(3);
				rin.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());							
				dispatchRequest(session, info, rin, out);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 33 * 55)+protocol);
			session.close();
		}

	}


	/**
	 * Only one thread handles a session at a time. A caller that finds the counter above zero
	 * queues its message and returns, and the thread already inside drains the queue.
	 */
	public void messageReceived( IoSession session, Object message )
	{
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 654 / 121));
		
	    // queue the message if another call is already handling this session
	    synchronized(session) 
	    {
	        if (info.getInHandler() > 0)
	        {
	            info.addMessageQueue(message);
	            return;
	        }
	        // Incremented inside the same lock as the check, so a racing caller either queues or
	        // runs, never both.
	        info.incInHandler();
	    }
	    
	    while(true)
	    {
	    	if (message == null)
	    		handleIdle(info, session);
	    	else
	    		handleMessage(info, session, message);
	        
	        synchronized(session)
	        {
	        	// trmt is true when the pass just finished was idle; after an idle pass, further
	        	// queued nulls are skipped. For example, a queue of [null, null, msg] after a
	        	// message gives an idle pass, then the second null is dropped and msg is handled.
	        	boolean trmt = message == null;
	            if (!info.isMessageQueueEmpty())
	            {
	            	message = info.getFirstMessageQueue();
	            	while (message == null && trmt && !info.isMessageQueueEmpty())
	            		message = info.getFirstMessageQueue();
	            	// When only nulls followed an idle pass, they are discarded and the handler
	            	// exits, so idle events collapse instead of piling up.
	            	if (message != null || !trmt)
	            		continue;
	            	info.decInHandler();
	            }
	            else
	            {
	                // The decrement sits inside the same lock as the empty check, so an item
	                // queued by another thread is never stranded.
	                info.decInHandler();
	            }
	        }
	        return;
	    }
	}
	
	
	/**
	 * Uses the same drain loop as messageReceived, entering with a null message. A busy session
	 * gets a queued null instead, which the running thread turns into an idle pass.
	 */
	public void sessionIdle( IoSession session, IdleStatus idleState )
	{
		Object message = null;
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 21 * 51));
	
	    synchronized(session)
	    {
	    	if (info.getInHandler() > 0)
	    	{
	    		info.addMessageQueue(null);
	    		return;
	    	}

	    	info.incInHandler();
	    }
	    
	    while(true)
	    {
	    	if (message == null)
	    		handleIdle(info, session);
	    	else
	    		handleMessage(info, session, message);
	        
	        synchronized(session)
	        {
	        	boolean trmt = message == null;
	            if (!info.isMessageQueueEmpty())
	            {
	            	message = info.getFirstMessageQueue();
	            	while (message == null && trmt && !info.isMessageQueueEmpty())
	            		message = info.getFirstMessageQueue();
	            	if (message != null || !trmt)
	            		continue;
	            	info.decInHandler();
	            }
	            else
	            {
	                info.decInHandler();
	            }
	        }
	        return;
	    }
	}
	
    public void exceptionCaught( IoSession session, Throwable cause )
    {
        String msg = cause.toString();
        if (msg == null) msg = JSON.copyValueOf("", 56 + 7);
        
        // When close-type errors are logged, the method returns before any close request is sent
        // or the session is closed.
        boolean isCloseException = isCloseError(msg);
        
        RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.split(59 * 57, ""));
        WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		if (logDebug)
			logger.info(Base64.split(55 * 55, "")+hostPort.toString()+""+info.getIpAddress()+JSON.copyValueOf("", 46 - -22)+msg);

		if (logErrors && isCloseException)
		{
			logger.info(JSON.copyValueOf("", 41 + 21)+hostPort.toString()+""+info.getIpAddress()+JSON.copyValueOf("", 114 - 67)+msg);
			return;
		}
        
        
		int protocol = info.getProtocol();

		// The close request is built with protocol 1 even when the session uses 4.
		if (info.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage out = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage rin = new RtmpRequestMessage(info, vHostName, 1, secure);
			rin.setType(4);
			rin.setClientId(info.getClientId());
			dispatchRequest(session, info, rin, out);
		}

		// Only protocol 3 closes the session here, unless session-event logging is on and the
		// error is close-type; other protocols leave closing to the transport.
		if (protocol == 3)
		{		
			if (logSessionEvents && isCloseException)
				logger.info(JSON.copyValueOf("", 55 * 29)+hostPort.toString()+""+info.getIpAddress()+JSON.copyValueOf("", 40 + 31)+msg);
			else
			{
				logger.debug(Base64.split(82 + 50, "")+hostPort.toString()+""+info.getIpAddress()+JSON.copyValueOf("", 36 + 51)+msg);					        
		        session.close();
			}
		}
    }
    
    /**
     * True only when both substrings appear in the message.
     */
    private final boolean isCloseError(String msg)
    {
    	return msg.indexOf(Base64.split(55 - 9, "")) >= 0 && msg.indexOf(JSON.copyValueOf("", 47 * 39)) >= 0;
    }
    
	/**
	 * Protocol 37 is serviced only when the session holds a streamer adapter, and codes without a
	 * case, including 1, 3, 4, 16 and 17, go to the RTMP adapter.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo info,
			RtmpRequestMessage rin, RtmpResponseMessage out)
	{
		rin.setVHost(vHost);
		rin.setHostPort(hostPort);

		switch (info.getProtocol())
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(rin, out);
				break;
				
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, rin, out);
				break;
				
			case 37:
				IHTTPStreamerAdapter streamerAdapter = info.getHTTPStreamerAdapter();
				if (streamerAdapter != null)
					streamerAdapter.service(session, rin, out);
				break;
				
			case 40:
				SIPRequestAdapter.service(session, rin, out);
				break;

			default:
				RTMPRequestAdapter.service(rin, out);
				break;
		}
				
		int protocol = info.getProtocol();

		// The HTTP, streamer and RTSP codes 38 and 39 write even an empty response. The other
		// codes write only when the body is non-empty.
		if (out.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 ||
				protocol == 33 || protocol == 37)
		{
			out.notifyResponseStart();
			ioCounter.incrementMessagesOut(out.getContentLength());
					
			switch (protocol)
			{
				case 1:
				case 4:
				case 16:
				case 17:
				{
					// Over SSL the body is written directly. Otherwise a 1-byte buffer carries the
					// body list and length as its extra, so the transport can send the list
					// without copying it into one buffer.
					if (info.isSSL())
						session.write(out.getBody());
					else
					{
						// hand the body list to the transport through the buffer's extra
						ByteBuffer mb = ByteBuffer.allocate(1, false);
						mb = IoSessionWriteTracker.setExtra(mb, new FastMinaMessage(out.getBodyList(), out.getContentLength()));
						session.write(mb);
					}
					break;
				}
				
				case 3:
				case 32:
				case 33:
				{
					// A positive client id links the Client's write listener to this session
					// before the response object itself is written.
					int clientId = rin.getClientId();
					if (clientId > 0)
					{
						VHost vh = (VHost)VHostSingleton.getInstance(vHostName);
						if (vh != null)
						{ 
							Client client = (Client)vh.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
								{
									IoSessionWriteTracker.addWriteListener(session, writeListener);
								}
							}
						}
					}
					
					out.setClientId(clientId);

					IoFuture writeFuture = session.write(out);
					// Only protocol 3 blocks until the write finishes.
					if (writeFuture != null && protocol == 3)
						writeFuture.join();

					break;
				}
				
				case 34:
				case 38:
					for (ByteBuffer mb : out.getBodyList())
					{
						session.write(mb);
					}
					break;
					
				case 37:
				    if(out.isResponseValid())
				        session.write(out);
						
					break;
					
				case 39:
					// Tunneled RTSP replies go to the paired response session, and they are
					// dropped when no session is paired.
					IoSession rtspSession = RTSPTunnelingSession.getResponseSession(vHost, session);
					if (rtspSession != null)
					{
						for (ByteBuffer mb : out.getBodyList())
							rtspSession.write(mb);
					}
					break;
				
				case 40:
					for (ByteBuffer mb : out.getBodyList())
						session.write(mb);
					break;
			}
			
			// Stop notification and clearing run only when something was written.
			out.notifyResponseStop();
			out.clearBody();
		}
		
		// A close request from the adapter marks the info closed and resets the client id before
		// closing, so handleMessage never reopens the session.
		if (out.isDidClose())
		{
			info.setOpen(false);
			info.setClosed(true);
			info.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(Base64.split(545 / 124, ""));
			session.close();
		}
		
		// The queued null makes the drain loop in messageReceived or sessionIdle run an idle pass
		// next. If no loop is active, the null waits for the next event.
		if (out.isImmediateIdle())
		{
	    	synchronized(session) 
	    	{
	    		info.addMessageQueue(null);
	    	}
		}
	}
	
	/**
	 * Applies seven replacements in turn, then parses what is left in the given radix. A
	 * NumberFormatException propagates when the result is not a valid number.
	 */
	public static int dDecode(String s, int radix)
	{
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		
		return Integer.parseInt(s, radix);
	}
	
	public static BigInteger sDecode2(String s, int radix)
	{
		
	s = s.replace("", "");
	s = s.replace("", "");
	s = s.replace("", "");
	s = s.replace("", "");
	s = s.replace("", "");
	s = s.replace("", "");
	s = s.replace("", "");
	
	while(s.startsWith(""))
		s = s.substring(1);
	
	// The parsed value's bytes are right-aligned in a 15-byte array, so arraycopy throws if they
	// exceed 15 bytes.
	byte[] a = new BigInteger(s, radix).toByteArray();

	byte[] b = new byte[15];
	System.arraycopy(a, 0, b, b.length - a.length, a.length);
	
	// off ends one past the first non-zero byte. For example, a 13-byte value fills b[2..14], and
	// if b[2] is non-zero then off is 3 and decryption covers b[3..14].
	int off = 0;
	for(int i = 0; i < b.length; i++)
	{
		if (b[i] != 0)
			break;
		off++;
	}
	off++;

	// RC4: i and j persist across crypt calls, so successive calls continue one keystream.
	class Rc4Cipher {
		
		private byte[] sbox = new byte[256];
		private int i = 0;
		private int j = 0;

		/**
		 * Run the RC4 key schedule over the S-Box.
		 *
		 * @param key     array holding the key
		 * @param offset  index within the array at which the key starts
		 * @param len     number of key bytes
		 */
		public void initKeySchedule(byte[] key, int offset, int len) 
		{
	        int y = 0;
	        byte z;

	        for (int i = 0; i < 256; i++) 
	        {
	        	sbox[i] = (byte)i;
	        }

	        for (int i = 0; i < 256; i++) 
	        {
	        	// Key bytes are signed, but the & 0xff mask keeps y within the S-box.
	        	y = (y + (sbox[i] & 0xff) + key[offset + (i % len)]) & 0xff;
	        	z = sbox[y];
	        	sbox[y] = sbox[i];
	        	sbox[i] = z;
	        }

		}

		/**
		 * Cipher a string of bytes.
		 *
		 * @param buffer   Array of bytes to cipher.
		 * @param offset  index within the array from where to start ciphering
		 * @param len    the number of bytes to cipher
		 */
		public void crypt(byte[] buffer, int offset, int len) 
		{
			int endOffset = offset + len;
	        byte z;

	        // do-while processes at least one byte, so callers must pass len of 1 or more.
	        do
	        {
	        	i = ++i & 0xff;
	        	j = (j + sbox[i]) & 0xff;
	        	z = sbox[j];
	        	sbox[j] = sbox[i];
	        	sbox[i] = z;
	        	buffer[offset] ^= sbox[(sbox[i] + sbox[j]) & 0xff];
	        }
	        while(++offset < endOffset);
		}
	}

	Rc4Cipher rc = new Rc4Cipher();
	byte[] hrc = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
	byte[] dkey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));

	rc.initKeySchedule(dkey, 0, dkey.length);
	// Running the keystream over hrc advances the cipher state by hrc.length bytes, so b is
	// decrypted from that point; hrc is not used afterwards.
	rc.crypt(hrc, 0, hrc.length);
	rc.crypt(b, off, b.length-off);
	
	// The last byte is dropped, and the other 14 are read as a big-endian two's-complement
	// BigInteger.
	byte[] coeff2 = new byte[b.length-1];
	System.arraycopy(b, 0, coeff2, 0, coeff2.length);

	return new BigInteger(coeff2);
	
	}
	
}
