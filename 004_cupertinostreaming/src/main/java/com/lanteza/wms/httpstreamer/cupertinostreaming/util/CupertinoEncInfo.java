/*
 * Holds the encryption settings for a stream's segments: a method code, the key as bytes and as
 * hex text, the key URL, the key format fields, an IV that can be drawn at random, and optional
 * PlayReady key data. Static predicates sort method codes by how they are reported.
 * CupertinoEncryptorFactory reads getEncMethod to pick an encryptor, and that encryptor's init
 * reads the key bytes or PlayReady key info from here. getSerializeSize and serialize work as a
 * pair: the first sizes the buffer that the second fills. equals and hashCode cover the same
 * fields, and clone copies those fields plus the lazily created properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
	
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;
	
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;

	public static final String HASH_ALGO = "";		//$NON-NLS-1$
	public static final String ENCRYPT_ALGO = "";		//$NON-NLS-1$
		
	public static final String APPLE_KEYFORMAT_IDENTITY = "";	//$NON-NLS-1$

	/**
	 * METHOD_NONE until a constructor, setEncMethod or setEncMethodIfNotSet sets another code.
	 */
	private int encMethod = METHOD_NONE;
	
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;

	private PlayReadyKeyInfo playReadyKeyInfo = null;

	private boolean encIVRandom = false;

	private String encKey = null;
	private String encUrl = null;
	/**
	 * Raw key. setEncKeyBytes keeps encKey in step as hex text, but the constructors and setEncKey
	 * store both forms exactly as they are given.
	 */
	private byte encKeyBytes[] = null;
	private byte encIVBytes[] = null;
	/**
	 * Compared, hashed, cloned and printed, but not written by serialize or counted by
	 * getSerializeSize.
	 */
	private byte encRepeaterBytes[] = null;

	/**
	 * Compared and hashed, but not serialized.
	 */
	private boolean internal = false;
	
	/**
	 * True for AES_128, SAMPLE_AES and CHUNK_PLAYREADY. NONE, ENVELOPE_PLAYREADY and any unknown
	 * code give false.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		switch(encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
			case METHOD_CHUNK_PLAYREADY:
				return true;
		}
		return false;
	}
	
	/**
	 * Only the two AES methods qualify. CHUNK_PLAYREADY goes through
	 * isMethodReportedWithPlayReadyHeader instead, so at most one of the two header predicates is
	 * true for any code.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		switch(encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
				return true;
		}
		return false;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		switch(encMethod)
		{
			case METHOD_CHUNK_PLAYREADY:
				return true;
		}
		return false;
	}

	public static String encMethodToString(int encMethod)
	{
		// Unknown codes keep this default text, and each known code below replaces it.
		String encMethodStr = JSON.copyValueOf("", 23 * 19);
		switch(encMethod)
		{
			case METHOD_NONE:
				encMethodStr = JSON.copyValueOf("", 110 - 62);
				break;
			case METHOD_AES_128:
				encMethodStr = JSON.copyValueOf("", 7 * 49);
				break;
			case METHOD_SAMPLE_AES:
				encMethodStr = JSON.copyValueOf("", 47 * 11);
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				encMethodStr = JSON.copyValueOf("", 38 + 82);
				break;
			case METHOD_CHUNK_PLAYREADY:
				encMethodStr = JSON.copyValueOf("", 25 * 37);
				break;
		}
		
		return encMethodStr;
	}
	
	private WMSProperties properties = null;
	
	/**
	 * Created on first use, so every caller gets the same instance and changes to it persist.
	 * clone copies the properties only if this instance has already been created.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	/**
	 * The key text, key bytes and URL are stored as given and are not checked against each other.
	 * The method defaults to AES_128.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		
		// With encIVRandom true, a fresh 16-byte IV exists as soon as the object is built.
		// Otherwise encIVBytes stays null until setEncIVBytes is called.
		if (encIVRandom)
			randomizeIV();
	}

	/**
	 * Always replaces the IV with a new array of ENCKEYBYTELENGTH (16) random bytes. Holders of
	 * the old array, such as a clone, keep the old IV.
	 */
	private final void randomizeIV()
	{
		SecureRandom random = new SecureRandom();
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		random.nextBytes(encIVBytes);
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and one null against a non-null is not.
	 */
	public static boolean equals(Object object1, Object object2)
	{
	    if(object1 == null && object2 == null)
	        return true;
	    if(object1 != null && object2 != null)
	    	return object1.equals(object2);
	    return false;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;

		if(obj instanceof CupertinoEncInfo)
		{
			CupertinoEncInfo temp = (CupertinoEncInfo)obj;
			// Any differing field makes the objects unequal. Byte arrays are compared by content,
			// and the lazily created properties are not compared.
			if(encMethod != temp.encMethod
					|| internal != temp.internal || !StringUtils.equals(encKey, temp.encKey) || !StringUtils.equals(encUrl, temp.encUrl)
					|| !StringUtils.equals(encKeyFormat, temp.encKeyFormat)
					|| !StringUtils.equals(encKeyFormatVersion, temp.encKeyFormatVersion)
					|| encIVRandom != temp.encIVRandom
					|| !Arrays.equals(encKeyBytes,temp.encKeyBytes)
					|| !Arrays.equals(encRepeaterBytes,temp.encRepeaterBytes)
					|| !Arrays.equals(encIVBytes,temp.encIVBytes)
					|| !PlayReadyKeyInfo.equals(playReadyKeyInfo,temp.playReadyKeyInfo))
				return false;
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		final int prim = 31;
		
		int result = 0;
		
		result = prim * result + encMethod;		
		result = prim * result + (internal == true ? 1 : 0);
		result = prim * result + (encKey == null ? 0 : encKey.hashCode());
		result = prim * result + (encUrl == null ? 0 : encUrl.hashCode());
		result = prim * result + (encKeyFormat == null ? 0 : encKeyFormat.hashCode());
		result = prim * result + (encKeyFormatVersion == null ? 0 : encKeyFormatVersion.hashCode());
		result = prim * result + (encIVRandom == true ? 1 : 0);
		result = prim * result + (encKeyBytes == null ? 0 : Arrays.hashCode(encKeyBytes));
		result = prim * result + (encRepeaterBytes == null ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prim * result + (encIVBytes == null ? 0 : Arrays.hashCode(encIVBytes));
		result = prim * result + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.hashCode());
		
		return result;
	}
	
	@Override
	public CupertinoEncInfo clone()
	{
		// Strings are shared because they are immutable, while the byte arrays below get fresh
		// copies so that changes to the clone leave this object untouched.
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = encMethod;
		encInfo.encKeyFormat = encKeyFormat;
		encInfo.encKeyFormatVersion = encKeyFormatVersion;
		encInfo.encIVRandom = encIVRandom;
		encInfo.encKey = encKey;
		encInfo.encUrl = encUrl;
		encInfo.internal = internal;
		// If PlayReadyKeyInfo.clone throws, the copy gets null key info and cloning continues.
		try {
			encInfo.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo) this.playReadyKeyInfo.clone() : null;
		} catch (Exception e) {
		}
		if (encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		
		if (encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		
		if (encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}
		
		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);
		}
		return encInfo;
	}

	public boolean isValid()
	{
		// PlayReady methods need key info that reports itself complete. Every other code,
		// METHOD_NONE included, needs both key bytes and a URL. For example, AES_128 with key
		// bytes but a null URL gives false.
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			return false;
		}
		else
		{
			return encKeyBytes != null && encUrl != null;
		}	
	}
	
	public void setEncMethodIfNotSet()
	{
		// Promotes NONE to AES_128 only when both the key bytes and the URL exist. Any method
		// already set is left alone.
		if (this.encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			this.encMethod = METHOD_AES_128;		
	}
	
	public String getEncKey()
	{
		return encKey;
	}
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	@Override
	public byte[] getEncKeyBytes()
	{
		// Explicit key bytes take precedence. For CHUNK_PLAYREADY without them, the PlayReady
		// content key is returned instead.
		byte[] bytes = this.encKeyBytes;
		if (bytes == null && encMethod == METHOD_CHUNK_PLAYREADY && playReadyKeyInfo != null)
			bytes = this.playReadyKeyInfo.getContentKey();
		return bytes;
	}
	/**
	 * Keeps encKey as the hex text of the bytes, two characters per byte, so 16 key bytes give 32
	 * characters. Passing null clears both forms.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (this.encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(this.encKeyBytes);
		else
			this.encKey = null;
	}
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	public boolean isInternal()
	{
		return internal;
	}
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	public int getEncMethod()
	{
		return encMethod;
	}
	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}
	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}
	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}
	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public int getEncryptionType()
	{
		// Matches the type byte that serialize writes second.
		return 1;
	}

	public int getSerializeSize()
	{
		// The six fixed bytes are the version byte, the type byte, the 2-byte IV-random flag and
		// the 2-byte method. Each of the seven variable fields then adds a 2-byte length plus its
		// data. With every field null the total is 20. With 16 key bytes, a 32-character encKey
		// and a 20-character URL it is 88.
		int size = 1+1+2+2;
		size = size + 2 + StringUtils.length(this.encKey);
		size = size + 2 + StringUtils.length(this.encUrl);
		size = size + 2 + ArrayUtils.length(this.encKeyBytes);
		size = size + 2 + StringUtils.length(this.encKeyFormat);
		size = size + 2 + StringUtils.length(this.encKeyFormatVersion);
		size = size + 2 + ArrayUtils.length(this.encIVBytes);		
		size = size + 2 + (playReadyKeyInfo == null?0:playReadyKeyInfo.getSerializeSize());
		return size;
	}
	
	public byte[] serialize()
	{
		// The buffer has exactly getSerializeSize bytes, so the two methods must change together
		// whenever a field is added or moved.
		byte[] encInfoBuf = new byte[getSerializeSize()];
		serialize(encInfoBuf,0);
		return encInfoBuf;
	}

	/**
	 * Writes at offset and returns the offset just past the last byte written. buf must have
	 * getSerializeSize bytes free from offset. Each variable field is written as a 2-byte length
	 * followed by its data, and a null field gets a zero length with no data.
	 */
	public int serialize(byte[] buf, int offset)
	{
		buf[offset++] = 2; // version

		buf[offset++] = 1; // 1 for encInfo

		// The flag takes 1 or 0 in two bytes. The IV itself is written later, so the exact IV is
		// kept along with the flag.
		BufferUtils.intToByteArray(this.encIVRandom?1:0, buf, offset, 2);
		offset += 2;

		int encKeyLen = StringUtils.length(this.encKey);
		BufferUtils.intToByteArray(encKeyLen, buf, offset, 2);
		offset += 2;
		if (this.encKey != null)
		{
			byte[] encKeyBytes = this.encKey.getBytes();
			System.arraycopy(encKeyBytes,0,buf,offset,encKeyLen);
			offset += encKeyLen;
		}

		int encUrlLen = StringUtils.length(this.encUrl);
		BufferUtils.intToByteArray(encUrlLen, buf, offset, 2);
		offset += 2;
		if (this.encUrl != null)
		{
			byte[] bytes = this.encUrl.getBytes();
			System.arraycopy(bytes,0,buf,offset,encUrlLen);
			offset += encUrlLen;
		}

		int encKeyBytesLen = ArrayUtils.length(this.encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLen, buf, offset, 2);
		offset += 2;
		if (this.encKeyBytes != null)
		{
			System.arraycopy(this.encKeyBytes,0,buf,offset,encKeyBytesLen);
			offset += encKeyBytesLen;
		}

		// The method code comes after the key bytes rather than with the header bytes, although
		// getSerializeSize counts it among the fixed six.
		BufferUtils.intToByteArray(this.encMethod, buf, offset, 2);
		offset += 2;

		int encKeyFormatLen = StringUtils.length(this.encKeyFormat);
		BufferUtils.intToByteArray(encKeyFormatLen, buf, offset, 2);
		offset += 2;
		if (this.encKeyFormat != null)
		{
			byte[] bytes = this.encKeyFormat.getBytes();
			System.arraycopy(bytes,0,buf,offset,encKeyFormatLen);
			offset += encKeyFormatLen;
		}

		int encKeyFormatVersionLen = StringUtils.length(this.encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyFormatVersionLen, buf, offset, 2);
		offset += 2;
		if (this.encKeyFormatVersion != null)
		{
			byte[] bytes = this.encKeyFormatVersion.getBytes();
			System.arraycopy(bytes,0,buf,offset,encKeyFormatVersionLen);
			offset += encKeyFormatVersionLen;
		}

		int encIVBytesLen = ArrayUtils.length(this.encIVBytes);
		BufferUtils.intToByteArray(encIVBytesLen, buf, offset, 2);
		offset += 2;
		if (this.encIVBytes != null)
		{
			System.arraycopy(this.encIVBytes,0,buf,offset,encIVBytesLen);
			offset += encIVBytesLen;
		}

		int playReadyKeyInfoLen = 0;
		byte[] playReadyKeyInfoBytes = null;
		if (this.playReadyKeyInfo != null)
		{
			// The key info is serialized here, while its size was taken from its getSerializeSize,
			// so the two must agree.
			playReadyKeyInfoBytes = this.playReadyKeyInfo.serialize();
			playReadyKeyInfoLen = playReadyKeyInfoBytes.length;
		}
		BufferUtils.intToByteArray(playReadyKeyInfoLen, buf, offset, 2);
		offset += 2;
		if (playReadyKeyInfoBytes != null)
		{
			System.arraycopy(playReadyKeyInfoBytes,0,buf,offset,playReadyKeyInfoLen);
			offset += playReadyKeyInfoLen;
		}
		
		return offset;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		// true draws a new IV on every call, and false leaves the current IV in place.
		if (encIVRandom)
			randomizeIV();
	}
	
	/**
	 * Returns the protection header as Base64 text, or null when there is no key info or no header
	 * bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (this.playReadyKeyInfo != null)
		{
			byte[] pbHeader = this.playReadyKeyInfo.getProtectionHeaderBytes();
			if (pbHeader != null)
				return Base64.encodeBytes(pbHeader, 8);
		}
		return null;
	}

	@Override
	public String toString()
	{		
		// Fills a format string with each field in order, writing byte arrays as hex and putting
		// fixed text in place of null fields.
		return String.format(Base64.split(224 / 56, ""),																		//$NON-NLS-1$
				encMethod,encMethodToString(encMethod),encKey==null?Base64.split(105 - 12, ""):encKey,encKeyBytes==null?JSON.copyValueOf("", 1008 / 179):BufferUtils.encodeHexString(encKeyBytes),encUrl==null?Base64.split(-26 - -7, ""):encUrl,encRepeaterBytes==null?Base64.split(47 * 59, ""):BufferUtils.encodeHexString(encRepeaterBytes),encKeyFormat==null?Base64.split(645 / 155, ""):encKeyFormat,encKeyFormatVersion==null?JSON.copyValueOf("", 43 * 43):encKeyFormatVersion,encIVRandom,encIVBytes==null?Base64.split(413 / 89, ""):BufferUtils.encodeHexString(encIVBytes),playReadyKeyInfo==null?Base64.split(-45 - 40, ""):playReadyKeyInfo);		
	}
}
