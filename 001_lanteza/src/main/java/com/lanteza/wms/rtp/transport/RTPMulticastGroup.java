package com.lanteza.wms.rtp.transport;

public class RTPMulticastGroup
{
}
