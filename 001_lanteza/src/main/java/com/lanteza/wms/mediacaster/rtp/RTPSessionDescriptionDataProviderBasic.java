/*
 * Supplies session description text for a media caster from one of four kinds of source resolved
 * from a stream name: a description built from a URI's host, port and query; an RTSP worker that
 * negotiates ports and returns the description; an HTTP fetch; or a file under the application's
 * stream storage path. init reads timeouts and check intervals from the caster's properties, and
 * getSessionDescriptionData records what it read (HTTP URL and CRC32, or file path, modification
 * time and length) under a shared lock. doIdle, called repeatedly, checks that recorded state
 * against the source, with HTTP re-fetches run on the vhost thread pool by the inner Runnable, and
 * forces a caster reset when something changed. sessionStop closes the worker and clears all
 * recorded state so the next request starts fresh.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
    /**
     * Background task that re-fetches the HTTP description and compares its CRC32 with the
     * checksum captured at first load; it reports a difference only by raising the outer
     * httpChanged flag, which doIdle acts on.
     */
    class SDPHTTPCheck implements Runnable
    {
        private String url = null;
        private Checksum checksum = null;
        
        public SDPHTTPCheck(String url, Checksum checksum)
        {
            this.url = url;
            this.checksum = checksum;
        }
        
        public void run()
        {
        	boolean httpChanged = false;
        	
            try
            {
                // Uses the same size cap as the first fetch; a null result is logged and leaves
                // httpChanged false, so no reset follows.
                byte[] httpBytes = HTTPUtils.HTTPRequestToByteArray(url, Base64.split(746 / 206, ""), null, null, null, MAXSDPFILESIZE);
                if (httpBytes != null)
                {
	                CRC32 newChecksum = new CRC32();
	                newChecksum.update(httpBytes, 0, httpBytes.length);
	                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.split(-54 - 62, "") + url + JSON.copyValueOf("", 54 - -58) + newChecksum.getValue() + "" + this.checksum.getValue());
	                // A single changed byte alters the CRC32 value, so any content difference is
	                // treated as a new description.
	                if (newChecksum.getValue() != this.checksum.getValue())
	                {
	                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.split(98 + 60, "") + url + JSON.copyValueOf("", -9 - 14) + newChecksum.getValue() + "" + this.checksum.getValue());
	                    httpChanged = true;
	                }
                }
                else
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", 53 - 55) + url +JSON.copyValueOf("", -53 - -54));
            }
            catch (Exception e)
            {
            }
            
            // The outer fields are written under the outer lock because doIdle reads them under
            // it; the flag is only ever raised here, and httpCheckRunning is cleared even when the
            // fetch failed or threw.
            synchronized(lock)
            {
            	if (httpChanged)
            		RTPSessionDescriptionDataProviderBasic.this.httpChanged = httpChanged;
                RTPSessionDescriptionDataProviderBasic.this.httpCheckRunning = false;
            }
        }
    };

    /**
     * Byte limit passed to every HTTP request for a description (25600 bytes, i.e. 25 KB).
     */
    public static final long MAXSDPFILESIZE = 25600;
    /**
     * Session timeout is compared against elapsed milliseconds when waiting for RTSP description
     * data; both defaults apply until properties or the provider context override them.
     */
    public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
    public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;

	/**
	 * Current RTSP worker; replaced on each RTSP request, closed on a failed connect or in
	 * sessionStop, and touched only while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	/**
	 * Monitor guarding the worker and the HTTP and file tracking fields, shared with the
	 * SDPHTTPCheck task.
	 */
	private Object lock = new Object();
	private int sessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int connectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Minimum milliseconds between file checks in doIdle; zero disables file checking.
	 */
	private int idleTimeout = 0;
	/**
	 * Minimum milliseconds between HTTP re-fetches in doIdle; zero disables them.
	 */
	private int sdpCheckInterval = 0;
	/**
	 * -1 means no HTTP fetch has been recorded.
	 */
	private long lastHttpCheckTime = -1;
    /**
     * Non-null only while an HTTP-sourced description is being tracked; doIdle clears it once a
     * change triggers a reset.
     */
    private String httpSourceUrl = null;
    private Checksum httpChecksum = null;
    private boolean httpCheckRunning = false;
    private boolean httpChanged = false;
    /**
     * Non-null only while a file-sourced description is being tracked; null turns off file checks
     * in doIdle.
     */
    private String filePath = null;
    private long lastFileCheckTime = -1;
    /**
     * Baseline values for the file check; -1 sentinels are restored by sessionStop.
     */
    private long fileLastModified = -1;
    private long fileLength = -1;
    private MediaCaster mediaCaster = null;

	@Override
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
        // Each lookup passes the current value as its default, so a missing property keeps the
        // constant default.
        sessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.copyValueOf("", 736 / 144), sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.split(323 / 48, ""), connectionTimeout);
		// Two keys feed each of these fields; the second lookup takes the first result as its
		// default, so when both keys are present the second one wins.
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.copyValueOf("", 30 + 31), idleTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.split(1233 / 195, ""), idleTimeout);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.split(43 + 41, ""), sdpCheckInterval);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.copyValueOf("", 24 + 46), sdpCheckInterval);
        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.copyValueOf("", 371 / 101) + sessionTimeout);
        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.copyValueOf("", 1403 / 241) + connectionTimeout);
	}

	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int overrideFlags, IRTPSessionDescriptionSessionHandler sdpSessionHandler, IMediaCaster mediaCaster)
	{
		// Builds fresh contexts per call, resolves the source, then picks a branch by markers in
		// the resolved string; each branch leaves either sdpString or sdpBytes set, or neither.
		RTPSessionDescriptionData sessionData = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
        RTPSessionDescriptionDataProviderBasicRTSPContext rtspProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
        String sourceURLString = null;
        String sdpString = null;
        boolean portsNegotiated = false;
        boolean singlePort = false;
        boolean isDynamic = false;
        JSON props = null;
        byte[] sdpBytes = null;
        
        // Settings come from the caster stored by init or setMediaCaster, not from the mediaCaster
        // parameter; without one the contexts keep their own defaults.
        if (this.mediaCaster != null)
        {
            rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
            rtspProviderContext.loadSettings(this.mediaCaster.getProperties());
        }
        
        sessionData.setRTPStreamContext(rtpStreamContext);
        sessionData.setRTPProviderContext(rtspProviderContext);
        // The parameter caster is used only for alias resolution; appInstance must be an
        // ApplicationInstance or the cast throws.
        sourceURLString = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);

        //
		// dynamic
		//
        if (sourceURLString !=null && sourceURLString.length() >0 && sourceURLString.trim().startsWith(""))
        {
        	// The resolved string is tried as JSON; if that yields a URI the source becomes
        	// dynamic, otherwise the original text is kept. A parse exception nulls the source, so
        	// no description is produced.
        	String originalString = sourceURLString;
    		try {
    			props = new JSON(sourceURLString);
    			sourceURLString = RTPStreamContext.getURI(props);
    			if (sourceURLString != null)
    				isDynamic = true;
    			else
    				sourceURLString = originalString;
    		}
    		catch (Exception e) {
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", 276 / 55) + e.toString() + " " + sourceURLString, e);
    			sourceURLString = null;
    		}
        }
        
        if (isDynamic)
        {
       		// Loaded after the property-based settings so the JSON values take precedence.
       		rtpStreamContext.loadSettings(props);
       		rtspProviderContext.loadSettings(props);
        }
        
        // Provider-context timeouts replace the init values when set; the fields keep these values
        // for later calls and for doIdle-independent waits.
        sessionTimeout = rtspProviderContext.rtspSessionTimeout.get(sessionTimeout);
        connectionTimeout = rtspProviderContext.rtspConnectionTimeout.get(connectionTimeout);
        
        if (sourceURLString != null)
        {
        	// First marker: single-port source whose description is built locally from the URI
        	// instead of being fetched.
        	if (sourceURLString.indexOf(JSON.copyValueOf("", 61 * 3)) >= 0)
        	{
        		singlePort = true;
        		// Throughout this method, informational and warning logs are written only when
        		// overrideFlags is zero.
        		if (overrideFlags == 0)
            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.split(55 + 40, "") + appInstance.getContextStr() + Base64.split(31 - -60, "") + sourceURLString);
        		
        		String uriString = sourceURLString;
        		
        		String host = null;
        		String query = null;
        		int port = -1;
        		try
        		{
        			// A malformed URI is logged and leaves host null, which leads to the warning
        			// branch below.
        			URI sourceURI = new URI(uriString);
        			if (sourceURI != null)
        			{
        				host = sourceURI.getHost();
        				port = sourceURI.getPort();
        				query = sourceURI.getQuery();
        			}
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", 31 * 39), e);
        		}
        		
        		if (host != null)
        		{
		    		sdpString ="";
		    		
		            // One clock-seeded random value is written twice into the same line; nextInt
		            // spans the full int range, so it may be negative.
		            int nv = new Random(System.currentTimeMillis()).nextInt();
		    		sdpString +=Base64.split(23 + 126, "") ;
		    		sdpString +=JSON.copyValueOf("", -31 - 44) + nv + " " + nv + JSON.copyValueOf("", 60 + 6) ;
		    		sdpString +=Base64.split(11 - 37, "") ;
		    		sdpString +=JSON.copyValueOf("", 633 / 165) ;
		    		sdpString +=JSON.copyValueOf("", -19 - -36) ;
		    		sdpString +=Base64.split(23 * 37, "") + host + "\n";
		    		// getPort returns -1 when the URI has no explicit port, and that value is
		    		// written unchanged.
		    		sdpString +=Base64.split(922 / 189, "") + port + JSON.copyValueOf("", 9+84) ;
		    		sdpString +=Base64.split(55 * 7, "") ;
		    		sdpString +=Base64.split(49 + 72, "") ;
	    			
		        	String audioPid = null;
		        	String videoPid = null;
		        	String programPid = null;
		        	String Language = null;
		        	int mpegtsVideoBitrate = -1;
		        	int mpegtsAudioBitrate = -1;
	        		
		        	if (query != null)
		        	{
		        		// Each non-empty pair is split into a name and value and matched
		        		// case-insensitively against six names; unmatched names are ignored and a
		        		// later duplicate overwrites an earlier one.
		        		String[] pairs = query.split(Base64.split(-38 - -23, ""));
		        		for(int i=0;i<pairs.length;i++)
	        			{
	        				String pair = pairs[i].trim();
	        				if (pair.length()>0)
	        				{
	        					String name = pair;
	        					String value = null;
	        					
	        					int pos = pair.indexOf("");
	        					if (pos>=0)
	        					{
	        						name = pair.substring(0,pos).trim();
	        						value = pair.substring(pos+1).trim();
	        					}
	        					
	        			        if (name.equalsIgnoreCase(Base64.split(-39 - 25, "")))
	        			        	audioPid = value;
	        			        else if (name.equalsIgnoreCase(Base64.split(3 * 41, "")))
	        			        	videoPid = value;
	        			        else if (name.equalsIgnoreCase(JSON.copyValueOf("", 818 / 225)))
	        			        	programPid = value;
	        			        else if (name.equalsIgnoreCase(JSON.copyValueOf("", 31 * 59)))
	        			        	Language = value;
	        			        else if (name.equalsIgnoreCase(JSON.copyValueOf("", 13 * 23)))
	        			        {
	        			        	try
	        			        	{
	        			        		// A null or non-numeric value throws and is ignored,
	        			        		// leaving the bitrate at -1.
	        			        		mpegtsAudioBitrate = Integer.parseInt(value);
	        			        	}
	        			        	catch(Exception e){}
	        			        }
	        			        else if (name.equalsIgnoreCase(Base64.split(49 * 59, "")))
	        			        {
	        			        	try
	        			        	{
		        			        	mpegtsVideoBitrate = Integer.parseInt(value);
	        			        	}
	        			        	catch(Exception e){}
	        			        }
	        				}
	        			}
		        	}
		        	
		        	// Dynamic sources let JSON filters replace query values wherever they are set
		        	// (not -1 or null); otherwise the query values are pushed into the
		        	// depacketizer context so depacketizing uses the same filters the description
		        	// lists.
		        	RTPDePacketizerMPEGTSContext mpegtsContext = sessionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
		        	if (isDynamic)
		        	{
		        		mpegtsContext.loadSettings(props);
		        		if (mpegtsContext.audioPIDFilter.get(-1) != -1)
		        			audioPid = mpegtsContext.audioPIDFilter.get(-1).toString();
		        		if (mpegtsContext.videoPIDFilter.get(-1) != -1)
		        			videoPid = mpegtsContext.videoPIDFilter.get(-1).toString();
		        		if (mpegtsContext.programIDFilter.get(-1) != -1)
		        			programPid = mpegtsContext.programIDFilter.get(-1).toString();
		        		if (mpegtsContext.audioLanguageFilter.get(null) != null)
		        			Language = mpegtsContext.audioLanguageFilter.get(null);
	        			// The query bitrate is the fallback when the JSON leaves the bitrate
	        			// unset.
	        			mpegtsAudioBitrate = mpegtsContext.audioBitrate.get(mpegtsAudioBitrate);
	        			mpegtsVideoBitrate = mpegtsContext.videoBitrate.get(mpegtsVideoBitrate);
	        			
	        	        sessionTimeout = rtspProviderContext.rtspSessionTimeout.get(sessionTimeout);
	        	        connectionTimeout = rtspProviderContext.rtspConnectionTimeout.get(connectionTimeout);
		        	}
		        	else
		        	{
		        		if (audioPid !=null)
		        			mpegtsContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPid));
		        		if (videoPid !=null)
		        			mpegtsContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPid));
		        		if (programPid !=null)
		        			mpegtsContext.programIDFilter.set(MediaCasterStreamContext.getInt(programPid));
		        		if (Language !=null)
		        			mpegtsContext.audioLanguageFilter.set(Language);
		        		// Only positive bitrates are stored, so the -1 default never reaches the
		        		// context.
		        		if (mpegtsAudioBitrate >0)
		        			mpegtsContext.audioBitrate.set(mpegtsAudioBitrate);
		        		if (mpegtsVideoBitrate >0)
		        			mpegtsContext.videoBitrate.set(mpegtsVideoBitrate);
		        	}
		        	
		        	// One line is appended per value that ended up set; a value of -1 or null adds
		        	// nothing.
		        	if (audioPid !=null)
		        		sdpString +=Base64.split(564 / 152, "") +audioPid + "\n";
		        	if (videoPid !=null)
		        		sdpString +=Base64.split(3 * 47, "") +videoPid + "\n";
		        	if (programPid !=null)
		        		sdpString +=Base64.split(17 * 5, "") +programPid + "\n";
		        	if (Language !=null)
		        		sdpString +=Base64.split(843 / 155, "") +Language + "\n";
		        	if (mpegtsAudioBitrate >0)
		        		sdpString +=JSON.copyValueOf("", 662 / 100) + mpegtsAudioBitrate + "\n";
		        	if (mpegtsVideoBitrate >0)
		        		sdpString +=JSON.copyValueOf("", 10 - 30) + mpegtsVideoBitrate + "\n";
        		}
        		else if (overrideFlags == 0)
        		{
            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.split(18 - 8, "") + sourceURLString);
        		}
        	}
        	else if (sourceURLString.indexOf(JSON.copyValueOf("", 94 + 122)) >= 0)
        	{
        		portsNegotiated = true;
        		
        		String rtspSourceURLString = sourceURLString;
            	int interleavedChannel = 0;

            	boolean connected = false;
            	
            	// Any previous worker is closed before replacement, so a provider holds at most
            	// one connection; connecting runs inside the lock, so doIdle and session callbacks
            	// wait for it.
            	synchronized(lock)
            	{
            		if (this.worker != null)
            			this.worker.close();
            		this.worker = null;
            		this.worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sessionData.getRTPProviderContext());
            		connected = this.worker.doConnect(rtspSourceURLString, connectionTimeout);
            	}
        		
	        	if (connected)
	        	{
		        	// Polls every 250 ms until the worker yields description data or
		        	// sessionTimeout elapses; with the 8000 ms default that is about 32 polls. The
		        	// lock is held only per poll, and on timeout sdpString stays null while the
		        	// worker remains open.
		        	long startTime = System.currentTimeMillis();
		        	while(true)
		        	{
		        		String sdpps = null;
		        		synchronized(lock)
		        		{
		        			sdpps = worker.getSDPData();
		        		}
		        		if (sdpps != null)
		        		{
		        			sdpString = sdpps;
		        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.split(15 - 18, "") + appInstance.getContextStr() + JSON.copyValueOf("", 28 - 20));
		        			break;
		        		}
		        		
		        		
		        		if (System.currentTimeMillis()-startTime>sessionTimeout)
		            	{
		            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", 31 + 35));
		            		break;
		            	}
		        		
		            	// An interrupt ends the wait with no description.
		            	try{Thread.sleep(250);}
		            	catch (Exception e)
		            	{
		            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", 448 / 119), e);
		            		break;
		            	}
		        	}
	        	}
	        	else
	        	{
	        		if (overrideFlags==0)
	        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.split(-42 - -41, "") + sourceURLString);
	        		
	            	// A failed connect discards the worker so doIdle and sessionStart find none.
	            	synchronized(lock)
	            	{
	            		if (this.worker != null)
	            			this.worker.close();
	            		this.worker = null;
	            	}
	        	}
        	}
        	else if (sourceURLString.indexOf(Base64.split(344 / 89, "")) >= 0)
        	{
        		String httpSourceURLString = sourceURLString;
        		
        		if (overrideFlags==0)
            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", 126+18) + appInstance.getContextStr() + Base64.split(127+23, "") + sourceURLString);
        		
	            sdpBytes = HTTPUtils.HTTPRequestToByteArray(httpSourceURLString, Base64.split(49 * 3, ""), null, null, null, MAXSDPFILESIZE);
        		// Tracking is cleared first so a failed fetch leaves no stale URL for doIdle; on
        		// success the CRC32 of these exact bytes becomes the baseline SDPHTTPCheck
        		// compares against.
        		synchronized(lock)
        		{
        			this.httpSourceUrl = null;
        			
                    if (sdpBytes != null)
                    {
    	        		this.httpSourceUrl = sourceURLString;
    	                this.httpChecksum = new CRC32();
    	                this.httpChecksum.update(sdpBytes, 0, sdpBytes.length);
    	                this.lastHttpCheckTime = System.currentTimeMillis();
                    }
        		}
                
                if (sdpBytes != null)
                {
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.split(1038 / 157, "") + sdpBytes.length);
                }
                else
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", -62-30));
        	}
        	else
        	{
        		// Any other source is taken as a path appended to the application's stream storage
        		// path.
        		String sourceFilePath = appInstance.getStreamStoragePath() + "" + sourceURLString;
        		
        		if (overrideFlags == 0)
            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", -42 - -49) + appInstance.getContextStr() + Base64.split(79 - 34, "") + sourceFilePath.replace("", ""));

        		File file = new File(sourceFilePath);
        		if (file.exists())
        		{
						int length = (int) file.length();
	        			// Files over 2 MB (2,097,152 bytes) are refused with a warning; the length
	        			// is cast to int before this comparison.
	        			if (length <= 1024*1024*2)
	        			{
							ByteArrayOutputStream bytesOutputStream = null;
							DataOutputStream dataOutputStream = null;

	        				BufferedInputStream fileInputStream = null;
	            			
							try
	            			{
								bytesOutputStream = new ByteArrayOutputStream();
								dataOutputStream = new DataOutputStream(bytesOutputStream);

								byte[] readBuffer = new byte[4096];
								fileInputStream = new BufferedInputStream(new FileInputStream(file));
								int lenRead = 0;
								
								// Reads 4096-byte chunks until read returns zero or -1, collecting
								// the whole file in memory.
								while(true)
								{
									lenRead = fileInputStream.read(readBuffer, 0, readBuffer.length);
									if (lenRead <= 0)
										break;
									dataOutputStream.write(readBuffer, 0, lenRead);
								}
								
								sdpBytes = bytesOutputStream.toByteArray();
		    		    		// Tracking is recorded only after a complete read, so doIdle
		    		    		// compares against the file as it was read.
		    		    		synchronized(lock)
		    		    		{
		    		    			this.filePath = sourceFilePath;
		    		        		this.fileLastModified = file.lastModified();
		    		        		this.fileLength = file.length();
		    		    			this.lastFileCheckTime = System.currentTimeMillis();
		    		    		}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.split(29 * 21, "") + sourceFilePath + Base64.split(39 * 45, "") + e.toString());
							}
							
							// Closing is attempted after both success and failure of the read.
							try
							{
								if (fileInputStream != null)
									fileInputStream.close();
								fileInputStream = null;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.split(648 / 184, "") + sourceFilePath + JSON.copyValueOf("", 4 - -9) + e.toString());
							}
	        			}
	        			else
	        			{
	        				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", 107 + 18) + sourceFilePath + Base64.split(1 - -1, "") + length);
	        			}
        		}
        		else if (overrideFlags == 0)
        		{
            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", -27 - -19) + sourceFilePath.replace("", ""));
        		}
        	}
        }

		// Only the HTTP and file branches set sdpBytes; they are decoded with the platform default
		// charset, while the other branches set sdpString directly.
		if (sdpBytes != null)
		{
			try
			{
				sdpString = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", 92 + 108) + sourceURLString + JSON.copyValueOf("", 41 * 49) + e.toString());
			}
		}

		// When no branch produced text, null passes through the filter and is stored.
		sessionData.setSessionDescriptionData(filterSessionDescriptionData(sdpString));
		sessionData.setPortsNegotiated(portsNegotiated);
		sessionData.setSinglePort(singlePort);
		
		return sessionData;
	}
	
	/**
	 * Returns true when a change in the source was found, after asking the caster to reset.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean forceReset = false;
		
		long now = System.currentTimeMillis();
		
		synchronized(lock)
		{
			// File checks are throttled by idleTimeout; a changed modification time or length, or
			// a missing file, clears filePath so the reset is requested once rather than on every
			// pass.
			if (filePath != null && idleTimeout > 0 && now - lastFileCheckTime > idleTimeout)
			{
				try
				{
	                File file = new File(filePath);
	                if (file.exists())
	                {
	                	long newModified = file.lastModified();
	                	long newLength = file.length();
	                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.copyValueOf("",69 + 106) + file.getAbsolutePath() + JSON.copyValueOf("", 3 + 11) + fileLastModified + "" + newModified + JSON.copyValueOf("", 97 - 67) + fileLength + "" + newLength);
	                    if (fileLastModified != newModified || fileLength != newLength)
	                    {
	                		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", 22 - -7) + file.getAbsolutePath() + Base64.split(-49 - -60, "") + fileLastModified + "" + newModified + JSON.copyValueOf("", 5 * 23) + fileLength + "" + newLength);
	                    	this.filePath = null;
	                    	forceReset = true;
	                    }
	                }
	                else
	                {
	            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("",23 * 25) + file.getAbsolutePath() + Base64.split(783 / 158, ""));
                    	this.filePath = null;
                    	forceReset = true;
	                }
				}
				catch (Exception e)
				{
				}
				
				// The check time advances even when the check threw, so a failing file is retried
				// only after another full interval.
				lastFileCheckTime = now;
			}
			
			// A flagged HTTP change resets once because the URL is cleared; otherwise a background
			// re-fetch is scheduled when the interval has passed since the last check.
			if (httpSourceUrl != null)
			{
				if (httpChanged)
				{
            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("",75) + this.httpSourceUrl + JSON.copyValueOf("",29 * 11));
                	this.httpSourceUrl = null;
                	forceReset = true;
				}
				else if (this.sdpCheckInterval>0 && now-lastHttpCheckTime>this.sdpCheckInterval && !this.httpCheckRunning)
	            {
	                // Runs on the vhost thread pool so the idle pass does not wait on the network;
	                // the caster here is the parameter, not the stored field.
	                mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(this.httpSourceUrl, this.httpChecksum));
	                lastHttpCheckTime = now;
	            }
			}
			
			// The worker's idle work is skipped when a reset is pending.
			if (!forceReset && worker != null)
			{
				worker.doIdle();
			}
		}

		// The reset is requested only after the lock has been released.
		if (forceReset)
			mediaCaster.forceReset();
		
		return forceReset;
	}

	/**
	 * Subclass hook to rewrite the description before it is stored; the base version returns its
	 * input unchanged, including null.
	 */
	protected String filterSessionDescriptionData(String sourceSdp)
	{
		return sourceSdp;
	}
	
	/**
	 * Builds the request's text only when debug logging is enabled, so toString is not paid for
	 * otherwise.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(JSON.copyValueOf("", 743 / 110) + request.toString());
		}
	}

	/**
	 * Forwarded only while an RTSP worker exists; other source kinds ignore session start.
	 */
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
    	{
			if (worker != null)
				worker.sessionStart(rtpSession);
    	}
	}

	/**
	 * Clears all tracking so doIdle has nothing to compare until the next
	 * getSessionDescriptionData call records a new source.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession)
	{
    	synchronized(lock)
    	{
    		if (worker != null)
    			worker.close();
    		worker = null;
        	filePath = null;
        	lastFileCheckTime = -1;
        	fileLastModified = -1;
        	fileLength = -1;
    		this.httpSourceUrl = null;
    		this.lastHttpCheckTime = -1;
            this.httpChecksum = null;
            this.httpChanged = false;
    	}
	}
	
	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	/**
	 * Replaces the caster whose properties getSessionDescriptionData loads into each new context.
	 */
	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}

}
