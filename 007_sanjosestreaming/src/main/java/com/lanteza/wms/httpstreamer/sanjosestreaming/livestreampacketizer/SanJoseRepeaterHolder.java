package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One step of a live HDS stream as a repeater edge asks for it (see LiveStreamPacketizerBase.getRepeaterItemsSanJose);
 * the HDS packetizer hands on no repeater items, so nothing is held yet.
 */
public class SanJoseRepeaterHolder
{
}
