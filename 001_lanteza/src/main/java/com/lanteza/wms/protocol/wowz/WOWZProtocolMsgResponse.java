package com.lanteza.wms.protocol.wowz;

/**
 * What to do after a WOWZ message: action 0 = go on, 2 = close the connection (description tells why).
 */
public class WOWZProtocolMsgResponse
{
	public int action = 0;
	public String description = null;
}
