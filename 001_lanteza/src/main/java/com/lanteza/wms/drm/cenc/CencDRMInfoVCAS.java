/*
 * Holds one CENC DRM entry made of a system ID and a license URL, and moves it between request
 * parameters, MPEG-DASH text, protection bytes and a binary record. ingestKeyParams reads the
 * prefixed parameters and splits the URL list. It passes each URL to addDRMIfAbsent, which calls
 * addVcasDRM to register a new instance on the shared CencInfo. serialize and deserialize mirror
 * each other: a version byte of 2, a type byte of 1, then the system ID and the URL, each after a
 * 2-byte length.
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

public class CencDRMInfoVCAS extends CencDRMInfo
{
	public CencDRMInfoVCAS()
	{
		// Starts with a fixed default system ID; addVcasDRM replaces it with the key ID whenever
		// one is supplied.
		systemId = JSON.copyValueOf("",-49-27);
	}    

    /**
     * Builds one newline-terminated line of MPEG-DASH text: the caller's prefix, fixed text, the
     * current systemId, then closing text.
     */
    @Override
    public String getMPEGDashCPString(String prefix,boolean hexEncodeData)
    {
    	    		
    	StringBuffer cpBuffer = new StringBuffer();
		cpBuffer.append(prefix);
		cpBuffer.append(Base64.split(51*13,""));
		cpBuffer.append(Base64.split(746/110,""));
		cpBuffer.append(systemId);
		cpBuffer.append(Base64.split(1294/235,""));
		cpBuffer.append("\n");
		
		return cpBuffer.toString();
    	
    }
    
	
    /**
     * Requires url to be set, since a null url throws NullPointerException. Example: a 20-byte URL
     * gives a 24-byte array whose first 4 bytes hold the value 20.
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
	 * Creates a new entry for the URL, using keyId as its system ID when it is non-null, and
	 * registers it on info under a key made of a fixed prefix, the key ID and the URL; it logs
	 * info's KID and reports true in every case.
	 */
	private static boolean addVcasDRM(CencInfo info,String url,String keyId)
	{
		boolean addedDRM = true;
		
		CencDRMInfoVCAS wdDRM = new CencDRMInfoVCAS();
		if (keyId != null)
			wdDRM.setSystemId(keyId);
		wdDRM.setURL(url);
		info.addDRM(Base64.split(21*57,"")+keyId+""+url, wdDRM);
    	
		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(JSON.copyValueOf("",-8-20)+info.getKID());
		
		return addedDRM;
	}
	
	/**
	 * Scans info's existing DRM keys for one equal to a fixed prefix plus keyId plus url. On a
	 * match it adds nothing and still reports true; otherwise it delegates to addVcasDRM with the
	 * URL trimmed, while the comparison uses the URL as passed.
	 */
	private static boolean addDRMIfAbsent(CencInfo info,String url,String keyId)
	{
		boolean addedDRM = false;
		
		boolean isURLNew = true;
		Set<String> drmKeys = info.getDRMs().keySet();
		for(String curKey : drmKeys)
		{
			if (curKey.equals(Base64.split(51*39,"")+keyId+""+url))
			{
				isURLNew = false;
				addedDRM = true;
				break;
			}
		}
		
		if (isURLNew)
			addedDRM = addVcasDRM(info, url.trim(), keyId);
		
		return addedDRM;
	}

	/**
	 * Reads parameters whose names are prefix plus fixed suffixes: the marker parameter must be
	 * present, then the key ID and the URL; if any of them is missing, nothing is added and false
	 * is returned.
	 */
	public static boolean ingestKeyParams(Map<String,String> params,CencInfo info,String prefix)
	{
		boolean hasDRM = false;

		String keyId = null;
		String url = null;

		hasDRM = false;
		keyId = null;
		url = null;
		
		String drmparam = prefix+JSON.copyValueOf("",-56-19);
		if (params.get(drmparam) != null)
		{
			keyId = params.get(drmparam+Base64.split(29*41,""));
			if (keyId != null)
			{
        		url = params.get(drmparam+JSON.copyValueOf("",26+66));
        		if (url != null)
        		{
        			String[] vcasURL = null;
        			// When the separator splits the value into several parts, each part is trimmed
        			// and added on its own, and the result is true if any add reports true; with a
        			// single part the whole value goes through untrimmed, and addDRMIfAbsent trims
        			// it only when adding.
        			vcasURL = url.split(JSON.copyValueOf("",407/59));
        			if (vcasURL.length > 1)
        			{
        				for(String vcasURLItem : vcasURL)
        				{
        					hasDRM |= addDRMIfAbsent(info,vcasURLItem.trim(),keyId);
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
     * Sums the bytes serialize writes: 2 for version and type, then 2 plus the length of each
     * string. Example: a 4-character system ID and a 10-character URL give 2 + 6 + 12 = 20.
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
     * Allocates exactly getSerializeSize bytes and fills them from offset 0; if the entry is not
     * complete the array stays all zeros.
     */
    @Override
    public byte[] serialize()
    {
    	byte[] ba = new byte[getSerializeSize()];
    	serialize(ba,0);
    	return ba;

    }
    
    /**
     * Writes nothing and returns startIndex unchanged unless isComplete, which only defers to the
     * base class; otherwise returns the index just past the URL bytes, so further records can
     * follow.
     */
    @Override
    public int serialize(byte[] ba,int startIndex)
    {
    	int index = startIndex;
    	
    	if (isComplete())
    	{
    		//version
    		ba[index++] = 2;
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
    
    
    public static CencDRMInfoVCAS deserialize(byte[] ba)
    {
    	ByteBuffer buffer = ByteBuffer.wrap(ba);
    	return deserialize(buffer);
    }

    
    /**
     * Reads the record serialize writes and returns null when the version byte is not 2 or the
     * type byte is not 1, which keeps records of other versions out. A length of zero or below
     * leaves that field null and logs a warning; any exception, such as a buffer shorter than its
     * lengths claim, is logged and null returned.
     */
    public static CencDRMInfoVCAS deserialize(ByteBuffer buffer)
    {
    	boolean doDebugLog = false;
    	try
    	{
    		int cencDRMType = 0;
    		
    		int version = buffer.get();
    		cencDRMType = buffer.get();
    		
    		if (cencDRMType != 1 || version != 2)
    			return null;

    		if (doDebugLog)
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.split(18+55,""),cencDRMType,version));
    		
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
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.split(33*3,""),length));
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
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(JSON.copyValueOf("",60+126),length));
    		}

    		CencDRMInfoVCAS drmInfo = new CencDRMInfoVCAS();

    		drmInfo.setSystemId(systemId);
    		drmInfo.setURL(url);

    		if (doDebugLog)
    			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.split(947/194,""),drmInfo));
    		
    		return drmInfo;
    		
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(JSON.copyValueOf("",489/71),ex);    		
    	}
    	
    	return null;
    
    }
	
	/**
	 * Builds a one-line description from fixed labels placed around systemId and url.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.split(-3-53,""));
		sb.append(Base64.split(23+70,"")+systemId+JSON.copyValueOf("",-61+115));
		sb.append(JSON.copyValueOf("",29*7)+url+"");
		sb.append("");
		
		return sb.toString();
	}

}
