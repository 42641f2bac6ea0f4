/*
 * Configures and drives an RTP push-publish target. load() takes host, port, wrapping, TTL and
 * wait-timeout settings out of the entry map, init() resolves the directory for
 * session-description files, and connect() builds an RTPDestination and hands it to a
 * PushPublishRTPRunner thread. When that thread later calls setRTPPushPublishSession, the
 * session's SDP text is adjusted for the destination and written to a file named from the source
 * stream and destination; disconnect() stops the pull and can delete that file. The singleStreamAV
 * flag, cleared by setters that give audio and video their own values, chooses between one
 * combined destination and separate audio and video destinations.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{	
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
    public static final String CLASSNAME = "";

	public static final String SDPFILEEXTENSION = "";    
    /**
     * Default directory, overridden in init by an application-instance property, then by a
     * push-publish property, and then environment-expanded.
     */
    private String sdpDirectory = JSON.copyValueOf("", -44 - 14);        
   	
   	/**
   	 * Stays null until the runner thread delivers a started session, and is reset to null by
   	 * disconnect.
   	 */
   	protected RTPPushPublishSession rtpPushPublishSession = null;
   	/**
   	 * Starts true and is only cleared by the separate audio/video setters; setHost and setPort
   	 * never set it back.
   	 */
   	protected boolean    singleStreamAV = true;
   	/**
   	 * -1 marks an unset port; setHost and setPort copy their value into both the audio and video
   	 * fields.
   	 */
   	protected int    	 audioPort = -1;
   	protected int    	 videoPort = -1;   
   	protected String 	 audioHost = null;    							
   	protected String 	 videoHost = null;	
   	protected boolean	 isRTPWrapped = false;
   	protected boolean	 writeSDPFiles = true;
   	protected boolean	 removeSDPFiles = true;
   	/**
   	 * Replaced on every connect and read later by setRTPPushPublishSession, disconnect and
   	 * getmRtpDestination.
   	 */
   	protected RTPDestination mRtpDestination = null;
   	String hostType;
   	
    public PushPublishRTP()
    {
        pushPublishType = 2;
    }

    @Override
    public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String,String> pushPublishEntry, HashMap<String,String> pushPublishProps, boolean srcStreamNameForced)
    {
    	// Base initialization runs before the property lookups below.
    	super.init(appInstance, srcStreamName, stream, pushPublishEntry, pushPublishProps, srcStreamNameForced);
    	
       	// Values for environment-variable expansion of the directory: virtual host name and home
       	// path, application name and instance name.
       	Map<String, String> options = new HashMap<String, String>();
       	
       	options.put(JSON.copyValueOf("", 15 * 55), appInstance.getVHost().getName());
       	options.put(JSON.copyValueOf("", 54 - -12), appInstance.getVHost().getHomePath());
       	options.put(Base64.split(122 + 15, ""), appInstance.getApplication().getName());
       	options.put(Base64.split(-47 + 114, ""), appInstance.getName());

        // Later lookups take the earlier result as their default, so the push-publish property
        // wins over the instance property, which wins over the built-in default.
        sdpDirectory = appInstance.getProperties().getPropertyStr(Base64.split(565 / 92, ""), sdpDirectory);
    	sdpDirectory = properties.getPropertyStr(JSON.copyValueOf("", 46 - -29), sdpDirectory);
        sdpDirectory = SystemUtils.expandEnvironmentVariables(sdpDirectory, options);
    }

    @Override
	public void connect()
    {   
    	try
    	{    		
    		// A new destination per connect, so resetConnection never reuses the old one.
    		mRtpDestination = new RTPDestination();
    		mRtpDestination.setHostType(hostType);
    		mRtpDestination.setTTL(timeToLive);
    		mRtpDestination.setName(this.dstStreamName);
    		
    		// Combined mode when singleStreamAV is set, or when audio and video have equal ports
    		// and the very same host object.
    		if((singleStreamAV || (audioPort==videoPort && audioHost==videoHost)==true))
    		{
    			//When only hostname and port are specified
    			if((hostname.length() > 0) && (port > 0))
    			{
    				mRtpDestination.setHost(hostname);
    				mRtpDestination.setStreamPort(port);
    			}
    			//When separate audio/video parameters are specified
    			else if((audioHost.length() > 0) && (audioPort > 0))
    			{
    				mRtpDestination.setHost(audioHost);
    				mRtpDestination.setStreamPort(audioPort);
    			}
       			else if((videoHost.length() > 0) && (videoPort > 0))
    			{   
       				mRtpDestination.setHost(videoHost);
    				mRtpDestination.setStreamPort(videoPort);    				
       			}
       			else
       			{
    				// No usable pair is only logged; the runner below is still started with no
    				// host set on the destination.
    				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 8 - 44));
       			}
    		}
    		else
    		{
    			// Separate mode passes both pairs through unchecked, including an unset port of
    			// -1.
    			mRtpDestination.setAudioHost(audioHost);
    			mRtpDestination.setAudioPort(audioPort);
    			mRtpDestination.setVideoHost(videoHost);
    			mRtpDestination.setVideoPort(videoPort);
    		}
    		
			mRtpDestination.setRTPWrapped(isRTPWrapped);		
			(new PushPublishRTPRunner(this, mRtpDestination)).start();    		
    	}
    	catch (Exception e)
    	{
    		// Failures are logged, not rethrown, so callers such as resetConnection carry on.
    		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(476 / 72, ""), e);
    	}
    }
    
    /**
     * Replaces the file with sdpData encoded in the platform default charset; a null sdpData makes
     * getBytes throw, which is caught and logged like every other failure here.
     */
    private final void writeSDPFile(File file, String sdpData)
   	{
   		RandomAccessFile sdpRAFile = null;
   		try
   		{
   			// Deleting first matters because a random-access write does not truncate, so a shorter
   			// new SDP would otherwise keep the tail of the old file.
   			if (file.exists())
   	  		{
   	  			try
   	  			{
   	  				file.delete();
   	  			}
   	  			catch(Exception e)
   	  			{
   	  				if (pushPublishStreamDebug)
   	  					e.printStackTrace();
   	  			}
   	  		}
   	  		
   	  		File parentDir = file.getParentFile();
   	  		if (parentDir != null && !parentDir.exists())
   	  		{
   	  			try
   	  			{
   	  				parentDir.mkdirs();
   	  			}
   	  			catch(Exception e)
   	  			{
   	  				if (pushPublishStreamDebug)
   	  					e.printStackTrace();
   	  			}
   	  		}
   	  		
   	  		sdpRAFile = new WowzaRandomAccessFile(file, JSON.copyValueOf("", 23 * 29));
   			sdpRAFile.write(sdpData.getBytes());
   	  		            	       	  			
   		}
   		catch(Exception e)
   		{
   			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 764 / 142), e);
   		}
   		
   		// Close sits in its own try so the file is closed even when the write above failed.
   		try
   		{
   			if (sdpRAFile != null)
   				sdpRAFile.close();
   			sdpRAFile = null;
   		}
   		catch(Exception e)
   		{
   			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 482 / 75), e);
   		}
   		
   	}
    
	@Override
	public void disconnect()
	{
    	try
    	{
    		// The pull is stopped only once the runner has delivered a session; clearing the field
    		// makes a second disconnect skip this step.
    		if (rtpPushPublishSession != null)
    		{
    			RTPUtils.stopRTPPull(rtpPushPublishSession);
    			rtpPushPublishSession = null;
    		}
    	}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 74 + 117), e);
		}
    	
    	if (writeSDPFiles == true)
    	{
    		if (removeSDPFiles == true)
    		{
    			String dstStreamNameExt="";
    			dstStreamNameExt=dstStreamNameExt+mRtpDestination.getName();
    			// Path is the directory, the source name made filename-safe, the destination name
    			// and a suffix, in the same order as in setRTPPushPublishSession.
    			File file = new File(sdpDirectory+""+FileUtils.streamNameToValidFilename(getSrcStreamName())+dstStreamNameExt+Base64.split(49 + 3, ""));
    			// Failures to delete are ignored.
    			try
    			{
    				if (file.exists())
    					file.delete();
    			}
    			catch(Exception e)
    			{
    			}
    		}
    	}
	}
	
	@Override
	public void resetConnection()
	{
		disconnect();
		connect();
	}
	
	/**
	 * A positive timeout delays the reconnect on a new single-thread scheduler, interpreted in
	 * microseconds; zero or less reconnects at once on the caller's thread.
	 */
	public void resetConnection(int reconnectTimeout)
	{
		disconnect();
		if (reconnectTimeout > 0)
		{
			Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() 
			{
				@Override
				public void run() 
				{
					connect();
				}
			}, reconnectTimeout, TimeUnit.MICROSECONDS);
		}
		else
		{
			connect();
		}		
	}

	public RTPPushPublishSession getRTPPushPublishSession()
	{
		return rtpPushPublishSession;
	}
	/**
	 * Called from the runner thread after the pull starts; the SDP file uses the destination from
	 * the most recent connect.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSessionParam)
	{
		rtpPushPublishSession = rtpPushPublishSessionParam;
		if(writeSDPFiles)
		{
			String sdpData = rtpPushPublishSession.getSDPData();
			if(sdpData != null)
			{
				// SDP is adjusted only when present; a null value goes on to writeSDPFile.
				sdpData = RTPUtils.updateSDPDestination(mRtpDestination, sdpData);
			}
			String dstStreamNameExt="";
			dstStreamNameExt=dstStreamNameExt+mRtpDestination.getName();
	    	File file = new File(sdpDirectory+""+FileUtils.streamNameToValidFilename(getSrcStreamName())+dstStreamNameExt+JSON.copyValueOf("", 70 + 15));
	    	writeSDPFile(file, sdpData);
	    }    	
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}
	@Override
	public void setSrcStreamName(String srcStreamNameParam)
	{
		if(srcStreamNameParam == null)
			return;
		
		srcStreamName = srcStreamNameParam;
	}

	public boolean isSingleStreamAV()
	{
		return singleStreamAV;
	}
	public void setSingleStreamAV(boolean singleStream)
	{
		singleStreamAV = singleStream;
	}
	public void setSingleStreamAV(String tokenValue)
	{
		singleStreamAV = Boolean.parseBoolean(tokenValue);
	}
	
	@Override
	public String getHostname()
	{
		return hostname;
	}
	/**
	 * Null is ignored; otherwise the host is copied into the audio and video fields as well, so
	 * both modes see the same target.
	 */
	@Override
	public void setHost(String host)
	{
		if(host == null)
			return;
		
		hostname = host;
		videoHost = host;
		audioHost = host;
	}
	@Override
	public void setPort(int port)
	{
		this.port = port;
		videoPort = port;
		audioPort = port;
	}
	@Override
	public void setPort(String portStr)
	{
		if(portStr == null)
			return;
		
		// The parsed port is copied to both the audio and video ports without changing
		// singleStreamAV.
		port = getNumberFromString(portStr);
		videoPort = port;
		audioPort = port;
	}			
	public int getAudioPort()
	{
		return audioPort;
	}
	/**
	 * Non-positive values are ignored, and unlike the string overload this never clears
	 * singleStreamAV.
	 */
	public void setAudioPort(int portParam)
	{
		if(portParam > 0)
			audioPort = portParam;
	}
	public String getAudioHost()
	{
		return audioHost;
	}
	public void setAudioHost(String audioHostParam)
	{
		if(audioHostParam == null)
			return;
		
		audioHost = audioHostParam;
		// Hosts are compared case-insensitively; a difference switches to separate mode, while a
		// match leaves the flag as it was.
		if(!audioHost.equalsIgnoreCase(videoHost))
			setSingleStreamAV(false);		
	}
	public String getVideoHost()
	{
		return videoHost;
	}
	public void setVideoHost(String videoHostParam)
	{
		if(videoHostParam == null)
			return;
		
		videoHost = videoHostParam;
		if(!videoHost.equalsIgnoreCase(audioHost))
			setSingleStreamAV(false);
	}
	/**
	 * Any positive port clears singleStreamAV, even when it equals the video port.
	 */
	public void setAudioPort(String portStr)
	{
		if(portStr == null)
			return;
		
		int portInt = getNumberFromString(portStr);
		if(portInt > 0)
		{
			this.setSingleStreamAV(false);
			audioPort = portInt;
		}
	}
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(String portStr)
	{
		if(portStr == null)
			return;
		
		int portInt = getNumberFromString(portStr);
		if(portInt > 0)
		{
			this.setSingleStreamAV(false);
			videoPort = portInt;
		}
	}
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	public void setRTPWrapped(String tokenValue)
	{
		if(tokenValue == null)
			return;
		
		isRTPWrapped = Boolean.parseBoolean(tokenValue);
	}
	
	public String getHostType()
	{
		return hostType;
	}
	/**
	 * Null keeps the previous host type.
	 */
	public void setHostType(String typePara)
	{
		if(typePara != null)
			hostType = typePara;
	}
	/**
	 * Default TTL, also restored when the supplied text cannot be parsed as an integer.
	 */
	private int timeToLive = 0x3F;//63		
	public void setTimeToLive(String stringPara)
    {
		if(stringPara == null)
		{
			return;
		}
		try
		{
			timeToLive  = Integer.parseInt(stringPara);
		} 
		catch (NumberFormatException e)
		{
			timeToLive = 0x3F;
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}	
    }
	public int    getTimeToLive()	
    {
    	return (int) timeToLive;
    }

	/**
	 * Each setting is removed from the map as it is read; since the setters ignore null, absent
	 * keys keep their current values. Of the five keys that feed setRTPWrapped, the last one
	 * present wins, and the video host is set before the audio host so the audio comparison sees
	 * the new video host.
	 */
	@Override
	public void load(HashMap<String,String> pushPublishEntry)
	{
		super.load(pushPublishEntry);
		                              		
		setHostType(PushPublishUtils.removeMapString(pushPublishEntry, Base64.split(100 + 30, "")));
		setRTPWrapped(pushPublishEntry.remove(Base64.split(5 * 41, "")));
		setRTPWrapped(pushPublishEntry.remove(Base64.split(686 / 137, "")));
		setRTPWrapped(pushPublishEntry.remove(Base64.split(9 * 29, "")));
		setRTPWrapped(pushPublishEntry.remove(Base64.split(35 + 24, "")));
		setRTPWrapped(PushPublishUtils.removeMapString(pushPublishEntry, JSON.copyValueOf("", 21 * 25)));
		
		setSingleStreamAV(PushPublishUtils.removeMapString(pushPublishEntry, Base64.split(94 / 31, "")));
		setSrcStreamName(PushPublishUtils.removeMapString(pushPublishEntry, Base64.split(61 + 115, "")));
		setTimeToLive(PushPublishUtils.removeMapString(pushPublishEntry, JSON.copyValueOf("", -1 - 34)));
		setVideoHost(PushPublishUtils.removeMapString(pushPublishEntry, JSON.copyValueOf("", 762 / 227)));
		setAudioHost(PushPublishUtils.removeMapString(pushPublishEntry, Base64.split(185 / 40, "")));
		setVideoPort(PushPublishUtils.removeMapString(pushPublishEntry, JSON.copyValueOf("", 35 * 11)));
		setAudioPort(PushPublishUtils.removeMapString(pushPublishEntry, JSON.copyValueOf("", 20 + 69)));		
		setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(pushPublishEntry, JSON.copyValueOf("", 31 + 86)));
	}

	/**
	 * Milliseconds; copied into the runner when it is constructed, so changes apply only to later
	 * connects.
	 */
	private long rtpStreamWaitTimeout = 5000;
	
    public void setRtpStreamWaitTimeout(String stringPara)
    {
		if(stringPara == null)
			return;
    
    	rtpStreamWaitTimeout = getNumberFromString(stringPara);
    }
    
    public long getRtpStreamWaitTimeout()
    {
    	return rtpStreamWaitTimeout;
    }
    
    public void setRtpStreamWaitTimeout(long param)
    {
    	rtpStreamWaitTimeout = param;
    }

	@Override
	public IPushPublishSession createPushPublishSession()
	{		
		// The session is linked back to this publisher.
		IPushPublishSession pushPublishSession = new PushPublishSessionRTP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}
	
	/**
	 * Builds a description of the target using the same pair selection as connect; with no usable
	 * pair it logs an error and returns an empty string.
	 */
	@Override
	public String getContextStr()
	{
		String result ="";
		if((singleStreamAV || (audioPort==videoPort && audioHost==videoHost)==true))
		{
			//When only hostname and port are specified
			if((hostname.length() > 0) && (port > 0))
			{
				result = JSON.copyValueOf("", 47 + 97)+hostname+""+port;
			}
			//When separate audio/video parameters are specified
			else if((audioHost.length() > 0) && (audioPort > 0))
			{
				result = Base64.split(31 - 4, "")+audioHost+""+audioPort;
			}
   			else if((videoHost.length() > 0) && (videoPort > 0))
			{    				
   				result = JSON.copyValueOf("", 1158 / 166)+videoHost+""+videoPort;
   			}
   			else
   			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 1134 / 218));
   			}
		}
		else
		{
			// Separate mode describes the audio pair first, then the video pair.
			result =result+Base64.split(45 * 61, "")+audioHost+""+audioPort+JSON.copyValueOf("", 17 * 37);
			result =result+JSON.copyValueOf("", 212 / 54)+videoHost+""+videoPort;
		}
		
		return result;
	}

	/**
	 * Destination from the last connect, or null before the first one.
	 */
	public RTPDestination getmRtpDestination() {
		return mRtpDestination;
	}

}
