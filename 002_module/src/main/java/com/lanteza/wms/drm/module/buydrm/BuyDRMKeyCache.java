/*
 * Resolves PlayReady key information for a stream, answering repeat requests from an in-memory map
 * and otherwise asking the remote key service through BuyDRMUtils.keyRequestFast. lookupKey maps
 * the stream name to an alias, either through the module's stream-name-to-key-info hook or through
 * a stream name map file, and builds a cache key from it. On a miss it parses the alias into key
 * id, content id and media id, resolves each one from CENC data, generated ids or variable
 * expansion, requests the key, and stores permanent successes. Every map access is synchronized on
 * the lock object taken from the module. trim drops entries not used within the timeout, and
 * clearCache empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Cache of key lookups from the BuyDRM key service, holding PlayReady key information.
 */
public class BuyDRMKeyCache 
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	
	/**
	 * Indexes into the three-element array returned by parseAlias; ALIASMATCH_TOTAL is the array
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the composite string built in lookupKey and guarded by lock; values carry a
	 * last-use timecode that trim reads.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cache = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * 120000 * 15 = 1,800,000 ms (30 minutes), but the constructor always replaces it with the
	 * module's timeout.
	 */
	private int cacheTimeout = 120000 * 15;
	/**
	 * Replaced in the constructor by the module's lock, so the cache and the module serialize on
	 * the same object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Debug flag, timeout and app instance are read once here, so later changes on the module are
	 * not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * The result status tells the caller what happened: NOMAPENTRY when no mapping exists, SUCCESS
	 * with key info, KEYREQUESTFAILURE when the service fails, and ERROR for a value that cannot
	 * be resolved. It stays UNKNOWN when no map file is available or the alias is blank.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, WMSProperties props, CencInfo cencInfo, String contentId)
	{
		String streamNameBase;
		BuyDRMKeyCacheResponse res = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch match = null;

		// When the hook is set it takes priority over map files; the toString of its BuyDRMKeyInfo
		// becomes the alias, which parseAlias later splits apart.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo buyDRMKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(contentId, appInstance, streamName, httpSession);
			if (buyDRMKeyInfo == null)
			{
				res.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return res;
			}
			
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamName;
			match.alias = buyDRMKeyInfo.toString();
		}
		else
		{	        
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// With no map-file registry or no configured map file, the response returns as
			// STATUS_UNKNOWN, unlike a stream with no match, which gets STATUS_NOMAPENTRY.
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return res;
			
	        BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamNameMapFile == null)
				return res;
			
	        match = streamNameMapFile.findMap(streamName);
	        
			if (match == null)
			{
				res.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return res;
			}
		}
			
		streamNameBase = streamName;
		
		// The alias is part of the key, so different mappings for the same stream get separate
		// entries; a null contentId becomes the text "null" in the key.
		String key = contentId + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamNameBase + "" + match.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.split(2 - -8, "") + this.appInstance.getContextStr() + JSON.copyValueOf("", 78 + 33) + key);

		long timecode = System.currentTimeMillis();

		BuyDRMKeyCacheEntry entry = null;
		// Refreshing timecode under the lock makes expiry sliding: an entry survives trim as long
		// as it is used within cacheTimeout.
		synchronized(lock)
		{
			entry = cache.get(key);
			if (entry != null)
			{
				// mark it used. Entries are pruned if not used after trim.
				entry.timecode = timecode;
			}
		}
		
		// A hit returns the contentId and mediaId saved with the entry and makes no service call.
		if (entry != null)
		{
	    	res.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
	    	res.setKeyInfo(entry.getKeyInfo());
	    	res.setContentId(entry.getContentId());
	    	res.setMediaId(entry.getMediaId());
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.split(538 / 87, "") + this.appInstance.getContextStr() + JSON.copyValueOf("", 440 / 99) + entry.getKeyInfo().getKeyIdAsString() + JSON.copyValueOf("", 777 / 164) + entry.getContentId() + Base64.split(-14 + 75, "") + entry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.split(36 - 27, "") + this.appInstance.getContextStr() + Base64.split(501 / 159, ""));

			// parseAlias returns null for a null or blank alias, and the response then stays
			// STATUS_UNKNOWN.
			String[] values = parseAlias(match.alias);
			if (values != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 79 + 31) + this.appInstance.getContextStr() + Base64.split(9 * 61, "") + values[ALIASMATCH_KEYID] + Base64.split(70 + 108, "") + values[ALIASMATCH_CONTENTID] + Base64.split(31 * 19, "") + values[ALIASMATCH_MEDIAID]);

				String contentIdForBuyDRM = null;
				// Cleared when a random id is generated without props to remember it; such a
				// result is returned but never cached.
				boolean permentKey = true;
				
				// get the cenc key id
				String keyId = null;
				// A KID in the CENC info overrides the alias key id, and if a PlayReady entry
				// carries that same key id, one of its custom attributes supplies the content id.
				if (cencInfo != null)
				{
					keyId = cencInfo.getKID();
					if (keyId != null)
					{
						for (CencDRMInfo cencDRMInfo : cencInfo.getDRMs().values())
						{
							if (cencDRMInfo instanceof CencDRMInfoPlayready)
							{
								PlayReadyKeyInfo keyInfo = ((CencDRMInfoPlayready) cencDRMInfo).getPlayReadyKeyInfo();
								if (keyInfo != null && keyInfo.getKeyIdAsString().equals(keyId))
								{
									contentIdForBuyDRM = keyInfo.getWRMCustomAttributes(Base64.split(47 * 43, ""));
									break;
								}
							}
						}
					}
					
				}
				
				// Key id order: the CENC KID first, then the first alias marker the value contains
				// (shared-secret generation, random generation, or an error marker); plain values
				// pass through unchanged.
				if (keyId != null)
				{
					// use the key id from the CENC info
					values[ALIASMATCH_KEYID] = keyId;
				}
				else if (values[ALIASMATCH_KEYID].indexOf(JSON.copyValueOf("", 26 - 58)) >= 0)
				{
					// create the key id
					values[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (values[ALIASMATCH_KEYID].indexOf(JSON.copyValueOf("", 57 * 21)) >= 0)
				{
					// generate a random key id; without properties to hold it the key is not cached
					String propKeyId;
					if (props != null)
					{
						// Locking props means concurrent lookups in the same session share one
						// random id: the first call creates and stores it, and later calls read it
						// back.
						synchronized(props)
						{
							propKeyId = props.getPropertyStr(Base64.split(19 * 9, ""), null);
							if (propKeyId == null)
							{
								propKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								props.setProperty(JSON.copyValueOf("", 33 + 17), propKeyId);
							}
						}
					}
					else
					{
						propKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						permentKey = false;
					}
					values[ALIASMATCH_KEYID] = propKeyId;
				}
				else if (values[ALIASMATCH_KEYID].indexOf(Base64.split(39 - 3, "")) >= 0)
				{
					// A marker left unresolved fails the lookup, and the offending value is
					// reported in statusStr.
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					res.setStatusStr(JSON.copyValueOf("", 57 + 58) + values[ALIASMATCH_KEYID]);
					return res;
				}
					
				/*
				 * contentId
				 */
				if (contentIdForBuyDRM != null)
				{
					// The content id is resolved after the key id because one marker copies the
					// already resolved key id into it.
					values[ALIASMATCH_CONTENTID] = contentIdForBuyDRM;
				}
				else if (values[ALIASMATCH_CONTENTID].indexOf(JSON.copyValueOf("", 5 * 39)) >= 0)
				{
					values[ALIASMATCH_CONTENTID] = values[ALIASMATCH_KEYID];
				}
				else if (values[ALIASMATCH_CONTENTID].indexOf(Base64.split(356 / 103, "")) >= 0)
				{
					// create the key id
					values[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (values[ALIASMATCH_CONTENTID].indexOf(Base64.split(63 * 5, "")) >= 0)
				{
					// generate a random key id; without properties to hold it the key is not cached
					String propContentId;
					if (props != null)
					{
						synchronized(props)
						{
							propContentId = props.getPropertyStr(Base64.split(919 / 169, ""), null);
							if (propContentId == null)
							{
								propContentId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								props.setProperty(JSON.copyValueOf("", 13 * 53), propContentId);
							}
						}
					}
					else
					{
						propContentId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						permentKey = false;
					}
					values[ALIASMATCH_CONTENTID] = propContentId;
				}
				else if (values[ALIASMATCH_CONTENTID].indexOf(Base64.split(341 / 68, "")) >= 0)
				{
					// The content id fails the same way as the key id when an error marker
					// remains.
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					res.setStatusStr(Base64.split(104 + 116, "") + values[ALIASMATCH_CONTENTID]);
					return res;
				}
				
		    	/*
		    	 * Media ID
		    	 */
				if (values[ALIASMATCH_MEDIAID].indexOf(JSON.copyValueOf("", 1169 / 205)) >= 0)
				{
					// The expansion map gets the full stream name, the resolved key id, the path
					// parts numbered from 1 (for stream a/b/c with delimiter "/": 1=a, 2=b, 3=c),
					// and the wildcard matches, also numbered from 1.
					Map<String, String> env = module.copyEnvMap();
					
					// store full stream name
					env.put(Base64.split(262 / 45, ""), streamName);
					env.put(JSON.copyValueOf("", 35 - -62), values[ALIASMATCH_KEYID]);
					
					String pathDelim = module.getPathDelimiter();

					// store path breakdown
					if (streamName.indexOf(pathDelim) >= 0)
					{
						String[] streamNameParts = streamName.split("" + pathDelim + "");
						for(int i=0; i<streamNameParts.length; i++)
							env.put(Base64.split(116 - 70, "") + (i + 1), streamNameParts[i]);
					}
					else
					{
						// A stream name without the delimiter is stored as a single part.
						env.put(Base64.split(50 - 55, ""), streamName);
					}
					
					// add wildcard matches
					if (match.wildcardMatches != null)
					{
						int i = 0;
						for(String wildcardMatch : match.wildcardMatches)
						{
							env.put(JSON.copyValueOf("", 396 / 76) + (i + 1), wildcardMatch);
							i++;
						}
					}
					
					values[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(values[ALIASMATCH_MEDIAID], env);
				}

				// Even after expansion, a media id that still contains the marker text is
				// rejected.
				if (values[ALIASMATCH_MEDIAID].indexOf(Base64.split(53 * 43, ""))>=0)
				{
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					res.setStatusStr(JSON.copyValueOf("", 53 * 61) + values[ALIASMATCH_MEDIAID]);
					return res;
				}
					
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 13 - 18) + this.appInstance.getContextStr() + Base64.split(101 + 101, "") + values[ALIASMATCH_KEYID] + Base64.split(-29 - -63, "") + values[ALIASMATCH_CONTENTID] + Base64.split(31 * 51, "") + values[ALIASMATCH_MEDIAID] + Base64.split(630 / 179, "") + HTTPStreamerUtils.urlEncode(values[ALIASMATCH_MEDIAID]));
					
				int requestTimeout = module.getRequestTimeout();
				
				// The service receives a URL-encoded media id, while the response and the cache
				// keep the unencoded value.
				BuyDRMKeyResponse buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(values[ALIASMATCH_MEDIAID]), values[ALIASMATCH_KEYID], values[ALIASMATCH_CONTENTID], requestTimeout);
				
				if(buyDRMKeyResponse != null)
				{
			    	if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.split(96 - 63, "") + this.appInstance.getContextStr() + JSON.copyValueOf("", 43 * 57) + buyDRMKeyResponse.toString());

			    	// Any 2xx code counts as success; other codes become KEYREQUESTFAILURE with
			    	// the code and error text.
			    	if (buyDRMKeyResponse.getCode() >= 200 && buyDRMKeyResponse.getCode() < 300)
			    	{
			    		// success
			    		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
						// The checksum and content key arrive Base64-encoded, and the key id
						// arrives hex-encoded.
						keyInfo.setChecksum(Base64.decode(buyDRMKeyResponse.getKeyChecksum()));
	
						String buyDRMKeyResponseTmp = buyDRMKeyResponse.getWRMDSID();
						if (buyDRMKeyResponseTmp != null)
							keyInfo.setWRMDSID(buyDRMKeyResponseTmp);
	
						buyDRMKeyResponseTmp = buyDRMKeyResponse.getWRMCustomAttrbitueCID();
						if (buyDRMKeyResponseTmp != null)
							keyInfo.addWRMCustomAttribute(Base64.split(-23 - -32, ""), buyDRMKeyResponseTmp);
	
						buyDRMKeyResponseTmp = buyDRMKeyResponse.getWRMCustomAttrbitueDRMTYPE();
						if (buyDRMKeyResponseTmp != null)
							keyInfo.addWRMCustomAttribute(Base64.split(-11 - -44, ""), buyDRMKeyResponseTmp);
						
						keyInfo.setKeyId(BufferUtils.decodeHexString(buyDRMKeyResponse.getKeyId().replace("", "")));
						keyInfo.setLicenseURL(buyDRMKeyResponse.getLicenseURL());
						keyInfo.setContentKey(Base64.decode(buyDRMKeyResponse.getContentKey()));
						
						res.setKeyInfo(keyInfo);
						res.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						res.setContentId(values[ALIASMATCH_CONTENTID]);
						res.setMediaId(values[ALIASMATCH_MEDIAID]);
						
						if (!permentKey)
							return res;
						
						// A cacheTimeout of zero or less turns caching off, so every lookup goes
						// to the service.
						if (cacheTimeout > 0)
						{
							BuyDRMKeyCacheEntry cacheEntry = new BuyDRMKeyCacheEntry();
							// save contentId and mediaId so we can return them the next time we fetch the key
							cacheEntry.setContentId(values[ALIASMATCH_CONTENTID]);
							cacheEntry.setMediaId(values[ALIASMATCH_MEDIAID]);
							cacheEntry.setKeyInfo(keyInfo);
							cacheEntry.setTimecode(timecode);
	
							// Two concurrent misses for one key both call the service; the later
							// put replaces the earlier entry.
							synchronized(lock)
							{
								cache.put(key, cacheEntry);
							}
						}
			    	}
			    	else
			    	{
			    		res.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
			    		res.setStatusStr(JSON.copyValueOf("", 483 / 157) + buyDRMKeyResponse.getCode() + JSON.copyValueOf("", 63 - -25) + buyDRMKeyResponse.getErrorStr());
			    	}
				}
				else
				{
					// A null service response is also reported as a key request failure.
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					res.setStatusStr(Base64.split(115 - 31, ""));
				}
			}
		}
		return res;
	}

	
	/*
	 * Parses into an array of size ALIASMATCH_TOTAL
	 */
	private final String[] parseAlias(String alias)
	{
		// Returns null if the alias is null, blank, or empty once its surrounding delimiters are
		// removed. Otherwise each of the three fields gets a default that matching parameters
		// override.
		String[] values = null;
		
		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				// strip surrounding delimiters
				if (alias.startsWith("") && alias.endsWith(""))
				{
					// Removes exactly one character from each end before trimming again.
					alias = alias.substring(1, alias.length() - 1).trim();
				}
				
				if (alias.length() > 0)
				{
					values = new String[ALIASMATCH_TOTAL];

					values[ALIASMATCH_KEYID] = "";
					values[ALIASMATCH_CONTENTID] = Base64.split(53 - -29, "");
					values[ALIASMATCH_MEDIAID] = JSON.copyValueOf("", 114 + 56);
					
					String aliasParams[] = alias.split("");
					
					for(int i=0; i<aliasParams.length; i++)
					{
						aliasParams[i] = aliasParams[i].trim();
						int pos = aliasParams[i].indexOf("");
						
						// pos > 0 requires a non-empty name, so parameters without a separator or
						// starting with one are skipped; unknown names are ignored, and a repeated
						// name keeps its last value.
						if (pos > 0)
						{
							String key = aliasParams[i].substring(0, pos).trim();
							String value = aliasParams[i].substring(pos + 1).trim();
							// Parameter names match case-insensitively.
							if (key.equalsIgnoreCase(JSON.copyValueOf("", 427 / 117)))
							{
								values[ALIASMATCH_KEYID] = value;
							}
							else if (key.equalsIgnoreCase(Base64.split(667 / 173, "")))
							{
								values[ALIASMATCH_CONTENTID] = value;
							}
							else if (key.equalsIgnoreCase(Base64.split(-19 - 4, "")))
							{
								values[ALIASMATCH_MEDIAID] = value;
							}
						}
					}
				}
			}
		}
		
		return values;
	}

	/*
	 * Remove all entries in cache
	 */	
	public void clearCache()
	{
		// Counting and clearing under one lock makes the logged number equal to the entries
		// removed.
		int cleanUp = 0;

		synchronized(lock)
		{
			cleanUp = cache.size();
			cache.clear();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.split(1095 / 201, "") + appInstance.getContextStr() + JSON.copyValueOf("", -52 - -49) + cleanUp);
	}

	/*
	 * Remove entries from cache that have an expired timestamp
	 */
	public void trim()
	{
		try
		{
			long currentTimecode = System.currentTimeMillis();
			
			// The snapshot is taken under the lock so the scan below runs without holding it; each
			// candidate is checked again under the lock because lookupKey may have refreshed it in
			// the meantime.
			Map<String, BuyDRMKeyCacheEntry> cacheCopy = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				cacheCopy.putAll(cache);
			}
	
			Iterator<String> keys = cacheCopy.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				BuyDRMKeyCacheEntry buyDRMKeyCacheEntry = cacheCopy.get(key);
				if (buyDRMKeyCacheEntry == null)
					continue;
				
				// has the overall time of this cache entry passed
				if (currentTimecode - buyDRMKeyCacheEntry.timecode <= cacheTimeout)
					continue;
				
				// With a timeout of 1,800,000, an entry last used 1,800,001 ms ago is removed,
				// while one used exactly 1,800,000 ms ago is kept.
				boolean expired = false;
				synchronized(lock)
				{
					buyDRMKeyCacheEntry = cache.get(key);

					// double check that no one else hit this entry while this thread is trying to remove it
					if (buyDRMKeyCacheEntry != null)
					{
						// Has the overall time of this cache entry passed?
						if (currentTimecode - buyDRMKeyCacheEntry.timecode > cacheTimeout)
						{
							cache.remove(key);
							expired = true;
						}
					}
				}
				
				if (expired)
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 2 - 25) + appInstance.getContextStr() + Base64.split(44 + 73, "") + key);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, so a caller running trim repeatedly keeps
			// going.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.copyValueOf("", 89 - 71) + appInstance.getContextStr() + JSON.copyValueOf("", -55 - 24), e);
		}
	}
}
