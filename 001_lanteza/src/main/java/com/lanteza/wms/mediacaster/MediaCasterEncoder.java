/*
 * Encodes outgoing caster data by passing MINA ByteBuffers through unchanged. It declares
 * ByteBuffer as its only type, so the demultiplexing codec sends only those objects here.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	private static final Set messageTypes;

	/**
	 * Built once per class and wrapped unmodifiable, so callers of getMessageTypes cannot alter
	 * the registered types.
	 */
	static
	{
		Set messageType = new HashSet();
		messageType.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(messageType);
	}

	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.copyValueOf("", 679/170));
	}
		
	public void encode(IoSession session, Object buffer, ProtocolEncoderOutput out) throws Exception 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.copyValueOf("", -66 - 59));
        // Any object that is not a ByteBuffer fails this cast with ClassCastException.
        out.write((ByteBuffer)buffer);
	}

    public Set getMessageTypes()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.split(368 / 56, ""));
        return messageTypes;
    }
}
