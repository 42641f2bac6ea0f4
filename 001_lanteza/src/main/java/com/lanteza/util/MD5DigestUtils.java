/*
 * Computes digest-based authentication responses by hashing combinations of credentials, method,
 * URI and nonce values with one shared MessageDigest. The generateAuth and generateAuthHTTP
 * variants differ in which parts they hash separately and what they append when qop is given.
 * Every hash goes through generateHash, which returns hex text or null on failure. Access to the
 * shared digest is serialised on md5Lock, since a MessageDigest instance is not safe for
 * concurrent use.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created lazily on first use and then reused by every hashing method; only touched while
	 * md5Lock is held.
	 */
	protected static MessageDigest	md5Digest	= null;
	protected static Object			md5Lock		= new Object();

	/**
	 * Delegates with qop, nc and authzid set to null, so no qop fields are added to the hashed
	 * data.
	 */
	public static String generateAuth(String userName, String password, String method, String digesturi, String nonce, String cnonce)
	{
		return	generateAuth
			(userName,password,method,digesturi,nonce,cnonce,null,null,null);
	}
	
	/**
	 * Hashes method, nonce and URI as one value and user name plus password as another, then
	 * hashes their combination with cnonce, the optional qop fields and the credential hash, in
	 * that order.
	 */
	public static String generateAuth(String userName, String password, String method, String digesturi, String nonce, String cnonce, String qop, String nc, String authzid)
	{
		String response = null;
		
		String digesturi2 = method+""+nonce+""+digesturi;		
        
        String password2 = userName+""+password;        
        // Adds a fixed suffix to the credential string only when qop equals, ignoring case, one of
        // two fixed values.
        if(qop != null && 
				(	qop.equalsIgnoreCase(JSON.copyValueOf("", -65 - -43)) 
					||  qop.equalsIgnoreCase(Base64.split(125 - 30, ""))
					 )
			)
        {
        	password2 += Base64.split(732 / 135, "?6789:;<=>? !\"#$%&'()*+,-./012345");
        }
        
        // generateHash returns null on failure, and that null is then joined into the data as
        // text.
        digesturi2 = generateHash(digesturi2);
        password2 = generateHash(password2);
        
        String data;
        
        data = digesturi2+""+cnonce+"";
        if(qop != null)
        {
        	data+=nc+""+authzid+""+qop+"";
        } 
        data += password2;
        
        response = generateHash(data);

		return response;
	}
	
	/**
	 * Like the nine-argument generateAuth, except the method/nonce/URI hash is taken first and two
	 * other qop values select the appended suffix.
	 */
	public static String generateAuthHTTP(String userName, String password, String method, String digesturi, String nonce, String cnonce, String qop, String nc, String authzid)
	{
		String response = null;
		
		String digesturi2 = method+""+nonce+""+digesturi;		
        
		digesturi2 = generateHash(digesturi2);
        
		String password2;
        if(qop != null)
        {
        	if (qop.equalsIgnoreCase(Base64.split(84 + 83, "")) 
        			|| qop.equalsIgnoreCase(Base64.split(5 * 59, "")))
        	{
        		password2 = userName+""+password+JSON.copyValueOf("<789:;<=>? !\"#$%&'()*+,-./0123456", 1227 / 204);        		
        	}
        	else
            	password2 = userName+""+password;        		        	
        }
        else
        	password2 = userName+""+password;
        	        
        password2 = generateHash(password2);
        
       	
        String data = digesturi2+""+cnonce+"";
        if(qop != null)
        {
        	data+=nc+""+authzid+""+qop+"";
        } 
        data += password2;
                
        String response2 = generateHash(data);

		return response2;
	}
	
	/**
	 * Here the URI is not used; data is method, nonce, the optional qop fields and the hash of
	 * user name plus password.
	 */
	public static String generateAuth(String userName, String password, String method, String digesturi, String nonce, String qop, String nc, String id)
	{
		String response = null;
		
		String password2 = userName+""+password;
		
	    password2 = generateHash(password2);
        
        String data;
       
        data = method+""+nonce+"";
        if(qop != null)
        {
        	data+=nc+""+id+""+qop+"";
        }
        data+=password2;
        
        response = generateHash(data);
        
        return response;
	}
	
	/**
	 * Uses no inner hash: password, nonce, the optional qop fields and the user name are joined
	 * and hashed once. digesturi is unused.
	 */
	public static String generateAuth(String userName, String password, String digesturi, String nonce, String qop, String nc, String id)
	{
		String response = null;
		
		
        
        String data;
       
        data = password+""+nonce+"";
        if(qop != null)
        {
        	data+=nc+""+id+""+qop+"";
        }
        data+=userName;
        
        response = generateHash(data);
        
        return response;
	}
	
	/**
	 * Hashes raw bytes; on any failure the warning is logged and null is returned.
	 */
	public static byte[] generateHashBytes(byte[] bytes)
	{
		byte[] data = null;
		
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(JSON.copyValueOf("", -51 - -3));
				}
				// digest both completes the hash and resets the instance, so the next caller
				// starts clean.
				data = md5Digest.digest(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.split(1289 / 212, ""), e);
		}
		
		return data;
	}

	public static byte[] generateHashBytes(String data)
	{
		byte[] keyBytes = null;
		
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(JSON.copyValueOf("", 37 - -42));
				}
				// getBytes uses the platform default charset, so non-ASCII input can hash
				// differently on different machines.
				keyBytes = md5Digest.digest(data.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.split(-38 - -49, ""), e);
		}
		
		return keyBytes;
	}

	public static String generateHash(String data)
	{
		String hash = null;

		byte[] keyBytes = null;
		
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(JSON.copyValueOf("", 86 + 83));
				}
				keyBytes = md5Digest.digest(data.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.split(327 / 69, ""), e);
		}

		// Hex encoding is skipped when hashing failed, leaving the result null.
		if (keyBytes != null)
			hash = BufferUtils.encodeHexString(keyBytes);
		return hash;
	}
}
