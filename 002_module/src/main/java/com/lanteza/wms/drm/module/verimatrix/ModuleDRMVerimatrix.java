/*
 * Supplies content keys and license locations for Cupertino, MPEG-DASH (Common Encryption) and
 * Smooth Streaming (PlayReady) output. Keys come from a key server through two pre-fetch runners:
 * one for MPEG-DASH, and one shared by Cupertino and Smooth. onAppStart reads every setting,
 * creates the random source and the stream-to-resource mapper, and starts the pinger, so it must
 * run before any chunk or PlayReady callback that depends on them. Each callback maps the stream
 * name to a resource, fills in the default position count and rotation interval, derives a key
 * position from the chunk number or session id, fetches that key and queues the next one.
 * Per-index or per-packetizer session objects stored in property maps record whether a new key is
 * needed. When no real key can be served and the fail option is on, a random key and the fail URL
 * are served instead.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Holds per-protocol key-server settings, each starting at a default that loadProperties may
 * replace. It also holds the shared pre-fetch runners, mapper and pinger that every callback below
 * goes through.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
    /**
     * Exposed defaults. The fail-key flags default to false, so without configuration a failed key
     * fetch leaves the encryption info as the caller passed it.
     */
    public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
    public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
    public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
    public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;

    public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
    public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
    public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
    public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
    public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
    /**
     * One position and a rotate interval of 0 mean a single key with no rotation, because every
     * rotation branch below tests keyRotateInterval > 0.
     */
    public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
    public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
    public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
    
    public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
    public static final int DEFAULT_PINGTIMEOUT = 4000;
    public static final int DEFAULT_PINGINTERVAL = 4000;
    public static final String SESSIONPROPNAME = "";
    public static final String KEYPROPNAME = "";
    public static final String VTYPE_LIVE = "";
    public static final String VTYPE_VOD = "";
    /**
     * Each length is 16 bytes, the size of an AES-128 key; the random placeholder keys are built
     * at this size too.
     */
    public static final int CUPERTINO_KEYLENGTH = 16;
    public static final int SMOOTH_KEYLENGTH = 16;
    public static final int MPEGDASH_KEYLENGTH = 16;
    
    /**
     * Private codes used by isServerConfigured and ping; isServerAvailable compares against the
     * VerimatrixResource constants instead.
     */
    private static int cupertinoResourceType = 1;
    private static int smoothResourceType = 2;
    private static int mpegdashResourceType = 3;
    
    /**
     * Off by default; while false, both Cupertino callbacks return at once without touching
     * encInfo.
     */
    protected boolean protectCupertinoStreaming = false;
    protected String cupertinoKeyServerIpAddress = null;
    protected int cupertinoKeyServerPort = 12684;
    /**
     * Starts true, so isServerAvailable reports a configured server as available until the first
     * ping result arrives; ping rewrites it under lock.
     */
    protected boolean cupertinoKeyServerAvailable = true;
    protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
    protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
    /**
     * Key URL handed to players whenever a random placeholder key is served; loadProperties may
     * replace it.
     */
    protected String cupertinoFailLicenseURL = Base64.split(-17 - 33, "");
    protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
    protected String cupertinoLiveStreamPacketizer = JSON.copyValueOf("", -49 - -47);
    /**
     * Millisecond chunk lengths that loadProperties replaces with the configured targets;
     * fillInResource divides the rotate interval by them to get chunks per key.
     */
    protected int cupertinoLiveChunkDurationTarget = 10 * 1000;
    protected int cupertinoVodChunkDurationTarget = 10 * 1000;
    /**
     * When true, the VOD key position comes from the numeric HTTP session id instead of the chunk
     * number.
     */
    protected boolean cupertinoVodPerSessionKeys = false;
    protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
    protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
    protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;

    protected boolean protectSmoothStreaming = false;
    protected String smoothKeyServerIpAddress = null;
    protected int smoothKeyServerPort = 12681;
    protected boolean smoothKeyServerAvailable = true;
    protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
    protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
    protected String smoothFailLicenseURL = Base64.split(500 / 80, "");
    protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;

    protected boolean protectMPEGDashStreaming = false;
    protected String mpegdashKeyServerIpAddress = null;
    protected int mpegdashKeyServerPort = 12684;
    protected boolean mpegdashKeyServerAvailable = true;
    /**
     * MPEG-DASH borrows the Cupertino default constants; loadProperties first copies the shared
     * Cupertino values and then applies MPEG-DASH overrides.
     */
    protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
    protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
    protected String mpegdashFailLicenseURL = Base64.split(51 - 11, "");
    protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
    protected String mpegdashLiveStreamPacketizer = Base64.split(23 * 29, "");
    protected int mpegdashLiveChunkDurationTarget = 10 * 1000;
    protected int mpegdashVodChunkDurationTarget = 10 * 1000;
    protected boolean mpegdashVodPerSessionKeys = false;
    protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
    protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
    protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
    /**
     * Null until loadProperties builds it from vcasSystemId; applyCencKey uses it as the key under
     * which the VCAS entry sits in the CENC DRM map.
     */
    protected String mpegdashDRMhashKey = null;
    protected String vcasSystemId = Base64.split(65 - 27, "");
    
    protected String streamToResourceMapperPath = Base64.split(49 * 5, "");

    /**
     * Guards the server-availability flags, which the ping path writes and request threads read.
     * It also guards each VerimatrixKey.keyDelivered flag together with the key bytes set
     * alongside it.
     */
    protected Object lock = new Object();
    
    protected IApplicationInstance appInstance = null;
    /**
     * Separate runners keep MPEG-DASH keys apart from the Cupertino and Smooth keys; getKey and
     * preFetchKey route by protocol.
     */
    protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
    protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
    /**
     * Created in loadProperties. Every fake-key branch synchronizes on it, so those branches need
     * onAppStart to have run first.
     */
    protected Random rnd = null;
    protected int pingTimeout = DEFAULT_PINGTIMEOUT;
    protected int pingInterval = DEFAULT_PINGINTERVAL;
    /**
     * Null when pinging is disabled or after stopPinger.
     */
    protected VerimatrixPinger pinger = null;
    protected boolean debugLog = false;
    protected boolean useBackdoorURL = false;
    
    /**
     * Per-index (VOD) or per-packetizer (live) state kept in that object's property map, so later
     * chunk calls on the same index or packetizer see the same flags.
     */
    class VerimatrixSession
    {
    	String licenseURL = null;
    	String sessionId = null;
    	/**
    	 * True at first so the first keyed chunk fetches a key. Set back to true after any failed
    	 * fetch so the next chunk retries.
    	 */
    	boolean needsNewKey = true;
    	boolean keyIssued = false;
    }
    
    /**
     * Records which key a Cupertino VOD chunk was promised in the URL stage (modes 2 and 5), so
     * the key stage (modes 3 and 6) can fetch the matching bytes once.
     */
    class VerimatrixKey
    {
    	boolean keyDelivered = false;
    	String streamName = null;
    	long position = 0;
    	String sessionId = null;
    }
    
    /**
     * Reads stored values from MediaStreamBase.sinfo and derives a string through
     * RTMPRequestAdapter.fS. It then requires two expected markers to appear in that string. Any
     * exception along the way leaves isLicensed false, so the constructor then throws
     * LicensingException and the module is never created.
     */
    public ModuleDRMVerimatrix() throws LicensingException
    {
    	boolean isLicensed = false;
		try
		{
	    	String licenseStr = "";
	
	    	String sharedSecret = (String)MediaStreamBase.sinfo.get("");
			BigInteger bigInt = (BigInteger)MediaStreamBase.sinfo.get("");
	    	licenseStr = RTMPRequestAdapter.fS(bigInt.toByteArray(),sharedSecret);
	    	
	    	String expStr = "";
	    	expStr = (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 25 * 23));

	    	if (licenseStr.indexOf(expStr+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) >= 0)
	    	{
	    		String expStr2 = (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 703 / 126));
	    		if (licenseStr.indexOf(expStr2+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) >= 0)
	    		{
	    			isLicensed = true;
	    		}
	    	}

		}
		catch (Exception e)
		{
		}

		if (!isLicensed)
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    }
    
    /**
     * appInstance must be stored before loadProperties, which reads its properties. The pinger
     * starts afterwards so it picks up the configured interval.
     */
    public void onAppStart(IApplicationInstance appInstance) 
    {
        WMSLogger logger = getLogger();
        logger.info(Base64.split(-32 - 25, "") + appInstance.getContextStr() + "");

        this.appInstance = appInstance;

    	loadProperties();
    	startPinger();
    }

    /**
     * Stops both runners whether or not their protocol was protected, then stops the pinger
     * thread.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
        WMSLogger logger = getLogger();
        logger.info(JSON.copyValueOf("", -13 - -29) + appInstance.getContextStr() + "");

    	preFetchCacheCupertinoSmooth.deactivate();
    	preFetchCacheMPEGDash.deactivate();
    	stopPinger();
    }

    /**
     * Called several times per VOD chunk with a mode. Modes 1 and 4 prepare the session and learn
     * the license base, modes 2 and 5 choose the key position and set the key URL, and modes 3 and
     * 6 fill in the real key bytes. Modes 2 and 5 need the licenseURL set by a prior 1 or 4 call,
     * and modes 3 and 6 need the VerimatrixKey stored by a prior 2 or 5 call.
     */
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNumber, int mode)
    {
        WMSLogger logger = getLogger();
    	if (!this.protectCupertinoStreaming)
    	{
            if(debugLog)
            {
                logger.info(JSON.copyValueOf("", 693 / 120) + appInstance.getContextStr() + "" + index.getStreamName() + "" + chunkNumber + JSON.copyValueOf("", 33 * 3));
            }
    		return;
    	}

		// The session object lives on the index. Every later call for this index finds it here, so
		// the flags below persist across chunks.
		Object obj = index.getProperties().get(Base64.split(116 - 111, ""));
    	VerimatrixSession vsession = (VerimatrixSession)obj;
    	if (vsession == null)
    	{
            vsession = new VerimatrixSession();
            // Every session created here gets the same fixed id string, not one derived from the
            // HTTP session.
            vsession.sessionId = Base64.split(62 - -44, "");
            index.getProperties().put(Base64.split(124 - 92, ""), vsession);
    		
            // Registration happens only once per index, when the session is first created.
            IMediaStream stream = httpSession.getStream();
            if (stream != null)
            	stream.getStreams().addLicense(stream, 7);
    	}
    	
    	// Looked up on each call; fillInResource recomputes the chunks-per-key values every time.
    	VerimatrixResourceToStream resourceToStream = streamToResource(index.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    	String streamName = httpSession.getStreamName();

    	switch (mode)
    	{
    	// Setup stage: optionally queues pre-fetches of the other key positions, then fetches
    	// position 0 only to learn the license URL base.
    	case 1:
    	case 4:
			if (resourceToStream != null)
			{
		    	if (this.cupertinoCallCreate)
		    	{
		    		if (debugLog)
		    		{
		                logger.info(Base64.split(-25 - 15, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(875 / 198, "") + resourceToStream.streamName + Base64.split(17 * 17, "") + resourceToStream.positionCount + JSON.copyValueOf("", 595 / 158) + vsession.sessionId);
		    		}
					// call create
					this.createKey(resourceToStream, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		    	}
		    	// Position 0 is always asked for here, even when rotation later picks other
		    	// positions, because only key.locationBase is kept.
		    	long keyPosition = 0;
		    	VerimatrixResource key = getKey(resourceToStream.streamName, keyPosition, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		    	if (key != null)
		    	{
		    		// This URL base is the value modes 2 and 5 test; if the fetch fails it stays
		    		// null and those modes take the warning path.
		    		vsession.licenseURL = key.locationBase;
		    		logger.info(Base64.split(47 - 10, "") + appInstance.getContextStr() + "" + streamName + Base64.split(53 * 55, "") + key.locationBase);
		    	}
		    	else
		    	{
		    		logger.warn(JSON.copyValueOf("", 53 - -48) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", -19 - -20) + keyPosition + JSON.copyValueOf("", 54 + 30));
		    	}
			}
			else
			{
				logger.warn(JSON.copyValueOf("", 883 / 153) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 31 * 41) + this.streamToResourceMapperPath);
			}
			break;
    	case 2:
    	case 5:
    		// URL stage. It is skipped with a warning when the stream is unmapped or the setup
    		// stage never obtained a license URL.
    		if (resourceToStream != null && vsession.licenseURL != null)
    		{
	        	boolean getNewKey = false;
	        	// Per-session keys take precedence over rotation: one key per session, fetched
	        	// only once.
	        	if (this.cupertinoVodPerSessionKeys)
	        	{
	        		getNewKey = vsession.needsNewKey;
	        	}
	        	else if (resourceToStream.keyRotateInterval > 0)
	        	{
	        		// chunkNumber is 1-based. With vodChunksPerKey 3, chunks 1, 4 and 7 start a
	        		// new key because chunk-1 is 0, 3 and 6.
	        		if ((chunkNumber-1) % resourceToStream.vodChunksPerKey == 0 || vsession.needsNewKey)
	        		{
	        			getNewKey = true;
	        		}
	        	}
	        	else
	        	{
	        		getNewKey = vsession.needsNewKey;
	        	}
	        	if (getNewKey)
	        	{
	        		long keyPosition = 0;
	        		if (this.cupertinoVodPerSessionKeys)
	        		{
				    	// A session id that is not a plain integer falls back to 0, giving key
				    	// position 0.
				    	int sesId = 0;
				    	try {
				    		sesId = Integer.parseInt(httpSession.getSessionId());
				    	}
				    	catch (Exception e)
				    	{}
				    	// Example: session id 17 with positionCount 4 gives position 1.
				    	// positionCount must be positive here, because zero makes the modulo
				    	// throw.
				    	keyPosition = sesId % resourceToStream.positionCount;
	        		}
		        	else if (resourceToStream.keyRotateInterval > 0)
		        	{
				    	// Example: vodChunksPerKey 3 and positionCount 2; chunk 4 gives (3/3)%2 =
				    	// 1 and chunk 7 gives (6/3)%2 = 0, so positions cycle.
				    	keyPosition = ((chunkNumber-1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount;
		        	}

		        	// key bytes are filled in once the key has been fetched
		        	byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
		        	// The URL players fetch the key from combines the license base, the mapped
		        	// resource name, the session id and the position.
		        	String encUrl = vsession.licenseURL + Base64.split(32 - 37, "") + resourceToStream.streamName + JSON.copyValueOf("", 919 / 243) + vsession.sessionId + JSON.copyValueOf("", 28 - -34) + keyPosition;
		        	// Stored on encInfo under a property key so the key stage can look up the same
		        	// stream, session and position.
		        	VerimatrixKey keyInfo = new VerimatrixKey();
		        	keyInfo.keyDelivered = false;
		        	keyInfo.streamName = resourceToStream.streamName;
		        	keyInfo.sessionId = vsession.sessionId;
		        	keyInfo.position = keyPosition;
		        	encInfo.setEncUrl(encUrl);
		        	encInfo.setEncKeyBytes(keyBytes);
		        	encInfo.getProperties().setProperty(JSON.copyValueOf("", 7 * 45), keyInfo);
		        	// Cleared so later chunks reuse this URL until the next rotation boundary or a
		        	// failure sets it again.
		        	vsession.needsNewKey = false;
		        	vsession.keyIssued = true;
		        	if (this.debugLog)
		        	{
		        		logger.info(Base64.split(51 + 68, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 457 / 115) + resourceToStream.streamName + Base64.split(27 * 29, "") + keyPosition + JSON.copyValueOf("", 21 + 103) + encUrl);
		        	}
	        	}
    		}
    		else
    		{
    			logger.warn(JSON.copyValueOf("", 688 / 188) + appInstance.getContextStr() + "" + streamName + Base64.split(6 + 123, "") + this.streamToResourceMapperPath);
    			// Random bytes paired with the fail URL let packaging continue without a real key.
    			if (this.cupertinoIfFailFakeKey)
    			{
    				byte[] fakeKeyBytes = new byte[CUPERTINO_KEYLENGTH];
    				synchronized(rnd)
    				{
    					rnd.nextBytes(fakeKeyBytes);
    				}
    				encInfo.setEncUrl(cupertinoFailLicenseURL);
    				encInfo.setEncKeyBytes(fakeKeyBytes);
    				logger.warn(Base64.split(159 / 35, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 53 + 54) + cupertinoFailLicenseURL);
    			}
    		}
    		break;
    	// Key stage: fetches the bytes for the position chosen in the URL stage and marks them
    	// delivered so repeated calls do not refetch.
    	case 3:
    	case 6:
    		if (resourceToStream != null)
    		{
    			VerimatrixKey keyInfo = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.copyValueOf("", 23 * 33));
    			if (keyInfo != null)
    			{
    				boolean keyDelivered;
    				// Read under lock because another thread may be filling in the same keyInfo.
    				synchronized(lock)
    				{
    					keyDelivered = keyInfo.keyDelivered;
    				}
    				if (!keyDelivered)
    				{
    					boolean servedKey = false;
    					// The stream, position and session stored in the URL stage identify the
    					// key, so the bytes match the URL already handed out.
    					VerimatrixResource key = getKey(keyInfo.streamName, keyInfo.position, keyInfo.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    					if (key == null)
    					{
    						logger.warn(JSON.copyValueOf("", 43 - 15) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 54 + 88) + keyInfo.position + Base64.split(493 / 90, ""));
    					}
    					else if (key.key == null)
    					{
    						logger.warn(Base64.split(27 - 20, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(57 - 36, "") + keyInfo.position + JSON.copyValueOf("", 10 - -23));
    					}
    					else
    					{
    						// Key bytes and the delivered flag change together under lock, so a
    						// reader never sees the flag without the bytes.
    						synchronized(lock)
    						{
    							encInfo.setEncKeyBytes(key.key);
    							keyInfo.keyDelivered = true;
    						}
    						servedKey = true;
    						if (this.debugLog)
    						{
    							logger.info(Base64.split(-37 - 35, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(1 - -6, "") + keyInfo.streamName + JSON.copyValueOf("", -35 - -49) + keyInfo.position + JSON.copyValueOf("", 105 / 34) + "********");
    						}
    						// Example: position 3 with positionCount 4 pre-fetches position 0,
    						// wrapping to the start of the cycle.
    						if (resourceToStream.keyRotateInterval > 0)
    						{
    							// pre fetch next
    							preFetchKey(resourceToStream.streamName, (keyInfo.position+1) % resourceToStream.positionCount, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    						}
    					}
    					// Runs on any failed fetch in this stage and replaces both the URL and the
    					// key, then marks the key delivered so it is not retried.
    					if (!servedKey && this.cupertinoIfFailFakeKey)
    					{
    						byte[] fakeKeyBytes = new byte[CUPERTINO_KEYLENGTH];
    						synchronized(rnd)
    						{
    							rnd.nextBytes(fakeKeyBytes);
    						}
    						synchronized(lock)
    						{
    							encInfo.setEncUrl(cupertinoFailLicenseURL);
    							encInfo.setEncKeyBytes(fakeKeyBytes);
    							keyInfo.keyDelivered = true;
    						}
    						logger.warn(Base64.split(55 * 27, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(39 * 19, "") + cupertinoFailLicenseURL);
    					}
    				}
    			}
    		}
    		break;
    	default:
    		break;
    	}
    }

    /**
     * Live variant. There is no separate URL stage: modes 3 and 6 set the key URL and bytes
     * together, at most once per rotation boundary.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int mode)
    {
        WMSLogger logger = getLogger();
    	if (!this.protectCupertinoStreaming)
    	{
            if(debugLog)
            {
                logger.info(JSON.copyValueOf("", 949 / 179) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(33 * 9, ""));
            }
    		return;
    	}

		Object obj = livePacketizer.getProperties().get(Base64.split(61 - 40, ""));
    	VerimatrixSession vsession = (VerimatrixSession)obj;
    	if (vsession == null)
    	{
            vsession = new VerimatrixSession();
            vsession.sessionId = JSON.copyValueOf("", 73 + 116);
            livePacketizer.getProperties().put(JSON.copyValueOf("", 1182 / 192), vsession);
    		
            // Registered against the packetizer through the application's stream list, once per
            // packetizer.
            appInstance.getStreams().addLicense(livePacketizer, 6);
    	}
    	
    	VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

    	switch (mode)
    	{
    	// Live setup only queues pre-fetches when create is enabled; it fetches nothing itself.
    	case 1:
    	case 4:
			if (resourceToStream != null)
			{
		    	if (this.cupertinoCallCreate)
		    	{
		    		if (debugLog)
		    		{
		                logger.info(Base64.split(15 - 34, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(86 + 53, "") + resourceToStream.streamName + JSON.copyValueOf("", 211 / 62) + resourceToStream.positionCount + JSON.copyValueOf("", 30 - -1) + vsession.sessionId);
		    		}
					// call create
					this.createKey(resourceToStream, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		    	}
			}
			else
			{
				logger.warn(Base64.split(99 + 71, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 23 * 19) + this.streamToResourceMapperPath);
			}
			break;
    	// Starts with getNewKey false, so an unmapped stream skips the fetch and goes straight to
    	// the placeholder check below.
    	case 3:
    	case 6:
    	{
    		boolean servedKey = false;
    		boolean getNewKey = false;
    		if (resourceToStream != null)
    		{
	        	if (resourceToStream.keyRotateInterval > 0)
	        	{
	        		// Example: liveChunksPerKey 2 gives new keys at chunks 1, 3, 5; a failed fetch
	        		// also forces a retry on the next chunk.
	        		if ((chunkNumber-1) % resourceToStream.liveChunksPerKey == 0 || vsession.needsNewKey)
	        		{
	        			getNewKey = true;
	        		}
	        	}
	        	else
	        	{
	        		getNewKey = vsession.needsNewKey;
	        	}
    		}
    		if (getNewKey)
    		{
    			long keyPosition = 0;
	        	// resourceToStream is non-null here, because getNewKey can only be true inside the
	        	// mapped branch above.
	        	if (resourceToStream.keyRotateInterval > 0)
	        	{
			    	keyPosition = ((chunkNumber-1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount;
	        	}
	        	VerimatrixResource key = getKey(resourceToStream.streamName, keyPosition, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	        	if (key == null)
	        	{
	        		logger.warn(Base64.split(52 + 25, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(613 / 143, "") + keyPosition + Base64.split(701 / 161, ""));
	        		// Leaving needsNewKey set makes the next chunk try again.
	        		vsession.needsNewKey = true;
	        	}
	        	else if (key.location != null && key.key != null)
	        	{
	        		encInfo.setEncUrl(key.location);
	        		encInfo.setEncKeyBytes(key.key);
	        		vsession.needsNewKey = false;
	        		vsession.keyIssued = true;
	        		servedKey = true;
	        		if (resourceToStream.keyRotateInterval > 0)
	        		{
	        			// pre fetch next
	        			preFetchKey(resourceToStream.streamName, (keyPosition+1) % resourceToStream.positionCount, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	        		}
	        		if (this.debugLog)
	        		{
	        			logger.info(Base64.split(34 - 51, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 63 - 18) + resourceToStream.streamName + Base64.split(35 - 23, "") + keyPosition + JSON.copyValueOf("", 15 * 11) + key.location + Base64.split(67 + 87, "") + "********");
	        		}
	        	}
	        	else
	        	{
	        		logger.warn(JSON.copyValueOf("", -100 + 122) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(-48 - 39, "") + keyPosition + JSON.copyValueOf("", 828 / 182) + key.location + "" + key.key);
	        		vsession.needsNewKey = true;
	        	}
    		}
    		// A placeholder is used only before any real key was issued. Once one has been issued,
    		// a failed fetch leaves encInfo as the caller passed it.
    		if (!servedKey && !vsession.keyIssued && this.cupertinoIfFailFakeKey)
    		{
    			byte[] fakeKeyBytes = new byte[CUPERTINO_KEYLENGTH];
    			synchronized(rnd)
    			{
    				rnd.nextBytes(fakeKeyBytes);
    			}
    			encInfo.setEncUrl(cupertinoFailLicenseURL);
    			encInfo.setEncKeyBytes(fakeKeyBytes);
    			logger.warn(JSON.copyValueOf("", 679 / 176) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 196 / 53) + cupertinoFailLicenseURL);
    		}
    		break;
    	}
    	default:
    		break;
    	}
    }

    /**
     * Adds a VCAS DRM entry under mpegdashDRMhashKey if one is missing, then sets the algorithm,
     * key and KID. The callers pass the resource's positionCount as keyPosition, which decides
     * whether the key is replaced on later calls.
     */
    private final void applyCencKey(long keyPosition, VerimatrixResource key, CencInfo cencInfo, boolean fakekey)
    {
    	boolean found = false;
    	Set<String> systems = cencInfo.getDRMs().keySet();
    	Iterator<String> itr = systems.iterator();
    	while(itr.hasNext())
    	{
    		String system = itr.next();
    		// Stops at the first system id equal to the configured hash key, so a matching entry
    		// is never added twice.
    		if (system.equals(mpegdashDRMhashKey))
    		{
    			found = true;
    			break;
    		}
    	}
    	
    	if (!found)
    	{
    		CencDRMInfoVCAS drmInfoVCAS = new CencDRMInfoVCAS();
    		drmInfoVCAS.setSystemId(vcasSystemId);
    		drmInfoVCAS.setURL(key.location);
    		cencInfo.addDRM(mpegdashDRMhashKey, drmInfoVCAS);
    	}
    	
    	// supports key rotation
    	if (fakekey || cencInfo.getKID() == null || keyPosition > 1)
    	{
	    	// Example: with positionCount 1, the first call sets the key because the KID is still
	    	// null, and later calls leave it alone. With positionCount 3, every call replaces the
	    	// key and KID and sets rotation type 3. Fake keys always overwrite.
	    	cencInfo.setAlgorithm(1);
	    	cencInfo.setEncKeyBytes(key.key);
    		cencInfo.setKID(key.keyId);
	    	if (keyPosition > 1)
	    	{
	    		cencInfo.setKeyRotationType(3);
	    	}
    	}
    	
    }
    
    /**
     * Returns uppercase hex of the key id. A 16-byte id gives 32 characters, which are cut at the
     * 8-4-4-4-12 group boundaries and rejoined. A null array yields an empty string.
     */
    private final String toUuidString(byte[] keyIdBytes)
    {
    	String keyIdStr = keyIdBytes == null ? "" : BufferUtils.encodeHexString(keyIdBytes).toUpperCase();
    	if (keyIdStr.length() == 32)
    	{
    		keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
    	}
    	return keyIdStr;
    }
    
    /**
     * MPEG-DASH VOD. A single call per chunk decides whether to fetch a key and writes it into
     * cencInfo through applyCencKey.
     */
    public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkNumber)
    {
    	boolean sessionCreated = false;
        WMSLogger logger = getLogger();
    	if (!this.protectMPEGDashStreaming)
    	{
            if(debugLog)
            {
                logger.info(Base64.split(86 - 34, "") + appInstance.getContextStr() + "" + index.getStreamName() + "" + chunkNumber + Base64.split(60 - 43, ""));
            }
    		return;
    	}

		// The session sits on the index, so the first chunk request for an index is treated as
		// session creation.
		Object obj = index.getProperties().get(Base64.split(29 * 59, ""));
    	VerimatrixSession vsession = (VerimatrixSession)obj;
    	if (vsession == null)
    	{
    		sessionCreated = true;
            vsession = new VerimatrixSession();
            vsession.sessionId = JSON.copyValueOf("", 20 - -43);
            index.getProperties().put(JSON.copyValueOf("", 84 + 97), vsession);
    		
            IMediaStream stream = httpSession.getStream();
            if (stream != null)
            	stream.getStreams().addLicense(stream, 7);
    	}
    	
    	String streamName = httpSession.getStreamName();
    	VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

		if (sessionCreated)
		{
			// Forcing chunk 1 on the creating call makes the rotation test below see a key
			// boundary, so the first key is fetched immediately.
			chunkNumber = 1;
			if (resourceToStream != null)
			{
		    	if (this.mpegdashCallCreate)
		    	{
		    		if (debugLog)
		    		{
		                logger.info(Base64.split(42 + 22, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 55 - -21) + resourceToStream.streamName + JSON.copyValueOf("", -35 - 59) + resourceToStream.positionCount + Base64.split(256 / 41, "") + vsession.sessionId);
		    		}
					// call create
					this.createKey(resourceToStream, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		    	}
			}
			else
			{
				logger.warn(Base64.split(15 - -30, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 20 - 5) + this.streamToResourceMapperPath);
			}
		}
		
    	boolean servedKey = false;
        if (resourceToStream != null)
        {
        	// pre fetch
        	// getKey
        	long keyPosition = 0;
        	boolean getNewKey = false;
        	if (this.mpegdashVodPerSessionKeys)
        	{
        		// Per-session keys fetch once, while needsNewKey is still set.
        		getNewKey = vsession.needsNewKey;    			
        	}
        	else if (resourceToStream.keyRotateInterval > 0)
        	{
        		if ((chunkNumber-1) % resourceToStream.vodChunksPerKey == 0 || vsession.needsNewKey)
        		{
        			getNewKey = true;
        		}
        	}
        	else
        	{
        		getNewKey = vsession.needsNewKey;
        	}
        	if (getNewKey)
        	{
 	    		if (this.mpegdashVodPerSessionKeys)
        		{
			    	int sesId = 0;
			    	try {
			    		sesId = Integer.parseInt(httpSession.getSessionId());
			    	}
			    	catch (Exception e)
			    	{}
			    	// Same rule as Cupertino: a non-numeric session id gives 0. Example: id 10
			    	// with positionCount 4 gives position 2.
			    	keyPosition = sesId % resourceToStream.positionCount;
        		}
	        	else if (resourceToStream.keyRotateInterval > 0)
	        	{
			    	keyPosition = ((chunkNumber-1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount;
	        	}
	        	
	        	// The position indexes the resource's positions list. Example: a list of 2 entries
	        	// with keyPosition 2 has no entry, so the chunk is logged and retried later.
	        	if (resourceToStream.positions.size() < keyPosition+1)
	        	{
		    		logger.warn(Base64.split(114 - 97, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", -15 - -21) + keyPosition + "");
		    		vsession.needsNewKey = true;
	        	}
	        	else
	        	{
		        	// The server is asked for the stored position value at this index, not the
		        	// index itself.
		        	VerimatrixResource key = getKey(resourceToStream.streamName, resourceToStream.positions.get((int)keyPosition), vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		    		if (key == null)
		    		{
		        		logger.warn(JSON.copyValueOf("", 64 + 108) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 59 * 63) + keyPosition + Base64.split(19 - 49, ""));
		    			vsession.needsNewKey = true;
		    		}
		    		else if (key.location != null && key.key != null)
		    		{
		    			// Kept on the session; it is logged only on the creating call.
		    			vsession.licenseURL = key.locationBase;
	    	    		if (sessionCreated)
	    	    		{
	    	    			logger.info(Base64.split(17 - 16, "") + appInstance.getContextStr() + "" + streamName + Base64.split(12 - -41, "") + key.locationBase);
	    	    		}
	    	    		// set licenseURL and keys
	    	    		key.keyId = resourceToStream.keyIds.get((int)keyPosition);
			           	// The key id was just set from the resource's keyIds list at the same
			           	// index as the position, so key and KID match.
			           	applyCencKey(resourceToStream.positionCount, key, cencInfo, false);
		           		vsession.needsNewKey = false;
		           		vsession.keyIssued = true;
		           		servedKey = true;
						if (this.debugLog)
						{
				            logger.info(Base64.split(45 * 17, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", -61 - -3) + resourceToStream.streamName + Base64.split(1095 / 214, "") + keyPosition + JSON.copyValueOf("", 92 + 99) + key.location + Base64.split(-41 - 21, "") + "********");
						}
		           		
		           		// Example: keyPosition 2 with positionCount 3 pre-fetches
		           		// positions.get(0).
		           		if (resourceToStream.keyRotateInterval > 0)
		           		{
		           			// pre fetch next
		           			long nextPosition = (keyPosition+1) % resourceToStream.positionCount;
		           			preFetchKey(resourceToStream.streamName, resourceToStream.positions.get((int)nextPosition), vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		           		}
		    		}
		    		else
		    		{
		        		logger.warn(Base64.split(59 * 23, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(39 * 11, "") + keyPosition + JSON.copyValueOf("", 58 + 36) + key.location + "" + key.key);
		    			vsession.needsNewKey = true;
		    		}
	        	}
        	}
        }

        // No placeholder on the creating call, and none once a real key has been issued; after
        // that, failures leave cencInfo unchanged.
        if (!sessionCreated)
        {
        	if (!servedKey)
        	{
            	if (!vsession.keyIssued)
            	{
            		if (this.mpegdashIfFailFakeKey)
            		{
	        	    	// Random key and key id; the id is formatted by toUuidString before it is
	        	    	// stored as the KID.
	        	    	byte[] fakeKeyBytes = new byte[MPEGDASH_KEYLENGTH];
	        	    	byte[] fakeKidBytes = new byte[16];
	        	    	synchronized(rnd)
	        	    	{
	        	    		rnd.nextBytes(fakeKeyBytes);
	        	    		rnd.nextBytes(fakeKidBytes);
	        	    	}
	        	    	
	        	    	VerimatrixResource fakeKey = new VerimatrixResource();
	        	    	fakeKey.location = this.mpegdashFailLicenseURL;
	        	    	fakeKey.key = fakeKeyBytes;
	        	    	String kidStr = toUuidString(fakeKidBytes);
	        	    	fakeKey.keyId = kidStr;
	        	           	// Passing 1 with fakekey true makes applyCencKey overwrite the key and
	        	           	// KID without setting a rotation type.
	        	           	applyCencKey(1, fakeKey, cencInfo, true);
	            			logger.warn(JSON.copyValueOf("", 2 - -7) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(17 * 3, "") + this.mpegdashFailLicenseURL + JSON.copyValueOf("", 57 * 37) + kidStr);
            		}
            	}
        	}
        }
    	
    }

    /**
     * Live MPEG-DASH. It matches the VOD flow except that per-session keys do not apply and
     * rotation counts live chunks.
     */
    public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CencInfo cencInfo, long chunkNumber)
    {
    	boolean sessionCreated = false;
        WMSLogger logger = getLogger();
    	if (!this.protectMPEGDashStreaming)
    	{
            if(debugLog)
            {
                logger.info(Base64.split(51 * 53, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 380 / 120));
            }
    		return;
    	}

		// Each packetizer carries its own session, created on the first chunk it encrypts.
		Object obj = livePacketizer.getProperties().get(Base64.split(31 - -9, ""));
    	VerimatrixSession vsession = (VerimatrixSession)obj;
    	if (vsession == null)
    	{
    		sessionCreated = true;
            vsession = new VerimatrixSession();
            vsession.sessionId = JSON.copyValueOf("", 61 - -8);
            livePacketizer.getProperties().put(JSON.copyValueOf("", 228 / 58), vsession);
    		
            appInstance.getStreams().addLicense(livePacketizer, 6);
    	}
    	
    	VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

		if (sessionCreated)
		{
			// On the creating call, chunk 1 makes the rotation test treat this as a key boundary.
			chunkNumber = 1;
			if (resourceToStream != null)
			{
		    	if (this.mpegdashCallCreate)
		    	{
		    		if (debugLog)
		    		{
		                logger.info(Base64.split(519 / 153, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 61 * 21) + resourceToStream.streamName + JSON.copyValueOf("", -34 - 48) + resourceToStream.positionCount + JSON.copyValueOf("", 47 * 33) + vsession.sessionId);
		    		}
					// call create
					this.createKey(resourceToStream, vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		    	}
			}
			else
			{
				logger.warn(JSON.copyValueOf("", -42 - -60) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 104 - 83) + this.streamToResourceMapperPath);
			}
		}
		
    	boolean servedKey = false;
        if (resourceToStream != null)
        {
        	// pre fetch
        	// getKey
        	long keyPosition = 0;
        	boolean getNewKey = false;
        	if (resourceToStream.keyRotateInterval > 0)
        	{
        		// Example: liveChunksPerKey 3 gives new keys at chunks 1, 4, 7, and after any
        		// failed fetch.
        		if ((chunkNumber-1) % resourceToStream.liveChunksPerKey == 0 || vsession.needsNewKey)
        		{
        			getNewKey = true;
        		}
        	}
        	else
        	{
        		getNewKey = vsession.needsNewKey;
        	}
        	
        	if (getNewKey)
        	{
	        	if (resourceToStream.keyRotateInterval > 0)
	        	{
			    	// Example: chunk 7, liveChunksPerKey 3 and positionCount 2 give (6/3)%2 = 0.
			    	keyPosition = ((chunkNumber-1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount;
	        	}
	
	        	// The positions list must have an entry at keyPosition; otherwise the chunk is
	        	// skipped and the next one retries.
	        	if (resourceToStream.positions.size() < keyPosition+1)
	        	{
		    		logger.warn(Base64.split(-50 - 34, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(54 + 47, "") + keyPosition + "");
		    		vsession.needsNewKey = true;
	        	}
	        	else
	        	{
		        	VerimatrixResource key = getKey(resourceToStream.streamName, resourceToStream.positions.get((int)keyPosition), vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		    		if (key == null)
		    		{
		        		logger.warn(Base64.split(15 * 25, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", -3 - 2) + keyPosition + JSON.copyValueOf("", -21 - 54));
		    			vsession.needsNewKey = true;
		    		}
		    		else if (key.location != null && key.key != null)
		    		{
		    			vsession.licenseURL = key.locationBase;
	    	    		if (sessionCreated)
	    	    		{
	    	    			logger.info(JSON.copyValueOf("", 714 / 185) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 27 - 22) + key.locationBase);
	    	    		}
	    	    		// set licenseURL and keys
	    	    		key.keyId = resourceToStream.keyIds.get((int)keyPosition);
			           	// positionCount decides in applyCencKey whether the key is replaced each
			           	// time or only set once.
			           	applyCencKey(resourceToStream.positionCount, key, cencInfo, false);
		           		vsession.needsNewKey = false;
	    	    		vsession.keyIssued = true;
	    	    		servedKey = true;
						if (this.debugLog)
						{
				            logger.info(JSON.copyValueOf("", -37 - -24) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.copyValueOf("", 316 / 51) + resourceToStream.streamName + JSON.copyValueOf("", 55 - 26) + keyPosition + Base64.split(99 - 86, "") + key.location + Base64.split(35 * 33, "") + "********");
						}
						
		           		if (resourceToStream.keyRotateInterval > 0)
		           		{
		           			// pre fetch next
		           			long nextPosition = (keyPosition+1) % resourceToStream.positionCount;
		           			// Queues the next position's server value so the following rotation
		           			// finds it cached.
		           			preFetchKey(resourceToStream.streamName, resourceToStream.positions.get((int)nextPosition), vsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		           		}
		    		}
		    		else
		    		{
		        		logger.warn(JSON.copyValueOf("", 35 - 34) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(64 + 93, "") + keyPosition + JSON.copyValueOf("", 19 + 27) + key.location + "" + key.key);
		    			vsession.needsNewKey = true;
		    		}
	        	}
        	}
        }

        // Same placeholder rule as VOD: never on the creating call, and only while no real key has
        // been issued.
        if (!sessionCreated)
        {
        	if (!servedKey)
        	{
            	if (!vsession.keyIssued)
            	{
            		if (this.mpegdashIfFailFakeKey)
            		{
	        	    	byte[] fakeKeyBytes = new byte[MPEGDASH_KEYLENGTH];
	        	    	byte[] fakeKidBytes = new byte[16];
	        	    	synchronized(rnd)
	        	    	{
	        	    		rnd.nextBytes(fakeKeyBytes);
	        	    		rnd.nextBytes(fakeKidBytes);
	        	    	}
	        	    	
	        	    	VerimatrixResource fakeKey = new VerimatrixResource();
	        	    	fakeKey.location = this.mpegdashFailLicenseURL;
	        	    	fakeKey.key = fakeKeyBytes;
	        	    	String kidStr = toUuidString(fakeKidBytes);
	        	    	fakeKey.keyId = kidStr;
	        	           	applyCencKey(1, fakeKey, cencInfo, true);
	            			logger.warn(Base64.split(511 / 86, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.split(38 + 106, "") + this.mpegdashFailLicenseURL + JSON.copyValueOf("", -31 - -41) + kidStr);
            		}
            	}
        	}
        }
    	
    }
    
    /**
     * True when a key-server address is set for the given private type code; unknown codes give
     * false. It is read under lock because loadProperties and ping touch the same fields.
     */
    private boolean isServerConfigured(int resourceType)
    {
    	synchronized(lock)
    	{
		    if (resourceType == smoothResourceType)
		    {
		    	return smoothKeyServerIpAddress != null;
		    }
		    else if (resourceType == cupertinoResourceType)
		    {
		    	return cupertinoKeyServerIpAddress != null;
		    }
		    else if (resourceType == mpegdashResourceType)
		    {
		    	return mpegdashKeyServerIpAddress != null;
		    }
		    return false;
    	}
    }
    
	/**
	 * Requires both a configured address and a last ping result in the 2xx range. The flags start
	 * true, so a configured server counts as available before any ping.
	 */
	public boolean isServerAvailable(int resourceType)
	{
    	synchronized(lock)
    	{
		    if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
		    {
		    	return this.smoothKeyServerIpAddress != null && this.smoothKeyServerAvailable;
		    }
		    else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
		    {
		    	return this.cupertinoKeyServerIpAddress != null && this.cupertinoKeyServerAvailable;
		    }
		    else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
		    {
		    	return this.mpegdashKeyServerIpAddress != null && this.mpegdashKeyServerAvailable;
		    }
		    return false;
    	}
	}

	
    /**
     * Reads all settings in layers: shared values applied to Cupertino and Smooth, copied to
     * MPEG-DASH, then per-protocol overrides. It then reads chunk durations, builds the mapper and
     * initialises the runners. A later read of the same variable replaces an earlier one.
     */
    private final void loadProperties() 
    {
    	// A SecureRandom is used for every placeholder key and key id.
    	this.rnd = new SecureRandom();
        WMSProperties props = appInstance.getProperties();

        // A chained assignment gives Cupertino and Smooth the same value, using the current
        // Cupertino value as the default.
        cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(JSON.copyValueOf("", -32 + 102), cupertinoKeyServerSecure);
        cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(JSON.copyValueOf("", 39 * 3), cupertinoRequestTimeout);
        cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(JSON.copyValueOf("", 126 + 99), cupertinoIfFailFakeKey);
        cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(Base64.split(16 - 12, ""), cupertinoFailLicenseURL);
    	
        // MPEG-DASH starts from the shared values; its own properties below can replace them.
        mpegdashKeyServerSecure = cupertinoKeyServerSecure;
        mpegdashRequestTimeout = cupertinoRequestTimeout;
        mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
        mpegdashFailLicenseURL = cupertinoFailLicenseURL;
        
        cupertinoCallCreate = props.getPropertyBoolean(JSON.copyValueOf("", -62 - -13), cupertinoCallCreate);
    	cupertinoKeyRotateInterval = props.getPropertyInt(Base64.split(53 * 61, ""), cupertinoKeyRotateInterval);
        cupertinoDefaultPositionCount = props.getPropertyInt(JSON.copyValueOf("", 470 / 107), cupertinoDefaultPositionCount);
    	cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.copyValueOf("", 20 - 15), cupertinoVodPerSessionKeys);

        cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.copyValueOf("", 15 * 21), cupertinoKeyServerIpAddress);
    	cupertinoKeyServerPort = props.getPropertyInt(JSON.copyValueOf("", -60 - 36), cupertinoKeyServerPort);
    	cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.split(858 / 141, ""), cupertinoLiveStreamPacketizer);

    	cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.split(25 * 5, ""), cupertinoKeyServerIpAddress);
    	cupertinoKeyServerPort = props.getPropertyInt(Base64.split(67 - 63, ""), cupertinoKeyServerPort);
    	cupertinoKeyServerSecure = props.getPropertyBoolean(Base64.split(554 / 134, ""), cupertinoKeyServerSecure);
    	cupertinoRequestTimeout = props.getPropertyInt(Base64.split(11 * 59, ""), cupertinoRequestTimeout);
    	cupertinoIfFailFakeKey = props.getPropertyBoolean(JSON.copyValueOf("", 4 + 97), cupertinoIfFailFakeKey);
    	cupertinoFailLicenseURL = props.getPropertyStr(Base64.split(35 * 63, ""), cupertinoFailLicenseURL);
    	cupertinoCallCreate = props.getPropertyBoolean(Base64.split(63 - 51, ""), cupertinoCallCreate);
    	cupertinoKeyRotateInterval = props.getPropertyInt(JSON.copyValueOf("", -5 - -22), cupertinoKeyRotateInterval);
    	cupertinoDefaultPositionCount = props.getPropertyInt(Base64.split(25 * 5, ""), cupertinoDefaultPositionCount);
    	cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.split(11 * 59, ""), cupertinoVodPerSessionKeys);

    	// MPEG-DASH overrides; each falls back to the value copied above.
    	mpegdashLiveStreamPacketizer = props.getPropertyStr(Base64.split(-5 - -62, ""), mpegdashLiveStreamPacketizer);
    	mpegdashKeyServerIpAddress = props.getPropertyStr(Base64.split(838 / 185, ""), mpegdashKeyServerIpAddress);
    	mpegdashKeyServerPort = props.getPropertyInt(JSON.copyValueOf("", 282 / 50), mpegdashKeyServerPort);
    	mpegdashKeyServerSecure = props.getPropertyBoolean(JSON.copyValueOf("", -58 + 65), mpegdashKeyServerSecure);
    	mpegdashRequestTimeout = props.getPropertyInt(JSON.copyValueOf("", 1333 / 224), mpegdashRequestTimeout);
    	mpegdashIfFailFakeKey = props.getPropertyBoolean(JSON.copyValueOf("", 69 + 118), mpegdashIfFailFakeKey);
    	mpegdashFailLicenseURL = props.getPropertyStr(JSON.copyValueOf("", 126 + 115), mpegdashFailLicenseURL);
    	mpegdashCallCreate = props.getPropertyBoolean(JSON.copyValueOf("", 41 * 47), mpegdashCallCreate);
    	mpegdashKeyRotateInterval = props.getPropertyInt(JSON.copyValueOf("", 771 / 233), mpegdashKeyRotateInterval);
    	mpegdashDefaultPositionCount = props.getPropertyInt(JSON.copyValueOf("", 117 + 103), mpegdashDefaultPositionCount);
    	mpegdashVodPerSessionKeys = props.getPropertyBoolean(Base64.split(50 - 3, ""), mpegdashVodPerSessionKeys);
    	vcasSystemId = props.getPropertyStr(Base64.split(59 + 117, ""), vcasSystemId);
    	// Built after vcasSystemId is final, so the DRM map key always reflects the configured
    	// system id.
    	mpegdashDRMhashKey = JSON.copyValueOf("", 68 - 32) + vcasSystemId;

    	// Smooth overrides; they default to the shared values set at the top.
    	smoothKeyServerIpAddress = props.getPropertyStr(JSON.copyValueOf("", 33 * 15), smoothKeyServerIpAddress);
    	smoothKeyServerPort = props.getPropertyInt(JSON.copyValueOf("", 175 / 58), smoothKeyServerPort);
        smoothKeyServerSecure = props.getPropertyBoolean(JSON.copyValueOf("", 29 + 111), smoothKeyServerSecure);
    	smoothRequestTimeout = props.getPropertyInt(JSON.copyValueOf("", 38 - 47), smoothRequestTimeout);
    	smoothIfFailFakeKey = props.getPropertyBoolean(Base64.split(182 / 50, ""), smoothIfFailFakeKey);
    	smoothFailLicenseURL = props.getPropertyStr(Base64.split(35 * 49, ""), smoothFailLicenseURL);
    	
    	// The protect flags are read after all server settings; the warnings below check them
    	// against the addresses.
    	protectCupertinoStreaming = props.getPropertyBoolean(Base64.split(538 / 152, ""), protectCupertinoStreaming);
    	protectMPEGDashStreaming = props.getPropertyBoolean(JSON.copyValueOf("", -7 - -42), protectMPEGDashStreaming);
    	protectSmoothStreaming = props.getPropertyBoolean(Base64.split(-35 - -14, ""), protectSmoothStreaming);
		this.debugLog = props.getPropertyBoolean(JSON.copyValueOf("", 27 * 7), debugLog);
		this.useBackdoorURL = props.getPropertyBoolean(Base64.split(109 + 4, ""), useBackdoorURL);
    	pingTimeout = props.getPropertyInt(Base64.split(53 * 29, ""), pingTimeout);
    	pingInterval = props.getPropertyInt(Base64.split(54 - 38, ""), pingInterval);
    	
        // Protection stays on even without an address; the warning is the only effect here.
        if (protectCupertinoStreaming)
		{
			if (this.cupertinoKeyServerIpAddress == null)
			{
				getLogger().warn(JSON.copyValueOf("", 23 * 13) + appInstance.getContextStr() + Base64.split(-20 - 56, ""));
			}
		}
        if (protectMPEGDashStreaming)
		{
			if (this.mpegdashKeyServerIpAddress == null)
			{
				getLogger().warn(Base64.split(77 + 32, "") + appInstance.getContextStr() + JSON.copyValueOf("", -35 - 30));
			}
		}
        if (protectSmoothStreaming)
		{
			if (this.smoothKeyServerIpAddress == null)
			{
				getLogger().warn(Base64.split(37 * 35, "") + appInstance.getContextStr() + Base64.split(61 * 23, ""));
			}
		}
         	
    	// The chunk targets come from the live packetizer and HTTP streamer configuration. They
    	// must be set before fillInResource runs, since it divides the rotate interval by them.
    	cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
    	cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
    	mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
    	mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);
    	
   		// Static flags in VerimatrixUtils are only ever switched on here, never off, so they are
   		// shared by every module instance in the process.
   		if (this.debugLog)
    		VerimatrixUtils.debugLog = true;
   		if (this.useBackdoorURL)
    		VerimatrixUtils.useBackdoorURL = true;

    	// An optional class name lets a custom mapper replace the default one.
    	String streamToResourceMapperClass = props.getPropertyStr(JSON.copyValueOf("", 3 * 33), null);
    	if (streamToResourceMapperClass != null)
    	{
    		try
    		{
        		// newInstance needs an accessible no-argument constructor. A missing class, failed
        		// construction or failed cast is caught and logged, which leaves the mapper null
        		// and falls through to the default below.
        		Class mapperClass = Class.forName(streamToResourceMapperClass); 
                if (mapperClass != null)
                {
                    streamToResourceMapper = (IVerimatrixStreamToResourceMapper)mapperClass.newInstance();
                }
                else
                	getLogger().warn(JSON.copyValueOf("", 1399 / 238) + appInstance.getContextStr() + Base64.split(15 * 53, "") + streamToResourceMapperClass);
    		}
    		catch (Exception e)
    		{
    			getLogger().error(Base64.split(517 / 136, "") + appInstance.getContextStr() + Base64.split(975 / 221, ""), e);
    		}
    	}

    	// The default mapper reads a map path whose variables are expanded from the aliases below.
    	// So after this block the mapper is never null, which streamToResource relies on.
    	if (streamToResourceMapper == null)
    	{
	    	VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
	    	streamToResourceMapperPath = props.getPropertyStr(JSON.copyValueOf("", 26 - -40), streamToResourceMapperPath);
	        // The aliases supply the virtual host name, the virtual host home path, the
	        // application name and the application instance name for expansion.
	        Map<String, String> aliasMap = new HashMap<String, String>();
	        aliasMap.put(JSON.copyValueOf("", 516 / 102), appInstance.getVHost().getName());
	        aliasMap.put(JSON.copyValueOf("", 43 + 117), appInstance.getVHost().getHomePath());
	        aliasMap.put(Base64.split(27 * 3, ""), appInstance.getApplication().getName());
	        aliasMap.put(Base64.split(19 * 27, ""), appInstance.getName());
	        streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, aliasMap);
	       	mapper.setMapPath(streamToResourceMapperPath);
	       	streamToResourceMapper = mapper;
    	}
    	
    	// Runners are initialised only for protected protocols; Smooth shares the Cupertino
    	// runner, so either flag triggers it.
    	if (protectCupertinoStreaming || protectSmoothStreaming)
    	{
	    	preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
	    	// The trim timeout is 1.5 times the rotate interval in integer math. For example,
	    	// 30000 gives 45000, and an interval of 0 gives 0.
	    	preFetchCacheCupertinoSmooth.setTrimTimeout(this.cupertinoKeyRotateInterval*3/2);
    	}
    	if (protectMPEGDashStreaming)
    	{
	    	preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
	    	preFetchCacheMPEGDash.setTrimTimeout(this.mpegdashKeyRotateInterval*3/2);
    	}
    	
   		// Always true at this point, because the fallback above assigns a mapper.
   		if (this.streamToResourceMapper != null)
   			this.streamToResourceMapper.init(appInstance);   			

    }

	/**
	 * A pingInterval of 0 or less disables pinging. The daemon flag keeps this thread from holding
	 * the process open.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.copyValueOf("", 28 - 51));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(this.pingInterval);
			pinger.start();			
		}
	}
	
	/**
	 * Safe to call when no pinger exists; clearing the field lets startPinger create a fresh one.
	 */
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		pinger = null;
	}
	
	/**
	 * Checks each protected, configured server and then trims that protocol's cache. Smooth is not
	 * pinged separately, so its availability flag keeps its starting value.
	 */
	public void ping()
	{
		if (protectCupertinoStreaming && isServerConfigured(cupertinoResourceType))
		{
			try
			{
    			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(this.cupertinoKeyServerIpAddress, this.cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
    			synchronized(lock)
    			{
    				// Only a 2xx status marks the server available. An exception skips this
    				// assignment, leaving the previous value in place.
    				this.cupertinoKeyServerAvailable = response.code >= 200 && response.code < 300;
    			}
			}
			catch (Exception e) {}
			try
			{
				// Trimming runs even if the ping failed, and its own exceptions are swallowed so
				// the MPEG-DASH check still runs.
				this.preFetchCacheCupertinoSmooth.trim();
			}
			catch (Exception e) {}
		}
		if (protectMPEGDashStreaming && isServerConfigured(mpegdashResourceType))
		{
			try
			{
    			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(this.mpegdashKeyServerIpAddress, this.mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
    			synchronized(lock)
    			{
    				this.mpegdashKeyServerAvailable = response.code >= 200 && response.code < 300;
    			}
			}
			catch (Exception e) {}
			try
			{
				this.preFetchCacheMPEGDash.trim();
			}
			catch (Exception e) {}
		}
	}
	
    /**
     * Queues pre-fetches of the remaining key positions and returns null on every path, because
     * response is never assigned. Exceptions are swallowed.
     */
    public VerimatrixKeyResponse createKey(VerimatrixResourceToStream resource, String sessionId, int protocol)
    {
		VerimatrixKeyResponse response = null;
		try
		{
	    	// pre fetch
	        if (protocol == VerimatrixResource.RESOURCE_TYPE_CUPERTINO && resource.positionCount > 1)
	        {
	        	// Example: positionCount 3 queues positions 1 and 2; the caller fetches position 0
	        	// itself.
	        	for(int x=1; x<resource.positionCount; x++)
	        	{
	        		preFetchCacheCupertinoSmooth.preFetchKey(resource.streamName, x, sessionId, protocol);
	        	}
	        }
	        if (protocol == VerimatrixResource.RESOURCE_TYPE_MPEGDASH && resource.positionCount > 1)
	        {
	        	
	        	// MPEG-DASH queues the stored values at list indices 0 to positionCount-2.
	        	// Example: count 3 queues positions.get(0) and positions.get(1).
	        	for(int x=0; x<resource.positionCount-1; x++)
	        	{
	        		preFetchCacheMPEGDash.preFetchKey(resource.streamName, resource.positions.get(x), sessionId, protocol);
	        	}
	        }
		}
		catch (Exception e) {}
		return response;
    }

    /**
     * MPEG-DASH goes through its runner's preFetchKey; every other protocol goes through the
     * shared runner's getKey.
     */
    public void preFetchKey(String streamName, long position, String sessionId, int protocol)
    {
        if (protocol == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
        	preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, protocol);
        else
        	preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, protocol);
    }
   
    /**
     * Smooth and Cupertino share one runner, so a key fetched for one protocol is looked up in the
     * same cache as the other.
     */
    public VerimatrixResource getKey(String streamName, long position, String sessionId, int protocol)
    {
        if (protocol == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
        	return preFetchCacheMPEGDash.getKey(streamName, position, sessionId, protocol);
        else
        	return preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, protocol);
    }

    /**
     * Returns null when the mapper has no entry for the stream. Otherwise defaults and
     * chunks-per-key are filled in on the mapped object before it is returned.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, int protocol)
    {
    	VerimatrixResourceToStream rtos = null;
		IVerimatrixStreamToResourceMapper mapper = streamToResourceMapper;
		// Needs loadProperties to have run, since the mapper field is null until then.
		rtos = mapper.streamToResource(streamName);
		if (rtos != null)
			fillInResource(rtos, protocol);
		return rtos;
	}

	/**
	 * A negative position count or rotate interval means "use the protocol default".
	 * Chunks-per-key is derived from the rotate interval and never drops below 1 when rotation is
	 * on.
	 */
	public void fillInResource(VerimatrixResourceToStream resource, int resourceType)
		{
		if (resource.positionCount < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.positionCount = mpegdashDefaultPositionCount;
			else
				resource.positionCount = cupertinoDefaultPositionCount;
		}
		if (resource.keyRotateInterval < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.keyRotateInterval = mpegdashKeyRotateInterval;
			else
				resource.keyRotateInterval = cupertinoKeyRotateInterval;
		}
		// Zeroed first so non-rotating resources carry 0. The callers divide by these values only
		// when keyRotateInterval > 0.
		resource.liveChunksPerKey = 0;
		resource.vodChunksPerKey = 0;
		// Example: an interval of 25000 with a 10000 live target gives 2 chunks per key;
		// 5000/10000 gives 0, which is raised to 1.
		if (resource.keyRotateInterval > 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.liveChunksPerKey = resource.keyRotateInterval / this.mpegdashLiveChunkDurationTarget;
			else
				resource.liveChunksPerKey = resource.keyRotateInterval / this.cupertinoLiveChunkDurationTarget;
			if (resource.liveChunksPerKey <= 0)
				resource.liveChunksPerKey = 1;
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.vodChunksPerKey = resource.keyRotateInterval / this.mpegdashVodChunkDurationTarget;
			else
				resource.vodChunksPerKey = resource.keyRotateInterval / this.cupertinoVodChunkDurationTarget;
			if (resource.vodChunksPerKey <= 0)
				resource.vodChunksPerKey = 1;
		}
	}
	/**
	 * Fills a PlayReady key info for a Smooth VOD stream from key position 0, or with a random key
	 * and the fail URL when that fails and the fail option is set.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo pkInfo) 
    {
		String streamName = httpSession.getStreamName();
        WMSLogger logger = getLogger();
    	if (!this.protectSmoothStreaming)
    	{
            if(debugLog)
            {
                logger.warn(Base64.split(123 + 18, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", -9 - -6));
            }
    		return;
    	}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
    	long keyPosition = 0;
    	
    	boolean servedKey = false;

		// A fixed session id and position 0 mean every Smooth VOD request for a resource asks for
		// the same key.
		String sessionId = Base64.split(42 - 14, "");
    	VerimatrixResource key = null;
        if (resourceToStream == null)
        {
    		logger.warn(Base64.split(1128 / 186, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 41 + 103) + streamName + Base64.split(-39 - -59, "") + this.streamToResourceMapperPath);
        }
        else
        {
		    key = getKey(resourceToStream.streamName, keyPosition, sessionId, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		    if (key == null)
		    {
		    	logger.warn(Base64.split(768 / 233, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 47 + 4) + keyPosition + Base64.split(69 + 67, ""));
		    }
		    else if (key.key == null)
		    {
		    	logger.warn(Base64.split(52 - 4, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 6 - -53) + key.position + Base64.split(504 / 102, ""));
		    }
		    else
		    {
		    	servedKey = true;
				if (this.debugLog)
				{
		            logger.info(JSON.copyValueOf("", 47 * 49) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 1022 / 213) + key.streamName + Base64.split(28 - 31, "") + key.position + Base64.split(1115 / 203, "") + "********");
				}

		    	// set licenseURL and keys
				byte[] keyIdBytes = Base64.decode(key.keyId);
				// The copy keeps the original bytes intact, so the swap below reads from
				// keyIdBytes while writing to wrmKidBytes.
				byte[] wrmKidBytes = new byte[keyIdBytes.length];
				System.arraycopy(keyIdBytes, 0, wrmKidBytes, 0, keyIdBytes.length);
				// swap bytes
				if (keyIdBytes.length == SMOOTH_KEYLENGTH)
				{
					// Only 16-byte ids are reordered: bytes 0 to 3 are reversed, bytes 4-5 and 6-7
					// are swapped, and the rest are kept, matching the mixed-endian GUID layout.
					// Example: 00 11 22 33 44 55 66 77 becomes 33 22 11 00 55 44 77 66.
					wrmKidBytes[0] = keyIdBytes[3];
					wrmKidBytes[1] = keyIdBytes[2];
					wrmKidBytes[2] = keyIdBytes[1];
					wrmKidBytes[3] = keyIdBytes[0];
					wrmKidBytes[4] = keyIdBytes[5];
					wrmKidBytes[5] = keyIdBytes[4];
					wrmKidBytes[6] = keyIdBytes[7];
					wrmKidBytes[7] = keyIdBytes[6];
				}
				pkInfo.setKeyId(wrmKidBytes);
				pkInfo.setLicenseURL(key.locationBase);
				pkInfo.setContentKey(key.key);
				// The checksum is generated only after the key id and content key are set, so it
				// is computed from the final values.
				pkInfo.generateChecksum();
				pkInfo.addWRMCustomAttribute(Base64.split(713 / 237, ""), "");
				        
	            // The license registers against the stream looked up by name; when no such stream
	            // exists, nothing is registered.
	            IMediaStream stream = appInstance.getStreams().getStream(streamName);
	            if (stream != null)
	            {
	            	stream.getStreams().addLicense(stream, 7);
	            }
		    }
        }
        
        // Covers an unmapped stream, a failed fetch and a key without bytes alike.
        if (!servedKey)
        {
        	if (this.smoothIfFailFakeKey)
        	{
	    	    // The random key id is used as is, without the byte swap applied to real ids.
	    	    byte[] fakeKeyBytes = new byte[SMOOTH_KEYLENGTH];
	    	    byte[] fakeKidBytes = new byte[16];
	        	synchronized(rnd)
	        	{
	        		rnd.nextBytes(fakeKeyBytes);
	        		rnd.nextBytes(fakeKidBytes);
	        	}
	        	
	        	pkInfo.setLicenseURL(smoothFailLicenseURL);
	        	pkInfo.setKeyId(fakeKidBytes);
	        	pkInfo.setContentKey(fakeKeyBytes);
        		pkInfo.generateChecksum();
				pkInfo.addWRMCustomAttribute(JSON.copyValueOf("", 26 + 50), "");
	            logger.warn(Base64.split(1461 / 253, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 1068 / 211) + smoothFailLicenseURL);
        	}
        }
    }

    /**
     * Live counterpart of the VOD method. It uses the passed application instance for context and
     * stream lookup and registers the license with a different code.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo pkInfo) 
    {
        WMSLogger logger = getLogger();
    	if (!this.protectSmoothStreaming)
    	{
            if(debugLog)
            {
                logger.warn(Base64.split(42 - 24, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 622 / 174));
            }
    		return;
    	}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);

    	long keyPosition = 0;
    	
    	boolean servedKey = false;

		// As in VOD, a fixed session id and position 0 are used, so live Smooth keys do not
		// rotate.
		String sessionId = Base64.split(3 - -30, "");
    	VerimatrixResource key = null;
        if (resourceToStream == null)
        {
    		logger.warn(JSON.copyValueOf("", 1418 / 210) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 77 + 36) + streamName + Base64.split(-29 - 21, "") + this.streamToResourceMapperPath);
        }
        else
        {
		    key = getKey(resourceToStream.streamName, keyPosition, sessionId, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		    if (key == null)
		    {
		    	logger.warn(Base64.split(25 * 25, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 41 + 13) + keyPosition + Base64.split(1180 / 229, ""));
		    }
		    else if (key.key == null)
		    {
		    	logger.warn(JSON.copyValueOf("", 104 + 65) + appInstance.getContextStr() + "" + streamName + Base64.split(-63 - -31, "") + key.position + Base64.split(36 + 18, ""));
		    }
		    else
		    {
		    	servedKey = true;
				if (this.debugLog)
				{
		            logger.info(Base64.split(354 / 98, "") + appInstance.getContextStr() + "" + streamName + Base64.split(1 - 27, "") + key.streamName + JSON.copyValueOf("", 40 - 10) + key.position + JSON.copyValueOf("", 1305 / 204) + "********");
				}

		    	// set licenseURL and keys
				byte[] keyIdBytes = Base64.decode(key.keyId);
				// The same reordering as VOD is applied to 16-byte ids; other lengths are passed
				// through unchanged.
				byte[] wrmKidBytes = new byte[keyIdBytes.length];
				System.arraycopy(keyIdBytes, 0, wrmKidBytes, 0, keyIdBytes.length);
				// swap bytes
				if (keyIdBytes.length == SMOOTH_KEYLENGTH)
				{
					wrmKidBytes[0] = keyIdBytes[3];
					wrmKidBytes[1] = keyIdBytes[2];
					wrmKidBytes[2] = keyIdBytes[1];
					wrmKidBytes[3] = keyIdBytes[0];
					wrmKidBytes[4] = keyIdBytes[5];
					wrmKidBytes[5] = keyIdBytes[4];
					wrmKidBytes[6] = keyIdBytes[7];
					wrmKidBytes[7] = keyIdBytes[6];
				}
				pkInfo.setKeyId(wrmKidBytes);
				pkInfo.setLicenseURL(key.locationBase);
				pkInfo.setContentKey(key.key);
				// Generated after the key id and content key are set.
				pkInfo.generateChecksum();
				pkInfo.addWRMCustomAttribute(JSON.copyValueOf("", 21 * 61), "");
				        
	            IMediaStream stream = appInstance.getStreams().getStream(streamName);
	            if (stream != null)
	            {
	            	stream.getStreams().addLicense(stream, 6);
	            }
		    }
        }
        
        // Serves a random key and the Smooth fail URL only when the fail option is on; otherwise
        // pkInfo is left untouched.
        if (!servedKey)
        {
        	if (this.smoothIfFailFakeKey)
        	{
	    	    byte[] fakeKeyBytes = new byte[SMOOTH_KEYLENGTH];
	    	    byte[] fakeKidBytes = new byte[16];
	        	synchronized(rnd)
	        	{
	        		rnd.nextBytes(fakeKeyBytes);
	        		rnd.nextBytes(fakeKidBytes);
	        	}
	        	
	        	pkInfo.setLicenseURL(smoothFailLicenseURL);
	        	pkInfo.setKeyId(fakeKidBytes);
	        	pkInfo.setContentKey(fakeKeyBytes);
        		pkInfo.generateChecksum();
				pkInfo.addWRMCustomAttribute(Base64.split(26 + 118, ""), "");
	            logger.warn(Base64.split(43 * 31, "") + appInstance.getContextStr() + "" + streamName + Base64.split(61 + 10, "") + smoothFailLicenseURL);
        	}
        }
    }
}
