/*
 * Marks a packetizer as audio by setting the base type string in its constructor.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = JSON.copyValueOf("", 5);
	}
}
