package com.lanteza.wms.server;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the server's connections: RtmpRequestDecoder turns what comes in into RtmpRequestMessages
 * and RtmpResponseEncoder writes RtmpResponseMessages out.
 */
public class RtmpServerProtocolCodecFactory implements ProtocolCodecFactory
{
	private DemuxingProtocolCodecFactory decoderFactory = new DemuxingProtocolCodecFactory();

	public RtmpServerProtocolCodecFactory()
	{
		decoderFactory.register(RtmpRequestDecoder.class);
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		return new RtmpResponseEncoder();
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		return decoderFactory.getDecoder();
	}
}
