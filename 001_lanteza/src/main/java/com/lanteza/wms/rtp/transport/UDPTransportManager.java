/*
 * Hands out shared unicast acceptors and connectors in round-robin order, creating each slot
 * lazily on first use, and defers closing sessions to an idle pass. getNextAcceptor and
 * getNextConnector share one lock for both lists and indexes; the kill queue has its own. The
 * processor counts set how many acceptors and connectors the rotation cycles through; the
 * multicast counts are only stored and reported by toString.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
    private IVHost vhost = null;
    private int unicastIncomingProcessorCount = 2;
    private int unicastOutgoingProcessorCount = 4;
    private int multicastIncomingProcessorCount = 1;
    private int multicastOutgoingProcessorCount = 1;
    
    /**
     * Guards both lists and both rotation indexes.
     */
    private Object lock = new Object();
    private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
    private int nextAcceptorIndex = 0;
    private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
    private int nextConnectorIndex = 0;
    /**
     * Sessions waiting to be closed; guarded by synchronizing on the list itself.
     */
    private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

    public void init(IVHost vhost)
    {
        this.vhost = vhost;
    }

    /**
     * Only queues the session; it is closed on the next doIdle call.
     */
    public void killSession(IoSession session)
    {
    	synchronized(sessionsToKill)
    	{
    		sessionsToKill.add(session);
    	}
    }
    
    /**
     * Swaps the queue out under its lock and closes outside it, so killSession never waits on a
     * close; a failing close does not stop the others.
     */
    public void doIdle()
    {
    	List<IoSession> sessions = new ArrayList<IoSession>();
    	
    	synchronized(sessionsToKill)
    	{
    		sessions.addAll(sessionsToKill);
    		sessionsToKill.clear();
    	}
    	
    	for(IoSession session : sessions)
    	{
    		try
    		{
    			session.close();
    		}
    		catch(Exception e)
    		{}
    	}
    	sessions.clear();
    }
    
    /**
     * The index cycles 0 to count−1, and a new acceptor is appended when the index reaches the
     * list size. With count 2 the calls return A0 (created), A1 (created), A0, A1 and so on.
     */
    public UDPTransportUnicastAcceptor getNextAcceptor()
    {
    	UDPTransportUnicastAcceptor ret = null;
    	synchronized(lock)
    	{
    		if (nextAcceptorIndex >= unicastAcceptors.size())
    			unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
    		ret = unicastAcceptors.get(nextAcceptorIndex);
    		// Raising the count later makes the index pass the old size, which appends new
    		// acceptors; a count of zero makes this modulo throw ArithmeticException.
    		nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
    	}
    	return ret;
    }

    public UDPTransportUnicastConnector getNextConnector()
    {
    	UDPTransportUnicastConnector ret = null;
    	synchronized(lock)
    	{
    		if (nextConnectorIndex >= unicastConnectors.size())
    			unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
    		ret = unicastConnectors.get(nextConnectorIndex);
    		// Same rotation as the acceptors, over the outgoing count (4 by default), so the fifth
    		// call gets the first connector again.
    		nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
    	}
    	return ret;
    }

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		// Builds a description of the four processor counts.
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.split(212 / 45, ""));
		buffer.append(JSON.copyValueOf("", 601 / 146) + unicastIncomingProcessorCount + "");
		buffer.append(Base64.split(31 - -64, "")+ unicastOutgoingProcessorCount + "");
		buffer.append(JSON.copyValueOf("", 832 / 120) + multicastIncomingProcessorCount + "");
		buffer.append(Base64.split(61 * 17, "") + multicastOutgoingProcessorCount + "");
		buffer.append("");
		return buffer.toString();
	}
}
