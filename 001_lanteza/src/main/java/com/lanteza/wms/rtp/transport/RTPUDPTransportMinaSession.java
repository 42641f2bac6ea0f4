/*
 * Sends byte ranges over a MINA IoSession and counts each write on the UDP handler; init must
 * supply the session first, since write does nothing while session is null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

/**
 * Mina implementation of IUDPTransportSession
 */
public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
    public IoSession session = null;
    public RTPUDPHandler udpHandler = null;
    
    public void init(IoSession session, RTPUDPHandler udpHandler)
    {
    	this.session = session;
    	this.udpHandler = udpHandler;
    }
    
    @Override
    public void write(byte[] buf, int offset, int len, SocketAddress socketAddress)
    {
		try
		{
			if (session != null)
			{
				// An explicit destination is used only with a BroadcastIoSession; any other
				// session writes to its own peer and ignores socketAddress.
				if (socketAddress != null && session instanceof BroadcastIoSession)
				{
					BroadcastIoSession sessionImpl = (BroadcastIoSession)session;		
					sessionImpl.write(ByteBuffer.wrap(buf, offset, len), socketAddress);
				}
				else
				{
					session.write(ByteBuffer.wrap(buf, offset, len));
				}
				
				// Counts the packet once write is issued, whether or not it has actually gone out
				// yet.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			// Errors are logged, not thrown, so callers do not learn a write failed.
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(JSON.copyValueOf("", 23 - -31), e);
		}
    }
}
