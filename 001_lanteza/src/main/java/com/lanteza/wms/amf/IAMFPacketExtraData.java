package com.lanteza.wms.amf;

/**
 * Extra data that travels with a media packet (caption data, say), keyed by name in the packet.
 */
public interface IAMFPacketExtraData
{
}
