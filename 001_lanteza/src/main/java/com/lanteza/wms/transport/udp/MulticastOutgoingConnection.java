/*
 * Represents one outgoing multicast connection: sendMessage passes a message slice to the
 * UDPSender it shares with other connections, and handleSendMessage, its IUDPSender method, writes
 * the bytes to the socket. Both methods are synchronized on the connection and do nothing once
 * isOpen is false, which MulticastOutgoing.disconnect sets under the same monitor before closing
 * the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
    /**
     * Index of the connectors slot in MulticastOutgoing whose count this connection adds to;
     * disconnect uses it to decrement that count.
     */
    public int connectorIndex = -1;
    public MulticastSocket socket = null;
    public UDPSender sender = null;

    public MulticastOutgoingConnection(IUDPTransportOutgoing parent,MulticastSocket socket,UDPSender sender,int connectorIndex)
    {
        super();
        this.parent = parent;
        this.socket = socket;
        this.sender = sender;
        this.connectorIndex = connectorIndex;
        this.isMulticast = true;
    }
    
    public synchronized void sendMessage(byte[] message,int offset,int length)
    {
        try
        {
        	// Errors are logged here rather than thrown to the caller.
        	if (isOpen)
        		sender.handleMessage(this, message, offset, length);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(com.lanteza.util.JSON.copyValueOf("", 51*17),e); //$NON-NLS-1$
        }
    }

    public synchronized void handleSendMessage(byte[] message,int offset,int length)
    {
        try
        {
        	if (isOpen)
        	{
	            // The packet has no address because the socket was connected to the group and port
	            // in MulticastOutgoing.connect; offset and length choose the slice of message that
	            // is sent.
	            DatagramPacket dp = new DatagramPacket(message,offset,length);
	            socket.send(dp);
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(com.lanteza.util.JSON.copyValueOf("", 31+17),e); //$NON-NLS-1$
        }        
    }
}
