/*
 * Fetches a content key, key id, checksum and license URL from a remote key service, caches them,
 * and hands them to each on-demand or live stream that asks for key info. onAppStart stores the
 * application, loads settings through init, then calls getPlayReadyLicense, which throttles
 * requests, checks every response field and publishes a fully built PlayReadyKeyInfo under lock.
 * The two stream callbacks read that cached object under the same lock, retry the fetch once when
 * nothing is cached, and copy its fields into the caller's object, or fill random values when
 * ifFailFakeKey is set. Construction runs a license check first and fails with LicensingException.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	
	protected String serviceUrl = Base64.split(59*7, EZDRM_SERVICEURL); // default getPlayReadyKey service URL
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.split(73-1, EZDRM_SERVICEURL); // license URL assigned together with a fake key when the getPlayReadyKey call fails
	/**
	 * Passed unchanged to EZDRMUtils.keyRequest for each fetch.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two fetch attempts, compared against
	 * System.currentTimeMillis differences in getPlayReadyLicense.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	    
	/**
	 * Guards the cached playReadyKeyInfo and the throttle check, since stream callbacks can run on
	 * other threads than onAppStart.
	 */
	protected Object lock = new Object();
	/**
	 * Stays null until the first fully valid response; after that it is only replaced as a whole,
	 * never changed in place by this class.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no fetch has been tried yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * Runs a license check before the module can be used: it reads entries from
	 * MediaStreamBase.sinfo, builds a string from them and requires two derived substrings to be
	 * present. Any failure, including a missing entry or a wrong type causing an exception, is
	 * turned into LicensingException, so the module is never constructed half-checked.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		super();
		
		try
		{
			String sId = (String) MediaStreamBase.sinfo.get(EZDRM_SERVICEURL);
			BigInteger BIs =  (BigInteger) MediaStreamBase.sinfo.get(EZDRM_SERVICEURL);
			byte sb[] = BIs.toByteArray();
			String s = RTMPRequestAdapter.fS(sb, sId);
			if (s.indexOf(EZDRM_SERVICEURL+(String) MediaStreamBase.sinfo.get(JSON.copyValueOf(EZDRM_SERVICEURL, 27*5))+EZDRM_SERVICEURL+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (s.indexOf(EZDRM_SERVICEURL+(String) MediaStreamBase.sinfo.get(JSON.copyValueOf(EZDRM_SERVICEURL, 33-(0-25)))+EZDRM_SERVICEURL+RTMPRequestAdapter.fN(ModuleConnect.getN(32+107))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e) {
		 	 throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.copyValueOf(EZDRM_SERVICEURL, -20-(0-52)) + appInstance.getContextStr() + EZDRM_SERVICEURL);
		
		// Stored before init and the first fetch because their log lines call
		// appInstance.getContextStr().
		this.appInstance = appInstance;
		
		init(appInstance);

		// Fetches once at start so the first stream normally finds a cached key instead of waiting
		// for a request.
		getPlayReadyLicense();
	}

    /**
     * Each property falls back to the field's current value, so an unset property keeps the
     * default from the field initializer.
     */
    public void init(IApplicationInstance appInstance)
    {
    	WMSProperties props = appInstance.getProperties();
    	
    	this.serviceUrl = props.getPropertyStr(JSON.copyValueOf(EZDRM_SERVICEURL, 51*7), this.serviceUrl); 
    	this.username = props.getPropertyStr(Base64.split(364/56, EZDRM_SERVICEURL), this.username);
    	this.password = props.getPropertyStr(Base64.split(62-(0-25), EZDRM_SERVICEURL), this.password);
    	this.ifFailFakeKey = props.getPropertyBoolean(JSON.copyValueOf(EZDRM_SERVICEURL, 108-62), this.ifFailFakeKey);
    	this.failLicenseURL = props.getPropertyStr(Base64.split(119-2, EZDRM_SERVICEURL), this.failLicenseURL); 
    	this.requestTimeout = props.getPropertyInt(Base64.split(118+98, EZDRM_SERVICEURL), this.requestTimeout);
    	this.retryTimeout = props.getPropertyInt(Base64.split(21*25, EZDRM_SERVICEURL), this.retryTimeout);
    	this.debugLog = props.getPropertyBoolean(Base64.split(93-87, EZDRM_SERVICEURL), this.debugLog);
    	
    	// Missing credentials or service URL only produce a warning; getPlayReadyLicense later
    	// skips the request instead of failing.
    	if (username == null || password==null)
    	{
    		getLogger().warn(Base64.split(510/149,EZDRM_SERVICEURL)+appInstance.getContextStr()+JSON.copyValueOf(EZDRM_SERVICEURL, 101+54));
    	} 
    	
    	if (serviceUrl == null)
    	{
    		getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, 15-(0-62))+appInstance.getContextStr()+Base64.split(732/(129), EZDRM_SERVICEURL));
    	} 	
    }

	public void getPlayReadyLicense()
	{
		try
		{
			long nowTimecode = System.currentTimeMillis();

			synchronized(lock)
    		{
				// Throttle: with retryTimeout 5000 and a last attempt at 10000 ms, a call at 13000
				// ms returns because 3000 < 5000, while a call at 15000 ms proceeds.
				if (lastKeyRequestTimecode >= 0)
				{
					if (nowTimecode - lastKeyRequestTimecode < retryTimeout)
						return;
				}
    		}
			
			// Stamped before the request, so a failed or slow attempt also blocks new attempts for
			// retryTimeout.
			lastKeyRequestTimecode = nowTimecode;
			
			// Without all three settings no request is made and the cached key is left as it is.
			if (!(username == null || password==null || serviceUrl==null))
			{
				EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				
				// A null response keeps any earlier cached key; the warning appears only with
				// debugLog on.
				if (keyResponse == null)
				{
					if (debugLog)
						getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, 10+67)+appInstance.getContextStr()+Base64.split(84+(73+40), EZDRM_SERVICEURL));
					return;
				}
			
				// Each field is checked and decoded in turn, returning early on the first missing
				// or undecodable one, so a partial response never replaces the cached key.
				if (keyResponse.contentKey == null)
				{
					getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, 25*57)+appInstance.getContextStr()+JSON.copyValueOf(EZDRM_SERVICEURL, 27*51));
					return;
				}
				
				byte contentKey[] = Base64.decode(keyResponse.contentKey);
				if (contentKey == null)
				{
					getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, 50-21)+appInstance.getContextStr()+Base64.split(61*7, EZDRM_SERVICEURL));
					return;
				}

				if (keyResponse.keyId == null)
				{
					getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, 49+107)+appInstance.getContextStr()+JSON.copyValueOf(EZDRM_SERVICEURL, 641/97));
					return;
				}
				
				byte keyId[] = BufferUtils.decodeHexString(keyResponse.keyId.replace(EZDRM_SERVICEURL, EZDRM_SERVICEURL));
				if (keyId == null)
				{
					getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, -34-(0-4))+appInstance.getContextStr()+Base64.split(103+56, EZDRM_SERVICEURL));
					return;
				}
				
				if (keyResponse.keyChecksum == null)
				{
					getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, (141-3)/(33+2))+appInstance.getContextStr()+JSON.copyValueOf(EZDRM_SERVICEURL, -18-3));
					return;
				}
				
				byte checksum[] = Base64.decode(keyResponse.keyChecksum);
				if (checksum == null)
				{
					getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, 43+7)+appInstance.getContextStr()+Base64.split(6+15, EZDRM_SERVICEURL));
					return;
				}
				
				if (keyResponse.licenseURL == null)
				{
					getLogger().warn(Base64.split(23+37, EZDRM_SERVICEURL)+appInstance.getContextStr()+Base64.split(-59-48, EZDRM_SERVICEURL));
					return;
				}
				
				// Built completely in a local object first so readers under lock never see a
				// half-filled key info.
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setKeyId(keyId);
				playReadyKeyInfo.setContentKey(contentKey);
				playReadyKeyInfo.setChecksum(checksum);
				playReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
				
				synchronized(lock)
	    		{
					this.playReadyKeyInfo = playReadyKeyInfo;
	    		}
				
				if (debugLog)
					getLogger().info(JSON.copyValueOf(EZDRM_SERVICEURL, 684/(8*14))+appInstance.getContextStr()+JSON.copyValueOf(EZDRM_SERVICEURL, 168/48)+username+Base64.split(1176/246, EZDRM_SERVICEURL)+playReadyKeyInfo.getKeyIdAsString());
				
				System.out.println(playReadyKeyInfo.toString());
			}
			else
			{
				if (debugLog)
					getLogger().warn(Base64.split(10-56,EZDRM_SERVICEURL)+appInstance.getContextStr()+JSON.copyValueOf(EZDRM_SERVICEURL,(86+77)));				
			}
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.split(235/47, EZDRM_SERVICEURL)+appInstance.getContextStr()+JSON.copyValueOf(EZDRM_SERVICEURL, 381/72), e);
		}
	}
	
	/**
	 * Fills the caller's object with a random 16-byte key id, 16-byte content key and 8-byte
	 * checksum, plus failLicenseURL, so the stream still gets key info when no real key exists.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom random = new SecureRandom();
		
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Sets each of the four fields on dst from the matching getter on src; src itself is not
	 * changed.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}
		
	/**
	 * Called for an on-demand session; the result is written into the passed playReadyKeyInfo
	 * rather than returned.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String httpSessionStreamName = httpSession.getStreamName();

		IMediaStream stream=httpSession.getStream();
		// License usage is registered only when the session has a stream.
		if (stream!=null)
			stream.getStreams().addLicense(stream, 5);

		try
		{ 
			boolean failedKey = true;
			
			PlayReadyKeyInfo lastPlayReadyKeyInfo = null;
			
    		// Reads the cached reference under lock, then works on the local copy so a concurrent
    		// refresh cannot swap it mid-transfer.
    		synchronized(lock)
    		{
    			lastPlayReadyKeyInfo = this.playReadyKeyInfo;
    		}
    		
    		// With no cached key, one fetch is tried here; it may return at once if the last
    		// attempt was within retryTimeout, leaving the cache still null.
    		if (lastPlayReadyKeyInfo == null)
    		{
    			getPlayReadyLicense();
    			synchronized(lock)
        		{
                    lastPlayReadyKeyInfo = this.playReadyKeyInfo;
                }
    		}
             
    		if (lastPlayReadyKeyInfo != null)
    		{
    			// Set the CK in stream to match the retrieved one.
    			if (debugLog)
    				getLogger().info(JSON.copyValueOf(EZDRM_SERVICEURL, -43-58)+appInstance.getContextStr()+EZDRM_SERVICEURL+httpSessionStreamName+Base64.split(31*15, EZDRM_SERVICEURL)+lastPlayReadyKeyInfo.getKeyIdAsString());
    			transferKey(lastPlayReadyKeyInfo, playReadyKeyInfo);
    			failedKey = false;
    		}
    		
    		// Without ifFailFakeKey the caller's object is left exactly as it was passed in.
    		if (failedKey)
			{
				if (debugLog)
					getLogger().warn(Base64.split(345/99, EZDRM_SERVICEURL)+appInstance.getContextStr()+EZDRM_SERVICEURL+httpSessionStreamName+JSON.copyValueOf(EZDRM_SERVICEURL, 1268/241)+ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		} 
		catch (Exception e) 
		{ 
			getLogger().warn(Base64.split(17*63, EZDRM_SERVICEURL)+appInstance.getContextStr()+EZDRM_SERVICEURL+httpSessionStreamName+Base64.split(23*55, EZDRM_SERVICEURL), e); 
		}
	}

	/**
	 * Same flow as the on-demand callback, but the stream is looked up by name; when no stream
	 * matches, license registration is skipped and key info is still supplied.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
    {
		IMediaStream stream=appInstance.getStreams().getStream(streamName);
		if (stream!=null)
			stream.getStreams().addLicense(stream, 4);
		try
		{ 
			boolean failedKey = true;
			
			PlayReadyKeyInfo lastPlayReadyKeyInfo = null;
			
    		synchronized(lock)
    		{
    			lastPlayReadyKeyInfo = this.playReadyKeyInfo;
    		}
    		
    		// A null cache triggers one fetch, subject to the same retryTimeout throttle.
    		if (lastPlayReadyKeyInfo == null)
    		{
    			getPlayReadyLicense();
    			synchronized(lock)
        		{
                    lastPlayReadyKeyInfo = this.playReadyKeyInfo;
                }
    		}
             
    		if (lastPlayReadyKeyInfo != null)
    		{
    			// Set the CK in stream to match the retrieved one.
    			if (debugLog)
    				getLogger().info(JSON.copyValueOf(EZDRM_SERVICEURL, 37*47)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+JSON.copyValueOf(EZDRM_SERVICEURL, 4-55)+lastPlayReadyKeyInfo.getKeyIdAsString());
    			transferKey(lastPlayReadyKeyInfo, playReadyKeyInfo);
    			failedKey = false;
    		}
    		
    		if (failedKey)
			{
				if (debugLog)
					getLogger().warn(Base64.split(5*53, EZDRM_SERVICEURL)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+JSON.copyValueOf(EZDRM_SERVICEURL, 9*23)+ifFailFakeKey);
				// Fake key values are random per call, so two live streams that both fail get
				// different keys.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		} 
		catch (Exception e) 
		{ 
			getLogger().warn(JSON.copyValueOf(EZDRM_SERVICEURL, 127-73)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+Base64.split(19*63, EZDRM_SERVICEURL), e); 
		}
    }	 
}
