/*
 * Holds one content-protection key record (key id, seed, content key, checksum, license URL,
 * cipher algorithm id, IV length) and builds the text and binary structures derived from it. A
 * 16-byte content key is derived from key id and seed by three chained digests, and an 8-byte
 * checksum by encrypting the reordered key id under that key, so generateContentKey must run
 * before generateChecksum. getWRMHeaderStr renders the fields as a header string,
 * getProtectionHeaderBytes wraps it in a length-prefixed record layout, and
 * getProtectionEnvelopeBytes places such a record after a fixed 50-byte preamble. serialize and
 * deserialize round-trip only the core key fields, tagged with encryption type 2.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{

	/**
	 * Length of the derived content key and of the loop in generateContentKey that folds each
	 * digest's halves into it.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * The seed is cut or zero-padded to exactly this many bytes before hashing, so seeds that
	 * differ only past byte 30 give the same content key.
	 */
	public static final int SEED_TRUNC_SIZE = 30;
	
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS 		= "";
	public static final String WRMHEADER_VERSION_4000	= "";
	public static final String WRMHEADER_VERSION_4100	= "";
	
	public static final int ALGORITHMID_NONE 				= 0;
	public static final int ALGORITHMID_CTR 				= 1;
	public static final int ALGORITHMID_CBC 				= 2;
	
	public static final int EMPTYLICENSELEN = 10240;
	
	/**
	 * Record type codes written into protection-header records; 1 marks the header string record
	 * and 3 the license record, and the rights record written by getProtectionHeaderBytes also
	 * uses 3.
	 */
	public static final int PLAYREADYOBJECT_WRMHEADER		= 1;
	public static final int PLAYREADYOBJECT_RESERVED		= 2;
	public static final int PLAYREADYOBJECT_LICENSE			= 3;

	/**
	 * Defaults to CTR; isComplete rejects ALGORITHMID_NONE, and the value is rendered into the
	 * header string through PlayReadyUtils.algorithmIdToString.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;

	/**
	 * Only stored, compared and serialized here; no byte layout in this class depends on it.
	 */
	private int ivLen = 16;

	/**
	 * Guarded by synchronizing on the map itself in the add and get methods; getWRMHeaderStr
	 * iterates it without that lock.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";

	/**
	 * Both defaults come from library calls and can be replaced through setters; getWRMHeaderStr
	 * overwrites wrmHeaderVersion when it builds the smooth-streaming form.
	 */
	private String wrmHeaderXMLNS = Base64.split(74 + 76, "");
	private String wrmHeaderVersion = Base64.split(35 - -25, "");
	private String wrmDsid = null;
	
	/**
	 * Null-safe equality: two nulls are equal, one null is unequal, otherwise the first object's
	 * equals decides.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if(o1 == null && o2 == null)
			return true;
		else if(o1 != null && o2 == null)
			return false;
		else if(o1 == null && o2 != null)
			return false;
		else
			return o1.equals(o2);
	}
	
	/**
	 * Compares every field except wrmCustomAttributes, with arrays compared by content, so two
	 * records that differ only in custom attributes are equal.
	 */
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)o;
		if(algorithmId != keyInfo.algorithmId || ivLen != keyInfo.ivLen || !StringUtils.equals(licenseURL, keyInfo.licenseURL))
			return false;
		
		if(!StringUtils.equals(wrmCustomAttributeXMLNS, keyInfo.wrmCustomAttributeXMLNS) || !StringUtils.equals(wrmHeaderXMLNS,keyInfo.wrmHeaderXMLNS) || !StringUtils.equals(wrmHeaderVersion,keyInfo.wrmHeaderVersion))
			return false;
		
		if(!StringUtils.equals(wrmDsid, keyInfo.wrmDsid) || !Arrays.equals(keyId, keyInfo.keyId))
			return false;
		
		if(!Arrays.equals(seed, keyInfo.seed) || !Arrays.equals(contentKey, keyInfo.contentKey) || !Arrays.equals(checksum, keyInfo.checksum))
			return false;
		
		return true;
	}

	/**
	 * Mixes the same fields equals compares, in a 31-multiplier chain with null as 0, keeping
	 * equal objects on equal hashes.
	 */
	public int hashCode()
	{
		int ret = 0;
		ret = 31 * ret + algorithmId;
		ret = 31 * ret + ivLen;
		ret = 31 * ret + (licenseURL == null ? 0 : licenseURL.hashCode());
		
		ret = 31 * ret + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
		ret = 31 * ret + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
		ret = 31 * ret + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
		
		ret = 31 * ret + (wrmDsid == null ? 0 : wrmDsid.hashCode());
		ret = 31 * ret + (keyId == null ? 0 : Arrays.hashCode(keyId));
		ret = 31 * ret + (seed == null ? 0 : Arrays.hashCode(seed));
		ret = 31 * ret + (contentKey == null ? 0 : Arrays.hashCode(contentKey));
		ret = 31 * ret + (checksum == null ? 0 : Arrays.hashCode(checksum));
		
		return ret;
	}
	
	/**
	 * Renders key id, content key and checksum (each as hex and Base64), license URL, algorithm id
	 * and seed hex; null arrays are replaced by a fixed literal so formatting never fails on them.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(43 * 47, ""));
		sb.append(JSON.copyValueOf("", 1328 / 212) + getKeyIdAsString() + Base64.split(31 * 39, ""));
		sb.append(Base64.split(365 / 64, "") + (contentKey == null ? Base64.split(480 / 111, "") : BufferUtils.encodeHexString(contentKey)) + Base64.split(61 + 113, ""));
		sb.append(JSON.copyValueOf("", 10 - -18) + (contentKey == null ? Base64.split(31 + 75, "") : Base64.encodeBytes(contentKey)) + JSON.copyValueOf("", 10 + 7));
		sb.append(JSON.copyValueOf("", 2 - 13) + (checksum == null ? Base64.split(431 / 68, "") : BufferUtils.encodeHexString(checksum)) + JSON.copyValueOf("", 127 + 33));
		sb.append(Base64.split(242 / 70, "") + (checksum == null ? JSON.copyValueOf("", 11 * 41) : Base64.encodeBytes(checksum)) + Base64.split(31 * 51, ""));
		sb.append(JSON.copyValueOf("", 12 + 27) + licenseURL + JSON.copyValueOf("", 301 / 74));
		sb.append(Base64.split(23 * 39, "") + algorithmId + JSON.copyValueOf("", 51 - -10));
		sb.append(Base64.split(1354 / 204, "") + (seed == null ? Base64.split(880 / 145, "") : BufferUtils.encodeHexString(seed)) + "");
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * The seed is not required, since a record may carry a content key set directly rather than
	 * derived.
	 */
	public boolean isComplete()
	{
		return(contentKey != null && keyId != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}
	
	public void generateContentKey()
	{
		if (keyId != null && seed != null){
			contentKey = generateContentKey(keyId, seed);
		}
	}

	/**
	 * Hashes three growing inputs: seed+kid, seed+kid+seed and seed+kid+seed+kid, where kid is the
	 * reordered key id. Each content key byte i is the XOR of bytes i and i+16 of all three
	 * digests, so the digest must be at least 32 bytes long. Returns null when either input is
	 * null.
	 */
	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		byte[] contentKey = null;
		if (keyId != null && seed != null)
		{
			byte[] keyIDSwapped = getKeyIdSwapped(keyId);
			
			// A 20-byte seed fills bytes 0 to 19 and leaves bytes 20 to 29 zero; a 40-byte seed
			// contributes only its first 30 bytes.
			byte[] seedTrunc = new byte[SEED_TRUNC_SIZE];
			System.arraycopy(seed, 0, seedTrunc, 0, Math.min(seedTrunc.length, seed.length));
	
			// Allocated before the try, so if hashing throws, the error is logged and this array
			// is still returned, holding whatever was written before the failure.
			contentKey = new byte[CONTENT_KEY_SIZE];
			try {
				MessageDigest hash = MessageDigest.getInstance(JSON.copyValueOf("", 631 / 112));
				hash.reset();

				hash.update(seedTrunc);
				hash.update(keyIDSwapped);
				byte[] d1 = hash.digest();

				hash.reset();

				hash.update(seedTrunc);
				hash.update(keyIDSwapped);
				hash.update(seedTrunc);
				byte[] d2 = hash.digest();

				hash.reset();

				hash.update(seedTrunc);
				hash.update(keyIDSwapped);
				hash.update(seedTrunc);
				hash.update(keyIDSwapped);
				byte[] d3 = hash.digest();

				// Example for i = 0: contentKey[0] = d1[0] ^ d1[16] ^ d2[0] ^ d2[16] ^ d3[0] ^
				// d3[16].
				for (int i = 0; i < CONTENT_KEY_SIZE; i++)
				{
					contentKey[i] = (byte) (d1[i] ^ d1[i + 0x10] ^ d2[i] ^ d2[i + 0x10] ^ d3[i] ^ d3[i + 0x10]);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.split(1202 / 246, ""), e);
			}
		}
		return contentKey;
	}

	public void generateChecksum()
	{
		if (contentKey != null || keyId != null)
		{
			checksum = generateChecksum(keyId, contentKey);
		}
	}
	
	/**
	 * Encrypts the reordered key id with the content key as cipher key and keeps the first 8
	 * output bytes. Returns null if either input is null, if the output is shorter than 8 bytes,
	 * or if the cipher throws.
	 */
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		byte[] checksum = null;
		if (contentKey != null && keyId != null)
		{
			// Called before the cipher is requested by provider name in getInstance below.
			PlayReadyEncryptor.initProvider();
			try
			{
				Cipher aesCipher = Cipher.getInstance(JSON.copyValueOf("", 23 - 60), "");
				if (aesCipher != null)
				{
					SecretKeySpec aesKey = new SecretKeySpec(contentKey, JSON.copyValueOf("", 12 - -60));

					// The checksum is taken over the same reordered key id that generateContentKey
					// hashes and that the header string carries in Base64.
					byte[] keyIdSwapped = getKeyIdSwapped(keyId);

					aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
					
					byte[] cks = aesCipher.doFinal(keyIdSwapped);
					
					if (cks != null && cks.length >= 8)
					{
						checksum = new byte[8];
						System.arraycopy(cks, 0, checksum, 0, checksum.length);
					}
					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.copyValueOf("", 13 - 9), e);
			}
		}
		return checksum;
	}
	
	/**
	 * Uppercase hex of the key id; a 16-byte id (32 hex digits) is rebuilt from groups of 8, 4, 4
	 * and 4 digits plus the last 12. Any other length is returned ungrouped, and null gives an
	 * empty string.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIDStr = (keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase());
		if(keyIDStr.length() == 32)
		{
			keyIDStr = keyIDStr.substring(0, 8) + "" + keyIDStr.substring(8, 12) + "" + keyIDStr.substring(12, 16)
					+ "" + keyIDStr.substring(16, 20) + "" + keyIDStr.substring(20);
		}
		return keyIDStr;
	}

	public String getKeyIdAsString()
	{
		String keyIDStr = (keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase());
		if(keyIDStr.length() == 32)
		{
			keyIDStr = keyIDStr.substring(0, 8) + "" + keyIDStr.substring(8, 12) + "" + keyIDStr.substring(12, 16)
					+ "" + keyIDStr.substring(16, 20) + "" + keyIDStr.substring(20);
		}
		return keyIDStr;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	/**
	 * Returns a new array and never modifies the input. For a 16-byte id it reverses bytes 0 to 3
	 * and swaps the pairs 4/5 and 6/7, leaving bytes 8 to 15 as they are: 00 01 02 03 04 05 06 07
	 * becomes 03 02 01 00 05 04 07 06. Ids of other lengths are copied unchanged; null gives null.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] keyIdSwapped = null;
		if (keyId != null)
		{
			keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
			if (keyId.length == 16)
			{
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		return keyIdSwapped;
	}

	/**
	 * Same reordering as the static getKeyIdSwapped, applied to this record's key id.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte[] keyIdSwapped = null;
		if (keyId != null)
		{
			keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
			if (keyId.length == 16)
			{
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		return keyIdSwapped;
	}
	
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * The smooth-streaming form carries only the namespace and a version literal, which it also
	 * stores into wrmHeaderVersion, so later calls and equals see that value. The other form adds
	 * key length, algorithm name, reordered key id in Base64, license URL, optional DSID and
	 * custom-attribute blocks, and the checksum in Base64.
	 */
	public String getWRMHeaderStr(boolean isSmoothStreaming)
	{
		String header = null;
		String checksumB64 = (checksum == null ? "" : Base64.encodeBytes(checksum));
		String licenseURL2 = (licenseURL == null ? "" : licenseURL);
		// Without a key id the header still states the 16-byte length and leaves the key id text
		// empty.
		int keyIdLen = (keyId == null ? CONTENT_KEY_SIZE : keyId.length);

		String keyIdB64 = "";
		if (keyId != null)
		{
			keyIdB64 = Base64.encodeBytes(getKeyIdSwapped());
		}
		String customAttrXML = "";
		// HashMap iteration order is unspecified, so the order of custom attributes in the output
		// can vary between runs.
		if (wrmCustomAttributes.size() > 0)
		{
			customAttrXML += JSON.copyValueOf("", 339 / 72) + wrmCustomAttributeXMLNS + Base64.split(708 / 193, "");
			for (String attrName : wrmCustomAttributes.keySet())
			{
				String attrVal = wrmCustomAttributes.get(attrName);
				customAttrXML += "" + attrName + "" + attrVal + Base64.split(-5 - -58, "") + attrName + ""; 
			}
			customAttrXML += JSON.copyValueOf("", 126 - 118);
		}
		String wrmDsidXML = "";
		if(wrmDsid != null)
		{
			wrmDsidXML = Base64.split(-24 - -62, "") + wrmDsid + JSON.copyValueOf("", 51 * 43);
		}
		if (isSmoothStreaming)
		{
			wrmHeaderVersion = JSON.copyValueOf("", 17 * 51);
			header = Base64.split(31 * 41, "") + wrmHeaderXMLNS + Base64.split(609 / 103, "")
					+ wrmHeaderVersion
					+ JSON.copyValueOf("", 1660 / 252);
			
		}
		else
		{
			header = JSON.copyValueOf("", 758 / 170);
			header += wrmHeaderXMLNS + JSON.copyValueOf("", 38 - -20);
			header += wrmHeaderVersion + Base64.split(719 / 145, "");
			header += keyIdLen + JSON.copyValueOf("", 1045 / 225);
			header += PlayReadyUtils.algorithmIdToString(algorithmId) + JSON.copyValueOf("", 1485 / 244);
			header += keyIdB64 + JSON.copyValueOf("", 1667 / 243);
			header += licenseURL2 + Base64.split(32 - 30, "");
			header += wrmDsidXML;
			header += customAttrXML; 
			header += Base64.split(39 * 31, "") + checksumB64;
			header += JSON.copyValueOf("", 27 * 63);
		}
		return header;
	}

	/**
	 * Returns null here, so the license-record branch of getProtectionHeaderBytes yields null for
	 * this class.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}
	
	public byte[] getProtectionEnvelopeBytes(String message)
	{
		return getProtectionEnvelopeBytes(false, message, null);
	}

	public byte[] getProtectionEnvelopeBytes(boolean isSmoothStreaming, String message)
	{
		return getProtectionEnvelopeBytes(isSmoothStreaming, message, null);
	}
	
	public byte[] getProtectionEnvelopeBytes(String message, byte[] licenseBytes)
	{
		return getProtectionEnvelopeBytes(false, message, licenseBytes);
	}
	
	/**
	 * Preamble fields follow the order of headerOffs: 4-byte signature, total length twice, 2-byte
	 * and 2-byte constants, a 4-byte constant, a 24-byte license area, then a 2-byte message
	 * length and a 4-byte header-object length. The message and the protection header object from
	 * getProtectionHeaderBytes follow. Any exception, including a null message, is logged and
	 * yields null.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean isSmoothStreaming, String message, byte[] licenseBytes)
	{
		byte[] cpd = null;
		try
		{
			byte[] protectionHeaderBytes = getProtectionHeaderBytes(isSmoothStreaming, 40);
			
			byte[] wrmBytes = message.getBytes(JSON.copyValueOf("", 100 - 63));
			int wrmHeaderLen = wrmBytes.length-2;
			// Sums to 50. Example: a message that encodes to 102 bytes gives wrmHeaderLen 100, and
			// with a 210-byte header object the envelope is 50 + 100 + 210 = 360 bytes.
			int headerOffs = 4+4+4+2+2+4+24+2+4;
			int headerLen = headerOffs + wrmHeaderLen + protectionHeaderBytes.length;
			cpd = new byte[headerLen];
			int offset = 0;
			
			// signature 'P' 'R' 'E' 0x07
			cpd[offset++] = 'P';
			cpd[offset++] = 'R';	
			cpd[offset++] = 'E';
			cpd[offset++] = (byte) 0x07;		

			// total length, written twice
			BufferUtils.intToByteArray(headerLen, cpd, offset, 4, true);
			offset += 4;
			
			BufferUtils.intToByteArray(headerLen, cpd, offset, 4, true);
			offset += 4;
			
			BufferUtils.intToByteArray(0x0002, cpd, offset, 2, true);
			offset += 2;
						
			BufferUtils.intToByteArray(0x0001, cpd, offset, 2, true);
			offset += 2;
			
			BufferUtils.intToByteArray(0x0002, cpd, offset, 4, true);
			offset += 4;
						
			// license bytes are stored reversed in a 24 byte area
			if(licenseBytes != null)
			{
				// Writes licenseBytes from the last byte back to the first; offset then advances
				// by 24 whatever the license length.
				for(int i=0;i<licenseBytes.length;i++)
				{
					cpd[offset+i] = licenseBytes[licenseBytes.length-i-1];
				}
			}
			offset += 24;
			
			BufferUtils.intToByteArray(wrmHeaderLen, cpd, offset, 2, true);
			offset += 2;

			BufferUtils.intToByteArray(protectionHeaderBytes.length, cpd, offset, 4, true);
			offset += 4;
			
			// message without its byte order mark, with each byte pair swapped
			for (int i = 0; i < wrmHeaderLen / 2; i++)
			{
				cpd[offset + (i << 1) + 0] = wrmBytes[(i << 1) + 2 + 1];
				cpd[offset + (i << 1) + 1] = wrmBytes[(i << 1) + 2 + 0];
			}
			offset += wrmHeaderLen;

			System.arraycopy(protectionHeaderBytes, 0, cpd, offset, protectionHeaderBytes.length);
			offset += protectionHeaderBytes.length;
			
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.copyValueOf("", 15 * 43), e);
		}
		
		return cpd;
	}

	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
	}
	
	public byte[] getProtectionHeaderBytes(int rights)
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, rights);
	}

	public byte[] getProtectionHeaderBytes(boolean isSmoothStreaming, int rights)
	{
		return getProtectionHeaderBytes(isSmoothStreaming, PLAYREADYOBJECT_WRMHEADER, rights);
	}
	
	/**
	 * Returns null for a type other than header or license, for a license type with no license
	 * bytes, or after a logged exception.
	 */
	public byte[] getProtectionHeaderBytes(boolean isSmoothStreaming, int protectionHeaderType, int rights)
	{

		byte[] cpd = null;
		try
		{
			
			if(protectionHeaderType == PLAYREADYOBJECT_WRMHEADER)
			{
				byte[] wrmBytes = getWRMHeaderStr(isSmoothStreaming).getBytes(JSON.copyValueOf("", 53 - 7));
				// The first two bytes of the encoded header string are dropped and each following
				// byte pair is swapped by the loop below before being stored.
				int wrmHeaderLen = wrmBytes.length - 2;
				int headerOffs = 4 + 2 + 2 + 2;
				// When rights is positive, rightsLen reserves 4 + rights bytes and the record
				// count becomes 2; the rights branch writes four of them: type 3, a zero, then the
				// low and high bytes of rights. Example: a 202-byte encoding with rights 0 gives
				// 10 + 200 = 210 bytes.
				int rightsLen = (rights > 0 ? 4 + rights : 0);
				int headerLen = headerOffs + wrmHeaderLen + rightsLen;
				cpd = new byte[headerLen];
				int offset = 0;
	
				// total length
				BufferUtils.intToByteArray(headerLen, cpd, offset, 4, true);
				offset += 4;
	
				// record count
				cpd[offset++] = (byte) (1 + (rights > 0 ? 1 : 0));
				cpd[offset++] = (byte) 0x00;
	
				// record type
				cpd[offset++] = (byte) 0x01;
				cpd[offset++] = (byte) 0x00;
				
				// record data length
				BufferUtils.intToByteArray(wrmHeaderLen, cpd, offset, 2, true);
				offset += 2;
	
				// For each pair i, source bytes 2+2i and 3+2i land at destination 2i+1 and 2i, so
				// encoded bytes A B C D after the first two become B A D C.
				for (int i = 0; i < wrmHeaderLen / 2; i++)
				{
					cpd[offset + (i << 1) + 0] = wrmBytes[(i << 1) + 2 + 1];
					cpd[offset + (i << 1) + 1] = wrmBytes[(i << 1) + 2 + 0];
				}
				offset += wrmHeaderLen;
				
				if (rights > 0)
				{
					cpd[offset++] = 3;
					cpd[offset++] = 0x00;
					cpd[offset++] = (byte)(rights & 0xFF);
					cpd[offset++] = (byte)((rights>>8) & 0xFF);
				}
			}
			else if(protectionHeaderType == PLAYREADYOBJECT_LICENSE)
			{
				// Uses the same 10-byte prefix as the header record but with type
				// PLAYREADYOBJECT_LICENSE and the license bytes copied unchanged.
				byte[] licenseBytes = getELSHeader();
				if(licenseBytes != null)
				{
					int headerOffs = 4 + 2 + 2 + 2;
					int headerLen = headerOffs + licenseBytes.length;
					cpd = new byte[headerLen];
					int offset = 0;
		
					// total length
					BufferUtils.intToByteArray(headerLen, cpd, offset, 4, true);
					offset += 4;
		
					// record count
					cpd[offset++] = (byte) 0x01;
					cpd[offset++] = (byte) 0x00;
		
					// record type
					cpd[offset++] = (byte) PLAYREADYOBJECT_LICENSE;
					cpd[offset++] = (byte) 0x00;
					
					// record data length
					BufferUtils.intToByteArray(licenseBytes.length, cpd, offset, 2, true);
					offset += 2;

					System.arraycopy(licenseBytes, 0, cpd, offset, licenseBytes.length);
					offset += licenseBytes.length;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.split(15 * 11, ""), e);
		}
		return cpd;
	}	
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		return 2;
	}

	/**
	 * Must match serialize byte for byte: 2 tag bytes, two 4-byte ints, then a 2-byte length plus
	 * data for each of five fields. Example: 16-byte key id, 30-byte seed, 16-byte key, 8-byte
	 * checksum and a 20-character URL give 10 + 18 + 32 + 18 + 10 + 22 = 110.
	 */
	public int getSerializeSize()
	{
		int size = 0;

		size += 2;
		size += 4;
		size += 4;

		size += 2 + ArrayUtils.length(keyId);			
		size += 2 + ArrayUtils.length(seed);			
		size += 2 + ArrayUtils.length(contentKey);			
		size += 2 + ArrayUtils.length(checksum);			
		size += 2 + StringUtils.length(licenseURL);
		
		return size;
	}

	public byte[] serialize()
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	/**
	 * The caller must supply at least getSerializeSize bytes from offset; returns the offset just
	 * past the written data. A null field is written as length 0 with no data, which deserialize
	 * reads back as null.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		// Version byte, then the encryption type, which matches getEncryptionType and selects the
		// only case deserialize accepts.
		bytes[offset++] = 1;
		bytes[offset++] = 2;
		
		BufferUtils.intToByteArray(algorithmId, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(ivLen, bytes, offset, 4);
		offset += 4;
		
		int len = ArrayUtils.length(keyId);			
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset += 2;
		if(keyId != null)
		{
			System.arraycopy(keyId, 0, bytes, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(seed);			
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset += 2;
		if(seed != null)
		{
			System.arraycopy(seed, 0, bytes, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(contentKey);			
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset += 2;
		if(contentKey != null)
		{
			System.arraycopy(contentKey, 0, bytes, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(checksum);			
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset += 2;
		if(checksum != null)
		{
			System.arraycopy(checksum, 0, bytes, offset, len);
			offset += len;
		}
		
		len = StringUtils.length(licenseURL);			
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset += 2;
		if(licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, bytes, offset, len);
			offset += len;
		}
		
		return offset;
	}

	/**
	 * Reads the layout written by serialize. Version 1 carries no build-version short; version 2
	 * or higher has one after the type byte. An encryption type other than 2, or any read failure
	 * such as a short buffer, gives null. Custom attributes, namespaces, header version and DSID
	 * are not in the format, so the result has their defaults.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer buffer)
	{
		PlayReadyKeyInfo keyInfo = null;
		try
		{
			short buildVer = 0;
			boolean isDebug = false;
			
			byte version = buffer.get();
			byte encryptionType = buffer.get();
			if(version>= 2 )
			{
				buildVer = buffer.getShort();
			}
			
			if(isDebug)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.copyValueOf("", 53 + 81),Integer.valueOf(version),Integer.valueOf(encryptionType),Short.valueOf(buildVer)));
			
			switch(encryptionType)
			{
				case 2:
				{
					int algorithmId = buffer.getInt();
					int ivLen = buffer.getInt();
						
					short length = buffer.getShort();
					byte[] keyId = null;
					// A length of zero leaves the field null, mirroring serialize writing zero for
					// null.
					if(length > 0)
					{
						keyId = new byte[length];
						buffer.get(keyId,0,length);
					}
	
					length = buffer.getShort();
					byte[] seed = null;
					if(length > 0)
					{
						seed = new byte[length];
						buffer.get(seed,0,length);
					}
					
					length = buffer.getShort();
					byte[] contentKey = null;
					if(length > 0)
					{
						contentKey = new byte[length];
						buffer.get(contentKey,0,length);
					}
					
					length = buffer.getShort();
					byte[] checksum = null;
					if(length > 0)
					{
						checksum = new byte[length];
						buffer.get(checksum,0,length);
					}
	
					length = buffer.getShort();
					String licenseURL= null;
					if(length > 0)
					{
						byte[] bytes = new byte[length];
						buffer.get(bytes,0,length);
						licenseURL = new String(bytes);
					}
	
					keyInfo = new PlayReadyKeyInfo();
					keyInfo.setAlgorithmId(algorithmId);
					keyInfo.setIvLen(ivLen);
					keyInfo.setKeyId(keyId);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(contentKey);
					keyInfo.setChecksum(checksum);
					keyInfo.setLicenseURL(licenseURL);
					
					if(isDebug)
						WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.copyValueOf("", 676 / 151),keyInfo));
	
					break;	
				}
				default:
					keyInfo = null;
					break;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.copyValueOf("", 53 * 33), e);
			keyInfo = null;
		}
		
		return keyInfo;
	}

	/**
	 * Deep-copies the four byte arrays so the copy can be changed without touching this record.
	 * Custom attributes, namespaces, header version and DSID are not copied, and the new object
	 * keeps its defaults for them.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.algorithmId = algorithmId;
		keyInfo.ivLen = ivLen;
		keyInfo.licenseURL = licenseURL;
		
		if(keyId != null)
		{
			keyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}
		
		if(seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}
		
		if(contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}
		
		if(checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}
		
		return keyInfo;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	public void addWRMCustomAttribute(String attrName, String attrVal)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(attrName, attrVal);
		}
	}
	
	public void addWRMCustomAttributes(Map<String, String> map)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(map);
		}
	}

	/**
	 * Returns a snapshot taken under the map's lock; changes to the returned map do not reach this
	 * record.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> tmpMap = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			tmpMap.putAll(wrmCustomAttributes);
		}
		return tmpMap;
	}
	
	public String getWRMCustomAttributes(String attrName)
	{
		synchronized(wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(attrName); 
		}
	}

	public String getWRMDSID()
	{
		return wrmDsid;
	}

	public void setWRMDSID(String wrmDsid)
	{
		this.wrmDsid = wrmDsid;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
