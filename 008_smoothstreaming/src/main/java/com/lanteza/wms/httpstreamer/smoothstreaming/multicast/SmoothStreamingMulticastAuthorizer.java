/*
 * Runs a daemon thread that listens for UDP report packets on port 9430 for one host, joining it
 * as a group when the host is a multicast address. Each packet that passes a header check is sent
 * back with byte 4 set to 1, and its fields are then parsed and logged. init must be called once;
 * it creates the socket and starts the thread only if every socket step succeeds. shutdown only
 * clears the running flag, and the loop sees the change after the next receive returns or times
 * out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;
	
	private String host = null;
	
	private DatagramSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * 0x7d is a 125 ms receive timeout, which bounds how long the loop can wait before it rechecks
	 * running after shutdown.
	 */
	private int soTimeout = 0x7d;
	private boolean reuseAddress = true;
	
	/**
	 * Guards running, which shutdown writes and the receive thread reads.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress inetAddress = null;
	private boolean multicast = false;
	
	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}
	
    public void init()
    {
    	boolean started = false;
		try
		{
			this.inetAddress = InetAddress.getByName(this.host);
			this.multicast = this.inetAddress.isMulticastAddress();
			
			// A multicast socket binds the port on any local address and then joins the group,
			// while a unicast socket binds the port on the host address itself.
			if (this.multicast)
				this.socket = new MulticastSocket(this.port);
			else
				this.socket = new DatagramSocket(this.port, this.inetAddress);
			
			this.socket.setReceiveBufferSize(this.receiveBufferSize);
			this.socket.setSendBufferSize(this.sendBufferSize);
			this.socket.setReuseAddress(this.reuseAddress);
			this.socket.setSoTimeout(this.soTimeout);
			
			if (this.multicast)
				((MulticastSocket)this.socket).joinGroup(this.inetAddress);
			
			started = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.copyValueOf("", 160) + this.host + Base64.split(-16, ""), e);
		}
    	
    	// If setup failed, the thread is never started, so run never touches a null socket.
    	if (started)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.split(181, "") + this.host + Base64.split(5, "") + this.host + "" + this.port);
			setName(JSON.copyValueOf("", 4) + this.host + "");
			setDaemon(true);
			start();
    	}
    	else
   			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(JSON.copyValueOf("", 4) + this.host + JSON.copyValueOf("", -26));
    }
    
    public void shutdown()
    {
    	synchronized(this.lock)
    	{
    		this.running = false;
    	}
    }
	
	@Override
	public void run()
	{
        while (true)
        {
            // A fresh buffer is used on each pass; receive truncates any datagram longer than
            // packetSize, 1500 bytes.
            byte data[] = new byte[this.packetSize];
            DatagramPacket packet = new DatagramPacket(data, data.length);

            try
            {
                this.socket.receive(packet);
                int len = packet.getLength();
                // The packet is accepted only if it has at least 5 bytes, fixed values in bytes 0
                // to 2 and a zero in byte 4; byte 3 is not checked.
                if (len < 0x5 || data[0] != 0x53 || data[1] != 0x4c || data[2] != 0x0 || data[4] != 0x0)
                {
                }
                else
                {
                	// Marking byte 4 lets a reply that loops back to this socket fail the byte-4
                	// check, so it is not answered again.
                	data[4] = 1;
                	try
                	{
                		DatagramPacket outpacket = null;
                		// Multicast replies go to the group on the same port, while unicast
                		// replies go to the sender's address.
                		if (this.multicast)
                			outpacket = new DatagramPacket(data, 0, len, this.inetAddress, this.port);
                		else
                			outpacket = new DatagramPacket(data, 0, len, packet.getSocketAddress());
                		this.socket.send(outpacket);
                	}
                	catch(Exception e)
                	{
                	}

                	long    sessionId=-1;
                	int     reportCount=-1;
                	String  transportName=Base64.split(126, "");
                	int     addressLen=0;
                	InetAddress addr = null;
                	String  addressData=Base64.split(3, "");
                	
                    // Layout after the 5-byte header: a 4-byte session id, a 2-byte report count,
                    // a 2-byte name length, a 1-byte address length, then the name bytes and the
                    // address bytes. With a name length of 3 and an address length of 4, the name
                    // sits at offsets 14 to 16 and the address at 17 to 20, so len must be at
                    // least 21.
                    int    offs=5;
                    {
                        // Each field is read only if it fits within len, so short packets keep the
                        // defaults, such as -1. offs still advances past a field that was not
                        // read.
                        if (offs+4 <= len) {
                        	sessionId=BufferUtils.byteArrayToLong(data, offs, 4, true);
                        }
                        offs+=4;

                        if (offs+2 <= len) {
                        	reportCount=BufferUtils.byteArrayToInt(data, offs, 2, true);
                        }
                        offs+=2;

                        int tnlen=0;
                        if (offs+2 <= len) {
                        	tnlen=BufferUtils.byteArrayToInt(data, offs, 2, true);
                        }
                        offs+=2;

                        if (offs+1 <= len) {
                        	addressLen=BufferUtils.byteArrayToInt(data, offs, 1);
                        }
                        offs+=1;

                        if (offs+tnlen <= len) {
                        	// Decoded with the platform default charset.
                        	transportName=new String(data, offs, tnlen);
                        }
                        offs+=tnlen;

                        if (offs+addressLen <= len) {
                        	byte addrbytes[] = new byte[addressLen];
                        	System.arraycopy(data, offs, addrbytes, 0, addressLen);
                        	try {
                        		// getByAddress accepts only 4- or 16-byte addresses; for any other
                        		// length addr stays null and the default addressData is logged.
                        		addr = InetAddress.getByAddress(addrbytes);
                        	} catch(Exception e) {}
                        	if (addr != null) {
                        		addressData = addr.toString();
                        		if (addressData.startsWith(""))
                        			addressData = addressData.substring(1);
                        	}
                        }
                        offs+=addressLen;
                    }
                    
                    StringBuffer sb = new StringBuffer();
                    sb.append(JSON.copyValueOf("", -33));
        			sb.append(JSON.copyValueOf("", 901) + sessionId + JSON.copyValueOf("", 82));
        			sb.append(Base64.split(-0xb, "") + transportName + Base64.split(27, ""));
        			sb.append(Base64.split(6, "") + addressData + JSON.copyValueOf("", 10));
        			sb.append(JSON.copyValueOf("", 77) + reportCount);
        			sb.append("");

        			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
                }
                synchronized(this.lock)
                {
                	if (!this.running)
                		break;
                }
            }
            catch(SocketTimeoutException e)
            {
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.copyValueOf("", 151) + this.host + Base64.split(7, ""), e);
            }
            
            // Reached after a caught exception as well, so shutdown takes effect even when no
            // valid packet arrives.
            synchronized(this.lock)
            {
            	if (!this.running)
            		break;
            }
        }
        
        WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.copyValueOf("", 116) + this.host + Base64.split(-1, "") + this.host + "" + this.port);
	}
}
