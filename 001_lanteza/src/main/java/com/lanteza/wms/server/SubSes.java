/*
 * Holds the per-session state for an authenticated, encrypted exchange. It parses response headers
 * into a map and keeps the cookies and a date it finds there. It builds and checks MD5 challenge
 * responses, and it runs a Diffie-Hellman agreement whose secret feeds both the key used by
 * encode/decode and the shared secret hashed in getValidateResponse. getDHKey must run before
 * calculateEncryptionKey, because the second uses the key pair the first stores. encode and decode
 * return null until calculateEncryptionKey has set the key spec. Failures are printed and surface
 * as null results or unchanged fields, not as exceptions.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16, the number of leading bytes of the agreed secret taken as the symmetric key.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH / 8);

	/**
	 * Filled by processHeaders across calls; a later cookie with the same key replaces the earlier
	 * value.
	 */
	private Map<String, String> m_cookies = new HashMap<String, String>();
	private String m_nonce = null;
	private boolean m_authenticated = false;
	private KeyPair m_keyPair = null;
	private byte[] m_encKey = null;
	private SecretKeySpec m_encKeySpec = null;
	private String m_serverNonce = null;
	private String m_serverRealm = null;
	private String m_serialNumber = null;
	private String m_macAddress = null;
	private String m_wowzaProVersion = null;
	private String m_sharedSecret = null;
	private Date m_lastHeaderDate = null;

	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> retv = new HashMap<String, String>();

		if (headers == null)
			return retv;

		List<String> dateHeaders = headers.get(Base64.split(-50 - -31, ""));
		if (dateHeaders != null)
		{
			// Only the first value of this header list is parsed; a parse exception is swallowed
			// and leaves the previously stored date in place.
			if (dateHeaders.size() > 0)
			{
				String dateStr = dateHeaders.get(0);
				Date date = null;
				try
				{
					date = DateUtils.parseDate(dateStr, new String[] { JSON.copyValueOf("", 76 + 120) });
				}
				catch (Exception e)
				{
				}

				if (date != null)
					m_lastHeaderDate = date;
			}
		}

		for (String headerName : headers.keySet())
		{
			List<String> headerValues = headers.get(headerName);
			for (String headerValue : headerValues)
			{
				// URLConnection.getHeaderFields reports the status line under a null key, so a
				// null name marks that line here.
				if (headerName == null)
				{
					// status line: split into its three space-separated parts
					int spc1 = headerValue.indexOf(" ");
					int spc2 = headerValue.indexOf(" ", spc1 + 1);
					if (spc1 < 0 || spc2 < 0)
						continue;
					// For "HTTP/1.1 200 OK" this gives resp HTTP/1.1, path 200 and status OK, each
					// stored under its own key in the returned map.
					String resp = headerValue.substring(0, spc1);
					String path = headerValue.substring(spc1 + 1, spc2);
					String status = headerValue.substring(spc2 + 1);
					retv.put(JSON.copyValueOf("", 17 * 9), resp);
					retv.put(Base64.split(63 - -9, ""), path);
					retv.put(JSON.copyValueOf("", -15 - -39), status);
				}
				else if (headerName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first segment of each cookie header value is kept, so anything
					// after the first separator is dropped.
					String[] cookieList = headerValue.split(JSON.copyValueOf("", 109 - 104));
					if (cookieList.length > 0)
					{
						int eq = cookieList[0].indexOf("");
						String key = cookieList[0].substring(0, eq).trim();
						String value = cookieList[0].substring(eq + 1).trim();

						m_cookies.put(key, value);
					}
				}
				else if (headerName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] pragmas = HTTPUtils.splitPragmas(headerValue);
					if (pragmas != null)
					{
						for (int idx = 0; idx < pragmas.length; idx++)
						{
							String pragma = pragmas[idx];
							int eq = pragma.indexOf("");
							if (eq >= 0)
							{
								String key = pragma.substring(0, eq).trim();
								String value = pragma.substring(eq + 1).trim();
								if (value.charAt(0) == '"')
									value = value.substring(1);
								if (value.charAt(value.length() - 1) == '"')
									value = value.substring(0, value.length() - 1);
								retv.put(key, value);
							}
						}
					}
				}
			}
		}

		return retv;
	}

	/**
	 * Hashes the server nonce, the DH shared secret and the user agent. Before
	 * calculateEncryptionKey succeeds, m_sharedSecret is null and Java string concatenation
	 * inserts the text "null". Returns null if hashing throws.
	 */
	public String getValidateResponse(String serverNonce, String ua)
	{
		String response = null;

		try
		{
			String md5Str = serverNonce + "" + m_sharedSecret + "" + ua;
			response = MD5DigestUtils.generateHash(md5Str);
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 91 - 39) + e.toString());
		}

		return response;
	}

	/**
	 * Computed once per session from the current time and a fixed value, then cached, so authorize
	 * always checks against the same nonce.
	 */
	public String generateNonce()
	{
		if (m_nonce == null)
			m_nonce = MD5DigestUtils.generateHash(Long.toString(System.currentTimeMillis()) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return m_nonce;
	}

	/**
	 * The expected value hashes the given nonce, two fixed values and the user agent in this
	 * order, so the peer must hash identical inputs in the same order to match.
	 */
	public String getAuhtorizeResponse(String nonce, String ua)
	{
		String response = null;

		try
		{
			String md5Str = nonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + ua;
			response = MD5DigestUtils.generateHash(md5Str);
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 39 * 11) + e.toString());
		}

		return response;
	}

	/**
	 * A null response throws inside the try, so m_authenticated keeps its earlier value rather
	 * than becoming false. If generateNonce was never called, the expected hash is built over the
	 * text "null".
	 */
	public boolean authorize(String response, String ua)
	{
		try
		{
			String desiredResponse = getAuhtorizeResponse(m_nonce, ua);
			m_authenticated = response.equalsIgnoreCase(desiredResponse);
		}
		catch (Exception e)
		{
			System.out.println(Base64.split(510 / 76, "") + e.toString());
		}

		return m_authenticated;
	}

	public boolean isAuthenticated()
	{
		return m_authenticated;
	}

	/**
	 * HashMap iteration order is unspecified, so the order of the joined cookies can differ
	 * between runs.
	 */
	public String getCookieValues()
	{
		StringBuffer retv = new StringBuffer();

		for (String key : m_cookies.keySet())
		{
			String value = m_cookies.get(key);
			if (retv.length() > 0)
				retv.append(JSON.copyValueOf("", 82 - 24));
			retv.append(key + "" + value);
		}

		return retv.toString();
	}

	/**
	 * Builds DH parameters from a hex prime with generator 2 and a 1023-bit private value, then
	 * generates a fresh key pair. The pair is stored for calculateEncryptionKey, replacing any
	 * earlier one, and the public value Y is returned as hex. Returns null on failure.
	 */
	public String getDHKey()
	{
		String retv = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
			DHParameterSpec dhParams = new DHParameterSpec(p, g, 1023);

			KeyPairGenerator kpg = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			kpg.initialize(dhParams);
			m_keyPair = kpg.genKeyPair();

			DHPublicKey dhPublicKey = (DHPublicKey) m_keyPair.getPublic();
			String localYStr = dhPublicKey.getY().toString(16);
			byte[] localYB = BufferUtils.decodeHexString(localYStr);
			retv = BufferUtils.encodeHexString(localYB);
		}
		catch (Exception e)
		{
			System.out.println(Base64.split(33 * 31, "") + e.toString());
		}
		return retv;
	}

	/**
	 * Completes the agreement with the peer's hex public value. Without a prior getDHKey the null
	 * key pair throws; the exception is only printed, and every key field keeps its old value.
	 */
	public void calculateEncryptionKey(String remoteYStr)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);
			BigInteger remoteY = new BigInteger(remoteYStr, 16);

			DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(remoteY, p, g);
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			DHPublicKey remoteDHPublicKey = (DHPublicKey) keyFactory.generatePublic(dhPublicKeySpec);

			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(m_keyPair.getPrivate());
			ka.doPhase(remoteDHPublicKey, true);
			byte[] ephemeralSecret = ka.generateSecret();

			// The full secret, hex-encoded, becomes the shared secret used by getValidateResponse.
			m_sharedSecret = BufferUtils.encodeHexString(ephemeralSecret);

			// Only the first 16 bytes become the key; a secret shorter than 16 bytes would make
			// arraycopy throw, leaving m_encKey set but m_encKeySpec unchanged.
			m_encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(ephemeralSecret, 0, m_encKey, 0, m_encKey.length);

			KeyGenerator kg = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			kg.init(ENCKEYBITLENGTH);
			m_encKeySpec = new SecretKeySpec(m_encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));

		}
		catch (Exception e)
		{
			System.out.println(Base64.split(29 * 25, "") + e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return m_encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return m_encKeySpec;
	}

	/**
	 * Hex-decodes, then decrypts the whole buffer; returns null when hex decoding yields null or
	 * decryption fails.
	 */
	public byte[] decodeFromStr(String encDataStr)
	{
		byte[] retv = null;
		byte[] encData = BufferUtils.decodeHexString(encDataStr);
		if (encData != null)
			retv = decode(encData, 0, encData.length);
		return retv;
	}

	/**
	 * A new Cipher is created and initialised on every call, so no cipher state carries over
	 * between calls. Any cipher exception is printed and gives null.
	 */
	public byte[] decode(byte[] inputBytes, int inputOff, int inputLen)
	{
		if (m_encKeySpec == null)
			return null;

		byte[] retv = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, m_encKeySpec);
			retv = cipher.doFinal(inputBytes, inputOff, inputLen);
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 114 + 84) + e.toString());
		}

		return retv;
	}

	/**
	 * Encrypts, then hex-encodes: the inverse of decodeFromStr with the same key spec.
	 */
	public String encodeToStr(byte[] inputBytes, int inputOff, int inputLen)
	{
		String retv = null;

		byte[] resultBytes = encode(inputBytes, inputOff, inputLen);
		if (resultBytes != null)
			retv = BufferUtils.encodeHexString(resultBytes);

		return retv;
	}

	public byte[] encode(byte[] inputBytes, int inputOff, int inputLen)
	{
		if (m_encKeySpec == null)
			return null;

		byte[] retv = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, m_encKeySpec);
			retv = cipher.doFinal(inputBytes, inputOff, inputLen);
		}
		catch (Exception e)
		{
			System.out.println(Base64.split(691 / 219, "") + e.toString());
		}

		return retv;
	}

	public String getServerNonce()
	{
		return m_serverNonce;
	}

	public void setServerNonce(String _serverNonce)
	{
		m_serverNonce = _serverNonce;
	}

	public String getServerRealm()
	{
		return m_serverRealm;
	}

	public void setServerRealm(String _serverRealm)
	{
		m_serverRealm = _serverRealm;
	}

	public String getSerialNumber()
	{
		return m_serialNumber;
	}

	public void setSerialNumber(String _serialNumber)
	{
		m_serialNumber = _serialNumber;
	}

	public String getMacAddress()
	{
		return m_macAddress;
	}

	public void setMacAddress(String _macAddress)
	{
		m_macAddress = _macAddress;
	}

	public String getWowzaProVersion()
	{
		return m_wowzaProVersion;
	}

	public void setWowzaProVersion(String _wowzaProVersion)
	{
		m_wowzaProVersion = _wowzaProVersion;
	}

	/**
	 * Date from the most recent processHeaders call whose date value parsed; null until one does.
	 */
	public Date getLastHeaderDate()
	{
		return m_lastHeaderDate;
	}

}
