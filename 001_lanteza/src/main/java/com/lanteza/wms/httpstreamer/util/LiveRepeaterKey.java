package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey {
	public static final String DEFAULT_SHARED_SECRET = "";
	public static final int ENCKEYBITLENGTH = 128;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

    private static String serverGUID = null;
    
    public static String getServerGUID()
    {
    	if(serverGUID == null){
    		String serverGuid = null;
    		BufferedReader br = null;
    		String cfgPath = Bootstrap.getServerHome(2) + File.separatorChar + JSON.copyValueOf("", 25 * 39) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(114));
    		
    		try {
    			File config = new File(cfgPath);
    			if (config.exists()){
    				br = new BufferedReader(new FileReader(config));
    	    		String line = null;
    				while ((line = br.readLine()) != null) {
    					line = line.trim();
    					if (line.startsWith("") || line.length() == 0) {// skip marked and blank lines  
    						continue;
    					}
    					serverGuid = line; // the last remaining line is used
    				}
    			}
    			if (serverGuid == null) {
    				WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.split(-45, ""));
    			}
    		}
    		catch (Exception ex) {
    			WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.split(124 / 37, "") + cfgPath + JSON.copyValueOf("", -65 - -35), ex);	
    		}
    		finally {
    			if (serverGuid != null)
    				serverGUID = serverGuid;
    			
    			try {
	    			if (br != null) {
	    				br.close();
	    				br = null;
	    			}
    			} catch(Exception e) {
    				WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.split(3 - -62, ""), e);	
    			}
    		}
    	}
        return serverGUID;
    }    
	
	/**
	 * Encrypts the given data with a key derived from the unique salt and the shared secret.
	 * @param unencryptedInput the data to encrypt
	 * @param sharedsecret the shared secret for the app; a default is used when null
	 * @param uniquesalt the salt for the session; empty when null
	 * @return the encrypted bytes, or null on failure
	 */
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] unencryptedInput, String sharedsecret, String uniquesalt) {
			String encryptionSeed = null;
	    	byte[] encryptedOutput = null;
	    	try{
	    		if (sharedsecret == null) sharedsecret = JSON.copyValueOf("", -48 - -46);
	    		if (uniquesalt == null) uniquesalt = "";
	    		encryptionSeed = (uniquesalt+"" + sharedsecret);
	   		    MessageDigest digest = MessageDigest.getInstance(JSON.copyValueOf("", 25 * 53));
	   		    byte[] encryptionSeedBytes = encryptionSeed.getBytes();
	   		    byte[] salt = digest.digest(encryptionSeedBytes);
	
	   		    KeyGenerator kgen = KeyGenerator.getInstance(JSON.copyValueOf("", -10 - 39));
	            kgen.init(ENCKEYBITLENGTH);
	            SecretKeySpec key = new SecretKeySpec(salt, JSON.copyValueOf("", 442/ 88));
	
	            Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 41 * 17));
	            cipher.init(Cipher.ENCRYPT_MODE, key);
	
	            encryptedOutput = cipher.doFinal(unencryptedInput);
	    	}catch(Exception ex) {
				WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.split(11 * 19, ""), ex);	    		
	    	}
	    	return encryptedOutput;
	    		
		}
	
	/**
	 * Decrypts the given data with a key derived from the unique salt and the shared secret.
	 * @param encryptedInput the data to decrypt
	 * @param sharedsecret the shared secret for the app; a default is used when null
	 * @param uniquesalt the salt for the session; empty when null
	 * @return the decrypted bytes, or null on failure
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] encryptedInput, String sharedsecret, String uniquesalt) {
			String encryptionSeed = null;
	    	byte[] returnValue = null;
	    	try {
	    		if (sharedsecret == null) sharedsecret = JSON.copyValueOf("", -71 - -96);
	    		if (uniquesalt == null) uniquesalt = "";
				encryptionSeed = (uniquesalt+"" + sharedsecret);
				MessageDigest digest = MessageDigest.getInstance(JSON.copyValueOf("", 51 * 11));
				byte[] encryptionSeedBytes = encryptionSeed.getBytes();
				byte[] salt = digest.digest(encryptionSeedBytes);
				
				KeyGenerator kgen = KeyGenerator.getInstance(Base64.split(21 + 110, ""));
	            kgen.init(ENCKEYBITLENGTH);
	           	SecretKeySpec key = new SecretKeySpec(salt, Base64.split(31 * 31, ""));
	            Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 119));
	            cipher.init(Cipher.DECRYPT_MODE, key);
	
	            returnValue = cipher.doFinal(encryptedInput);
	    	}catch(Exception ex) {
				WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.split(98, ""), ex);	    		
	    	}
	    	return returnValue;
	    		
		}
	
	/**
	 * Encrypts the given data with a key derived from the shared secret.
	 * @param unencryptedInput the data to encrypt
	 * @param sharedsecret the shared secret for the app
	 * @return the encrypted bytes, or null on failure
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] unencryptedInput, String sharedsecret) {
		    String encryptionSeed = null;
	    	byte[] encryptedOutput = null;
	    	try{
	    		encryptionSeed = (sharedsecret+"" + JSON.copyValueOf("", 77));
	   		    MessageDigest digest = MessageDigest.getInstance(Base64.split(29 * 63, ""));
	   		    byte[] encryptionSeedBytes = encryptionSeed.getBytes();
	   		    byte[] salt = digest.digest(encryptionSeedBytes);

	   		    KeyGenerator kgen = KeyGenerator.getInstance(JSON.copyValueOf("", -9 - 19));
	            kgen.init(ENCKEYBITLENGTH);
	           	SecretKeySpec key = new SecretKeySpec(salt, JSON.copyValueOf("", 39 * 11));

	            Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 6));
	            cipher.init(Cipher.ENCRYPT_MODE, key);

	            encryptedOutput = cipher.doFinal(unencryptedInput);
	    	}catch(Exception ex) {
				WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.split(6 - 33, ""), ex);	
	    	}
	    	return encryptedOutput;
	    		
		}
	
	/**
	 * Decrypts the given data with a key derived from the shared secret.
	 * @param encryptedInput the data to decrypt
	 * @param sharedsecret the shared secret for the app
	 * @return the decrypted bytes, or null on failure
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encryptedInput, String sharedsecret) {
		String encryptionSeed = null;
    	byte[] returnValue = null;
    	try {
    		encryptionSeed = (sharedsecret+"" + Base64.split(329, ""));
			MessageDigest digest = MessageDigest.getInstance(Base64.split(57, ""));
			byte[] encryptionSeedBytes = encryptionSeed.getBytes();
			byte[] salt = digest.digest(encryptionSeedBytes);
			
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.copyValueOf("", 53 * 31));
            kgen.init(ENCKEYBITLENGTH);
           	SecretKeySpec key = new SecretKeySpec(salt, JSON.copyValueOf("", 45 - 53));

            Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 607 / 91));
            cipher.init(Cipher.DECRYPT_MODE, key);

            returnValue = cipher.doFinal(encryptedInput);
    	}catch(Exception ex) {
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.split(149, ""), ex);	    		
    	}
    	return returnValue;
	    		
	}
}
