/*
 * Holds per-track encryption settings as mutable fields: a data type string, an algorithm ID
 * starting at 0, an IV size and a key ID, each set and read with no checks.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.split(653/188,"");
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;
	
	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public int getAlgorithmID()
	{
		return algorithmId;
	}
	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	public int getIvSize()
	{
		return ivSize;
	}
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	public byte[] getKeyID()
	{
		return keyId;
	}
	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}
}
