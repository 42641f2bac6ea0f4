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
        	if(inputStream.readNBytes(buffer, 0, buffer.length) < buffer.length)
        	{
        		success = false;
        	}    	
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.split(49 - -26, "9),*\u00075066&u"), e);
    		success = false;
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
        	if(inputStream.readNBytes(sampleBuffer, 0, sampleBuffer.length) < sampleBuffer.length)
        	{
        		sampleBuffer = null;
        	}
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.split(45 - -62, "9),*\u001c1<\"?1u"), e);
    		sampleBuffer = null;
   		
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
        	if(inputStream.readNBytes(samplesBuffer, 0, sampleCount*sampleSize) < sampleCount*sampleSize)
        	{
        		success = false;
        	}
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.split(-4 - -52, "btswGt{gt|i;"), e);
    		success = false;
        }
        return success;
    }

}
