/*
 * Holds one CENC DRM entry of a system ID and a license URL, built from request parameters,
 * written as MPEG-DASH text and length-prefixed protection bytes, and packed into a binary record.
 * ingestKeyParams reads the prefixed parameters, splits the URL list and calls addDRMIfAbsent for
 * each URL, which calls addWidevineDRM to register a new instance on the shared CencInfo. Its
 * records carry version byte 3 and type byte 1, and deserialize rejects any other version.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class CencDRMInfoWidevine extends CencDRMInfo
{
	public CencDRMInfoWidevine()
	{
		// Fixed default system ID, replaced by the key ID in addWidevineDRM whenever a key ID is
		// given.
		systemId = Base64.split(117-34,"");
	}    

    /**
     * Builds one newline-terminated MPEG-DASH line from the caller's prefix, fixed text, the
     * current systemId and closing text.
     */
    @Override
    public String getMPEGDashCPString(String prefix,boolean hexEncodeData)
    {
    	
		StringBuffer cpBuffer = new StringBuffer();
		cpBuffer.append(prefix);
		cpBuffer.append(Base64.split(59*47,""));
		cpBuffer.append(Base64.split(33-(-40),""));
		cpBuffer.append(systemId);
		cpBuffer.append(JSON.copyValueOf("",44-(-58)));
		cpBuffer.append("\n");
		
		return cpBuffer.toString();
    	
    }
    
	
    /**
     * Needs a non-null url, or it throws NullPointerException. Example: a 30-byte URL yields 34
     * bytes, the first 4 holding the value 30.
     */
    @Override
    public byte[] getProtectionBytes(boolean hexEncodeData)
    {
		byte[] urlBytes = url.getBytes();
		// 4-byte length prefix followed by the URL bytes
		byte[] protectionBytes = new byte[urlBytes.length+4];
		
		BufferUtils.intToByteArray(urlBytes.length, protectionBytes, 0, 4);
		System.arraycopy(urlBytes, 0, protectionBytes, 4, urlBytes.length);
		
		return protectionBytes;
    }
    

	@Override
	public String getNameSpaceString()
	{
		return null;
	}
	

    @Override
    public String generateRandomKID()
    {
    	return null;
    }
    
    
	@Override
	public byte[] generateKey(byte[] kid)
	{
		return null;
	}
    
    
    @Override
    public void updateKeyInfo(byte[] kid, byte[] key)
    {
    }
	

	/**
	 * Makes a new entry whose system ID is keyId when that is non-null, registers it on info under
	 * a key of a fixed prefix, the key ID and the URL, logs info's KID and reports true in every
	 * case.
	 */
	private static boolean addWidevineDRM(CencInfo info,String url,String keyId)
	{
		
		boolean addedDRM = true;
		
		CencDRMInfoWidevine wdDRM = new CencDRMInfoWidevine();
		if (keyId != null)
			wdDRM.setSystemId(keyId);
		wdDRM.setURL(url);
		info.addDRM(JSON.copyValueOf("",32-31)+keyId+""+url, wdDRM);
    	
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(JSON.copyValueOf("",41-48)+info.getKID());
		
		return addedDRM;
	}
	
	/**
	 * Looks through info's DRM keys for one equal to a fixed prefix plus keyId plus url. A match
	 * adds nothing but still reports true; otherwise addWidevineDRM runs with the trimmed URL,
	 * though the comparison used the untrimmed one.
	 */
	private static boolean addDRMIfAbsent(CencInfo info,String url,String keyId)
	{
		boolean addedDRM = false;
		
		boolean isURLNew = true;
		Set<String> drmKeys = info.getDRMs().keySet();
		for(String curKey : drmKeys)
		{
			if (curKey.equals(Base64.split(-13-56,"")+keyId+""+url))
			{
				isURLNew = false;
				addedDRM = true;
				break;
			}
		}
		
		if (isURLNew)
			addedDRM = addWidevineDRM(info, url.trim(), keyId);
		
		return addedDRM;
	}

	/**
	 * The marker parameter, the key ID parameter and the URL parameter must all be present, each
	 * named prefix plus a fixed suffix; if any is absent the method returns false without touching
	 * info.
	 */
	public static boolean ingestKeyParams(Map<String,String> params,CencInfo info,String prefix)
	{
		boolean hasDRM = false;

		String keyId = null;
		String url = null;

		hasDRM = false;
		keyId = null;
		url = null;
		
		String drmparam = prefix+JSON.copyValueOf("",25-12);
		if (params.get(drmparam) != null)
		{
			keyId = params.get(drmparam+Base64.split(6-2,""));
			if (keyId != null)
			{
        		url = params.get(drmparam+JSON.copyValueOf("",344/64));
        		if (url != null)
        		{
        			String[] widevineURL = null;
        			// Several parts after the split are each trimmed and added, with hasDRM true
        			// if any add reports true; a single part sends the original value unchanged,
        			// to be trimmed inside addDRMIfAbsent only if it is added.
        			widevineURL = url.split(JSON.copyValueOf("",1255/229));
        			if (widevineURL.length > 1)
        			{
        				for(String wdURLItem : widevineURL)
        				{
        					hasDRM |= addDRMIfAbsent(info,wdURLItem.trim(),keyId);
        				}
        			}
        			else
        				hasDRM = addDRMIfAbsent(info,url,keyId);
        		}
			}
		}


		return hasDRM;
	}
    
    
    @Override
    public boolean isComplete()
    {
    	boolean isComplete = super.isComplete();
    	return isComplete;
    }
    
    
    /**
     * Byte count of a serialized record: 2 header bytes, then a 2-byte length plus the string
     * length for systemId and for url. Example: 16 and 25 characters give 2 + 18 + 27 = 47.
     */
    public int getSerializeSize()
    {
    	int length = 0;

    	length = length + 2;
    	
    	length = length + 2 + StringUtils.length(systemId);
    	length = length + 2 + StringUtils.length(url);
    	
    	return length;
    }

    /**
     * Sizes the array with getSerializeSize and writes from offset 0; an incomplete entry leaves
     * it all zeros.
     */
    @Override
    public byte[] serialize()
    {
    	byte[] ba = new byte[getSerializeSize()];
    	serialize(ba,0);
    	return ba;

    }
    
    /**
     * Does nothing and returns startIndex unless isComplete holds; otherwise writes the header and
     * both length-prefixed strings and returns the next free index for any following data.
     */
    @Override
    public int serialize(byte[] ba,int startIndex)
    {
    	int index = startIndex;
    	
    	if (isComplete())
    	{
    		//version
    		ba[index++] = 3;
    		//type
    		ba[index++] = 1;
    		
    		int size = StringUtils.length(systemId);
    		BufferUtils.intToByteArray(size, ba, index, 2);
    		index = index + 2;
    		if (systemId != null)
    		{
    			System.arraycopy(systemId.getBytes(), 0, ba, index, size);
    			index = index + size; 
    		}

    		size = StringUtils.length(url);
    		BufferUtils.intToByteArray(size, ba, index, 2);
    		index = index + 2;
    		if (url != null)
    		{
    			byte[] baValueData = url.getBytes();
    			System.arraycopy(url.getBytes(), 0, ba, index, size);
    			index = index + size; 
    		}

    	}
    	
    	return index;
    }
    
    public static CencDRMInfoWidevine deserialize(byte[] ba)
    {
    	ByteBuffer buffer = ByteBuffer.wrap(ba);
    	return deserialize(buffer);
    }
    
    /**
     * Returns null unless the version byte is 3 and the type byte is 1. Zero or negative lengths
     * leave the field null with a warning; an exception while reading, for example from a buffer
     * that ends before the claimed length, is logged and yields null.
     */
    public static CencDRMInfoWidevine deserialize(ByteBuffer buffer)
    {
    	boolean doDebugLog = false;
    	try
    	{
    		int cencDRMType = 0;
    		
    		int version = buffer.get();
    		cencDRMType = buffer.get();
    		
    		if (cencDRMType != 1 || version != 3)
    			return null;

    		if (doDebugLog)
    			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.split(15*55,""),cencDRMType,version));
    		
    		String systemId = null;
    		int length = buffer.getShort();
    		if (length > 0)
    		{
	    		byte[] ba = new byte[length];
	    		buffer.get(ba, 0, length);
	    		systemId = new String(ba);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.split(-30-(-34),""),length));
    		}

    		String url = null;
    		length = buffer.getShort();
    		if (length > 0)
    		{
    			byte[] ba = new byte[length];
    			buffer.get(ba, 0, length);
    			url = new String(ba);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(JSON.copyValueOf("",1222/249),length));
    		}

    		CencDRMInfoWidevine drmInfo = new CencDRMInfoWidevine();

    		drmInfo.setSystemId(systemId);
    		drmInfo.setURL(url);

    		if (doDebugLog)
    			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.split(67-65,""),drmInfo));
    		
    		return drmInfo;
    		
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(JSON.copyValueOf("",17+24),ex);
    	}
    	
    	return null;

    }
	
	/**
	 * Builds a single-line description of systemId and url between fixed labels.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(Base64.split(180/47,""));
		sb.append(JSON.copyValueOf("",-57-7)+systemId+Base64.split(1346/239,""));
		sb.append(Base64.split(63*13,"")+url+"");
		sb.append("");
		
		return sb.toString();
	}
    
    

}
