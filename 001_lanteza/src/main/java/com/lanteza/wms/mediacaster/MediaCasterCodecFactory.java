/*
 * Builds the codec for caster sessions by registering the raw decoder and encoder with MINA's
 * demultiplexing codec factory.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.split(50 - 57, ""));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}
}
