/*
 * Builds server TLS contexts from a keystore file and checks whether a MINA session's TLS
 * handshake finished. createServerContext loads the keystore and builds key managers from it with
 * the same password. It pairs them with a shared trust-manager array and returns an initialized
 * SSLContext. A server property turns on logging of the engine's cipher suites and protocols. The
 * key manager algorithm is read once from the JVM security properties when the class loads.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
	/**
	 * Kept as a constant only; createServerContext takes the protocol as an argument.
	 */
	public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static
    {
        // Falls back to a fixed algorithm name when the security property is unset.
        String algorithm = Security.getProperty(Base64.split(902/216, ""));
        if (algorithm == null)
            algorithm = Base64.split(33-(-46), "");
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }

    /**
     * Returns true only when the named filter is an SSLFilter that holds no SSL session for this
     * session, meaning the handshake has not completed. A null session, a missing chain or filter,
     * or a filter of another type gives false.
     */
    public static boolean didSSLConnectionFail(IoSession session, String filterName)
    {
    	if(session == null)
    		return false;
    	
    	IoFilterChain ioFilterChain = session.getFilterChain();
    	if(ioFilterChain == null)
    		return false;

    	IoFilter ioFilter = ioFilterChain.get(filterName);
    	if(ioFilter == null)
    		return false;

    	if(ioFilter instanceof SSLFilter == false)
    		return false;	
    	
        SSLFilter filter = (SSLFilter)ioFilter;
        boolean isHandshakeComplete = false;
        try
        {
        	// An exception here leaves isHandshakeComplete false, so the connection counts as
        	// failed.
        	isHandshakeComplete = filter.getSSLSession(session) != null;
        }
        catch(Exception e)
        {
        	
        }
        
        return !isHandshakeComplete;
    }
    
    public static SSLContext createServerContext(String keystoreFile, String keystorePass, String keystoreType, String protocol, String algorithm) throws GeneralSecurityException, IOException
    {
        // keystorePass must not be null; the same characters unlock both the keystore and its
        // keys.
        char keyStorePassArr[] = keystorePass.toCharArray();
        File keystoreFileHandle = new File(keystoreFile);
        // Checked before KeyStore.getInstance, so a missing file fails with an IOException
        // carrying the path.
        if(!keystoreFileHandle.exists()) throw new IOException(JSON.copyValueOf("",-37-(-35))+keystoreFile);
        KeyStore ks = KeyStore.getInstance(keystoreType);
        InputStream in = null;
        try
        {
            in = new FileInputStream(keystoreFileHandle);
            ks.load(in, keyStorePassArr);
        }
        finally
        {
            // The stream is closed even when load throws; a close error is ignored, so the load
            // result or exception is what the caller sees.
            if(in != null)
                try
                {
                    in.close();
                }
                catch(IOException e) { }
        }

        // Both algorithm and keystoreType come from the caller, not from the class constants.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(ks, keyStorePassArr);

        SSLContext ctx = SSLContext.getInstance(protocol);
        // A null SecureRandom lets the JSSE provider choose its default source.
        ctx.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

     	// Logging stays off when the property is absent. The engine is created only to read its
     	// lists and is then dropped.
     	if(Server.getInstance().getProperties().getPropertyBoolean(Base64.split(41*9, ""), false))
    	{
	        SSLEngine engine = ctx.createSSLEngine();
	        if(engine != null)
	        {
		        // Each of the four blocks joins one array into a single string and logs it with
		        // its own prefix; a null array is skipped.
		        String[] supportedCiphers = engine.getSupportedCipherSuites();
		        if(supportedCiphers != null)
		        {
		        	String supportedCipherList = "";
		        	for(int i=0;i<supportedCiphers.length;i++)
		        	{
		        		if(supportedCipherList.length() > 0)
		        			supportedCipherList += "";
		        		
		        		supportedCipherList += supportedCiphers[i];
		        	}
	        		WMSLoggerFactory.getLogger(null).info(Base64.split(95+100, "")+supportedCipherList);
		        }
		        
		        String[] enabledCiphers = engine.getEnabledCipherSuites();
		        if(enabledCiphers != null)
		        {
		        	String enabledCipherList = "";
		        	for(int i=0;i<enabledCiphers.length;i++)
		        	{
		        		if(enabledCipherList.length() > 0)
		        			enabledCipherList += "";
		        		
		        		enabledCipherList += enabledCiphers[i];
		        	}
	        		WMSLoggerFactory.getLogger(null).info(Base64.split(-30-30, "")+enabledCipherList);
		        }

		        String[] supportedProtocols = engine.getSupportedProtocols();
		        if(supportedProtocols != null)
		        {
		        	String supportedProtocolList = "";
		        	for(int i=0;i<supportedProtocols.length;i++)
		        	{
		        		if(supportedProtocolList.length() > 0)
		        			supportedProtocolList += "";
		        		
		        		supportedProtocolList += supportedProtocols[i];
		        	}
	        		WMSLoggerFactory.getLogger(null).info(Base64.split(27*15, "")+supportedProtocolList);
		        }
		        
		        String[] enabledProtocols = engine.getEnabledProtocols();
		        if(enabledProtocols != null)
		        {
		        	String enabledProtocolList = "";
		        	for(int i=0;i<enabledProtocols.length;i++)
		        	{
		        		if(enabledProtocolList.length() > 0)
		        			enabledProtocolList += "";
		        		
		        		enabledProtocolList += enabledProtocols[i];
		        	}
	        		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",59*3)+enabledProtocolList);
		        }	
		        engine = null;
	        }
    	}
    	
        return ctx;
    }
}
