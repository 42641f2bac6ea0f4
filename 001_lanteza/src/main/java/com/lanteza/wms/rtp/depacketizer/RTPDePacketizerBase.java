/*
 * Shared base for RTP depacketizers: it strips RTP padding and header extensions, filters incoming
 * RTP and RTCP packets against the first sender address and SSRC seen, and answers STUN binding
 * requests on the RTP port. init reads the RTCP-missing warning interval from properties, so
 * setProperties must be called before it. A single ssrc field is shared by the RTP and RTCP
 * checks, so whichever packet type is checked first fixes the expected SSRC for both.
 * handleRTPPacket maps the announced RTP-Info sequence number to wall-clock time once and passes
 * that pair to the RTCPHandler for timestamp synchronization.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	/**
	 * -1 means no SSRC has been latched yet; the first checked RTP or RTCP packet sets it.
	 */
	private long ssrc = -1;
	/**
	 * One-time flag shared by the RTP address warning, the RTP SSRC warning and the RTCP address
	 * warning.
	 */
	private boolean ssrcWarningLogged = false;
	private boolean rtcpSsrcWarningLogged = false;
	
	protected boolean debugLog = false;
	
	/**
	 * Until the first checkRTPSSRC call, the enable flag and remote host have not been read from
	 * the stream.
	 */
	private boolean rtpFirstCheck = true;
	private boolean checkRTPSSRCEnabled = true;
	/**
	 * Stays null when address checking is off, which makes the address test pass.
	 */
	private String rtpRemoteHost = null;

	private boolean rtcpFirstCheck = true;
	private boolean checkRTCPSSRCEnabled = true;
	private String rtcpRemoteHost = null;
	
	/**
	 * May be replaced in init from properties; zero or a negative value turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000; // in milliseconds
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	/**
	 * Latches so that a codec id is published to the track at most once.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Returns packetLen minus the padding count when the P bit (0x20 of the first byte) is set.
	 * The count is the unsigned last byte of the packet, e.g. packetLen 100 with last byte 0xFF
	 * gives 100 - 255, which is clamped to 0. A zero length is returned unchanged without reading
	 * data.
	 */
	protected int removeRTPPadding(byte[] data, int index, int packetLen)
	{
		int newLen = packetLen;

		boolean padding = false;
		if(newLen > 0)
			padding = ((data[index + 0] >> 5) & 0x01) == 1;

		if (padding)
		{
			newLen = newLen - (((int)data[index + newLen - 1]) & 0xFF);

			if(newLen < 0)
				newLen = 0;
		}
		
		return newLen;
	}
	
	/**
	 * Only the first call takes effect; codec ids passed in later calls are ignored.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	@Override
	public void setProperties(WMSProperties prop)
	{
		// Merges into the existing map instead of replacing it, so earlier keys survive unless
		// they are overwritten.
		this.properties.putAll(prop);
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Keeps the 6000 ms default when the property is absent.
		rtcpMissingWarningTime = properties.getPropertyInt(JSON.copyValueOf("", -64 - -8), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		// Read once here, so debugLog does not follow later changes to the logger level.
		debugLog =  WMSLoggerFactory.getLogger(null).isDebugEnabled();	
	}
	
	/**
	 * The first call only starts the clock. Each later call warns when more than
	 * rtcpMissingWarningTime ms have passed since the start or the last warning, then restarts the
	 * clock; with the 6000 default, calls at 0 and 7000 ms log one warning.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
	    	lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if(rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.copyValueOf("", -13 - -56));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}
	
	// return true if ip address and ssrc are valid, false otherwise
	public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int offset, int packetLen)
	{  
		// On the first packet, capture whether SSRC checking is on and, if address checking is on,
		// the sender's host; later packets are compared to these values.
		if (rtpFirstCheck)
		{
			checkRTPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
		    {
		    	InetAddress rtpInetAddress = ((InetSocketAddress)remoteAddress).getAddress();
		    	rtpRemoteHost = rtpInetAddress.getHostAddress();
		    }
			rtpFirstCheck = false;
		}
		
		// stays true unless the check fails
		boolean isValidIpAddress = true;
		
	    // check ip address
	    if (rtpRemoteHost != null)
	    {
	    	// A null remote address, or one that is not an InetSocketAddress, leaves the address
	    	// counted as valid.
	    	if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
		    {
		    	InetAddress rtpInetAddress = ((InetSocketAddress)remoteAddress).getAddress();
		    	isValidIpAddress = rtpInetAddress.getHostAddress().equals(rtpRemoteHost);
		    }
		    
		    // only warn once
		    if (!isValidIpAddress && !ssrcWarningLogged)
		    {
		    	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(
		    			JSON.copyValueOf("", -12 - -13)
		    			+((InetSocketAddress)remoteAddress).getAddress().getHostAddress()
		    			+ ""
		    			+rtpRemoteHost);
		    	ssrcWarningLogged = true;
		    }
	    }
	    
		// stays true unless the check fails
		boolean isValidSsrc = true;
		
	    if (checkRTPSSRCEnabled) 
	    {
	    	// set to true once the ssrc matches
	    	isValidSsrc = false;
	    	
			// Reads the 4 bytes at RTP header offset 8, where RTP carries the SSRC.
			long newSsrc = BufferUtils.byteArrayToLong(dataBuffer, offset + 8, 4);
			// The first SSRC seen is adopted. A later different one makes the packet invalid: with
			// 0x1234 latched, an incoming 0x5678 returns false and is logged once.
			if (this.ssrc == -1)
			{
				this.ssrc = newSsrc;
				isValidSsrc = true;
			}
			else if (newSsrc == this.ssrc)
			{
				isValidSsrc = true;
			}
			
		    // only warn once after change in ssrc
		    if (!isValidSsrc && !ssrcWarningLogged)
		    {
		    	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(
		    			Base64.split(28 - 34, "")
		    			+Long.toHexString(this.ssrc)
		    			+ ""
		    			+Long.toHexString(newSsrc));
		    	ssrcWarningLogged = true;
		    }
	    }
	    
	    return isValidIpAddress && isValidSsrc;
	}

	// return true if ip address and ssrc are valid, false otherwise
	public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int offset, int packetLen)
	{
		// Same first-packet capture as checkRTPSSRC, kept in separate fields so RTCP is matched
		// against its own first sender.
		if (rtcpFirstCheck)
		{
			checkRTCPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
		    {
		    	InetAddress rtcpInetAddress = ((InetSocketAddress)remoteAddress).getAddress();
		    	rtcpRemoteHost = rtcpInetAddress.getHostAddress();
		    }
			rtcpFirstCheck = false;
		}

		// stays true unless the check fails
		boolean isValidIpAddress = true;

	    // check ip address
	    if (rtcpRemoteHost != null)
	    {
			if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
		    {
		    	InetAddress rtcpInetAddress = ((InetSocketAddress)remoteAddress).getAddress();
		    	isValidIpAddress = rtcpInetAddress.getHostAddress().equals(rtcpRemoteHost);
		    }
			
		    // only warn once
		    if (!isValidIpAddress && !ssrcWarningLogged)
		    {
		    	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(
		    			JSON.copyValueOf("", 651 / 132)
		    			+((InetSocketAddress)remoteAddress).getAddress().getHostAddress()
		    			+ ""
		    			+rtpRemoteHost);
		    	ssrcWarningLogged = true;
            }
	    }

		// stays true unless the check fails
		boolean isValidSsrc = true;

	    if (checkRTCPSSRCEnabled) 
	    {
	    	// set to true once the ssrc matches
	    	isValidSsrc = false;

			// RTCP carries the sender SSRC at byte 4, right after its 4-byte common header, unlike
			// byte 8 in RTP.
			long newSsrc = BufferUtils.byteArrayToLong(dataBuffer, offset + 4, 4);
			// Shares the ssrc latch with checkRTPSSRC, so once either one sets it, RTCP and RTP
			// must carry the same SSRC.
			if (this.ssrc == -1)
			{
				this.ssrc = newSsrc;
				isValidSsrc = true;
			}
			else if (newSsrc == this.ssrc)
			{
				isValidSsrc = true;
			}
			
		    // only warn once after change in ssrc
		    if (!isValidSsrc && !rtcpSsrcWarningLogged)
		    {
		    	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(
		    			JSON.copyValueOf("", 11 + 12)
		    			+Long.toHexString(this.ssrc)
		    			+ ""
		    			+Long.toHexString(newSsrc));
		        rtcpSsrcWarningLogged = true;
		    }
	    }
	    return isValidIpAddress && isValidSsrc;
	}
	
	/**
	 * Registers an RTCP event listener, created from a configured class name, with the given timecode provider.
	 * @param timecodeProvider
	 * @param rtcpHandler
	 * @param rtpTrack
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			// No listener is added when this property is missing.
			String className = properties.getPropertyStr(JSON.copyValueOf("", 72 + 47));
			if(className != null)
			{
				Class<?> rtcpEventClassRef = null;
				try
				{
					// The class needs a public no-argument constructor and must implement
					// IRTCPEventNotify; otherwise the exception is logged and no listener is
					// added.
					rtcpEventClassRef = Class.forName(className);
					if(rtcpEventClassRef !=null)
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify) rtcpEventClassRef.newInstance();
						if (rtcpEventNotify !=null)
						{
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
		
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.split(25 * 35, "") + className);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.split(47 + 47, "") + className);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 489 / 107), e);
				}
			}
		}
	}
	
	/**
	 * Remove RTP extentions from packet if present.
	 * To determine if extensions present read the bit at byte offset 0, bit offset 4.
	 * @param data - packet array
	 * @param byteIndex - beginning index of the packet in the array
	 * @param packetLen - length of the packet
	 * @param headerLen - length of the rtp header before extentions
	 * @return new header lenth, if extentions present and within the packet, or, original if not
	 */
	public int skipRTPExtensions(byte[] data, int byteIndex, int packetLen, int headerLen)
	{
		// return value
		int offset = headerLen;
		
	    int destPacketLenAdjust = 0;
	    // Bit 0x10 of the first byte is the RTP X (extension) flag.
	    int v = (data[byteIndex + 0] >> 4) & 0x01;
		if(v == 1)
		{
			// The 16-bit value at offset+2 of the extension header counts its 32-bit words. Adding
			// 1 for the 4-byte header and shifting left by 2 gives bytes, e.g. 2 words become
			// (2+1)<<2 = 12 bytes.
			int extensionHdrId = (((int)data[byteIndex + offset+2]) & 0xFF) << 8;
            extensionHdrId += (((int)data[byteIndex + offset+3]) & 0xFF);
            
            int extensionLen = (extensionHdrId+1) << 2;
            destPacketLenAdjust += extensionLen;

            // If the extension would reach or pass the end of the packet, the original header
            // length is returned.
            if(offset + destPacketLenAdjust < packetLen)
            {
            	offset += destPacketLenAdjust;
            }
		}
		
		return offset;
	}	
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int byteIndex, int packetLen)
	{
		// A negative RTP-Info sequence means there is no mapping to apply.
		long rtpSync = rtpTrack.getRTPInfoSeq();
    	if (rtpSync >= 0  && packetLen >= 12)
    	{
			// Compares the 16-bit sequence number at header byte 2 with the RTP-Info sequence.
			int iseq = (int)BufferUtils.byteArrayToLong(dataBuffer, byteIndex+2, 2);
			if (iseq == rtpSync)
			{
				long rtpTimestamp = BufferUtils.byteArrayToLong(dataBuffer, byteIndex + 4, 4);
				
				long ntpTime = rtpTrack.getRTPInfoNTPTime();
				
				// convert the 64-bit ntp time (as unsigned) to milliseconds
				byte[] buf = new byte[9];
				buf[0] = 0;
				BufferUtils.longToByteArray(ntpTime, buf, 1, 8);
				BigInteger bi = new BigInteger(buf);
				BigDecimal bd = new BigDecimal(bi);
				double dv = bd.divide(new BigDecimal((1l << 32)*1.0)).doubleValue();
				long rtpMillis = Math.round(dv*1000);

				rtcpHandler.setTimeSyncValues(rtpTrack, rtpMillis , rtpTimestamp);

				// Resetting to -1 makes every later packet skip this block.
				rtpTrack.setRTPInfoSeq(-1);	// only do this once
			}
    	}    	
	}

	/**
	 * Does nothing here, so RTCP packets handed to this class are ignored.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int byteIndex, int packetLen)
	{
	}
	
	/**
	 * Returns true whenever the data is a STUN message, whether or not a reply is sent, and false
	 * otherwise.
	 */
	public boolean handleSTUN(SocketAddress address, RTPTrack rtpTrack, RTPPort rtpPort, byte[] data, int index, int length)
	{
		// check for STUN ping
		if (STUNMessage.isSTUNMessage(data, index, length))
		{
			// Attributes begin after the 20-byte STUN header; the 12-byte transaction id occupies
			// bytes 8 to 19.
			int offset = 20;
			// Keeps only the low 10 bits of the message type field.
			int msgType = (BufferUtils.byteArrayToInt(data, index, 2) & 0x3FF);
			byte[] transactionId = new byte[12];
			System.arraycopy(data, index + 8, transactionId, 0, transactionId.length);
			
			String msgHex = null;
			for (msgHex = Integer.toHexString(msgType); msgHex.length() < 4; msgHex = "" + msgHex);

			byte[] messageIntegrity = null;
			String remoteUsername = null;
			
			while (offset + 4 <= length)
			{
				int attrType = BufferUtils.byteArrayToInt(data, index + offset, 2);
				offset += 2;
				int attrLen = BufferUtils.byteArrayToInt(data, index + offset, 2);
				offset += 2;

				// An attribute whose value would run past length ends the scan.
				if (offset + attrLen > length)
				{
					break;
				}
				
				// Only attributes of type 6 with a nonzero length are copied out.
				if (attrType == 6 && attrLen > 0)
				{
					messageIntegrity = new byte[attrLen];
					System.arraycopy(data, index + offset, messageIntegrity, 0, messageIntegrity.length);
				}
				
				// Attribute values are padded to 4 bytes, e.g. attrLen 5 advances 8 bytes and
				// attrLen 8 advances 8.
				offset += attrLen % 4 == 0 ? attrLen : attrLen + (4 - (attrLen % 4));	// advance to the next 4-byte boundary
			}

			// Only a binding request (type 1) is answered. The server first sends its own binding
			// request carrying username, ICE-CONTROLLED, priority, integrity and fingerprint. It
			// then sends a success response (257, 0x0101) that echoes the client's transaction id
			// and carries the sender's mapped address.
			if (msgType == 0x0001)
			{
				String rtpPassword = JSON.copyValueOf("", 315 / 51);
				String rtpUserName = JSON.copyValueOf("", 9 * 59);
				
				// build STUN binding request
				STUNMessage bindingRequest = new STUNMessage(1);
			
				// send stun binding request to client
				long tiebreaker = 111111;
				byte[] tiebreakerBytes = BufferUtils.longToByteArray(tiebreaker);
				int priority = 7935;
				bindingRequest.addAttributeUsername(rtpUserName);
				bindingRequest.addAttributeICEControlled(tiebreakerBytes);
				bindingRequest.addAttributePriority(priority);
				bindingRequest.addAttributeMessageIntegrity(rtpPassword.getBytes());
				bindingRequest.addAttributeFingerprint();

				byte[] bindingRequestBytes = bindingRequest.serialize();
				rtpPort.sendResponse(bindingRequestBytes, 0, bindingRequestBytes.length);
				
				// send stun binding response to client
				STUNMessage bindingResponse = new STUNMessage(257, transactionId);
				bindingResponse.addAttributeMappedAddress(address, true);
				bindingResponse.addAttributeMessageIntegrity(rtpPassword.getBytes());
				bindingResponse.addAttributeFingerprint();
				
				byte[] bindingResponseBytes = bindingResponse.serialize();
				rtpPort.sendResponse(bindingResponseBytes, 0, bindingResponseBytes.length);
			}

			return true;
		}

		return false;
	}
}
