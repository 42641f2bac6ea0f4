package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String name);
	public void put(String name, AMFData data);
	public AMFData remove(String name);
}
