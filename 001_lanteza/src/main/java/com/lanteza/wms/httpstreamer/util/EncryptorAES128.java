package com.lanteza.wms.httpstreamer.util;

public abstract class EncryptorAES128
{
}
