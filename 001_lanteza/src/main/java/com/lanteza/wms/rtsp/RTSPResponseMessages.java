package com.lanteza.wms.rtsp;

public class RTSPResponseMessages
{
}
