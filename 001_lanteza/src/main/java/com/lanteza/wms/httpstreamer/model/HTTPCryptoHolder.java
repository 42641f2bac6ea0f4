package com.lanteza.wms.httpstreamer.model;

public abstract class HTTPCryptoHolder
{
}
