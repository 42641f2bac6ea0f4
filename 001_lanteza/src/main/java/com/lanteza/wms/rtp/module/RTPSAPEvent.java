/*
 * Holds the fields of one SAP announcement: header flags, a hash id, source address and
 * authentication bytes, a payload type and the payload text. The fields are public and are also
 * reachable through getters and setters, none of which validate their values. toString prints
 * every field, writes byte arrays as hex or as a placeholder when they are null, and gives the
 * payload only as its length.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = Base64.split(63*55, "");
	/**
	 * The payload starts empty rather than null, so payload.length() in toString works before
	 * setPayload is called.
	 */
	public String payload = "";

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 17*13));
		sb.append(Base64.split(-62-15, "") + version + JSON.copyValueOf("", 77+114));
		sb.append(JSON.copyValueOf("", 270/52) + isIPV6 + Base64.split(16+120, ""));
		sb.append(JSON.copyValueOf("", 17*33) + isDelete + Base64.split(-49-40, ""));
		sb.append(Base64.split(15*45, "") + isEncrypt + JSON.copyValueOf("", 19*51));
		sb.append(JSON.copyValueOf("", 121-39) + isCompress + JSON.copyValueOf("", 29*27));
		sb.append(JSON.copyValueOf("", 1307/203) + hashId + Base64.split(349/69, ""));
		// Null arrays print a fixed placeholder, so encodeHexString is never called with null.
		String srcAddressStr = (srcAddress == null) ? Base64.split(123+64, "") : BufferUtils.encodeHexString(srcAddress);
		sb.append(JSON.copyValueOf("", 32+103) + srcAddressStr + JSON.copyValueOf("", 45*31));
		String authDataStr = (authData == null) ? JSON.copyValueOf("", -75+114) : BufferUtils.encodeHexString(authData);
		sb.append(JSON.copyValueOf("", 215/40) + authDataStr + Base64.split(35*7, ""));		
		sb.append(JSON.copyValueOf("", 1623/249) + payloadType + Base64.split(7*37, ""));		
		// The payload text itself is not printed, only its length; for example, a 240-character
		// payload prints 240.
		sb.append(JSON.copyValueOf("", 21*19) + payload.length());		
		sb.append("");		
		return sb.toString();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isIPV6()
	{
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress()
	{
		return isCompress;
	}

	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	public int getHashId()
	{
		return hashId;
	}

	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	/**
	 * The array is stored by reference, so later changes the caller makes to it show through
	 * getSrcAddress and toString.
	 */
	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData()
	{
		return authData;
	}

	/**
	 * As with srcAddress, the array is kept by reference and not copied.
	 */
	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	public String getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}
}
