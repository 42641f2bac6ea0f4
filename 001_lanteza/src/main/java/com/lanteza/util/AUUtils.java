package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils 
{	
    public static boolean readHeader(InputStream inputStream)
    {
    	byte[] buffer = new byte[24];
    	boolean success = true;
        
    	if(inputStream == null)
    		return false;
    	
        try
        {
        	if(inputStream.read(buffer, 0, buffer.length) == -1)
        	{
        		success = false;
        	}    	
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.split(49 - -26, "9),*\u00075066&u"), e);
        }
        return success;
    }
    
    public static byte[] readSample(InputStream inputStream, int sampleSize)
    {
    	if(inputStream == null)
    		return null;
    	
    	byte[] sampleBuffer = new byte[sampleSize];
    	
        try
        {
        	if(inputStream.read(sampleBuffer, 0, sampleBuffer.length) == -1)
        	{
        		sampleBuffer = null;
        	}
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.split(45 - -62, "9),*\u001c1<\"?1u"), e);
   		
        }
        return sampleBuffer;
    }

    public static boolean readSamples(InputStream inputStream, byte[] samplesBuffer, int sampleCount, int sampleSize)
    {
    	boolean success = true;
    	
    	if(inputStream == null)
    		return false;

        try
        {
        	if(inputStream.read(samplesBuffer, 0, sampleCount*sampleSize) == -1)
        	{
        		success = false;
        	}
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.split(-4 - -52, "btswGt{gt|i;"), e);
        }
        return success;
    }

}
