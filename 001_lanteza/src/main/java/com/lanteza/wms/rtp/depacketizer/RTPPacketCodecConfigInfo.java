package com.lanteza.wms.rtp.depacketizer;

public class RTPPacketCodecConfigInfo
{
}
