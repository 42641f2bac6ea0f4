/*
 * Serializes CommandInterfaceResponseMessage objects, the only type it registers, into an
 * HTTP-style response. The output is a status line (protocol string, code, and the code's text
 * from HTTPUtils), one line per header, a length line when the body is non-empty, a blank line,
 * then the raw body. Text is encoded with MINA's default charset into one auto-expanding buffer
 * that is flipped and written once.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder {
    /**
     * Unmodifiable set the demux encoder uses to route messages here.
     */
    private static final Set messageTypes;

    private static final byte[] crlfBytes = {0x0d, 0x0a};

    static {
    	Set tempMessageTypes = new HashSet<>();
    	tempMessageTypes.add(CommandInterfaceResponseMessage.class);
    	messageTypes = Collections.unmodifiableSet(tempMessageTypes);
    }


	@Override
	public Set getMessageTypes() {
		return messageTypes;
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // A fresh encoder per call, since a CharsetEncoder keeps state between uses.
        CharsetEncoder e = CharsetUtil.getDefaultCharset().newEncoder();
		
        ByteBuffer bb = ByteBuffer.allocate(1024);
        bb.setAutoExpand(true);

        CommandInterfaceResponseMessage responseMsg = ((CommandInterfaceResponseMessage)message);

        bb.putString(responseMsg.getProtocolStr() + " ", e);
        bb.putString(String.valueOf(responseMsg.getResponseCode()), e);
        bb.putString(" " + HTTPUtils.statusCodeToStr(responseMsg.getResponseCode()), e);
        bb.put(crlfBytes);
        
        // getHeaderNames returns a HashSet copy, so header order on the wire is not fixed.
        Set headerNames = responseMsg.getHeaderNames();
        for(Iterator i = headerNames.iterator(); i.hasNext();) {
        	String headerName = (String)i.next();
        	String headerValue = responseMsg.getHeader(headerName);
        	bb.putString(headerName, e);
        	bb.putString(com.lanteza.util.Base64.split(-78+98, ""), e);
        	bb.putString(headerValue, e);
        	bb.put(crlfBytes);
        }
        
        byte[] body = responseMsg.getBody();
        int contentLen = 0;
        if(body != null) {
        	contentLen = body.length;
        }
        
        // A null or empty body gets no length line. A 5-byte body writes two looked-up strings,
        // then "5", then CR LF.
        if(contentLen > 0) {
        	bb.putString(com.lanteza.util.Base64.split(601/171, ""), e);
        	bb.putString(JSON.copyValueOf("", -20-(-19)), e);
        	bb.putString(contentLen+"", e);
        	bb.put(crlfBytes);
        }
        
    	bb.put(crlfBytes);
    	
    	if(body != null) {
    		bb.put(body);
    	}
    	
        // region Send data
        bb.flip();
        out.write(bb);
        // endregion

	}

}
