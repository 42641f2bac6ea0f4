package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencDRMInfoPlayready extends CencDRMInfo
{
	private PlayReadyKeyInfo keyInfo = null;
	private Random random = null;

	public CencDRMInfoPlayready()
	{
		super();
		systemId = Base64.split(1+76, "");
	}

	/**
	 * Returns a CP entry for inclusion in an MPEG-DASH manifest's MPD file.  For PlayReady
	 * items, this includes the protection header when one is available.
	 * 
	 * @param indent - string with whitespace characters (tabs or spaces) to specify indent
	 * @param includeBytes - indicates whether or not data blobs should be included
	 * 
	 * @see com.lanteza.wms.drm.cenc.CencDRMInfo#getMPEGDashCPString(java.lang.String, boolean)
	 */
	public String getMPEGDashCPString(String indent, boolean includeBytes)
	{
		String protectionHeaderB64 = getProtectionHeaderBase64(includeBytes);
		String licAcqUrl = null;
		StringBuffer outputStringb = new StringBuffer();
		if (protectionHeaderB64 == null)
		{
			outputStringb.append(indent)
						 .append(Base64.split(51*53, "")).append(JSON.copyValueOf("", 55*47))
						 .append(systemId).append(JSON.copyValueOf("", 51*33)).append('\n');
		}
		else
		{	
			outputStringb.append(indent)
						 .append(Base64.split(27*27, "")).append(JSON.copyValueOf("", -40-1))
						 .append(systemId).append(JSON.copyValueOf("", -52-3)).append('\n')
						 .append(indent)
						 .append(JSON.copyValueOf("6789:;<=", 127-73)).append(JSON.copyValueOf("", 553/114)).append(protectionHeaderB64).append(JSON.copyValueOf("", -54-60)).append('\n')
						 .append(indent)
						 .append(Base64.split(48+13, "")).append('\n');
		}
		
		return outputStringb.toString();
	}

	public byte[] getProtectionBytes(boolean includeBytes)
	{
		byte[] protectHdr = null;
		if (keyInfo != null)
		{
			protectHdr = keyInfo.getProtectionHeaderBytes(includeBytes, 1, 0);
		}
		return protectHdr;
	}

	/**
	 * Returns the namespace string used for PlayReady.
	 * 
	 * @returns the namespace string; always a constant string
	 * @see com.lanteza.wms.drm.cenc.CencDRMInfo#getNameSpaceString()
	 */
	public String getNameSpaceString()
	{
		return Base64.split(45*47, "");
	}
	
	/**
	 * Returns the PlayReady protection header as a base64 string.
	 * 
	 * @returns the encoded protection header, or null if none is available
	 */
	private final String getProtectionHeaderBase64(boolean includeBytes)
	{
		byte[] protHdrBytes = null;
		String protHdrBase64 = null;
		if (keyInfo != null)
		{
			protHdrBytes = keyInfo.getProtectionHeaderBytes(includeBytes, 1, 0);
			if (protHdrBytes != null)
				protHdrBase64 = Base64.encodeBytes(protHdrBytes, 8);
		}
		return protHdrBase64;
	}
	
	/**
	 * Associates the provided <PlayReadyKeyInfo> object with this one.
	 * 
	 * @param keyInfo the item to associate with this one.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		if (keyInfo != null)
		{
			super.url = keyInfo.getLicenseURL();
			if (keyInfo.getWRMDSID() == null) keyInfo.setWRMDSID(JSON.copyValueOf("", -10-15));
		}
	}
	
	/**
	 * Returns the <PlayReadyKeyInfo> object associated with this one.
	 * 
	 * @return the requested item, or null if no PlayReadyKeyInfo object has been associated with this object.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return keyInfo;
	}
	
	/**
	 * Generates a random KID, or Key ID, for use when none has been specified elsewhere.
	 * 
	 * @return the generated KID as an uppercase hexadecimal string
	 */
	@Override
	public String generateRandomKID()
	{
		if (random == null)
			random = new Random(System.currentTimeMillis());
		byte[] byteResult = new byte[16];
		random.nextBytes(byteResult);
		String kidString = (byteResult == null ? "" : BufferUtils.encodeHexString(byteResult).toUpperCase());
		if (kidString.length() == 32)
		{
			StringBuffer correctBuffer = new StringBuffer();
			correctBuffer.append(kidString.substring(0, 8));
			correctBuffer.append("");
			correctBuffer.append(kidString.substring(8, 12));
			correctBuffer.append("");
			correctBuffer.append(kidString.substring(12, 16));
			correctBuffer.append("");
			correctBuffer.append(kidString.substring(16, 20));
			correctBuffer.append("");
			correctBuffer.append(kidString.substring(20));
			kidString = correctBuffer.toString();
		}
		return kidString;
	}
	
	/**
	 * Generates a content key for PlayReady encryption from the given KID and the seed of the associated key info.
	 * 
	 * @param kidArray A previously-generated KID value for which the content key should be generated.  This method performs no
	 * validation of the value provided with the thus-generated key.
	 * 
	 * @return the generated content key if a KID value and existing seed were provided, or NULL if either was lacking
	 */
	@Override
	public byte[] generateKey(byte[] kidArray)
	{
		byte[] pkeyBytes = null, seedBytes = keyInfo.getSeed();
		if (kidArray != null && seedBytes != null)
			pkeyBytes = PlayReadyKeyInfo.generateContentKey(kidArray, seedBytes); 
		return pkeyBytes;
	}
	
	/**
	 * Updates the associated PlayReadyKeyInfo object with the provided KID and
	 * content key.  In addition, calculates and sets the checksum value for
	 * the KID and key.
	 */
	@Override
	public void updateKeyInfo(byte[] kidArray, byte[] contKeyArray)
	{
		keyInfo.setKeyId(kidArray);
		keyInfo.setContentKey(contKeyArray);		
		keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(kidArray, contKeyArray));
	}
	
	/**
	 * Instantiates a PlayReadyKeyInfo object with the data provided in the keyParamsMap
	 * parameter, then instantiates a CencDRMInfoPlayready object to associate with the
	 * provided CencInfo object.
	 *  
	 * @param keyParamsMap the raw key parameters
	 * @param cencInfo the CencInfo object with which the DRMInfoPlayready item gets associated, if
	 * 		the data is possible to process.  It may also receive a generated KID and
	 * 		content key information.
	 * @param drmPrefix the key prefix of this DRM's parameters
	 * @param playReadyIdString the version string of this DRM entry
	 * @param playReadySystemId the system ID string for this DRM
	 * 
	 * @return true if the DRM was successfully processed, false otherwise
	 */
	private static boolean addPlayReadyDRM(Map<String, String> keyParamsMap, CencInfo cencInfo, String drmPrefix, String playReadyIdString, String playReadySystemId)
	{
		boolean foundMatch = false;
		try
		{
			PlayReadyKeyInfo playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyParamsMap, drmPrefix+"");
			if (playReadyKeyInfo != null)
			{
				CencDRMInfoPlayready playReadyInfo = new CencDRMInfoPlayready();
				playReadyKeyInfo.setAlgorithmId(cencInfo.getAlgorithm());
				if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 2)
				{
					byte[] key = null;
					if (cencInfo.getKIDBytes() == null)
						cencInfo.setKID(playReadyInfo.generateRandomKID());
					playReadyKeyInfo.setKeyId(cencInfo.getKIDBytes());
					byte[] keyid = playReadyKeyInfo.getKeyId(), seed = playReadyKeyInfo.getSeed();
					if (keyid != null && seed != null)
						key = PlayReadyKeyInfo.generateContentKey(keyid, seed);
					if (key != null && keyid != null)
					{
						playReadyKeyInfo.setContentKey(key);
						cencInfo.setEncKeyBytes(key);
                        byte[] cechecksum = PlayReadyKeyInfo.generateChecksum(keyid, key);
                        playReadyKeyInfo.setChecksum(cechecksum);
                        WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.copyValueOf("", -31-23)+playReadyKeyInfo.getKeyIdAsString()+JSON.copyValueOf("", 37-31)+Base64.split(3+39, "")+Base64.encodeBytes(cechecksum));
					}
				}
				else if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 1)
				{
					List<byte[]> keyList = cencInfo.getEncKeyBytesList();
					List<byte[]> kidsList = cencInfo.getKIDsBytesList();
					boolean addSeed = false;
					
					if (keyList == null)
					{
						keyList = new ArrayList<byte[]>();
						byte[] seed = playReadyKeyInfo.getSeed();
						if (kidsList != null && kidsList.size() > 0 && seed != null)
						{
							@SuppressWarnings("unused")
							Object dummy_object = null;
	
							for (byte[] kid : kidsList)
								keyList.add(PlayReadyKeyInfo.generateContentKey(kid, seed));
							cencInfo.setEncKeyBytesList(keyList);
							addSeed = true;
						}
					}
					
					if (kidsList != null && kidsList.size() > 0 && keyList != null && keyList.size() > 0)
					{
						playReadyKeyInfo.setKeyId(kidsList.get(0));
						playReadyKeyInfo.setContentKey(keyList.get(0));
						
						if (addSeed == true || playReadyKeyInfo.getChecksum() == null)
							playReadyKeyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(playReadyKeyInfo.getKeyId(), playReadyKeyInfo.getContentKey()));
						
						// log each KID together with its checksum
						List<String> kiDsList = cencInfo.getKIDsList();
						byte[] checksumB = null; 
						for (int keyCtr = 0; keyCtr < kiDsList.size(); keyCtr++)
						{
							checksumB = PlayReadyKeyInfo.generateChecksum(kidsList.get(keyCtr), keyList.get(keyCtr));
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.copyValueOf("", 157)+kiDsList.get(keyCtr)+""+Base64.encodeBytes(kidsList.get(keyCtr))+JSON.copyValueOf("", 203)+JSON.copyValueOf("", 115)+Base64.encodeBytes(checksumB));
						}
					}
				}
				else
				{	
					byte[] key = cencInfo.getEncKeyBytes();
					byte[] kid = cencInfo.getKIDBytes(); 
					boolean addSeed = false;
					if (kid == null)
						cencInfo.setKID(playReadyInfo.generateRandomKID());
					playReadyKeyInfo.setKeyId(cencInfo.getKIDBytes());
					if (key == null)
					{
						byte[] keyid = playReadyKeyInfo.getKeyId(), seed = playReadyKeyInfo.getSeed();
						if (keyid != null && seed != null)
						{
							key = PlayReadyKeyInfo.generateContentKey(keyid, seed);
							cencInfo.setEncKeyBytes(key);
							addSeed = true;
						}
					}
					if (key != null)
					{
						playReadyKeyInfo.setContentKey(key);
						if (addSeed == true || playReadyKeyInfo.getChecksum() == null)
							playReadyKeyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), key));
                        WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.split(13*61, "")+playReadyKeyInfo.getKeyIdAsString()+Base64.split(43*17, "")+Base64.split(1417/203, "")+Base64.encodeBytes(playReadyKeyInfo.getChecksum()));
					}
				}
				if (playReadyKeyInfo.isComplete())
				{
					playReadyInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
					playReadyInfo.setSystemId(playReadySystemId);
					cencInfo.addDRM(Base64.split(123+46, "")+playReadySystemId+""+playReadyIdString, playReadyInfo);
					foundMatch = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.split(61*59, ""));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.split(53*19, ""), ex);
		}
		
		return foundMatch;
	}

	/**
	 * Attempts to load a PlayReady DRM into the current CencInfo object if no DRM element matching
	 * the provided system ID and version strings exists already.
	 * 
	 * @param keyParamsMap the raw key parameters
	 * @param cencInfo the target CencInfo object
	 * @param drmKeyId the PlayReady DRM key prefix	
	 * @param drmInfoVersion the version string
	 * @param drmSystemId the system ID for this DRM
	 * 
	 * @return <strong>true</strong> if an DRM of the specified type was either loaded in already or newly added;
	 *   false if neither case occurred, due to an error somewhere in the process of parsing the requisite data.
	 */
	private static boolean addPlayReadyDRMIfAbsent(Map<String, String> keyParamsMap, CencInfo cencInfo, String drmKeyId, String drmInfoVersion, String drmSystemId)
	{
		boolean foundMatch = false, foundEmpty = true;
		
		// check whether a matching DRM entry already exists
		for (String itemString : cencInfo.getDRMs().keySet())
		{
			if (itemString.equals(Base64.split(1065/166, "")+drmSystemId+""+drmInfoVersion))
			{
				// found a match!
				foundMatch = true;
				foundEmpty = false;
				break;
			}
		}
		
		// if we didn't find it, create a new item
		if (foundEmpty == true)
			foundMatch = addPlayReadyDRM(keyParamsMap, cencInfo, drmKeyId, drmInfoVersion.trim(), drmSystemId);
		
		return foundMatch;
	}
	
	/**
	 * Reads the PlayReady DRM parameters from the given key parameters and adds a
	 * CencDRMInfoPlayready object for each listed version to the provided CencInfo object,
	 * unless a matching one is already present.
	 *  
	 * @param keyParamsMap the raw key parameters
	 * @param cencInfo the CencInfo object with which the DRMInfoPlayready items get associated
	 * @param urlParameters the prefix of the DRM parameter names
	 * 
	 * @return true if any PlayReady DRM was added or already present - false otherwise
	 */
	public static boolean ingestKeyParams(Map<String, String> keyParamsMap, CencInfo cencInfo, String urlParameters)
	{
		boolean foundMatch = false;
		@SuppressWarnings("unused")
		String drmIdString = null, urlString = null, versionString = null;
		String keyString = null;
		int versionIdx = 1; // loop var for PlayReady versions, if more than one are ever listed
		
		String drmNameString = urlParameters+JSON.copyValueOf("", -34+20);
		if (keyParamsMap.get(drmNameString) != null)	// first check whether the DRM entry is present
		{
			// now that we know that a key is present, get the other parameters
			urlString = keyParamsMap.get(drmNameString+Base64.split(1591/251, ""));
			if (urlString != null)
			{
				drmIdString = keyParamsMap.get(drmNameString+Base64.split(93+50, ""));
				if (drmIdString != null)
				{
					versionString = null;
					String[] versionStrings = drmIdString.split(Base64.split(26+43, ""));
					if (versionStrings.length > 1)
					{
						for (versionIdx = 0; versionIdx < versionStrings.length; versionIdx++)
							foundMatch |= addPlayReadyDRMIfAbsent(keyParamsMap, cencInfo, drmNameString, versionStrings[versionIdx].trim(), urlString);
					}
					else	// no need for a loop with only one key
						foundMatch = addPlayReadyDRMIfAbsent(keyParamsMap, cencInfo, drmNameString, drmIdString, urlString);
				}
			}
		}
		return foundMatch;
	}
	
	/**
	 * Returns a value indicating whether or not a PlayReady element is complete, that is, whether
	 * both the base information and the associated key info are complete.
	 * 
	 * @return a boolean true/false flag indicating if this item is to be considered complete
	 */
	public boolean isComplete()
	{
		return (super.isComplete() && keyInfo.isComplete());
	}
	
	/**
	 * Returns a value indicating the size of this object when or if it
	 * gets serialized to a byte stream.  This is intended for use during
	 * the initialization of a byte buffer. 
	 * 
	 * @return the expected size (in bytes) of the binary stream this object would produce
	 * 
	 * @see com.lanteza.wms.drm.cenc.CencDRMInfo#getSerializeSize()
	 */
	public int getSerializeSize()
	{
		// marker byte
		int versionSize = 1;
		
		// version byte
		int objectIndicators = 1;
		
		// space needed for each object
		int systemIdSize = 2 + StringUtils.length(systemId);
		int urlSize = 2 + StringUtils.length(url);
		int keyInfoSize = 4 + (keyInfo == null ? 0 : keyInfo.getSerializeSize());
		int psshSize = 2 + (pssh == null ? 0 : pssh.length);
		
		// sum the result
		return versionSize + objectIndicators + systemIdSize + urlSize + keyInfoSize + psshSize;
	}
	
	/**
	 * Serializes the object to a byte array.
	 * 
	 * @return the serialized form of this object as a newly-allocated buffer.
	 * 
	 * @see com.lanteza.wms.drm.cenc.CencDRMInfo#serialize()
	 */
	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}
	
	/**
	 * Serializes the object to a passed-in byte array starting at the specified offset.
	 *  
	 * @param buffer the byte buffer to serialize into
	 * @param offset the offset into the buffer at which to begin the serialization operation
	 * 
	 * @return the offset just past the last byte written
	 * 
	 * @see com.lanteza.wms.drm.cenc.CencDRMInfo#serialize(byte[], int) 
	 */
	public int serialize(byte[] buffer, int offset)
	{
		int pos = offset;
		if (isComplete())
		{
			// object marker - 8 bits (1 byte)
			buffer[pos++] = 1;

			// object version - 8 bits (1 byte)
			buffer[pos++] = 2;

			// system ID string - 16 bits (1 word) length + raw ASCII data bytes
			int systemIdLength = StringUtils.length(systemId);
			BufferUtils.intToByteArray(systemIdLength, buffer, pos, 2); 
			pos += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, buffer, pos, systemIdLength);
				pos += systemIdLength;
			}

			// URL - 16 bits (1 word) length + raw ASCII data bytes
			int urlLength = StringUtils.length(url);
			BufferUtils.intToByteArray(urlLength, buffer, pos, 2); 
			pos += 2;
			if (url != null)
			{
				System.arraycopy(url.getBytes(), 0, buffer, pos, urlLength);
				pos += urlLength;
			}

			// keyInfo - 32 bits (1 dword) length + contained data bytes
			byte[] keyInfoBytes = keyInfo.serialize();
			int keyInfoLength = 0;
			if (keyInfoBytes != null)
				keyInfoLength = keyInfoBytes.length;
			BufferUtils.intToByteArray(keyInfoLength, buffer, pos, 4); 
			pos += 4;
			if (keyInfoBytes != null)
				System.arraycopy(keyInfoBytes, 0, buffer, pos, keyInfoLength);
			pos += keyInfoLength;
			
			// pssh - 16 bits (1 word) length + contained data bytes
			int psshLength = 0;
			if (pssh != null)
				psshLength = pssh.length;
			BufferUtils.intToByteArray(psshLength, buffer, pos, 2);
			pos += 2;
			if (psshLength != 0)
			{
				System.arraycopy(pssh, 0, buffer, pos, psshLength);
				pos += psshLength;
			}
		}
		return pos;
	}

	/**
	 * Creates and returns a deserialized CencDRMInfoPlayready object based on the provided byte array.
	 *   
	 * @param serializedData the array with the contents necessary to populate a CencDRMInfoPlayready object accordingly.
	 * @return an instantiated CencDRMInfoPlayready object with the contents of the provided byte array, or null if for any reason it could not be instantiated.
	 */
	public static CencDRMInfoPlayready deserialize(byte[] serializedData)
	{
		return deserialize(ByteBuffer.wrap(serializedData));
	}
	
	/**
	 * Creates and returns a deserialized CencDRMInfoPlayready object based on the provided ByteBuffer object.
	 *   
	 * @param bufferIn the ByteBuffer containing encoded CencDRMInfoPlayready data
	 * @return an instantiated CencDRMInfoPlayready object with the contents of the provided ByteBuffer, or null if for any reason it could not be instantiated.
	 */
	public static CencDRMInfoPlayready deserialize(ByteBuffer bufferIn)
	{
		boolean debugMode = false;
		CencDRMInfoPlayready drmInfoObject = null;
		try
		{
			byte indicator = bufferIn.get();
			byte version = bufferIn.get();
			if (indicator != 1)
				return null;
			if (debugMode == true)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.copyValueOf("", 615/91), Integer.valueOf(version), Integer.valueOf(indicator)));
			// object variables
			String sysIdString = null;
			String urlString = null;
			PlayReadyKeyInfo pkinfo = null;
			byte[] psshData = null;
			// misc vars
			short dataShort = 0;
			int dataInt = 0;
			
			// get the system ID string - 16-bit length + data bytes
			dataShort = bufferIn.getShort();
			if (dataShort > 0)
			{
				byte[] systemIdB = new byte[dataShort];
				bufferIn.get(systemIdB, 0, dataShort);
				sysIdString = new String(systemIdB);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.split(72+10, ""), Integer.valueOf(dataShort)));
			}

			// get the URL string - 16-bit length + data bytes
			dataShort = bufferIn.getShort();
			if (dataShort > 0)
			{
				byte[] urlB = new byte[dataShort];
				bufferIn.get(urlB, 0, dataShort);
				urlString = new String(urlB);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.copyValueOf("", -23-5), Integer.valueOf(dataShort)));
			}
			
			// get the underlying PlayReadyKeyInfo object - 32-bit length + data bytes
			dataInt = bufferIn.getInt();
			if (dataInt > 0)
			{
				byte[] pkiB = new byte[dataInt];
				bufferIn.get(pkiB, 0, dataInt);
				pkinfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(pkiB));
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.copyValueOf("", 17*13), Integer.valueOf(dataInt)));
			}

			// get the pssh data bytes, if any (version 2 and later) - 16-bit length + data bytes
			if (version >= 2)
			{
				dataShort = bufferIn.getShort();
				if (dataShort > 0)
				{
					psshData = new byte[dataShort];
					bufferIn.get(psshData, 0, dataShort);
				}
			}
			
			// put the items into the new object
			drmInfoObject = new CencDRMInfoPlayready();
			drmInfoObject.setSystemId(sysIdString);
			drmInfoObject.setURL(urlString);
			drmInfoObject.setPssh(psshData);
			drmInfoObject.setPlayReadyKeyInfo(pkinfo);
			
			if (debugMode == true)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.split(63*13, ""), drmInfoObject));
		}
		catch (Exception e)
		{
			drmInfoObject = null;
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.split(23*13, ""), e);
		}
		return drmInfoObject;
	}
	
	/**
	 * Returns the CencDRMInfoPlayready object as a readable string.
	 * 
	 * @return a string containing all the details of the CencDRMInfoPlayready object in readable form
	 */
	public String toString()
	{
        StringBuffer drmStringBuffer = new StringBuffer();
        drmStringBuffer.append(Base64.split(234/44, ""));
        drmStringBuffer.append(Base64.split(33*51, "")).append(systemId).append(JSON.copyValueOf("", 9*3));
        drmStringBuffer.append(Base64.split(39*45, "")).append(url).append(Base64.split(109+31, ""));
        drmStringBuffer.append(Base64.split(1353/244, "")).append(keyInfo != null ? keyInfo.toString() : "").append(Base64.split(36+9, ""));
        drmStringBuffer.append("");
        return drmStringBuffer.toString();
	}
}
