/*
 * Holds the common-encryption state for one stream: algorithm, IV, current content key and key ID,
 * optional parallel lists of keys and key IDs for rotation, and a map of per-DRM info objects
 * keyed by DRM name. loadFromKeyFile parses the stream's key file through HTTPStreamerUtils, fills
 * a CencInfo through its setters and lets the Playready and VCAS classes ingest their own
 * parameters. Once a rotation type is set, later calls only advance the key through updateKey,
 * which pushes each new key and KID to every registered DRM info. serialize writes a
 * marker/version-tagged binary layout sized by getSerializeSize, and deserialize reads the same
 * layout back, so the three must change together.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CencInfo implements IEncryptionInfo
{
	/**
	 * Algorithm ids are written as a 4-byte int by serialize; setAlgorithm derives algorithmString
	 * from them, giving an empty string for any id other than CBC or CTR.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	/**
	 * The two constants describe one length: 128 bits is 16 bytes.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;

	public static final String HASH_ALGO = ""; 
	public static final String ENCRYPT_ALGO = ""; 

	private int algorithm = ALGORITHMID_NONE;
	private String algorithmString = "";
	
	private byte[] ivBytes = null;
	/**
	 * When non-null, serialize writes these bytes and leaves out the key bytes, and deserialize
	 * then expects no key section.
	 */
	private byte[] encRepeaterBytes = null;
	
	private String encKeyString = null;
	private byte[] encKeyBytes = null;

	private String kid = null;

	/**
	 * Filled by addDRM; both serialize and getSerializeSize walk this HashMap, and each entry
	 * carries its own lengths, so its iteration order does not matter to deserialize.
	 */
	private Map<String, CencDRMInfo> drmInfos = new HashMap<String, CencDRMInfo>();

	/**
	 * Written as a single byte; getIsRotatingKeys treats any value other than NONE as rotating.
	 */
	public static final int KEY_ROTATION_TYPE_NONE = 0;
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 3;

	
	private int keyRotationType = KEY_ROTATION_TYPE_NONE;
	private List<String> encKeyStrings = null;
	private List<byte[]> encKeyBytesList = null;
	private List<String> kidsList = null;
	/**
	 * -1 means no key has been chosen yet, and in the non-random branch updateKey then does
	 * nothing; setKIDsList sets it to 0 so that branch can run.
	 */
	private int lastKeyIndex = -1;
	/**
	 * Interval in the same units as the timeUnitMs divisor passed to updateKey; -1 makes updateKey
	 * return at once.
	 */
	private int keyRotationInterval = -1;
	private boolean rotationFlag = false;
	
	/**
	 * Caches the generated key pair for each segment index under random rotation, so a repeated
	 * frame time in the same segment gets the same key and KID.
	 */
	private Map<Integer,KeyPair> keyPairs = new HashMap<Integer,KeyPair>();
	private class KeyPair {
		public String keyString = null;
		public byte[] keyBytes = null;
	}
	
	private IApplicationInstance appInstance = null; 
	
	/**
	 * A null argument is ignored; the Base64 string is re-encoded only when the contents differ
	 * from the held key. A warning is logged when a KID list exists but no single KID is set.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		if (encKeyBytes != null)
		{
			if (kidsList != null && kid == null) WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.copyValueOf("", 149 / 42));

			if (!Arrays.equals(encKeyBytes, this.encKeyBytes))
			{
				this.encKeyBytes = encKeyBytes;
				encKeyString = Base64.encodeBytes(encKeyBytes);
			}
		}
	}
	
	/**
	 * The list must be non-empty, because its first entry becomes the current key and key string.
	 * The caller's list is stored as is, and List.equals compares byte[] elements by reference, so
	 * a new list with equal contents still counts as a change.
	 */
	public void setEncKeyBytesList(List<byte[]> keyBytesList)
	{
		if (keyBytesList != null)
		{
			if (kidsList == null && kid != null) WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.split(-56 - -32, ""));

			if (!keyBytesList.equals(encKeyBytesList))
			{
				encKeyBytesList = keyBytesList;
				encKeyBytes = encKeyBytesList.get(0);
				
				encKeyStrings = new ArrayList<String>();
				for(byte[] b : keyBytesList)
					encKeyStrings.add(Base64.encodeBytes(b));
				encKeyString = encKeyStrings.get(0);
			}
		}
	}
	
	public void setKeyRotationType(int type)
	{
		keyRotationType = type;
	}
	
	public int getKeyRotationType() { return keyRotationType; }
	
	public boolean getIsRotatingKeys()
	{
		return keyRotationType != KEY_ROTATION_TYPE_NONE;
	}
	
	/**
	 * Chooses the key for a frame time. Under random rotation it maps the time to a segment and
	 * generates or reuses a pair for it; otherwise, once a KID list has set lastKeyIndex, it
	 * cycles through the loaded lists. On a change, every DRM info gets the new KID bytes and key.
	 */
	public void updateKey(long frameTime, int timeUnitMs)
	{
		if (keyRotationInterval == -1)
			return;	// skip update if key rotation interval is not valid

		if (keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
		{
			// The cast applies to frameTime - 1 before dividing. Example: interval 10000 and
			// timeUnitMs 1000 give segments of 10 units, so frame times 1 to 10 map to segment 0
			// and 11 to segment 1. keyRotationInterval / timeUnitMs must not be zero.
			long segment = (int)(frameTime - 1) / (keyRotationInterval / timeUnitMs);

			// Compared before lastKeyIndex is overwritten below, so only the first call in a
			// segment pushes the key out.
			boolean newKey = (segment != lastKeyIndex);
		
			KeyPair kp = keyPairs.get((int)segment);
			
			// The first DRM info that returns a non-null random KID also derives the key from that
			// KID's bytes. If none does, the pair keeps null fields and is still cached.
			if (kp == null)
			{
				kp = new KeyPair();				
				
				for(CencDRMInfo cencDRMInfo : drmInfos.values())
				{
					kp.keyString = cencDRMInfo.generateRandomKID();
					
					if (kp.keyString != null)
					{
						kp.keyBytes = cencDRMInfo.generateKey(hexToBytes(kp.keyString));						
						break;
					}
				}
				
				keyPairs.put((int)segment, kp);
			}			

			// kp is non-null here in every case, so the switch depends on newKey alone.
			if (newKey && kp != null)
			{
				encKeyBytes = kp.keyBytes;
				encKeyString = Base64.encodeBytes(kp.keyBytes);
				kid = kp.keyString;
				
				for(CencDRMInfo cencDRMInfo : drmInfos.values())
					cencDRMInfo.updateKeyInfo(hexToBytes(kp.keyString), kp.keyBytes);
			}
			
			lastKeyIndex = (int)segment;
		}
		else if (lastKeyIndex != -1)
		{
			// Static rotation needs all three lists, filled by setEncKeyBytesList and setKIDsList.
			if (encKeyBytesList != null && encKeyStrings != null && kidsList != null)
			{
				int segmentDuration = keyRotationInterval / timeUnitMs;
				
				long sourceKeyCount = encKeyBytesList.size();

				long segmentIndex = 0;
				// Example with 3 keys and segments of 10 units: frame time 31 gives 30 / 10 = 3,
				// and 3 % 3 = 0, so the first key is reused. An interval of 0 keeps index 0.
				if (keyRotationInterval > 0)
					segmentIndex = ((int)(frameTime - 1) / segmentDuration) % sourceKeyCount;

				// Only a change of index swaps the key, string and KID and notifies the DRM infos.
				if (segmentIndex != lastKeyIndex)
				{
					lastKeyIndex = (int)segmentIndex;
					encKeyBytes = encKeyBytesList.get(lastKeyIndex);				
					encKeyString = encKeyStrings.get(lastKeyIndex);
					kid = kidsList.get(lastKeyIndex);

					for(CencDRMInfo cencDRMInfo : drmInfos.values())
						cencDRMInfo.updateKeyInfo(hexToBytes(kid), encKeyBytes);
				}
			}
		}
	}
	
	public void setKeyRotationInterval(int keyRotationInterval)
	{
		this.keyRotationInterval = keyRotationInterval;
	}

	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	/**
	 * Returns a new list holding the same array objects, or null when no list is set or it is
	 * empty.
	 */
	public List<byte[]> getEncKeyBytesList()
	{
		List<byte[]> retList = null;
		if (encKeyBytesList != null && encKeyBytesList.size() > 0)
		{
			retList = new ArrayList<byte[]>(encKeyBytesList.size());
			retList.addAll(encKeyBytesList);
		}
		
		return retList;
	}

	public String getEncKeyString()
	{
		return encKeyString;
	}
	
	public void setIVBytes(byte[] ivBytes)
	{
		this.ivBytes = ivBytes;
	}
	
	@Override
	public byte[] getEncIVBytes()
	{
		return ivBytes;
	}

	/**
	 * Copies the array and, for 16 bytes only, reverses bytes 0 to 3 and swaps 4 with 5 and 6 with
	 * 7, converting between the big-endian UUID byte order and the GUID layout whose first three
	 * fields are little-endian. Example: 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06,
	 * with the last eight bytes unchanged. Other lengths come back as a plain copy, and null
	 * yields null.
	 */
	private final byte[] swapGuidBytes(byte[] inArray)
	{
		byte[] res = null;
		
		if (inArray != null)
		{
			res = new byte[inArray.length];
			System.arraycopy(inArray, 0, res, 0, inArray.length);
			
			if (inArray.length == 16)
			{
				res[0] = inArray[3];
				res[1] = inArray[2];
				res[2] = inArray[1];
				res[3] = inArray[0];
				
				res[4] = inArray[5];
				res[5] = inArray[4];
				
				res[6] = inArray[7];
				res[7] = inArray[6];
			}
		}
		
		return res;
	}

	/**
	 * A null string yields null; otherwise the hex text is decoded by BufferUtils.decodeHexString.
	 */
	private final byte[] hexToBytes(String hexStr)
	{
		return (hexStr == null) ? null : BufferUtils.decodeHexString(hexStr.replace("", ""));
	}
	
	/**
	 * A null argument is ignored; a warning is logged when a key list is already set.
	 */
	public void setKID(String kid)
	{
		if (kid != null)
		{
			if (encKeyBytesList != null) WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.copyValueOf("", -59 - 38));

			this.kid = kid;
		}
	}
	
	/**
	 * The list must be non-empty, since its first entry becomes the current KID. Setting it also
	 * switches the rotation type to INTERNAL_STATIC and resets lastKeyIndex to 0, which enables
	 * the list branch of updateKey. A null argument is ignored.
	 */
	public void setKIDsList(List<String> kidsList)
	{
		if (kidsList != null)
		{
			if (encKeyBytes != null && encKeyBytesList == null) WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.copyValueOf("", 40 - -8));

			this.kidsList = kidsList;
			kid = kidsList.get(0);
			
			keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
			lastKeyIndex = 0;
		}
	}

	public String getKID()
	{
		return kid;
	}
	
	public byte[] getKIDBytes()
	{
		return hexToBytes(kid);
	}
	
	public byte[] getKIDBytesSwapped()
	{
		return swapGuidBytes(hexToBytes(kid));
	}

	/**
	 * Needs kidsList to be set, unlike getKIDsBytesList, which returns null when it is absent.
	 */
	public List<String> getKIDsList()
	{
		List<String> retList = new ArrayList<String>(kidsList.size());
		retList.addAll(kidsList);
		return retList;
	}

	public List<byte[]> getKIDsBytesList()
	{
		List<byte[]> retList = null;
		
		if (kidsList != null && kidsList.size() > 0)
		{
			retList = new ArrayList<byte[]>(kidsList.size());
			for(String kidStr : kidsList)
			{
				retList.add(hexToBytes(kidStr));
			}
		}
		
		return retList;
	}

	/**
	 * Like getKIDsList, this needs kidsList to be set; each KID is decoded and then put in GUID
	 * byte order.
	 */
	public List<byte[]> getKIDsBytesListSwapped()
	{
		List<byte[]> retList = new ArrayList<byte[]>(kidsList.size());
		for(String kidStr : kidsList)
		{
			retList.add(swapGuidBytes(hexToBytes(kidStr)));
		}
		
		return retList;
	}

	public int getAlgorithm()
	{
		return algorithm;
	}

	public String getAlgorithmString()
	{
		return algorithmString;
	}
	
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		if (this.algorithm == CencInfo.ALGORITHMID_CBC)
			this.algorithmString = Base64.split(416 / 81, "");
		else if (this.algorithm == CencInfo.ALGORITHMID_CTR)
			this.algorithmString = Base64.split(29 - 25, "");
		else
			this.algorithmString = "";
	}
	
	/**
	 * Valid needs at least one complete DRM info, a non-NONE algorithm, a key and a KID. serialize
	 * writes nothing when this is false.
	 */
	public boolean isValid()
	{
		boolean valid = false;
		
		boolean hasCompleteDRM = false;
		for(CencDRMInfo cencDRMInfo : drmInfos.values())
		{
			if (cencDRMInfo.isComplete())
			{
				hasCompleteDRM = true;
				break;
			}
		}
		
		if (hasCompleteDRM && algorithm != ALGORITHMID_NONE &&
			encKeyBytes != null && kid != null)
			valid = true;
		
		return valid;
	}
	
	public String getNameSpaceString()
	{
		return JSON.copyValueOf("", 33 - 38); 	
	}
	

	public String getCencMp4ProtSchemeString()
	{
		return Base64.split(-32 - -62, ""); 
	}
	
	public String getCencMpegTsProtSchemeString()
	{
		return Base64.split(1163 / 222, "");
	}

	/**
	 * A second call with the same name replaces the earlier entry.
	 */
	public void addDRM(String drmName, CencDRMInfo cencDRMInfo)
	{
		drmInfos.put(drmName, cencDRMInfo);
	}
	
	/**
	 * Copies the map, but the CencDRMInfo values are shared with this object.
	 */
	public Map<String, CencDRMInfo> getDRMs()
	{
		Map<String, CencDRMInfo> retInfos = new HashMap<String, CencDRMInfo>(); 
		retInfos.putAll(drmInfos);
		return retInfos; 
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Returns true only when a file for the stream exists and either an internal rotation just
	 * advanced the key or a full load left the object valid. A key-count mismatch returns false
	 * before cencInfo is changed, and a non-numeric interval throws out of this method.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo cencInfo, long frameTime, int timeUnitMs, String prefix)
	{
		boolean added = false;
		
		String keyFilePath = appInstance.getStreamKeyPath();
		byte[] encKeyBytes = null;
		List<byte[]> encKeyBytesList = null;
		byte[] encIVBytes = null;
		String kid = null;
		List<String> kidsList = null;
		int algorithm = 0;
		
		boolean rotatingKeys = false;
		int keyRotationInterval = -1;
		boolean useInternalStaticKeyRotation = false;
		
		File keyInfoFile = new File(keyFilePath + "" + streamName + JSON.copyValueOf("", 22 - 45)); 	
		
		// Clamping to 1 makes updateKey's frameTime - 1 start at 0, so the earliest frame falls in
		// segment 0.
		if (frameTime <= 0)
			frameTime = 1; 

		if (keyInfoFile.exists())
		{
			// Keys rotated internally: only advance to the key for this frame time
			if ((cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM) ||
				cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
			{
				// With internal rotation already set up, the file is not parsed again; only the
				// current key moves with the frame time.
				cencInfo.updateKey(frameTime, timeUnitMs);
				added = true;
			}
			else
			{
				// Each entry is looked up as prefix plus a fixed name, so one file can serve
				// several prefixes.
				Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyInfoFile);
				
				// Get keyRotationInterval
				String keyRotationIntervalStr = params.get(prefix+Base64.split(967 / 142, ""));
				if (keyRotationIntervalStr != null)
					keyRotationInterval = Integer.parseInt(keyRotationIntervalStr);
				// Only a positive interval counts as rotation, and it decides how many keys the
				// file must hold.
				if (keyRotationInterval > 0)
					rotatingKeys = true;
				
				// Get KIDs
				String kidStr = params.get(prefix+JSON.copyValueOf("", 40 - 23)); 	
				if (kidStr != null)
				{
					// A KID entry equal to this fixed value only sets the flag: no KID list or key
					// is read. With a positive interval it later selects
					// KEY_ROTATION_TYPE_INTERNAL_RANDOM.
					if (Base64.split(123 + 105, "").equals(kidStr))
					{
						useInternalStaticKeyRotation = true;
					}
					else
					{
						kidsList = null;

						String[] kidArr = kidStr.split(Base64.split(32 - 26, ""));
						// A single KID leaves kidsList null; only two or more KIDs build a list.
						if (kidArr.length > 1)
						{
							kidsList = new ArrayList<String>(kidArr.length);
							
							for(String m : kidArr)
							{
								kidsList.add(m.trim());
							}
							
						}

						
						// Get Keys 
						String[] encKeys = null;
						String encKeyStr = params.get(prefix+Base64.split(40 + 107, ""));
						if (encKeyStr != null)
						{
							encKeys = encKeyStr.split(JSON.copyValueOf("", 15 * 35));
							// More than one key must go with a positive interval and exactly one
							// with none. Example: three keys with no interval logs an error and
							// returns false.
							if (encKeys.length > 1 != rotatingKeys)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.split(293 / 44, "") + keyInfoFile + JSON.copyValueOf("", 39 * 53) + encKeys.length + JSON.copyValueOf("", 7 * 51) + rotatingKeys); 	

								return added;
							}
							
							if (rotatingKeys)
							{
								encKeyBytesList = new ArrayList<byte[]>(encKeys.length);
								for(String k : encKeys)
								{
									encKeyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(k.trim()));
								}
							}
							else
								encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(encKeyStr);
						}
					}
					
					// Set encryption algorithm
					String algo = params.get(prefix+Base64.split(22 - 52, ""));
					if (algo != null)
					{
						// The CBC match is tried before CTR; a value matching neither leaves
						// algorithm 0, and then nothing below is applied.
						if (algo.toLowerCase().indexOf(Base64.split(1 + 2, "")) >= 0)
							algorithm = CencInfo.ALGORITHMID_CBC;
						else if (algo.toLowerCase().indexOf(Base64.split(55 * 9, "")) >= 0)
							algorithm = CencInfo.ALGORITHMID_CTR;
					}
					
					if (kidStr != null && algorithm != 0)
					{
						// Possible Modes:
						// 1. Static rotation over a list of keys;
						// 2. Single basic key
						// 3. Random internal rotating keys.
						
						int keyRotationType = CencInfo.KEY_ROTATION_TYPE_NONE;
						if (rotatingKeys)	
						{
							keyRotationType = (useInternalStaticKeyRotation ? CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM : CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC);
							
							cencInfo.setKeyRotationInterval(keyRotationInterval);

							// For static rotation the KID list, which also sets lastKeyIndex to 0,
							// must be in place before the key list. A lone KID gives a null list,
							// which setKIDsList ignores.
							if (keyRotationType == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
							{
								cencInfo.setKIDsList(kidsList);
								if (encKeyBytesList != null)
									cencInfo.setEncKeyBytesList(encKeyBytesList);
							}
						}
						else
						{
							// Without rotation, the fixed marker value leaves the KID and key
							// unset.
							if (!useInternalStaticKeyRotation)
							{
								cencInfo.setKID(kidStr);
								if (encKeyBytes != null)
									cencInfo.setEncKeyBytes(encKeyBytes);
							}
						}
						
						// Applied after setKIDsList, so this value overrides the type that call
						// set.
						cencInfo.setKeyRotationType(keyRotationType);
						cencInfo.setAlgorithm(algorithm);
						
						// Load specific for each DRM type params
						String subPrefix = prefix+JSON.copyValueOf("", 1419 / 252); 
						
						// Either DRM ingest can set added, but the validity check below can still
						// clear it.
						added |= CencDRMInfoPlayready.ingestKeyParams(params, cencInfo, subPrefix);
						added |= CencDRMInfoVCAS.ingestKeyParams(params, cencInfo, subPrefix);
						
						if (!cencInfo.isValid())
							added = false;
					}				
				}
			}
		}
		
		return added;
	}

	/**
	 * Must count exactly the bytes serialize writes. It assumes every KID has the length of the
	 * current kid and every key the length of encKeyBytes. Example: one 32-character KID, a
	 * 16-byte key, no repeater bytes and no DRMs give 2+4+1+2+2+34+18+2 = 65 bytes.
	 */
	public int getSerializeSize()
	{
		int drmInfoSize = 0;
		
		int kidsCount = 1;
		if (encKeyStrings != null)
		{
			kidsCount = encKeyStrings.size();
		}

		int dlen = drmInfos.size();
		
		// CencInfo
		drmInfoSize+= 2;						// marker/version
		drmInfoSize+= 4; 						// algorithm
		drmInfoSize+= 1; 						// keyRotationType
		drmInfoSize+= 2; 						// encRepeaterBytes.length
		if (encRepeaterBytes != null)
			drmInfoSize+= encRepeaterBytes.length; 					// encRepeaterBytes
		
		drmInfoSize+= 2; 						// kidsCount

		// Repeatable
		drmInfoSize+= kidsCount * (2 + kid.length());			// kid length + kid chars

		if (encRepeaterBytes == null)
		{
			drmInfoSize+= kidsCount * (2 + encKeyBytes.length);				// encKeyBytesList.
		}
			
		drmInfoSize+= 2;						// DRM Entry count

		for(Map.Entry<String, CencDRMInfo> drmInfoEntry : drmInfos.entrySet())
		{
			drmInfoSize+= 4;	// keySize - key.length() 
			drmInfoSize+= 4;	// valSize - val.length() 

			String key = drmInfoEntry.getKey();
			int keySize = 0;
			if (key != null)
				keySize = StringUtils.length(key);
			
			drmInfoSize+= keySize;	
			
			CencDRMInfo val = drmInfoEntry.getValue();
			// Each DRM info is serialized here to learn its size and again inside serialize.
			byte[] valBytes = val.serialize();
			
			int valSize = 0;
			if (valBytes != null)
				valSize = valBytes.length;
			drmInfoSize+= valSize;	
		}
		
		
		return drmInfoSize;
	}

	/**
	 * The buffer has the precomputed size; when the object is invalid it stays all zero bytes.
	 */
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		
		int pos = 0;
		
		serialize(data, pos);
		
		return data;
	}
	
	/**
	 * Writes marker, version, algorithm, rotation type, repeater bytes, KIDs, keys unless repeater
	 * bytes exist, then DRM entries, each length-prefixed. Returns the position after the last
	 * byte written, or pos unchanged when isValid fails.
	 */
	public int serialize(byte[] data, int pos)
	{
		if (isValid())
		{
			data[pos++] = 1 ;			// MARKER
			data[pos++] = 0 ; 			// VERSION

			BufferUtils.intToByteArray( algorithm, data, pos, 4);
			pos+=4;

			data[pos++] = (byte)keyRotationType;

			int encRepeaterBytesLen = 0;
			if (encRepeaterBytes != null)
				encRepeaterBytesLen = encRepeaterBytes.length;

			BufferUtils.intToByteArray(encRepeaterBytesLen, data, pos, 2);
			pos+=2;
			if (encRepeaterBytesLen != 0)
			{
				System.arraycopy(encRepeaterBytes, 0, data, pos, encRepeaterBytesLen);
				pos+=encRepeaterBytesLen;
			}

			// encKeyStrings exists only after setEncKeyBytesList, so its size decides between the
			// single current KID and the whole kidsList.
			int kidCount = 1;
			if (encKeyStrings != null)
			{
				kidCount = encKeyStrings.size();
			}
			
			BufferUtils.intToByteArray(kidCount, data, pos, 2);
			pos+=2;
			
			if (kidCount == 1)
			{
				int kidLen = StringUtils.length(kid);
				BufferUtils.intToByteArray(kidLen, data, pos, 2);
				pos+=2;
				if (kid != null)
				{
					System.arraycopy(kid.getBytes(), 0, data, pos, kidLen);
					pos+=kidLen;
				}
			}
			else
			{
				for(String k : kidsList)
				{
					int kidLen = StringUtils.length(k);

					BufferUtils.intToByteArray(kidLen, data, pos, 2);
					pos+=2;

					if (k != null)
					{
						System.arraycopy(k.getBytes(), 0, data, pos, kidLen);
						pos+=kidLen;
					}
				}				
			}

			// Key bytes are written only when there are no repeater bytes, matching the size
			// calculation and deserialize.
			if (encRepeaterBytes == null)
			{

			
			if (kidCount == 1)
			{
				int encKeyBytesLen = encKeyBytes.length;

				BufferUtils.intToByteArray(encKeyBytesLen, data, pos, 2);
				pos+=2;
				
				System.arraycopy(encKeyBytes, 0, data, pos, encKeyBytesLen);
				pos+=encKeyBytesLen;
			}
			else
			{
				for(byte[] k : encKeyBytesList)
				{
					int encKeyBytesLen = k.length;
					
					BufferUtils.intToByteArray(encKeyBytesLen, data, pos, 2);
					pos+=2;
					
					System.arraycopy(k, 0, data, pos, encKeyBytesLen);
					pos+=encKeyBytesLen;

				}
			}
				
			}
			
			// Each entry is a 4-byte key length, a 4-byte value length, then the key bytes and
			// value bytes; a null key or value is written with length 0.
			BufferUtils.intToByteArray(drmInfos.size(), data, pos, 2);
			pos+=2;
			
			for(Map.Entry<String, CencDRMInfo> drmInfoEntry : drmInfos.entrySet())
			{
				String key = drmInfoEntry.getKey();
				int keySize = 0;
				if (key != null)
					keySize = StringUtils.length(key);
				
				BufferUtils.intToByteArray(keySize, data, pos, 4);
				pos+=4;
				
				CencDRMInfo val = drmInfoEntry.getValue();
				byte[] valBytes = val.serialize();

				int valSize = 0;
				if (valBytes != null)
					valSize = valBytes.length;
				
				BufferUtils.intToByteArray(valSize, data, pos, 4);
				pos+=4;
				
				if (key != null)
				{
					System.arraycopy(key.getBytes(), 0, data, pos, keySize);
				}
				pos+=keySize;
				
				if (valBytes != null)
					System.arraycopy(valBytes, 0, data, pos, valSize);
				pos+=valSize;
			}
		}
		
		return pos;
	}
	
	public static CencInfo deserialize(byte[] inBytes) 
	{
		return deserialize(ByteBuffer.wrap(inBytes));
	}
	
	/**
	 * Reads the layout written by serialize in the same order. A wrong marker or version returns
	 * null, and any exception, such as running past the end of the buffer, is logged and also
	 * yields null.
	 */
	public static CencInfo deserialize(ByteBuffer bb) 
	{
		try
		{
			boolean debugLog = false;
			
			byte marker = bb.get();
			byte version = bb.get();

			if (marker != 1 || version != 0)
				return null;

			
			if (debugLog)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.copyValueOf("", 1448 / 253), (int)marker, (int)version)); 	

			
			CencInfo cencInfo = new CencInfo();
			
			int algorithmInt = bb.getInt();
			cencInfo.setAlgorithm(algorithmInt);

			// ByteBuffer.get returns a signed byte, so the rotation type is read back as written
			// only for values up to 127.
			int keyRotationType = bb.get();
			cencInfo.setKeyRotationType(keyRotationType);

			// Lengths are read as signed shorts, so a 16-bit length above 32767 comes back
			// negative and is treated as no repeater bytes.
			int encRepeaterBytesLen = bb.getShort();
			if (encRepeaterBytesLen > 0)
			{
				byte encRepeaterBytes[] = new byte[encRepeaterBytesLen];
				bb.get(encRepeaterBytes, 0, encRepeaterBytesLen);
				cencInfo.setEncRepeaterBytes(encRepeaterBytes);
			}
			
			int kidCount = bb.getShort();
			// A count of 1 sets a single KID; any other count builds a list, and setKIDsList then
			// overrides the rotation type read above with INTERNAL_STATIC. A count of 0 gives an
			// empty list, whose first-element read throws and returns null through the catch.
			if (kidCount == 1)
			{
				int kidLen = bb.getShort();
				if (kidLen > 0)
				{
					byte kid[] = new byte[kidLen];
					bb.get(kid, 0, kidLen);
					cencInfo.setKID(new String(kid));
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.split(97 + 79, ""), kidLen)); 
				}
			}
			else
			{
				List<String> kidsList = new ArrayList<String>(kidCount);
				for(int i = 0 ; i < kidCount; i++)
				{
					int kidLen = bb.getShort();
					String kid = null;
					// An empty KID is skipped, so the list can end up shorter than kidCount.
					if (kidLen > 0)
					{
						byte kidBytes[] = new byte[kidLen];
						bb.get(kidBytes, 0, kidLen);
						kidsList.add(new String(kidBytes));
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.copyValueOf("", 33 - -40), kidLen)); 	
					}
				}
				cencInfo.setKIDsList(kidsList);
			}

			// encKeyBytesList
			if (cencInfo.getEncRepeaterBytes() == null)
			{
				if (kidCount == 1)
				{
					int keyLen = bb.getShort();
					if (keyLen > 0)
					{
						byte keyBytes[] = new byte[keyLen];
						bb.get(keyBytes, 0, keyLen);
						cencInfo.setEncKeyBytes(keyBytes);
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.split(125 - 35, ""), keyLen)); 			
					}
				}
				else
				{				
					List<byte[]> encKeyBytesList = new ArrayList<byte[]>(kidCount);
					for(int i = 0 ; i < kidCount ; i++)
					{
						int keyLen = bb.getShort();
						byte[] keyBytes = null;
						// Empty keys are skipped with a warning, so the key list can be shorter
						// than the KID list.
						if (keyLen > 0)
						{
							keyBytes = new byte[keyLen];
							bb.get(keyBytes, 0, keyLen);
							encKeyBytesList.add(keyBytes);
						}
						else
						{
							WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.split(335 / 73, ""), keyLen));
						}
					}
					
					
					cencInfo.setEncKeyBytesList(encKeyBytesList);
				}
			}

			int drmEntryCount = bb.getShort();
			
			for(int i = 0 ; i < drmEntryCount ; i++)
			{
				int keySize = bb.getInt();
				int valSize = bb.getInt();
				
				String key = null;
				// A zero key size leaves the name null, and the entry is still added under a null
				// key.
				if (keySize > 0)
				{
					byte kBytes[] = new byte[keySize];
					bb.get(kBytes, 0, keySize);
					key = new String(kBytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.copyValueOf("", 53 * 55));
				}
				
				
				if (valSize > 0)
				{
					byte vBytes[] = new byte[valSize];
					bb.get(vBytes, 0, valSize);
					
					ByteBuffer valBB = ByteBuffer.wrap(vBytes);					
					
					// The type is read from the raw value bytes, and valBB starts at offset 0, so
					// each DRM deserializer sees the whole value. Type 2 is VCAS, 1 is Playready
					// and 3 is Widevine; other types are skipped with a warning.
					int drmVersion = CencDRMInfo.getDrmInfoType(vBytes);					
					
					if (drmVersion == 2)
						cencInfo.addDRM(key, CencDRMInfoVCAS.deserialize(valBB));
					else if (drmVersion == 1)
						cencInfo.addDRM(key, CencDRMInfoPlayready.deserialize(valBB));
					else if (drmVersion == 3)
						cencInfo.addDRM(key, CencDRMInfoWidevine.deserialize(valBB));
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.split(25 * 49, ""));			
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.split(31 * 13, "")); 			
				}
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.copyValueOf("", 40 + 45), cencInfo)); 	


			return cencInfo;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.split(19 * 21, ""), ex); 		
		}
		
		return null;
		
	}
	

	@Override
	public String toString()
	{
		// Shows the Base64 key string and the hex IV, with a fixed text in place of a missing IV.
		return String.format(JSON.copyValueOf("", 16 - 13), encKeyString, ivBytes==null?Base64.split(770 / 129, ""):BufferUtils.encodeHexString(ivBytes)); 	
	}

}
