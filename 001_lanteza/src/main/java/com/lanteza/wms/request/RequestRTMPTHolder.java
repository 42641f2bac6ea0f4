package com.lanteza.wms.request;

/**
 * An RTMPT request that came out of sequence, parked until the ones before it have come.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
