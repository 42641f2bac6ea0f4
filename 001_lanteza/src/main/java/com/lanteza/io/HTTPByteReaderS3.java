/*
 * Builds raw HTTP request text for a bucket-backed byte reader, and can sign each request with an
 * HMAC over the method, date, bucket name and path. Each constructor stores its optional
 * application instance or vhost and then calls configure(). configure() picks the property source
 * in that order, falling back to the server. It reads the path-style flag and the two credential
 * properties, and calls initAuth() only when both credentials are set. initAuth() builds the Mac
 * that signRequest() uses, and getGetCommand() and getHeadCommand() add a signed header only when
 * that Mac exists; both rebuild the inherited msgBuf from scratch.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{	
	private String AWSSecretAccessKey = null;
	private String AWSAccessKeyId = null;
	private SecretKeySpec signingKey = null;
    /**
     * Built once by initAuth(); while it stays null, both command builders send requests without a
     * signature.
     */
    private Mac mac = null;
	/**
	 * True unless the property turns it off; when off, configure() replaces the inherited host and
	 * proxyHost, and the bucket name is put in front of each request path.
	 */
	private boolean usePathStyle = true;
	private String bucketName = null;
	private boolean debugEnabled = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	

	/**
	 * Neither appInstance nor vhost is set on this path, so configure() reads the server-wide
	 * properties.
	 */
	public HTTPByteReaderS3(String bucketName, int bufferSize)
	{
		super(bucketName, bufferSize);		
		configure(bucketName, bufferSize);
	}
	
	public HTTPByteReaderS3(String bucketName, int bufferSize, IApplicationInstance appInstance)
	{
		super(bucketName, bufferSize);		
		// Has to be assigned before configure() runs, because configure() chooses its property
		// source from this field.
		this.appInstance = appInstance;
		configure(bucketName, bufferSize);
	}
	
	public HTTPByteReaderS3(String bucketName, int bufferSize, IVHost vhost)
	{
		super(bucketName, bufferSize);		
		// Like the application-instance constructor, the vhost has to be in place before
		// configure() looks for properties.
		this.vhost = vhost;
		configure(bucketName, bufferSize);
	}

	private void configure(String bucketName, int bufferSize)
	{
		WMSProperties props = null;
		if(appInstance != null)
			props = appInstance.getProperties();
		else if(vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();
				
		// Debug logging is sampled once here; a later change of logger level does not change
		// debugEnabled.
		if(WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
			
		usePathStyle = props.getPropertyBoolean(Base64.split(36 + 33, ""), usePathStyle);
		
		this.bucketName = bucketName;
		// A bucket name longer than one fixed string is shortened by cutting, from its end, one
		// character more than the length of another fixed string.
		if(this.bucketName.length() > JSON.copyValueOf("", 1616 / 252).length())
			this.bucketName = this.bucketName.substring(0, this.bucketName.length()- (JSON.copyValueOf("", 285 / 50).length()+1));

		if(!usePathStyle)
		{
			host = JSON.copyValueOf("", 15 * 57);
			proxyHost = Base64.split(-29 - -7, "");
		}
		
		AWSSecretAccessKey = props.getPropertyStr(JSON.copyValueOf("", 345 / 61), null);
		// An empty property value is treated the same as an absent one.
		if(AWSSecretAccessKey != null && AWSSecretAccessKey.length() <= 0)
			AWSSecretAccessKey = null;

		AWSAccessKeyId = props.getPropertyStr(JSON.copyValueOf("", 187), null);
		if(AWSAccessKeyId != null && AWSAccessKeyId.length() <= 0)
			AWSAccessKeyId = null;
		
		// Credentials are all-or-nothing: if either one is missing, both are cleared, so
		// initAuth() never runs with only one of them.
		if(AWSAccessKeyId == null || AWSSecretAccessKey == null)
		{
			AWSSecretAccessKey = null;
			AWSAccessKeyId = null;
		}
		
		if(AWSAccessKeyId != null)
		{
			try	
			{
				initAuth();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.copyValueOf("", 53 * 25)+e.toString());
			}
		}
	}	

	/**
	 * Requires AWSSecretAccessKey to be non-null, since getBytes() is called on it; the key bytes
	 * use the platform default charset. A missing algorithm or a rejected key becomes a
	 * RuntimeException. Calling this again after the credential setters rebuilds the Mac with the
	 * new key.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(AWSSecretAccessKey.getBytes(), JSON.copyValueOf("", 23 - -39));
		
		try
		{
			mac = Mac.getInstance(Base64.split(-60 - -50, ""));
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(JSON.copyValueOf("", 470 / 126),e);
		}

		// initialize the Mac instance with the signing key
		
		try
		{
			mac.init(signingKey);
		}
		catch(InvalidKeyException e)
		{
			throw new RuntimeException(Base64.split(-11 - -45, ""),e);
		}
	}
	
	/**
	 * Rebuilds msgBuf as a ranged request covering rangeLength bytes from startOffset, with a
	 * signature line only when a Mac exists.
	 */
	@Override
	protected void getGetCommand(String path, long startOffset, int rangeLength)
	{
		String method = Base64.split(86 - 68, "");
		String date = httpDate();
		String contentType = "";
		String awsAuth = null;
		
		if(mac != null)
		{
			// The date in this signed string is the same value sent in the date header line, so
			// the server can recompute the same HMAC.
			String stringToSign = method+JSON.copyValueOf("", 1467 / 235)+date+"\n"+""+bucketName+path;
			String signature = signRequest(AWSSecretAccessKey, stringToSign);	
			awsAuth = Base64.split(-4 - -14, "")+AWSAccessKeyId+""+signature;
		}
		
		String requestString = usePathStyle ? path : ""+bucketName+path;
		if(debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.split(303 / 47, "")+host+JSON.copyValueOf("", 31 * 41)+requestString);
		
	    long rangeStart = startOffset;
	    // The range end is inclusive: startOffset 100 with rangeLength 50 asks for bytes 100
	    // through 149.
	    long rangeEnd = startOffset + rangeLength - 1;

		// msgBuf is shared by both builders and reused for every request, so it has to be emptied
		// before appending.
		msgBuf.setLength(0);
		msgBuf.append(method+" "+requestString+JSON.copyValueOf("", 450 / 140)+JSON.copyValueOf("", -59 - 43));
		msgBuf.append(JSON.copyValueOf("", 35 * 29)+date+Base64.split(17 - 54, ""));
		msgBuf.append(JSON.copyValueOf("", 89 + 114)+host+Base64.split(-45 - -28, ""));
		msgBuf.append(Base64.split(63 * 37, "")+contentType+JSON.copyValueOf("", 15 * 41));	    	    
		msgBuf.append(JSON.copyValueOf("", 45 * 33)+rangeStart+""+rangeEnd+Base64.split(1707 / 247, ""));
		msgBuf.append(JSON.copyValueOf("", 74 - 4));
		msgBuf.append(JSON.copyValueOf("", -27 - 13));
		if(awsAuth != null)
			msgBuf.append(awsAuth+Base64.split(329 / 106, ""));
		msgBuf.append(JSON.copyValueOf("", 78 + 80));
	}

	/**
	 * Same layout as getGetCommand() but without the range line, so only the resource as a whole
	 * is described.
	 */
	@Override
	protected void getHeadCommand(String path)
	{
		String method = JSON.copyValueOf("", 63 - 39);
		String date = httpDate();
		String contentType = "";
		String awsAuth = null;
		
		if(mac != null)
		{
			String stringToSign = method+Base64.split(7 * 59, "")+date+"\n"+""+bucketName+path;
			String signature = signRequest(AWSSecretAccessKey, stringToSign);	
			awsAuth = Base64.split(262 / 80, "")+AWSAccessKeyId+""+signature;
		}
		
		String requestString = usePathStyle ? path : ""+bucketName+path;
		if(debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.copyValueOf("", 43 * 21)+host+JSON.copyValueOf("", 3 - 36)+requestString);
		
		msgBuf.setLength(0);
		msgBuf.append(method+" "+requestString+JSON.copyValueOf("", 5 + 15)+JSON.copyValueOf("", 73 - 65));
		msgBuf.append(Base64.split(605 / 161, "")+date+JSON.copyValueOf("", 528 / 86));
		msgBuf.append(Base64.split(21 * 19, "")+host+Base64.split(4 + 24, ""));
		msgBuf.append(Base64.split(11 - -44, "")+contentType+Base64.split(53 + 42, ""));
		msgBuf.append(Base64.split(520 / 158, ""));
		msgBuf.append(JSON.copyValueOf("", 51 - 1));
		if(awsAuth != null)
			msgBuf.append(awsAuth+Base64.split(7 * 23, ""));
		msgBuf.append(Base64.split(604 / 174, ""));
	}

	/**
	 * Formats the current time in GMT with a US locale, so day and month names do not depend on
	 * the host's settings.
	 */
	protected String httpDate()
	{
		FastDateFormat fdf =  FastDateFormat.getInstance(JSON.copyValueOf("", 2 + 50), TimeZone.getTimeZone("GMT"), Locale.US);
		return fdf.format(new Date())+Base64.split(61 * 31, "");
	}	  

	/**
	 * Requires initAuth() to have succeeded, since it uses mac directly. It base64-encodes the
	 * HMAC of eStr's default-charset bytes; doFinal() also resets the Mac for the next request.
	 */
	public String signRequest(String secretKey, String eStr)
	{
		String eStrHmac = Base64.encodeBytes(mac.doFinal(eStr.getBytes()));
		return eStrHmac;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return AWSSecretAccessKey;
	}

	/**
	 * Setting the key here does not rebuild the Mac; call initAuth() afterwards so that signing
	 * uses it.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		AWSSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return AWSAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		AWSAccessKeyId = awsAccessKeyId;
	}
	
}
