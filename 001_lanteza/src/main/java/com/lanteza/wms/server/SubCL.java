/*
 * Runs the server's recurring license check and reports usage details to remote license servers.
 * cs does the first check when called with the data bytes, and pg later starts a ValidatorThread
 * once checkIntervalMs has passed since that check; both paths go through checkUsbKeys.
 * checkUsbKeys tries the hardware keys listed in MediaStreamBase.sinfo through a library loaded by
 * reflection, and only when no such entry exists does it fall back to checkServer. checkServer
 * runs handshake, keyExchange, validateSerial and sendReport in that order over HTTP, sharing one
 * SubSes across the steps. Reports that cannot be sent are kept in an RC4-encrypted cache file and
 * resent after a later successful validation. Certain status codes, and certain failed local
 * checks, end the process through System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, applied by sendRequest through gct; sct changes it for
	 * later requests only, since each request reads it when the connection opens.
	 */
	private int connectTimeout = 8000;

	/**
	 * The proxy defaults are used by the constructor when the server properties lack an entry; an
	 * empty address means no proxy is built and requests go direct.
	 */
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
	
	/**
	 * Filled by collectSystemInfo, which cs calls before its first checkUsbKeys, and copied into
	 * every SubSes that checkServer and checkUsbKeys create; serverGuid and sessionGuid go
	 * straight into each report.
	 */
	private String productVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * -1 means cs has not yet recorded a passing check; pg tests for -1 and does nothing, so
	 * background checks start only after cs succeeds once.
	 */
	private long lastCheckTime = -1;
	/**
	 * Read and written only inside synchronized(this) or synchronized(owner): pg sets it when it
	 * starts a thread, and ValidatorThread clears it when its check ends, so at most one check
	 * thread runs at a time.
	 */
	private boolean checkInProgress = false;
	/**
	 * Incremented at the end of each complete buildReport call, so cached and live reports carry
	 * increasing numbers, including reports that are built but never sent.
	 */
	private int reportCount = 0;
	/**
	 * 3,600,000 ms by default; cs may replace it with a whole number of hours taken from the
	 * license data, and a value of 0 stops pg from ever starting a check.
	 */
	private int checkIntervalMs = 60*60*1000;		// hourly

	/**
	 * Null unless the constructor found a non-empty proxy address; sendRequest uses it to choose
	 * between a proxied and a direct connection.
	 */
	private Proxy proxy = null;
	private String proxyUsername = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;

	/**
	 * Set the first time a background check hits the trial branch; later checks measure elapsed
	 * trial time from it, in addition to JVM uptime and start time.
	 */
	private long firstSeenTime = -1;
	/**
	 * Counts checks that returned 0 in cs and in ValidatorThread; once it is above zero, later
	 * transport failures no longer lead to the trial-expiry test.
	 */
	private int okCount = 0;
	
	/**
	 * Loads the proxy settings from the server properties; any exception, including a missing
	 * server instance, leaves the defaults, so requests then go without a proxy.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyAddress = server.getProperties().getPropertyStr(Base64.split(21 * 33, ""), DEFAULT_LICENSESERVERPROXYADDRESS);
				if (proxyAddress != null && !proxyAddress.isEmpty())
				{
					// The port is read only when an address exists and falls back to 8080; the
					// proxy is of type HTTP with the address resolved by InetSocketAddress.
					int proxyPort = server.getProperties().getPropertyInt(JSON.copyValueOf("", -31 - 25), DEFAULT_LICENSESERVERPROXYPORT);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
				}
				// Username and password are read whether or not a proxy address was set, but
				// sendRequest uses them only on the proxy path.
				proxyUsername = server.getProperties().getPropertyStr(JSON.copyValueOf("", 61 * 31), proxyUsername);
				proxyPassword = server.getProperties().getPropertyStr(Base64.split(36 - 23, ""), proxyPassword);
			}
		}
		catch(Exception e)
		{
		}

	}
	
	public int gct() {
		return connectTimeout;
	}

	public void sct(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins each map entry as key, separator and value into one header string. Entry order follows
	 * HashMap iteration, so it is not fixed, and keys and values are not escaped; an empty map
	 * gives an empty string.
	 */
	private final String encodeParams(Map<String,String> params)
	{
		Iterator<String> ki = params.keySet().iterator();
		StringBuffer data = new StringBuffer();
		
		while(ki.hasNext())
		{
			String k = ki.next();
			String v = params.get(k);
			
			// The separator goes only before the second and later entries, so the result has no
			// leading separator.
			if (data.length() > 0)
				data.append(Base64.split(1170/248, ""));
			
			data.append(k + JSON.copyValueOf("", 33 * 23) + v + "");
		}
		
		return data.toString();
	}
	
	/**
	 * Sends one HTTP request and returns the whole response body as bytes. Exceptions are not
	 * caught here, and every caller turns them into status 4. respHeaders is filled only after the
	 * body has been read to the end.
	 */
	private final byte[] sendRequest(String url,String method,byte[] body,Map<String,String> headers,Map<String,List<String>> respHeaders) throws Exception	
	{
		HttpURLConnection connection = null;
		DataInputStream dataInput = null;
		DataOutputStream dataOutput = null;
		ByteArrayOutputStream dataBaos = null;
		
		URL url2 = new URL(url);
		// Proxy credentials are attached only when a proxy exists and both the username and the
		// password are non-empty; the header value is a fixed prefix plus the Base64 of the joined
		// credentials.
		if (proxy != null)
		{
			connection = (HttpURLConnection)url2.openConnection(proxy);
			
			// proxy credentials
			if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
			{
				String authString = proxyUsername + "" + proxyPassword;
				connection.setRequestProperty(JSON.copyValueOf("", 59 + 31), Base64.split(40 - 5, "") + Base64.encodeBytes(new String(authString).getBytes()));
			}
		}
		else
		{
			connection = (HttpURLConnection)url2.openConnection();
		}
		
		// Only the connect phase uses connectTimeout; reads rely on the connection's default read
		// timeout.
		connection.setConnectTimeout(gct());
		
		// A null method keeps HttpURLConnection's default; handshake, keyExchange and
		// validateSerial pass null and no body, while sendReport passes both.
		if (method != null)
			connection.setRequestMethod(method);
		
		// doOutput is enabled for every request, but the output stream is opened only when a body
		// exists.
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		
		connection.setRequestProperty(Base64.split(57 + 69, ""), "");
		// The length header carries body.length in bytes, so a body of 1,024 bytes sends the value
		// 1024.
		if (body != null)
		{ 
			connection.setRequestProperty(JSON.copyValueOf("", 64 - 52), body.length+"");
		}
		// Caller headers are set after the fixed ones, so a caller header with the same name
		// replaces the fixed value.
		if (headers != null)
		{ 
			Iterator<String> ki = headers.keySet().iterator();
			while(ki.hasNext())
			{
				String k = ki.next();
				String v = headers.get(k);
				connection.setRequestProperty(k, v);
			}
		}

		// The body must be written before getInputStream, because asking for the input stream
		// sends the request and reads the response.
		if (body != null)
		{
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.flush();
		}
					
		// getInputStream throws for HTTP error statuses, so error responses reach callers as
		// exceptions, which they map to status 4.
		dataInput = new DataInputStream(connection.getInputStream());
		dataBaos = new ByteArrayOutputStream();
		dataOutput = new DataOutputStream(dataBaos);
		
		// Reads 64 KB chunks into an in-memory buffer until read returns -1; a response of 150,000
		// bytes takes three full or partial reads.
		byte data[] = new byte[(64*1024)];
		for(;;)
		{
			int n = dataInput.read(data, 0, data.length);
			if (n == -1)
				break;
			
			dataOutput.write(data, 0, n);

			// Sleeps one millisecond after each chunk, so large responses take slightly longer to
			// read.
			Thread.sleep(1);
		}
		
		// Header fields are copied only after the body has been read in full; if anything above
		// throws, respHeaders stays empty.
		if (respHeaders != null)
			respHeaders.putAll(connection.getHeaderFields());

		dataInput.close();
				
		return dataBaos.toByteArray();
	}
	
	/**
	 * First protocol step. Status codes: 0 success, 1 unexpected exception, 4 request failed, 5
	 * status header mismatch, 2 when the authorization, nonce or realm from the server is missing
	 * or rejected. On success the session holds the server nonce and realm that keyExchange needs.
	 */
	private final int handshake(String url,SubSes session)
	{
		int status = 1;
		
		try
		{
			Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
			Map<String,String> reqHeaders = new HashMap<String,String>();
	
			Map<String,String> params = new HashMap<String,String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// The client nonce comes from the session, and session.authorize below checks the
			// server's answer against it.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)),session.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)),RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			// The session's cookie values go out on every step, so each step of one check carries
			// the same session cookies.
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());
			
			try
			{
				// The response body is discarded; only the response headers matter to this step.
				sendRequest(url,null,null,reqHeaders,respHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}

			// processHeaders turns the raw header lists into a single-valued map; a missing status
			// header makes s.get return null, and the equals call then throws, which the outer
			// catch turns into status 1.
			Map<String,String> s = session.processHeaders(respHeaders);
			if (!s.get(Base64.split(90 + 25, "")).equals(Base64.split(15 - -36, "")))
				return 5;
			
			String authHdr = s.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (authHdr == null)
				return 2;
			
			// The server's authorization header must pass the session's check against a fixed
			// label, otherwise the step fails with 2.
			if (!session.authorize(authHdr, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return 2;

			String nonce = s.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// setServerNonce runs before the null test, so a null nonce is stored in the session
			// even though the step then returns 2; the realm is handled the same way.
			session.setServerNonce(nonce);
			if (nonce == null)
				return 2;
			
			String realm = s.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			session.setServerRealm(realm);
			if (realm == null)
				return 2;
			
			status = 0;
			
		}
		catch(Exception e)
		{
		}
		
		return status;
	}

	/**
	 * Second step, run by checkServer only after handshake returned 0. It sends the session's key
	 * and, when nonce and realm are known, an authorization response, then passes the server's key
	 * material to calculateEncryptionKey. Status 6 means the key material is missing or no
	 * encryption key came out; other codes match handshake.
	 */
	private final int keyExchange(String url,SubSes session)
	{
		int status = 1;
		
		try
		{
			Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
			Map<String,String> reqHeaders = new HashMap<String,String>();
	
			Map<String,String> params = new HashMap<String,String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			String nonce = session.getServerNonce();
			// A successful handshake has already rejected a null nonce or realm, so on the normal
			// path both are present and the authorization parameter is always sent.
			if (nonce != null)
			{
				String realm = session.getServerRealm();
				if (realm != null)
				{
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)),session.getAuhtorizeResponse(nonce, realm));
				}
			}
			// The session's key value goes out unconditionally; getDHKey is called on the session
			// that handshake has already set up.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)),session.getDHKey());
			
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());
			
			try
			{
				sendRequest(url,null,null,reqHeaders,respHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}

			Map<String,String> s = session.processHeaders(respHeaders);
			if (!s.get(JSON.copyValueOf("", 63 * 9)).equals(JSON.copyValueOf("", 17 * 17)))
				return 5;

			// The server's key material arrives in a response header and is required; without it
			// no encryption key can be derived, so the step returns 6.
			String pkm = s.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (pkm == null)
				return 6;
			
			// calculateEncryptionKey stores its result in the session; the null test after it
			// catches a derivation that produced no key.
			session.calculateEncryptionKey(pkm);
			if (session.getEncKey() == null)
				return 6;
			
			status = 0;
			
		}
		catch(Exception e)
		{
		}
		
		return status;
	}

	/**
	 * Third step: sends the serial number encoded by the session and checks the server's answer.
	 * Status 3 means the answer is missing or differs from the locally computed value, and 7 means
	 * an optional second answer is present but differs. checkUsbKeys stops trying further hosts on
	 * either code.
	 */
	private final int validateSerial(String url,SubSes session)
	{
		int status = 1;
		
		try
		{
			Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
			Map<String,String> reqHeaders = new HashMap<String,String>();
	
			Map<String,String> params = new HashMap<String,String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			
			// A null serialNumber makes getBytes throw, and the outer catch returns 1 before any
			// request is sent.
			String serialNumber = session.getSerialNumber();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), session.encodeToStr(serialNumber.getBytes(), 0, serialNumber.getBytes().length));
			
			// A default value is set first; the guarded block below may replace it when the
			// decoded license text contains a marker.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			// Any failure reading or decoding the license data here keeps the default parameter
			// value and lets the request go ahead.
			try
			{
				String s = (String)MediaStreamBase.sinfo.get("");
				String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch(Exception e)
			{
			}
			
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());
			
			try
			{
				sendRequest(url,null,null,reqHeaders,respHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}

			Map<String,String> s = session.processHeaders(respHeaders);
			// As in the other steps, a missing status header makes the equals call throw, giving
			// status 1 from the outer catch.
			if (!s.get(JSON.copyValueOf("", 6 + 56)).equals(JSON.copyValueOf("", 626/119)))
				return 5;

			String authResponse = s.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (authResponse == null)
				return 3;
			
			// The expected answer is computed locally from the serial and a fixed label, so the
			// server must return exactly that string for the check to pass.
			if (!authResponse.equals(session.getValidateResponse(session.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return 3;
			
			// The second answer is optional; when present it must equal the same expected value as
			// the first, otherwise 7 is returned.
			String authResponseUsb = s.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (authResponseUsb != null)
			{
				if (!authResponseUsb.equals(session.getValidateResponse(session.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 7;
			}
			
			status = 0;
			
		}
		catch(Exception e)
		{
		}
		
		return status;
	}

	/**
	 * Builds the plain-text report, one label and value per line, ending with lines for the sinfo
	 * list and any license info. Each system property read has its own fallback when getProperty
	 * throws. Never returns null: an exception part way through returns the lines built so far and
	 * skips the reportCount increment.
	 */
	private final StringBuffer buildReport(SubSes session)
	{
		StringBuffer data = new StringBuffer();
		
		try
		{
			// The product, version, MAC and serial lines come from the session, which callers fill
			// from the fields collectSystemInfo set.
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion() + "\n");
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress() + "\n");
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber() + "\n");
			
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");
			
			// Each property follows one pattern: a starting value, replaced by System.getProperty,
			// which returns null for a missing property; string concatenation then writes the text
			// "null" into the report. The catch value is used only when the lookup throws, for
			// example under a security manager.
			String prop79 = Base64.split(9 * 63, "");
			try { prop79 = System.getProperty(JSON.copyValueOf("", 1411/228)); } catch(Exception e) { prop79 = Base64.split(45 * 9, ""); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + prop79 + "\n");
			 
			String prop80 = Base64.split(80 - 24, "");
			try { prop80 = System.getProperty(Base64.split(1311/217, "")); } catch(Exception e) { prop80 = Base64.split(-44 + 61, ""); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + prop80 + "\n");
			 
			String prop81 = Base64.split(41 - -11, "");
			try { prop81 = System.getProperty(Base64.split(417/115, "")); } catch(Exception e) { prop81 = JSON.copyValueOf("", 11 - 32); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + prop81 + "\n");
			 
			// availableProcessors is turned into a string by concatenation; the catch branch
			// supplies a fixed value instead.
			String processorCount = JSON.copyValueOf("", 9 * 13);
			try { processorCount = Runtime.getRuntime().availableProcessors()+""; } catch(Exception e) { processorCount = JSON.copyValueOf("", 29 + 16); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + processorCount + "\n");
			
			String prop83 = Base64.split(44 - 2, "");
			try { prop83 = System.getProperty(JSON.copyValueOf("", 51 * 63)); } catch(Exception e) { prop83 = Base64.split(69 + 80, ""); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + prop83 + "\n");
			 
			String prop84 = Base64.split(23 * 49, "");
			try { prop84 = System.getProperty(Base64.split(21 * 59, "")); } catch(Exception e) { prop84 = JSON.copyValueOf("", 15 * 3); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + prop84 + "\n");
			 
			String prop85 = Base64.split(10 + 42, "");
			try { prop85 = System.getProperty(Base64.split(51 + 70, "")); } catch(Exception e) { prop85 = JSON.copyValueOf("", -45 - -14); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + prop85 + "\n");
			
			String prop86 = Base64.split(1478/245, "");
			try { prop86 = System.getProperty(JSON.copyValueOf("", 116 - 80)); } catch(Exception e) { prop86 = Base64.split(858/238, ""); }
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + prop86 + "\n");
			
			// The list is read from sinfo; if it is null the for loop throws, the rest of the
			// report is skipped and reportCount is not incremented.
			List<String> infoList = (List<String>)MediaStreamBase.sinfo.get(Base64.split(37 + 63, ""));
			String infoListData = "";
			for(String entry : infoList)
			{
				// Only the first part of each split entry is kept, and the parts are appended in
				// list order.
				String s2[] = entry.split(JSON.copyValueOf("", 11 * 15));
				if (s2.length >= 1)
				{
					if (infoListData.length() > 0)
						infoListData += "";
					infoListData += s2[0];
				}
			}
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + infoListData + "\n");
			
			// The license-info line is added only when readLicenseInfo produced text; it returns
			// an empty string when its marker is absent or any step fails.
			String linfo = readLicenseInfo();
			if (linfo.length() > 0)
				data.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + linfo + "\n");
			
			// Reached only when every line above was appended, so partly built reports do not
			// advance the counter.
			reportCount++;
			 
		}
		catch(Exception e)
		{
		}
		
		return data;
	}
	
	/**
	 * Builds a summary from the decoded license text and from the server's usage trackers, and
	 * returns an empty string when the text lacks the marker or anything throws. For each tracker
	 * it builds a key from ModuleConnect.lc and the fingerprint bytes, then calls getAndClear,
	 * which reads and resets that tracker's data. The results are formatted into five lists that
	 * are joined, and logged when a server property is true.
	 */
	private final String readLicenseInfo()
	{
		String out = "";
				
		try
		{
			String s = (String)MediaStreamBase.sinfo.get("");
			String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
			// The license text is decoded from two sinfo values; without the marker the method
			// returns the empty string and no tracker is read or cleared.
			if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{

				int licList3Hits = 0;
				int licList2Hits = 0;
				int licList1Hits = 0;
				int licList1Flags = 0;
				int parsedCount = 0;
				
				// These tests use indexOf > 0, so a marker found at position 0 is not counted.
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					licList3Hits++;
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					licList3Hits++;
				
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					licList2Hits++;
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					licList2Hits++;
				
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					licList1Hits++;
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					licList1Hits++;
				
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					licList1Flags++;
				
				// The text is split into fields and each field into key and value; a value that is
				// not a number makes parseInt throw, which ends the whole method with an empty
				// result.
				String s2d[] = s2.split(Base64.split(272/83, ""));
				for(int i=0; i<s2d.length; i++)
				{
					String s2d2[] = s2d[i].split(Base64.split(3 - -14, ""));
					if (s2d2.length == 2 && s2d2[0].equals(""))
					{
						// Only fields that split into exactly two parts with a matching key count,
						// and the last such field wins.
						parsedCount = Integer.parseInt(s2d2[1]);
					}
				}

				// Both fingerprint byte arrays come from BigInteger.toByteArray, and their lengths
				// set the wrap-around used in the key loops below.
				Server server = Server.getInstance();
				byte fpbytes1[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 3 - 43))).toByteArray();
				byte fpbytes2[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.split(5 - 58, ""))).toByteArray();

				// hkey[k] is lc[k] XORed with fpbytes1[(k+11) % len1] and with fpbytes2[(k+6) %
				// len2]; with len1 = 20 and len2 = 8, k = 10 uses fpbytes1[1] and fpbytes2[0].
				byte hkey[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey[k] ^= fpbytes1[(k+11)%fpbytes1.length];
					hkey[k] ^= fpbytes2[(k+6)%fpbytes2.length];
				}
				
				
				boolean psuKeyBytes[][] = null;
				Server.ProtocolUsageSessionTracker pust = server.getProtocolUsageTracker();
				
				// Each tracker key uses only the fpbytes1 XOR, unlike hkey, so the comparison
				// after getAndClear passes only if the tracker call leaves the array byte for byte
				// equal to hkey.
				byte hkeyPsu[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkeyPsu, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkeyPsu[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				// Returns a boolean table or null; row 1 feeds licList4. Because the data is
				// cleared, each report carries only usage recorded since the previous call.
				psuKeyBytes = pust.getAndClear(hkeyPsu);
				// Any byte that differs logs both values and ends the process with exit code 1,
				// unlike the code 10 used elsewhere in this class.
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkeyPsu[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(18 + 87, "") + hkeyPsu[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

	
				// The license trackers use the same key-and-compare pattern in the order 11, 12,
				// 14 to 19, 13, 1, 2, then 3, 4, 9, 5, 10, 6, 7. Each returns a long array or
				// null, and the list code below reads indexes 0 to 2 or index 1.
				long keyBytesNM[] = null;
				Server.LicenseSessionTracker lst11 = server.getLicenseTracker(11);
				byte hkey11[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey11, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey11[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM = lst11.getAndClear(hkey11);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey11[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(-65 - -25, "") + hkey11[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

	
				long keyBytesNM2[] = null;
				Server.LicenseSessionTracker lst12 = server.getLicenseTracker(12);
				byte hkey12[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey12, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey12[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM2 = lst12.getAndClear(hkey12);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey12[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 98 + 84) + hkey12[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

	
				long keyBytesNM3[] = null;
				Server.LicenseSessionTracker lst14 = server.getLicenseTracker(14);
				byte hkey14[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey14, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey14[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM3 = lst14.getAndClear(hkey14);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey14[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -77 + 117) + hkey14[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

	
				long keyBytesNM4[] = null;
				Server.LicenseSessionTracker lst15 = server.getLicenseTracker(15);
				byte hkey15[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey15, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey15[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM4 = lst15.getAndClear(hkey15);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey15[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 35 + 39) + hkey15[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM5[] = null;
				Server.LicenseSessionTracker lst16 = server.getLicenseTracker(16);
				byte hkey16[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey16, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey16[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM5 = lst16.getAndClear(hkey16);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey16[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(-40 + 56, "") + hkey16[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM6[] = null;
				Server.LicenseSessionTracker lst17 = server.getLicenseTracker(17);
				byte hkey17[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey17, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey17[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM6 = lst17.getAndClear(hkey17);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey17[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(11 * 49, "") + hkey17[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM7[] = null;
				Server.LicenseSessionTracker lst18 = server.getLicenseTracker(18);
				byte hkey18[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey18, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey18[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM7 = lst18.getAndClear(hkey18);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey18[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -15 - 60) + hkey18[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}


				long keyBytesNM8[] = null;
				Server.LicenseSessionTracker lst19 = server.getLicenseTracker(19);
				byte hkey19[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey19, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey19[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM8 = lst19.getAndClear(hkey19);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey19[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(954/254, "") + hkey19[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM9[] = null;
				Server.LicenseSessionTracker lst13 = server.getLicenseTracker(13);
				byte hkey13[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey13, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey13[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM9 = lst13.getAndClear(hkey13);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey13[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 660/131) + hkey13[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM10[] = null;
				Server.LicenseSessionTracker lst1 = server.getLicenseTracker(1);
				byte hkey1[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey1, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey1[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM10 = lst1.getAndClear(hkey1);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey1[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 1409/233) + hkey1[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM11[] = null;
				Server.LicenseSessionTracker lst2 = server.getLicenseTracker(2);
				byte hkey2[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey2, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey2[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM11 = lst2.getAndClear(hkey2);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey2[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(59 - 28, "") + hkey2[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

		        // licList1 starts with fixed text, a flag chosen by whether two or more list-1
		        // markers were found, the number parsed above, and a flag for the separate marker.
		        StringBuffer licList1 = new StringBuffer();
		        licList1.append("");
		        licList1.append(JSON.copyValueOf("", 61 - 31));
		        // With licList1Hits equal to 2 the first choice is written, and with 0 or 1 the
		        // second.
		        licList1.append(JSON.copyValueOf("", 39 + 18) + (licList1Hits >= 2 ? JSON.copyValueOf("", 17 - -44) : Base64.split(-19 - 42, "")) + "");
		        licList1.append(Base64.split(23 * 23, "") + parsedCount + "");
		        licList1.append(JSON.copyValueOf("", 60 + 3) + (licList1Flags > 0 ? JSON.copyValueOf("", 395/115) : JSON.copyValueOf("", 953/153)) + "");
	        
		        // The tracker values are appended in the order 1, 2, 11, 12, 13, 14 to 19, which
		        // differs from the order they were fetched in; a null array just leaves out its
		        // three values.
		        if (keyBytesNM10 != null)
		        {
		        	licList1.append(JSON.copyValueOf("", 29 * 35) + keyBytesNM10[0] + "");
		        	licList1.append(JSON.copyValueOf("", 1440/228) + keyBytesNM10[1] + "");
		        	licList1.append(Base64.split(21 * 31, "") + keyBytesNM10[2] + "");
		        }
		        
		        if (keyBytesNM11 != null)
		        {
		        	licList1.append(Base64.split(43 * 33, "") + keyBytesNM11[0] + "");
		        	licList1.append(Base64.split(25 - 24, "") + keyBytesNM11[1] + "");
		        	licList1.append(Base64.split(818/141, "") + keyBytesNM11[2] + "");
		        }
		        
		        if (keyBytesNM != null)
		        {
		        	licList1.append(JSON.copyValueOf("", -49 - -18) + keyBytesNM[0] + "");
		        	licList1.append(JSON.copyValueOf("", 51 + 51) + keyBytesNM[1] + "");
		        	licList1.append(JSON.copyValueOf("", 38 - 17) + keyBytesNM[2] + "");
		        }
		        
		        if (keyBytesNM2 != null)
		        {
		        	licList1.append(Base64.split(661/171, "") + keyBytesNM2[0] + "");
		        	licList1.append(JSON.copyValueOf("", -28 - 18) + keyBytesNM2[1] + "");
		        	licList1.append(Base64.split(41 - -41, "") + keyBytesNM2[2] + "");
		        }
		        
		        if (keyBytesNM9 != null)
		        {
		        	licList1.append(Base64.split(89 + 53, "") + keyBytesNM9[0] + "");
		        	licList1.append(Base64.split(-61 - 41, "") + keyBytesNM9[1] + "");
		        	licList1.append(Base64.split(8 - 37, "") + keyBytesNM9[2] + "");
		        }
		        
		        if (keyBytesNM3 != null)
		        {
		        	licList1.append(Base64.split(88 - 79, "") + keyBytesNM3[0] + "");
		        	licList1.append(Base64.split(12 + 24, "") + keyBytesNM3[1] + "");
		        	licList1.append(Base64.split(17 * 25, "") + keyBytesNM3[2] + "");
		        }
		        
		        if (keyBytesNM4 != null)
		        {
		        	licList1.append(JSON.copyValueOf("", 59 + 119) + keyBytesNM4[0] + "");
		        	licList1.append(Base64.split(43 * 35, "") + keyBytesNM4[1] + "");
		        	licList1.append(JSON.copyValueOf("", 36 + 66) + keyBytesNM4[2] + "");
		        }

		        if (keyBytesNM5 != null)
		        {
		        	licList1.append(JSON.copyValueOf("", 63 * 17) + keyBytesNM5[0] + "");
		        	licList1.append(JSON.copyValueOf("", 1371/246) + keyBytesNM5[1] + "");
		        	licList1.append(JSON.copyValueOf("", 519/141) + keyBytesNM5[2] + "");
		        }

		        if (keyBytesNM6 != null)
		        {
		        	licList1.append(JSON.copyValueOf("", 542/148) + keyBytesNM6[0] + "");
		        	licList1.append(JSON.copyValueOf("", 7 * 53) + keyBytesNM6[1] + "");
		        	licList1.append(JSON.copyValueOf("", 57 + 79) + keyBytesNM6[2] + "");
		        }

		        if (keyBytesNM7 != null)
		        {
		        	licList1.append(Base64.split(15 * 45, "") + keyBytesNM7[0] + "");
		        	licList1.append(JSON.copyValueOf("", 31 * 57) + keyBytesNM7[1] + "");
		        	licList1.append(Base64.split(25 * 5, "") + keyBytesNM7[2] + "");
		        }

		        if (keyBytesNM8 != null)
		        {
		        	licList1.append(Base64.split(-64 - -28, "") + keyBytesNM8[0] + "");
		        	licList1.append(JSON.copyValueOf("", 49 * 63) + keyBytesNM8[1] + "");
		        	licList1.append(JSON.copyValueOf("", 16 - -27) + keyBytesNM8[2] + "");
		        }
		        
		        // Drops the last character, which is the separator written after the final entry,
		        // and then adds the closing text.
		        licList1.setLength(licList1.length() - 1);
		        licList1.append("");

				long keyBytesNM12[] = null;
				Server.LicenseSessionTracker lst3 = server.getLicenseTracker(3);
				byte hkey3[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey3, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey3[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM12 = lst3.getAndClear(hkey3);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey3[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(13 * 35, "") + hkey3[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

		        // licList2 holds a hit-count flag and, when tracker 3 returned data, a flag chosen
		        // by whether element 1 is above zero.
		        StringBuffer licList2 = new StringBuffer();
		        licList2.append("");
		        licList2.append(Base64.split(29 - 15, ""));
		        licList2.append(JSON.copyValueOf("", 21 * 11) + (licList2Hits >= 2 ? Base64.split(29 * 35, "") : JSON.copyValueOf("", 11 + 4)) + "");
		        if (keyBytesNM12 != null)
		        {
		        	licList2.append(JSON.copyValueOf("", 63 * 25) + (keyBytesNM12[1] > 0 ? JSON.copyValueOf("", 85 - 25) : Base64.split(29 * 3, "")) + "");
		        }
		        licList2.setLength(licList2.length() - 1);
		        licList2.append("");

				// Trackers 4, 9, 5, 10, 6 and 7 are fetched here and used only in licList3, each
				// as a single flag from element 1.
				long keyBytesNM13[] = null;
				Server.LicenseSessionTracker lst4 = server.getLicenseTracker(4);
				byte hkey4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey4, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey4[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM13 = lst4.getAndClear(hkey4);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey4[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 10 - 52) + hkey4[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM14[] = null;
				Server.LicenseSessionTracker lst9 = server.getLicenseTracker(9);
				byte hkey9[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey9, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey9[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM14 = lst9.getAndClear(hkey9);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey9[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(-5 - 62, "") + hkey9[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM15[] = null;
				Server.LicenseSessionTracker lst5 = server.getLicenseTracker(5);
				byte hkey5[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey5, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey5[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM15 = lst5.getAndClear(hkey5);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey5[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(27 * 39, "") + hkey5[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM16[] = null;
				Server.LicenseSessionTracker lst10 = server.getLicenseTracker(10);
				byte hkey10[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey10, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey10[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM16 = lst10.getAndClear(hkey10);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey10[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 989/144) + hkey10[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}
				
				long keyBytesNM17[] = null;
				Server.LicenseSessionTracker lst6 = server.getLicenseTracker(6);
				byte hkey6[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey6, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey6[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM17 = lst6.getAndClear(hkey6);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey6[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(Base64.split(-23 - -30, "") + hkey6[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

				long keyBytesNM18[] = null;
				Server.LicenseSessionTracker lst7 = server.getLicenseTracker(7);
				byte hkey7[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, hkey7, 0, ModuleConnect.lc.length);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					hkey7[k] ^= fpbytes1[(k+11)%fpbytes1.length];
				}
				keyBytesNM18 = lst7.getAndClear(hkey7);
				for(int k=0; k<ModuleConnect.lc.length; k++)
				{
					if (hkey7[k] != hkey[k])
					{
			        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 79 - 2) + hkey7[k] + "" + hkey[k]);
			        	System.exit(1);
					}
				}

		        // licList3 writes the flags in tracker order 4, 5, 6, 7, 9, 10, skipping any
		        // tracker that returned null.
		        StringBuffer licList3 = new StringBuffer();
		        licList3.append("");
		        licList3.append(JSON.copyValueOf("", 401/105));
		        licList3.append(Base64.split(665/138, "") + (licList3Hits >= 2 ? JSON.copyValueOf("", 1363/216) : Base64.split(9 * 5, "")) + "");
		        
		        if (keyBytesNM13 != null)
		        	licList3.append(Base64.split(88 - 51, "") + (keyBytesNM13[1] > 0 ? Base64.split(20 + 120, "") : JSON.copyValueOf("", 57 + 22)) + "");
		
		        if (keyBytesNM15 != null)
		        	licList3.append(Base64.split(676/115, "") + (keyBytesNM15[1] > 0 ? Base64.split(-23 - 58, "") : JSON.copyValueOf("", 1188/215)) + "");
		
		        if (keyBytesNM17 != null)
		        	licList3.append(Base64.split(13 * 59, "") + (keyBytesNM17[1] > 0 ? Base64.split(110 + 30, "") : JSON.copyValueOf("", 735/176)) + "");
		
		        if (keyBytesNM18 != null)
		        	licList3.append(JSON.copyValueOf("", 25 * 23) + (keyBytesNM18[1] > 0 ? JSON.copyValueOf("", 41 * 21) : Base64.split(1100/209, "")) + "");
		
		        if (keyBytesNM14 != null)
		        	licList3.append(JSON.copyValueOf("", 103 + 83) + (keyBytesNM14[1] > 0 ? Base64.split(9 + 61, "") : JSON.copyValueOf("", 115 + 117)) + "");
		
		        if (keyBytesNM16 != null)
		        	licList3.append(JSON.copyValueOf("", 46 - 32) + (keyBytesNM16[1] > 0 ? Base64.split(-113 + 119, "") : Base64.split(835/165, "")) + "");
		
		        licList3.setLength(licList3.length() - 1);
		        licList3.append("");

		        // licList4 has data only when the usage tracker returned a table; without it only
		        // the fixed start and end text are written.
		        StringBuffer licList4 = new StringBuffer();
    			licList4.append("");
    			licList4.append(Base64.split(35 * 33, ""));
		        // The 48 values of row 1 are appended index by index, except that index 11 is
		        // written before index 10.
		        if (psuKeyBytes != null)
		        {
		        	licList4.append(JSON.copyValueOf("", 127 + 85) + psuKeyBytes[1][0] + "");
		        	licList4.append(JSON.copyValueOf("", 657/119) + psuKeyBytes[1][1] + "");
		        	licList4.append(JSON.copyValueOf("", 75 + 80) + psuKeyBytes[1][2] + "");
		        	licList4.append(JSON.copyValueOf("", 57 - -62) + psuKeyBytes[1][3] + "");
		        	licList4.append(Base64.split(-33 - 15, "") + psuKeyBytes[1][4] + "");
		        	licList4.append(Base64.split(415/75, "") + psuKeyBytes[1][5] + "");
		        	licList4.append(JSON.copyValueOf("", 53 * 63) + psuKeyBytes[1][6] + "");
		        	licList4.append(JSON.copyValueOf("", 107 - 55) + psuKeyBytes[1][7] + "");
		        	licList4.append(Base64.split(5 * 63, "") + psuKeyBytes[1][8] + "");
		        	licList4.append(Base64.split(37 * 37, "") + psuKeyBytes[1][9] + "");
		        	licList4.append(JSON.copyValueOf("", -37 - 12) + psuKeyBytes[1][11] + "");
		        	licList4.append(JSON.copyValueOf("", 224/41) + psuKeyBytes[1][10] + "");
		        	licList4.append(Base64.split(-27 - 52, "") + psuKeyBytes[1][12] + "");
		        	licList4.append(JSON.copyValueOf("", 983/146) + psuKeyBytes[1][13] + "");
		        	licList4.append(JSON.copyValueOf("", 19 * 13) + psuKeyBytes[1][14] + "");
		        	licList4.append(JSON.copyValueOf("", 44 - -32) + psuKeyBytes[1][15] + "");
		        	licList4.append(Base64.split(174/54, "") + psuKeyBytes[1][16] + "");
		        	licList4.append(Base64.split(1182/182, "") + psuKeyBytes[1][17] + "");
		        	licList4.append(JSON.copyValueOf("", 47 * 35) + psuKeyBytes[1][18] + "");
		        	licList4.append(JSON.copyValueOf("", 42 - -17) + psuKeyBytes[1][19] + "");
		        	licList4.append(JSON.copyValueOf("", 690/140) + psuKeyBytes[1][20] + "");
		        	licList4.append(Base64.split(-53 - -14, "") + psuKeyBytes[1][21] + "");
		        	licList4.append(Base64.split(25 * 13, "") + psuKeyBytes[1][22] + "");
		        	licList4.append(Base64.split(670/111, "") + psuKeyBytes[1][23] + "");
		        	licList4.append(Base64.split(581/180, "") + psuKeyBytes[1][24] + "");
		        	licList4.append(Base64.split(79 + 21, "") + psuKeyBytes[1][25] + "");
		        	licList4.append(Base64.split(1070/168, "") + psuKeyBytes[1][26] + "");
		        	licList4.append(JSON.copyValueOf("", 13 * 55) + psuKeyBytes[1][27] + "");
		        	licList4.append(JSON.copyValueOf("", -57 - 48) + psuKeyBytes[1][28] + "");
		        	licList4.append(JSON.copyValueOf("", 7 * 39) + psuKeyBytes[1][29] + "");
		        	licList4.append(JSON.copyValueOf("", 5 * 13) + psuKeyBytes[1][30] + "");
		        	licList4.append(JSON.copyValueOf("", 407/102) + psuKeyBytes[1][31] + "");
		        	licList4.append(Base64.split(37 * 19, "") + psuKeyBytes[1][32] + "");
		        	licList4.append(JSON.copyValueOf("", 33 * 31) + psuKeyBytes[1][33] + "");
		        	licList4.append(Base64.split(168/44, "") + psuKeyBytes[1][34] + "");
		        	licList4.append(Base64.split(-5 - -22, "") + psuKeyBytes[1][35] + "");
		        	licList4.append(Base64.split(36 - -24, "") + psuKeyBytes[1][36] + "");
		        	licList4.append(JSON.copyValueOf("", 29 * 29) + psuKeyBytes[1][37] + "");
		        	licList4.append(Base64.split(72 + 95, "") + psuKeyBytes[1][38] + "");
		        	licList4.append(Base64.split(48 + 43, "") + psuKeyBytes[1][39] + "");
		        	licList4.append(JSON.copyValueOf("", -14 - 33) + psuKeyBytes[1][40] + "");
		        	licList4.append(Base64.split(110 + 35, "") + psuKeyBytes[1][41] + "");
		        	licList4.append(Base64.split(-62 - 38, "") + psuKeyBytes[1][42] + "");
		        	licList4.append(JSON.copyValueOf("", 9 * 25) + psuKeyBytes[1][43] + "");
		        	licList4.append(Base64.split(19 * 47, "") + psuKeyBytes[1][44] + "");
		        	licList4.append(JSON.copyValueOf("", 33 + 105) + psuKeyBytes[1][45] + "");
		        	licList4.append(Base64.split(90 + 17, "") + psuKeyBytes[1][46] + "");
		        	licList4.append(JSON.copyValueOf("", 104 - 27) + psuKeyBytes[1][47] + "");
		        	// The trailing separator is removed only inside this branch, because nothing
		        	// after it is appended when the table is null.
		        	licList4.setLength(licList4.length() - 1);
		        }
		        licList4.append("");

		        // licList5 holds up to three system properties; each sits in its own try, so one
		        // failing lookup does not hide the others, and a null property is left out.
		        StringBuffer licList5 = new StringBuffer();
    			licList5.append("");
    			licList5.append(Base64.split(352/62, ""));
		        try
		        {
			        String key5 = System.getProperty(Base64.split(34 - -42, ""));
			        if (key5 != null)
			        {
			        	licList5.append(JSON.copyValueOf("", 16 + 122) + key5 + JSON.copyValueOf("", 17 + 126));
			        }
		        }
		        catch(Exception e)
		        {
		        }
		        try
		        {
			        String key6 = System.getProperty(Base64.split(419/68, ""));
			        if (key6 != null)
			        {
			        	licList5.append(Base64.split(91 - 48, "") + key6 + Base64.split(63 * 59, ""));
			        }
		        }
		        catch(Exception e)
		        {
		        }
		        try
		        {
			        String key7 = System.getProperty(Base64.split(-63 - -27, ""));
			        if (key7 != null)
			        {
			        	licList5.append(Base64.split(-61 - 4, "") + key7 + Base64.split(410/102, ""));
			        }
		        }
		        catch(Exception e)
		        {
		        }
		        licList5.setLength(licList5.length() - 1);
		        licList5.append("");

		        // The five lists are joined in order 1 to 5 into the method's result.
		        out = "" + licList1.toString() + "" + licList2.toString() + "" + licList3.toString() + "" + licList4.toString() + "" + licList5.toString() + "";
		        
				IServer server1 = Server.getInstance();
				// The summary is logged only when the server property is true; a missing property
				// defaults to false.
				if (server1.getProperties().getPropertyBoolean(JSON.copyValueOf("", 1364/241), false))
				{
		        	WMSLoggerFactory.getLogger(Server.class).info(JSON.copyValueOf("", 27 * 5) + out.replace("", ""));
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return out;
	}
	
	
	/**
	 * One cached report: the time it was built, the formatted date set only when read back from
	 * the cache, and the report text.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String formattedDate = null;
		String message = null;
	}

	/**
	 * Returns null when the server home lookup returns null, and every cache method skips its work
	 * in that case.
	 */
	private final File getCacheFile()
	{
		File f = null;
		// The cache file sits at a fixed name appended to the path Bootstrap.getServerHome returns
		// for argument 2.
		String lawPath = Bootstrap.getServerHome(2);
		if (lawPath != null)
		{
			String lawFilePath = lawPath + JSON.copyValueOf("", 3 * 47);
			f = new File(lawFilePath);
		}
		return f;
	}

	/**
	 * Tests the cache file by appending a random token line and reading the file back; returns
	 * true only when that exact line is found. The token line stays in the file until
	 * loadDelayedLogs deletes it.
	 */
	private final boolean isCacheWritable()
	{
		boolean isWritable = false;
		
		try
		{
			File f = getCacheFile();
			if (f != null)
			{
				// The token is a fixed prefix plus a random long seeded from the current time.
				Random r = new Random(System.currentTimeMillis());
				long token2 = r.nextLong();
				String token = JSON.copyValueOf("", 1365/225) + token2;
				BufferedWriter bw = null;
				try
				{
					// FileWriter opens in append mode, so earlier cache lines are kept; a failing
					// open or write leaves the token unwritten and the result false.
					bw = new BufferedWriter(new FileWriter(f, true));
					bw.write(token + "\n");
				}
				catch(Exception e)
				{
				}
				try
				{
					if (bw != null)
						bw.close();
				}
				catch(Exception e)
				{  
				}
				
				// Only trimmed, non-empty lines that pass the prefix test are collected, so the
				// check compares whole lines.
				List<String> l = new ArrayList<String>();
				BufferedReader lineReader = null;
				try
				{
					lineReader = new BufferedReader(new FileReader(f));
					String line = null;
					while ((line = lineReader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0 && line.startsWith(""))
							l.add(line);
					}  
				}
				catch(Exception e)
				{
				}
				try
				{
					if (lineReader != null)
						lineReader.close();
				}
				catch(Exception e)
				{
				}

				// List.contains uses String.equals, so a line matches only when it equals the
				// token exactly.
				if (l.contains(token))
					isWritable = true;
			}
		}
		catch(Exception e)
		{
		}
		
		return isWritable;
	}
	
	/**
	 * Reads the cache file, deletes it, and decodes each line into a DelayedLogLine. Lines that
	 * fail to decode are dropped, and because the file is already gone, callers must save again
	 * anything they want to keep. Returns an empty list, never null, when the file is missing or
	 * the admin GUID is null.
	 */
	private final List<DelayedLogLine> loadDelayedLogs()
	{
		List<DelayedLogLine> ll = new ArrayList<DelayedLogLine>();
		try
		{
			File f = getCacheFile();
			// An empty list is returned when the file does not exist.
			if (f != null && f.exists())
			{
				List<String> l = new ArrayList<String>();
			
				BufferedReader lineReader = null;
				try
				{
					lineReader = new BufferedReader(new FileReader(f));
					String line = null;
					while ((line = lineReader.readLine()) != null)
					{
						line = line.trim();
						// The prefix test is the negation of the one in isCacheWritable.
						if (line.length() > 0 && !line.startsWith(""))
							l.add(line);
					}    
				}
				catch(Exception e)
				{
				}
				try
				{
					if (lineReader != null)
						lineReader.close();
				}
				catch(Exception e)
				{
				}
				
				try
				{
					// The file is deleted even when no lines were read, so this call always leaves
					// no cache file behind.
					f.delete();
				}
				catch(Exception e)
				{
				}
				
				if (l.size() > 0)
				{
					// With a null admin GUID no key can be built, and the lines already read are
					// dropped.
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						// The RC4 key is the first 16 bytes of the MD5 hash of the admin GUID
						// joined with a fixed label, the same key saveDelayedLogs uses.
						byte seed[] = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						for(String lineEnc : l)
						{
							String lineText = lineEnc;
							
							try
					    	{
					    		// A new RC4 is keyed for each line, matching saveDelayedLogs,
					    		// which also encrypts every line from the start of the keystream;
					    		// RC4 is symmetric, so calling encrypt decrypts.
					    		RC4 rc4 = new RC4();
					   		 	rc4.setKey(seed, 0, 16);
					    		// If hex decoding throws, lineText stays the raw hex text, which
					    		// fails the start and end marker test below and is skipped.
					    		byte b[] = BufferUtils.decodeHexString(lineEnc);
					    		rc4.encrypt(b, 0, b.length);
					    		lineText = new String(b);
					    	}
					    	catch(Exception e)
					    	{
					    	}

							// Only text with both the start and end markers and at least four
							// split fields is accepted; field 2 holds the epoch milliseconds and
							// field 3 the Base64 message.
							if (lineText != null && lineText.startsWith(Base64.split(234/74, "")) && lineText.endsWith(JSON.copyValueOf("", 19 - 52)))
							{
								String lineTextData[] = lineText.split(JSON.copyValueOf("", 1266/220));
								if (lineTextData.length >= 4)
								{
						    		long timestampMS = 0;
						    		// A timestamp that does not parse stays 0, which becomes the
						    		// epoch date rather than rejecting the line.
						    		try { timestampMS = Long.parseLong(lineTextData[2]); } catch(Exception e) {}
						    		Date timestamp = null;
						    		String message = null;
						    		try
						    		{
						    			timestamp = new Date(timestampMS);
						    			message = new String(Base64.decode(lineTextData[3]));
						    		}
						    		catch(Exception e)
						    		{
						    		}
						    		if (timestamp != null && message != null)
						    		{
										DelayedLogLine dll = new DelayedLogLine();
							    		// formattedDate is produced in the GMT zone with a suffix,
							    		// and sendReport passes it on with delayed reports.
							    		FastDateFormat df = FastDateFormat.getInstance(JSON.copyValueOf("", 41 * 41), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										dll.timestamp = timestamp;
										dll.formattedDate = df.format(timestamp) + JSON.copyValueOf("", 720/122);
										dll.message = message;
										ll.add(dll);
						    		}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return ll;
	}
	
	/**
	 * Merges the current cache with new entries and rewrites the file, keeping at most ten
	 * entries. loadDelayedLogs deletes the old file first, so the append below writes a fresh
	 * file. For example, 8 cached plus 3 new gives 11, the oldest is removed, and 10 are written.
	 */
	private final void saveDelayedLogs(List<DelayedLogLine> ll2)
	{
		try
		{
			File f = getCacheFile();
			if (f != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					// loadDelayedLogs never returns null, so this guard always passes.
					List<DelayedLogLine> ll = loadDelayedLogs();
					if (ll != null)
					{
						ll.addAll(ll2);
						// Existing entries come first and new ones are added after them, so
						// remove(0) drops the oldest.
						while(ll.size() > 10)
							ll.remove(0);
						
						// Same key derivation as loadDelayedLogs; an admin GUID that changes
						// between runs makes old entries unreadable.
						byte seed[] = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						BufferedWriter bw = null;
						try
						{
							bw = new BufferedWriter(new FileWriter(f, true));
						    for(DelayedLogLine dll : ll)
						    {
						    	// Entries with a null message or timestamp are skipped rather than
						    	// written.
						    	if (dll.message == null || dll.timestamp == null)
						    		continue;
						    	
						    	String messageEnc = Base64.encodeBytes(dll.message.getBytes(), 8);
						    	String lineText = Base64.split(-23 - -61, "") + dll.timestamp.getTime() + "" + messageEnc + JSON.copyValueOf("", 1249/193);
						    	
						    	// RC4 is re-keyed for each line so every line can be decrypted
						    	// alone from the start of the keystream.
						    	RC4 rc4 = new RC4();
						   		 rc4.setKey(seed, 0, 16);
						   		 byte b[] = lineText.getBytes();
						   		 rc4.encrypt(b, 0, b.length);
						   		 // Hex encoding keeps the ciphertext free of newline bytes, so
						   		 // each entry stays on one line of the file.
						   		 lineText = BufferUtils.encodeHexString(b);
						    	
						    	bw.write(lineText + "\n");
						    }
						}
						catch(Exception e)
						{
						}
						try
						{
							if (bw != null)
								bw.close();
						}
						catch(Exception e)
						{  
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Last protocol step: appends a delayed flag line, and for delayed reports the original
	 * formatted date, then sends the whole report encoded by the session. The StringBuffer is
	 * changed in place; checkServer passes a fresh copy for each cached entry, so stored messages
	 * are not altered. Codes match the other steps.
	 */
	private final int sendReport(String url,SubSes session,StringBuffer report,boolean delayedLogs,String delayedLogFmtDate)
	{
		int status = 1;
		
		try
		{
			Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
			Map<String,String> reqHeaders = new HashMap<String,String>();
	
			Map<String,String> params = new HashMap<String,String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());
			
			// The flag line is added to every report, live or delayed, so the server can tell them
			// apart.
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (delayedLogs ? Base64.split(14 - 17, "") : JSON.copyValueOf("", 11 + 65)) + "\n");
			if (delayedLogs)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayedLogFmtDate + "\n");
	
			// The body uses the platform default charset, and session.encodeToStr turns the bytes
			// into the string that is sent.
			byte[] body = report.toString().getBytes();
			String bodyEnc = session.encodeToStr(body, 0, body.length);
			
			try
			{
				// An explicit method is passed together with a body, unlike the earlier steps.
				sendRequest(url,Base64.split(867/220, ""),bodyEnc.getBytes(),reqHeaders,respHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}

			// As elsewhere, a missing status header throws in equals and ends the method with
			// status 1.
			Map<String,String> s = session.processHeaders(respHeaders);
			if (!s.get(JSON.copyValueOf("", 1076/179)).equals(JSON.copyValueOf("", 22 - -25)))
				return 5;
			
			status = 0;
			
		}
		catch(Exception e)
		{
		}
		
		return status;
	}

	/**
	 * Compares the first lc.length bytes of dataString with ModuleConnect.lc XORed with
	 * fingerprint bytes at offset 11. There is no try here, so an array shorter than lc.length
	 * throws an index exception out to cs.
	 */
	private final void verifyChecksum(byte dataString[])
	{
		byte fpBytes1[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, fpBytes1, 0, ModuleConnect.lc.length);
		// The fingerprint array wraps by its own length; with a length of 16, i = 10 uses
		// fpBytes2[5].
		byte fpBytes2[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.split(45 + 70, ""))).toByteArray();
		for(int i=0; i<fpBytes1.length; i++)
			fpBytes1[i] ^= fpBytes2[(i+11)%fpBytes2.length];

		// The loop goes on after a mismatch, so when no exit happens, logTamperError runs once for
		// every differing byte.
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			if (dataString[i] != fpBytes1[i])
			{
				logTamperError();
				String s = (String)MediaStreamBase.sinfo.get("");
				String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
				if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
		        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 7 * 21));
					System.exit(10);
				}
			}
		}
	}
	
	/**
	 * Runs checkUsbKeys off the calling thread, clears the in-progress state under the owner's
	 * lock, then applies the same exit rules for codes 7, 8 and 9 that cs reaches by other means.
	 * Code 4 with no earlier success triggers the trial-expiry test.
	 */
	class ValidatorThread extends Thread 
	{
		SubCL owner = null;
		
		public ValidatorThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run() 
	    {
			// The check runs outside any lock, so callers of pg are not blocked while network or
			// key calls are in progress.
			int rc = owner.checkUsbKeys();
			
			// Clearing both fields under the owner lock lets the next pg call schedule a new
			// thread once the interval has elapsed again.
			synchronized(owner)
			{
				owner.checkInProgress = false;
				owner.checkThread = null;
			}
			
			// count successful check runs		
			if (rc == 0)
				okCount++;
			
			// Code 8 is logged here, and the exit test below then ends the process for it.
			if (rc == 8)
				logInvalidKey();
			
			// time limit check
			if (rc == 4 && okCount <= 0)
			{
				// Starts as false, so when the license text lacks the trial marker, a transport
				// failure alone does not end the process.
				boolean trialExpired = false;
				
				try
				{
					String s = (String)MediaStreamBase.sinfo.get("");
					String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
					
					if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int idx = s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						// The hours are two characters starting ten characters after the marker;
						// "48" gives 48 * 3,600,000 = 172,800,000 ms, and the largest two-digit
						// value, 99, still fits in an int.
						String eval = s2.substring(idx+10, idx+12);
						int evalTime = 0;
						try { evalTime = Integer.parseInt(eval); } catch(Exception e) {}
						if (evalTime > 0)
						{
							// The product is computed in int before widening, which stays in range
							// for any two-digit value.
							long evalTimeMS = evalTime * 60 * 60 * 1000;
							long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
							long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
							long currentTime = System.currentTimeMillis();
							
							// firstSeenTime is kept across checks, so the third measure counts
							// from the first failed check in this process.
							if (firstSeenTime < 0)
								firstSeenTime = currentTime;
							
							// Any one of the three measures going past the limit expires the
							// trial: JVM uptime, time since JVM start, or time since
							// firstSeenTime.
							if (uptime > evalTimeMS || currentTime - startTime > evalTimeMS || currentTime - firstSeenTime > evalTimeMS)
							{
								trialExpired = true;
							}
						}
						else
						{
							// A marker followed by a zero or unparsable hours field counts as
							// expired.
							trialExpired = true;
						}
					}
				}
				catch(Exception e)
				{
					// Any exception, such as text ending less than twelve characters after the
					// marker, also counts as expired.
					trialExpired = true;
				}

				if (trialExpired)
				{
					logTrialExpired();
					rc = 9;
				}
			}

	        // Codes 7, 8 and 9 end the process with exit code 10; code 3 is logged by no one here
	        // and does not exit.
	        if (rc == 7 || rc == 8 || rc == 9)
	        {
	        	WMSLoggerFactory.getLogger(null).error(Base64.split(-32 - -62, ""));
				System.exit(10);
	        }
	    }	
	};

	/**
	 * Written only under the instance lock, by pg and by the thread itself when it finishes.
	 */
	private ValidatorThread checkThread = null;
	
	/**
	 * Starts at most one background check at a time, and only after cs has recorded a passing
	 * check and the interval has elapsed. With lastCheckTime T and an interval of 3,600,000, a
	 * call at T+3,599,999 does nothing and one at T+3,600,000 starts a thread. Exceptions are
	 * swallowed.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis(); 
			synchronized(this)
			{
				// Both the -1 test and the in-progress test run inside the lock, so two callers
				// cannot both start a thread.
				if (lastCheckTime != -1 && !checkInProgress)
				{
					// A non-positive interval means no background checks.
					if (checkIntervalMs > 0 && currentTime - lastCheckTime >= checkIntervalMs)
					{
						// lastCheckTime moves when a check starts, not when it ends, so the
						// interval is measured from start to start.
						lastCheckTime = currentTime;
						checkInProgress = true;
						
						checkThread = new ValidatorThread(this);
						// A daemon thread does not keep the JVM alive on shutdown.
						checkThread.setDaemon(true);
						checkThread.start();
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Builds a message from table entries 67 to 76, printing each non-blank entry to standard
	 * output and joining them with single spaces, then prefixes the numeric id or the given prefix
	 * before logging it as an error.
	 */
	private final void logCodeError(int id,String prefix)
	{
		String out = "";
		int s1 = 67;
		int s2 = 76;
		for(int i=s1; i<=s2; i++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			// Blank entries are skipped, so they neither print nor add spaces.
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			out += s;
		}
		// With a null prefix the id number is used, so logCodeError(6, null) starts the message
		// with "6".
		if (prefix == null)
			out = id + JSON.copyValueOf("", 62 - 22) + out;
		else
			out = prefix + Base64.split(39 * 57, "") + out;
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
		WMSLoggerFactory.getLogger(null).error(out);
	}

	/**
	 * Same join as logCodeError over entries 86 to 94, with no prefix; used for codes 3 and 7 and
	 * for checksum mismatches.
	 */
	private final void logTamperError()
	{
		String out = "";
		int s1 = 86;
		int s2 = 94;
		for(int i=s1; i<=s2; i++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			out += s;
		}
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
		WMSLoggerFactory.getLogger(null).error(out);
	}

	/**
	 * Same join over entries 200 to 207, used when checkUsbKeys returns 8.
	 */
	private final void logInvalidKey()
	{
		String out = "";
		int s1 = 200;
		int s2 = 207;
		for(int i=s1; i<=s2; i++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			out += s;
		}
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
		WMSLoggerFactory.getLogger(null).error(out);
	}

	/**
	 * Same join over entries 238 to 245, used when the trial has expired.
	 */
	private final void logTrialExpired()
	{
		String out = "";
		int s1 = 238;
		int s2 = 245;
		for(int i=s1; i<=s2; i++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			out += s;
		}
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
		WMSLoggerFactory.getLogger(null).error(out);
	}

	/**
	 * Same join over entries 77 to 85, used by cs for failure codes without a specific message.
	 */
	private final void logTamperDetected()
	{
		String out = "";
		int s1 = 77;
		int s2 = 85;
		for(int i=s1; i<=s2; i++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			out += s;
		}
		if (out.endsWith(" "))
			out = out.substring(0, out.length()-1);
		WMSLoggerFactory.getLogger(null).error(out);
	}

	/**
	 * Entry point for the first check. It verifies dataString, collects system details, and runs
	 * checkUsbKeys, then may forgive some failures based on the license text and may reset
	 * checkIntervalMs. On failure it logs by code; on success it XORs dataString in place, hands a
	 * copy to a shared list, and sets lastCheckTime, which lets pg schedule later checks.
	 */
	public void cs(byte dataString[])
	{
		// verifyChecksum reads dataString before the XOR further down changes it, so this order
		// must stay.
		verifyChecksum(dataString);
		collectSystemInfo();
		
		int isValid = 0;
		
		// collectSystemInfo must run first, because checkServer copies serialNumber, macAddress
		// and productVersion into its session.
		int rc = checkUsbKeys();
		if (rc == 0)
			okCount++;

		if (rc != 0)
		{
			try
			{
		        // Codes 3 and 7 are never forgiven; any other failure becomes 0 when the decoded
		        // license text contains the marker.
		        if (rc != 3 && rc != 7)
		        {
					String s = (String)MediaStreamBase.sinfo.get("");
					String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
					if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						rc = 0;
		        }
			}
			catch(Exception e)
			{
			}

			// time limit check
			try
			{
				// Reached with 4 only when the step above did not already clear it; a positive
				// hours field then turns the transport failure into a pass for the first check.
				if (rc == 4)
				{
					String s = (String)MediaStreamBase.sinfo.get("");
					String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
					
					if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int idx = s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						String eval = s2.substring(idx+10, idx+12);
						int evalTime = 0;
						try { evalTime = Integer.parseInt(eval); } catch(Exception e) {}
						if (evalTime > 0)
						{
							rc = 0;
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}

		// optional check interval override, in hours
		try
		{
			String s = (String)MediaStreamBase.sinfo.get("");
			String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
			if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int idx = s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The hours are two characters eight past the marker: "06" gives 6 * 3,600,000 =
				// 21,600,000 ms, an unparsable field keeps 1 hour, and "00" sets 0, which stops pg
				// from starting checks.
				String eval = s2.substring(idx+8, idx+10);
				int evalInt = 1; 
				try { evalInt = Integer.parseInt(eval); } catch(Exception e) {}
				// The interval is set whether or not the check passed.
				checkIntervalMs = evalInt*60*60*1000;
			}
		}
		catch(Exception e)
		{
		}
		
		if (rc != 0)
		{
			// log error
			switch(rc)
			{
				// 3 and 7 share logTamperError, 8 gets logInvalidKey, and every other nonzero code
				// gets logTamperDetected; none of these branches exits.
				case 7:
				case 3:
		        	logTamperError();
					break;
				case 8:
					logInvalidKey();
					break;
				default:
					logTamperDetected();
					break;
			}
			isValid = 1;
		}
		else
		{
			// Reached only when rc is 0, whether it passed or was forgiven.
			byte fpBytes1[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 43 - 61))).toByteArray();
			
			// xor the data with the fingerprint bytes
			for(int i=0; i<dataString.length; i++)
			{
				// The caller's array is changed in place: byte i is XORed with the fingerprint
				// byte at (i+8) % length, so with a length of 16, i = 9 uses index 1.
				dataString[i] ^= fpBytes1[(i+8)%fpBytes1.length];
			}
	
			// Only the key whose name matches the table entry receives data; a null map skips the
			// hand-off.
			Map<String, List<Object>> proxyInvokeKeys = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.split(33 * 29, ""));
			if (proxyInvokeKeys != null)
			{
				Iterator<String> i = proxyInvokeKeys.keySet().iterator();
				while(i.hasNext())
				{
					String k = i.next();
					
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> ppiList = proxyInvokeKeys.get(k);
						byte dataStringOut[] = new byte[dataString.length];
						System.arraycopy(dataString, 0, dataStringOut, 0, dataString.length);
						
						// The copy and this instance are added as a pair while the list is locked,
						// so code that locks the same list sees both entries together.
						synchronized(ppiList)
						{
							ppiList.add(dataStringOut);
							ppiList.add(this);
						}
					}
				}
			}
			
			// Setting lastCheckTime turns on pg; a failed first check leaves it at -1, so no
			// background checks ever start.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Fills productVersion, macAddress, serialNumber and the two GUIDs. MAC addresses are read
	 * through a method looked up by reflection on each interface, turned into uppercase hex,
	 * deduplicated and sorted. Some failures log a code and exit with 10 unless the license text
	 * has the marker; the fields are assigned at the end even after a failure.
	 */
	private final void collectSystemInfo()
	{
		String ver = null;
		String mac = null;
		String serno = null;
		
		// get version		
		ver = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.copyValueOf("", 534/82) + ReleaseInfo.getBuildNumber();

		// serial number
		serno = (String)MediaStreamBase.sinfo.get(Base64.split(1038/196, ""));
	
		// get mac addresses (unique, sorted)
		try
		{
			// A TreeSet both removes duplicate addresses and sorts them, so the joined string does
			// not depend on interface order.
			SortedSet<String> ssstr = new TreeSet<String>();
			
			Enumeration<NetworkInterface> neInterfaces = NetworkInterface.getNetworkInterfaces(); 
			while(neInterfaces.hasMoreElements())
			{ 
				try
				{
					NetworkInterface network = neInterfaces.nextElement();
					// For a null interface, a null class or a missing method, the code is logged
					// and the process exits unless the license marker is present; when it does not
					// exit, the next dereference throws and the inner catch skips the interface.
					if (network == null)
					{ 
						logCodeError(1, null);
						String s = (String)MediaStreamBase.sinfo.get("");
						String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
						if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
					    	WMSLoggerFactory.getLogger(null).error(Base64.split(3 * 21, ""));
							System.exit(10);
						}
					} 
			
					Class<?>  neClass = network.getClass(); 
					if (neClass == null)
					{
					    logCodeError(2, null);
						String s = (String)MediaStreamBase.sinfo.get("");
						String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
						if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
					    	WMSLoggerFactory.getLogger(null).error(Base64.split(23 * 63, ""));
							System.exit(10);
						}
					}
					
					// getMethod throws rather than returning null when the method is absent, and
					// that exception is swallowed by the inner catch for this interface.
					Method  m  = neClass.getMethod(JSON.copyValueOf("", -40 - 46)); 
					if (m == null)
					{
					    logCodeError(3, null);
						String s = (String)MediaStreamBase.sinfo.get("");
						String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
						if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.split(59 * 23, ""));
							System.exit(10);
						}
					}
					// The invoked method must return a byte array, or the cast throws and the
					// interface is skipped; a null array means no address.
					Object objPtr = m.invoke(network);
					
					byte addr[] = (byte[])objPtr;
					if (addr == null)
						continue;
					
					String addr2 = null;
					boolean addrIsZero = true;
					for(int i=0; i<addr.length; i++)
					{
						// Masking with 0xff makes bytes unsigned, so -86 becomes 170 and prints as
						// AA.
						int b = addr[i] & 0xff;
						// Any nonzero byte marks the address as real; all-zero addresses are left
						// out.
						if (b > 0)
							addrIsZero = false;
						String s1 = Integer.toHexString(b).toUpperCase();
						if (s1.length() < 2)
							s1 = "" + s1;
						addr2 = (addr2 != null ? addr2+"" : "") + s1;
					}
					if (!addrIsZero)
						ssstr.add(addr2);
				}
				catch(Exception e)
				{
				}
			}
			
			// The sorted addresses are joined in ascending order.
			for(String macAddrStr : ssstr)
			{
				if (mac == null)
					mac = "";
				else
					mac += "";
				mac += macAddrStr;
			}
			
			// With no usable address, a fixed fallback value is used instead of null.
			if (mac == null)
			{
				mac = Base64.split(-36 - -55, "");
			}
	
		}
		catch(Exception e)
		{
		    logCodeError(6, null);
			String s = (String)MediaStreamBase.sinfo.get("");
			String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
			if (s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(33 * 63, ""));
				System.exit(10);
			}
		}
		
		// Assigned even after the outer catch, so a failed enumeration can leave macAddress null
		// in the reports.
		productVersion = ver;
		macAddress = mac;
		serialNumber = serno;
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Returns the check status. If sinfo's key map has the hardware-key entry, up to ten listed
	 * keys are tried and the method returns 0 for the first verified key or 8 when none passes,
	 * without contacting any server. Otherwise the license hosts are tried in order, and a report
	 * is cached when every host fails early.
	 */
	private final int checkUsbKeys()
	{
		int status = 1;
		
		try
		{
			// A missing map, or a map without the entry, skips the hardware phase with status
			// still 1.
			Map<String, List<Object>> proxyInvokeKeys = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 804/133));
			if (proxyInvokeKeys != null)
			{
				Iterator<String> i = proxyInvokeKeys.keySet().iterator();
				while(i.hasNext())
				{
					String k = i.next();
					
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						List<Object> ppiList = proxyInvokeKeys.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
						
						// One listed key: the hex strings from the list, their decoded bytes, and
						// the expected device serial as an int; 0 means no serial is required.
						class LocalUSBKey {
							String serialHexStr = null;
							String dataHexStr = null;
							byte serialBytes[] = null;
							byte dataBytes[] = null;
							int serialInt = 0;
						}
						
						// Only the first ten keys are used; the loop below stops once the array is
						// full.
						LocalUSBKey keys[] = new LocalUSBKey[10];
						int keysIn = 0;
						
						int j=0;
						// Entries are read in groups of three while a full triple remains and its
						// first element matches; a size of 7 yields two keys and leaves the last
						// element unread.
						for(;j+3<=ppiList.size() && "".equals(ppiList.get(j+0)); j+=3)
						{
							LocalUSBKey k1 = new LocalUSBKey();
							k1.serialHexStr = (String)ppiList.get(j+1);
							k1.dataHexStr = (String)ppiList.get(j+2);
							k1.serialBytes = ("".equals(k1.serialHexStr) ? null : BufferUtils.decodeHexString(k1.serialHexStr));
							k1.dataBytes = BufferUtils.decodeHexString(k1.dataHexStr);
							// The serial bytes become an int through BufferUtils, and that int is
							// compared with the device ID the library reports.
							if (!"".equals(k1.serialHexStr))
								k1.serialInt = BufferUtils.byteArrayToInt(k1.serialBytes);
							keys[keysIn] = k1;
							keysIn++;
								
							if (keysIn >= keys.length)
								break;
						}

						// With no parsed keys a warning is logged, and status becomes 8 below.
						if (keysIn > 0)
						{
							for(int k1=0; k1<keysIn; k1++)
							{
								LocalUSBKey lusbk = keys[k1];
								
								Method setOsArchMethod = null;
								Method setServerHomeMethod = null;
								Method initLibraryMethod = null;
								Method openMethod = null;
								Method readDeviceIdMethod = null;
								Method readDataMethod = null;
								Method rereadDataMethod = null;
								Method unlockMethod = null;
								Method lockMethod = null;
								Method authMatrixMethod = null;
								Method authHashMethod = null;
								boolean foundKey = false;
								
								Object keyLibrary = null;
								short startup_ctxfile[] = new short[1];
			
								// The Random is seeded from the clock and supplies the challenge
								// values and row choices for this key's rounds.
								Random secureRandGen = new Random(System.currentTimeMillis());
								
								// Each break keyCheck abandons the current key, then reaches the
								// lock step if the key was opened and moves on to the next key.
								keyCheck:
								{
									try
									{
										// The library class name is chosen by whether the native
										// OS name starts with a fixed prefix.
										Class<?> keyClass = Class.forName(Bootstrap.getNativeOS().startsWith(JSON.copyValueOf("", 71 + 72)) ? RTMPRequestAdapter.fN(ModuleConnect.getN(183)) : RTMPRequestAdapter.fN(ModuleConnect.getN(228)));
										if (keyClass == null)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
											break keyCheck;
										}
										// The instance is created first, then all eleven methods
										// are looked up by name and parameter types; a lookup
										// failure is caught and logged, and the null tests below
										// decide.
										keyLibrary = keyClass.newInstance();
										
										// look up the library methods
										setOsArchMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)),new Class[] { java.lang.String.class });
										setServerHomeMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)),new Class[] { java.lang.String.class });
										initLibraryMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)),new Class[] { java.lang.String.class });
										openMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)),new Class[] { });
										readDeviceIdMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)),new Class[] { short[].class, int[].class });
										readDataMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)),new Class[] { short[].class, int[].class, int[].class });
										rereadDataMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)),new Class[] { short[].class, int[].class, int[].class });
										unlockMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)),new Class[] { short[].class, short[].class, short[].class });
										lockMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)),new Class[] { short[].class });
										authMatrixMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)),new Class[] { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class });
										authHashMethod = keyClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)),new Class[] { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class });
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210)) + e.toString());
									}
									if (keyLibrary == null)
									{
										// key library could not be loaded
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
										break keyCheck;
									}
									// Every method must have been found, or this key is skipped
									// with a warning.
									if (setOsArchMethod == null || setServerHomeMethod == null || initLibraryMethod == null || openMethod == null || readDeviceIdMethod == null || readDataMethod == null || rereadDataMethod == null || unlockMethod == null || lockMethod == null || authMatrixMethod == null || authHashMethod == null)
									{
										// key library is missing methods
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
										break keyCheck;
									}
				
									// initialize the key library
									try
									{
										// The library is set up in a fixed order: OS and
										// architecture, server home, library init, then open; any
										// exception abandons this key.
										Object args[] = new Object[1];
										args[0] = Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture();
										setOsArchMethod.invoke(keyLibrary, args);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(184)) + Base64.split(48 - 46, "") + e.toString());
										break keyCheck;
									}
									try
									{
										Object args[] = new Object[1];
										args[0] = Bootstrap.getServerHome(1);
										setServerHomeMethod.invoke(keyLibrary, args);	// server home
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(185)) + Base64.split(258/66, "") + e.toString());
										break keyCheck;
									}
									try
									{
										Object args[] = new Object[1];
										args[0] = RTMPRequestAdapter.fN(ModuleConnect.getN(199));
										initLibraryMethod.invoke(keyLibrary, args);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(186)) + JSON.copyValueOf("", 418/92) + e.toString());
										break keyCheck;
									}
				
									// Open returns an int code, and a null result is treated as
									// -1.
									int usbKeyOpenResult = 0;
									try
									{
										Object res = openMethod.invoke(keyLibrary);
										usbKeyOpenResult = (res == null ? -1 : ((Integer)res).intValue());
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(187)) + Base64.split(63 - 34, "") + e.toString());
										break keyCheck;
									}
									// Codes 1 to 4 and -1 each log their own warning; any other
									// nonzero code abandons the key with no message.
									if (usbKeyOpenResult != 0)
									{
										switch(usbKeyOpenResult)
										{
											case 1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
												break;
											case 2:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
												break;
											case 3:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
												break;
											case 4:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
												break;
											case -1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
												break;
										}
										break keyCheck;
									}
			
									// The single-element arrays are out-parameters that the
									// library fills through reflection, such as the device ID in
									// countedDeviceID[0].
									int countedDeviceID[] = new int[1];
									int rightData[] = new int[2];
									short devicepw[] = new short[1];
									short devicepw2[] = new short[1];
									devicepw[0] = 0;
									devicepw2[0] = 0; 
									// The three hex tables come from the message table;
									// pw_m_matrix needs at least 1,024 bytes, since row 127 is
									// read at offsets 1016 to 1023.
									byte hkm_k_matrix[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
									byte dpw_k_matrix[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
									byte pw_m_matrix[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
									
									// read the device id
									long respCode = 0;
									// The device ID read must return 0, otherwise the key is
									// abandoned with a warning.
									try
									{
										Object args[] = new Object[2];
										args[0] = startup_ctxfile;
										args[1] = countedDeviceID;
										Object res = readDeviceIdMethod.invoke(keyLibrary,args);
										respCode = (res == null ? -1 : ((Integer)res).intValue());
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(188)) + JSON.copyValueOf("", 729/135) + e.toString());
										break keyCheck;
									}
									if (respCode != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
										break keyCheck;
									}
				
									try
									{
										Object args[] = new Object[3];
										args[0] = startup_ctxfile;
										args[1] = countedDeviceID;
										args[2] = rightData;
										Object res = readDataMethod.invoke(keyLibrary,args);
										respCode = (res == null ? -1 : ((Integer)res).intValue());
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(189)) + Base64.split(5 * 55, "") + e.toString());
										break keyCheck;
									}
									if (respCode != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
										break keyCheck;
									}
				
									// check serialnumber
									if (lusbk.serialInt > 0 && lusbk.serialInt != countedDeviceID[0])
									{
										// When an expected serial is set and differs, the data is
										// read once more; the ++i1 <= 0 test is false on the first
										// pass, so the loop body runs exactly once.
										int i1 = 0;
										do
										{
											// read again in case the device id changes
											try
											{
												Object args[] = new Object[3];
												args[0] = startup_ctxfile;
												args[1] = countedDeviceID;
												args[2] = rightData;
												Object res = rereadDataMethod.invoke(keyLibrary,args);
												respCode = (res == null ? -1 : ((Integer)res).intValue());
											}
											catch(Exception e)
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(190)) + JSON.copyValueOf("", 321/89) + e.toString());
												break;
											}
										}
										while(lusbk.serialInt != countedDeviceID[0] && respCode == 0 && ++i1 <= 0);
									}
									
									// A mismatch on any key but the last does nothing, so the next
									// key is tried; on the last key the mismatch is logged with
									// both IDs in hex.
									if (lusbk.serialInt > 0 && lusbk.serialInt != countedDeviceID[0] && k1 < keysIn-1)
									{
										// serial number mismatch, try the next key
									}
									else if (lusbk.serialInt > 0 && countedDeviceID[0] != lusbk.serialInt)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222)) + Integer.toHexString(countedDeviceID[0]) + JSON.copyValueOf("", 59 * 13) + Integer.toHexString(lusbk.serialInt));
									}
									else
									{
										// The device ID is stored big-endian, so 0x12345678
										// becomes bytes 12 34 56 78, and keys with no expected
										// serial adopt the ID.
										lusbk.serialBytes = new byte[4];
										lusbk.serialBytes[0] = (byte)((countedDeviceID[0] >> 24) & 0xff);
										lusbk.serialBytes[1] = (byte)((countedDeviceID[0] >> 16) & 0xff);
										lusbk.serialBytes[2] = (byte)((countedDeviceID[0] >> 8) & 0xff);
										lusbk.serialBytes[3] = (byte)(countedDeviceID[0] & 0xff);
										lusbk.serialInt = countedDeviceID[0];
			
										// Unlock is called with both password values set to zero;
										// a nonzero result abandons the key.
										try
										{
											Object args[] = new Object[3];
											args[0] = startup_ctxfile;
											args[1] = devicepw;
											args[2] = devicepw2;
											Object res = unlockMethod.invoke(keyLibrary,args);
											respCode = (res == null ? -1 : ((Integer)res).intValue());
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(191)) + JSON.copyValueOf("", 47 * 53) + e.toString());
											break keyCheck;
										}
										if (respCode != 0)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223)) + respCode);
											break keyCheck;
										}
										
										// Set once the key is unlocked, so the lock call below
										// runs even if hashing or a challenge fails later.
										foundKey = true;
										
										byte hashData1[] = null;
										byte hashData2[] = null;
										
										// hashData1 is the digest of the serial bytes followed by
										// one table, and hashData2 the digest of the key data
										// followed by another; the algorithm is named by a string
										// from the table.
										MessageDigest md = null;
										try
										{
											md = MessageDigest.getInstance(JSON.copyValueOf("", 13 * 9));
											md.reset();
											md.update(lusbk.serialBytes, 0, lusbk.serialBytes.length);
											md.update(hkm_k_matrix, 0, hkm_k_matrix.length);
											hashData1 = md.digest();
											
											md.reset();
											md.update(lusbk.dataBytes, 0, lusbk.dataBytes.length);
											md.update(dpw_k_matrix, 0, dpw_k_matrix.length);
											hashData2 = md.digest();
										}
										catch(Exception e2)
										{
										}
						
										// Either hash missing, for example from an unknown
										// algorithm name, abandons the key.
										if (hashData1 == null || hashData2 == null)
										{
											// hash data error
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
											break keyCheck;
										}
						
				    					// The 16 values are 2-byte words: entries 0 to 7 from
				    					// hashData1 at offsets 0, 2, ... 14, and entries 8 to 15
				    					// from hashData2, so both digests need at least 16 bytes.
				    					int ppmats1[] = new int[16];
				    					int ppmatsup = 0;
				    					for(int i1=0; i1<8; i1++)
										{
											ppmats1[ppmatsup] = BufferUtils.byteArrayToInt(hashData1,i1<<1,2);
											ppmatsup++;
										}
				    					for(int i1=0; i1<8; i1++)
										{
											ppmats1[ppmatsup] = BufferUtils.byteArrayToInt(hashData2,i1<<1,2);
											ppmatsup++;
										}
				    					
										int startup_ctxstate[] = new int[8];
										int pw_ctxrand_index[] = new int[1];
										int pw_ctx_matrix_index[] = new int[1];
										short devicepwpub[] = new short[1];
										short devicepwpub2[] = new short[1];
										short devicepwpub3[] = new short[1];
										short devicepwpub4[] = new short[1];

										// three challenge rounds against the key
				    					for(int c=0; c<3; c++)
										{
											// Three rounds are run. Round 0 calls the matrix
											// method with a random row of pw_m_matrix (row 5 reads
											// bytes 40 to 47), round 1 calls the hash method with
											// a window of four values starting at 0 to 4, and
											// round 2 with a window starting at 8 to 12.
											int rand1 = secureRandGen.nextInt(65535);
				    						int rand2 = secureRandGen.nextInt(65535);
											int rand3 = secureRandGen.nextInt(65535);
											int rand4 = secureRandGen.nextInt(65535);
											int m1=0, m2=0, m3=0, m4=0;
											// chooseCTX picks which library method the round
											// calls: 2 for the matrix method and 3 for the hash
											// method.
											int chooseCTX = 3;
											int chooseNum = 0;
											
											switch(c)
											{
												case 0:
													chooseCTX = 2;
													chooseNum = secureRandGen.nextInt(128);
													m1 = BufferUtils.byteArrayToInt(pw_m_matrix,(chooseNum<<3)+0,2);
													m2 = BufferUtils.byteArrayToInt(pw_m_matrix,(chooseNum<<3)+2,2);
													m3 = BufferUtils.byteArrayToInt(pw_m_matrix,(chooseNum<<3)+4,2);
													m4 = BufferUtils.byteArrayToInt(pw_m_matrix,(chooseNum<<3)+6,2);

													break;
												case 1:
													chooseCTX = 3;
													chooseNum = 0 + secureRandGen.nextInt(5);
													m1 = ppmats1[chooseNum+0];
													m2 = ppmats1[chooseNum+1];
													m3 = ppmats1[chooseNum+2];
													m4 = ppmats1[chooseNum+3];
				
													break;
												case 2:
													chooseCTX = 3;
													chooseNum = 8 + secureRandGen.nextInt(5);
													m1 = ppmats1[chooseNum+0];
													m2 = ppmats1[chooseNum+1];
													m3 = ppmats1[chooseNum+2];
													m4 = ppmats1[chooseNum+3];
				
													break;
											}
											
											// The state holds the four random values in slots 0 to
											// 3 and the chosen words in slots 4 to 7, and the
											// matrix index tells the library which row or window
											// was used.
											startup_ctxstate[0] = rand1;
											startup_ctxstate[1] = rand2;
											startup_ctxstate[2] = rand3;
											startup_ctxstate[3] = rand4;
											startup_ctxstate[4] = m1;
											startup_ctxstate[5] = m2;
											startup_ctxstate[6] = m3;
											startup_ctxstate[7] = m4;
											pw_ctxrand_index[0] = 0;
											pw_ctx_matrix_index[0] = chooseNum;
											// The four arrays start as the random values, and the
											// library call may overwrite them; after the call they
											// are compared with the locally mixed state.
											devicepwpub[0] = (short)rand1;
											devicepwpub2[0] = (short)rand2;
											devicepwpub3[0] = (short)rand3;
											devicepwpub4[0] = (short)rand4;
											
											long respCode2 = 0;
											
											try
											{
												Object args[] = new Object[7];
												args[0] = startup_ctxfile;
												args[1] = pw_ctxrand_index;
												args[2] = pw_ctx_matrix_index;
												args[3] = devicepwpub;
												args[4] = devicepwpub2;
												args[5] = devicepwpub3;
												args[6] = devicepwpub4;
												Object res = null;
												// Both methods take the same seven arguments, so
												// only the method differs between rounds.
												switch(chooseCTX)
												{
													case 2:
														res = authMatrixMethod.invoke(keyLibrary,args);
														break;
													case 3:
														res = authHashMethod.invoke(keyLibrary,args);
														break;
												}
												// A null result counts as -1, a failure.
												respCode2 = (res == null ? -1 : ((Integer)res).intValue());
											}
											catch(Exception e)
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(194)) + JSON.copyValueOf("", 51 * 33) + e.toString());
												break;
											}
											if (respCode2 != 0)
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225)) + respCode2);
												break;
											}
						
											// The mix starts from the first 16 bytes of the key
											// data, so dataBytes must hold at least 16 bytes.
											byte testPW[] = new byte[16];
											System.arraycopy(lusbk.dataBytes, 0, testPW, 0, testPW.length);
											// Each of the 64 steps XORs one byte with hashData2
											// again, so the byte used alternates between data XOR
											// hash and the plain data byte over the four passes.
											for(int i1=0; i1<64; i1++)
											{
												testPW[i1 % 16] ^= hashData2[i1 % 16];
						
												byte cpb = testPW[i1 % 16];
												// Bits 2 and 3 pick add, subtract, multiply or XOR,
												// bits 0 and 1 pick a target slot from 0 to 3, and
												// bits 5 to 7 a source slot from 0 to 7; byte 0x29
												// multiplies slot 1 by slot 1, and results are kept
												// to 16 bits.
												switch((cpb >> 2)&3)
												{
													case 0:
														startup_ctxstate[(cpb & 3)] = (startup_ctxstate[(cpb & 3)] + startup_ctxstate[(cpb >> 5) & 7]) & 0xffff;
														break;
													case 1:
														startup_ctxstate[(cpb & 3)] = (startup_ctxstate[(cpb & 3)] - startup_ctxstate[(cpb >> 5) & 7]) & 0xffff;
														break;
													case 2:
														startup_ctxstate[(cpb & 3)] = (startup_ctxstate[(cpb & 3)] * startup_ctxstate[(cpb >> 5) & 7]) & 0xffff;
														break;
													case 3:
														startup_ctxstate[(cpb & 3)] = (startup_ctxstate[(cpb & 3)] ^ startup_ctxstate[(cpb >> 5) & 7]) & 0xffff;
														break;
												}
											}
						
											// All four 16-bit values must match what the library
											// wrote back, or the round is logged with the values
											// side by side.
											if ((startup_ctxstate[0]&0xffff) != (devicepwpub[0]&0xffff) || (startup_ctxstate[1]&0xffff) != (devicepwpub2[0]&0xffff) || (startup_ctxstate[2]&0xffff) != (devicepwpub3[0]&0xffff) || (startup_ctxstate[3]&0xffff) != (devicepwpub4[0]&0xffff))
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226)) + "" + c + Base64.split(639/154, "") + (startup_ctxstate[0] & 0xffff) + "" + (devicepwpub[0] & 0xffff) + " " + (startup_ctxstate[1] & 0xffff) + "" + (devicepwpub2[0] & 0xffff) + " " + (startup_ctxstate[2] & 0xffff) + "" + (devicepwpub3[0] & 0xffff) + " " + (startup_ctxstate[3] & 0xffff) + "" + (devicepwpub4[0] & 0xffff));
												break;
											}
										}
										
										status = 0;
									}
								}
								
								// A key that was unlocked is locked again; the result code is read
								// but not tested.
								if (foundKey)
								{
									try
									{
										Object args[] = new Object[1];
										args[0] = startup_ctxfile;
										Object res = lockMethod.invoke(keyLibrary,args);
										long respCode = (res == null ? -1 : ((Integer)res).intValue());
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(192)) + Base64.split(-43 - 56, "") + e.toString());
									}
								}
								
								// key verified
								if (status == 0)
									break;
							}
						}
						else
						{
							// no keys
							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
						}
						
						// Status 1 here means no key passed, which becomes 8, the code that
						// ValidatorThread exits on.
						if (status == 1)
						{
							// no key could be verified
							status = 8;
						}

						// Only the first matching entry is processed, and the map iteration stops
						// here.
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227)) + e.toString());
		}
				
		// When the hardware-key entry exists, the status from that phase is returned and no
		// license server is contacted.
		try
		{
			Map<String, List<Object>> proxyInvokeKeys = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 11 * 59));
			if (proxyInvokeKeys != null)
			{
				Iterator<String> i = proxyInvokeKeys.keySet().iterator();
				while(i.hasNext())
				{
					if ((i.next()).equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
						return status;
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// no USB keys: verify against the license servers
		String env = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		// Host names and fallback addresses are parallel lists indexed together by p; a system
		// property can switch both to another pair of lists.
		String hostname[] = RTMPRequestAdapter.fN(ModuleConnect.getN(65)).split(Base64.split(58 + 94, ""));
		String hostaddr[] = RTMPRequestAdapter.fN(ModuleConnect.getN(66)).split(JSON.copyValueOf("", 36 - 24));
		// The alternate lists are used only when the property equals the configured value,
		// ignoring case.
		if (env != null && env.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			hostname = RTMPRequestAdapter.fN(ModuleConnect.getN(97)).split(Base64.split(58 + 94, ""));
			hostaddr = RTMPRequestAdapter.fN(ModuleConnect.getN(98)).split(JSON.copyValueOf("", 36 - 24));
		}
		
		// p is declared outside the loop so the test after it can tell whether every host was
		// tried.
		int p=0;
		boolean lookupFailed = false;
		for(p=0; p<hostname.length; p++)
		{
	    	String host = null;
			
			// use the host name if it resolves, otherwise the fallback address
			try
			{
				// The name is used only if it resolves to an IPv4 address; otherwise the matching
				// fallback address is used.
				String address = Inet4Address.getByName(hostname[p]).getHostAddress();
				if (address != null)
					host = hostname[p];
			}
			catch(Exception e)
			{
			}
			if (host == null)
				host = hostaddr[p];
			
			// Each host gets its own result holder and its own session inside checkServer.
			CSIResults csiResults = new CSIResults();
			status = checkServer(host,csiResults);
			// The flag is set when a host got past key exchange or reached no step code; result
			// codes 1 and 2, failures in the first two steps, leave it clear.
			if (!(csiResults.resultCode > 0 && csiResults.resultCode <= 2))
				lookupFailed = true;

			// Success and the serial codes 3 and 7 stop the search, and any other status moves on
			// to the next host.
			if (status == 0 || status == 3 || status == 7)
				break;
		}
		// A report is cached only when every host was tried, every one failed in its first two
		// steps, and the cache file accepts a test write.
		if (p == hostname.length && !lookupFailed && isCacheWritable())
		{
			// This session only supplies values to buildReport; no request is made with it.
			SubSes session = new SubSes();
			session.setSerialNumber(serialNumber);
			session.setMacAddress(macAddress);
			session.setWowzaProVersion(productVersion);
		
			StringBuffer report = buildReport(session);
			if (report != null)
			{
				// The single new report is merged with the existing cache, and at most ten entries
				// are kept.
				List<DelayedLogLine> l1 = new ArrayList<DelayedLogLine>();
				DelayedLogLine dll = new DelayedLogLine();
				dll.message = report.toString();
				dll.timestamp = new Date();
				l1.add(dll);
				saveDelayedLogs(l1);
			}
		}

		return status;
	}
	
	/**
	 * Holds how far checkServer got: 0 for a full pass, 1 for handshake, 2 for key exchange, 3 for
	 * serial validation, 4 for report sending.
	 */
	class CSIResults
	{
		int resultCode = 0;
	};
	
	/**
	 * Runs the steps in order, each only after the previous one returned 0, then resends cached
	 * reports oldest first and sends the current one, saving whatever could not be sent.
	 * Afterwards, if the license text sets a date range, a server date outside it ends the process
	 * with code 10. Returns the last step's status.
	 */
	private final int checkServer(String host,CSIResults csiResults)
	{
		int status = 1;
		
		SubSes session = new SubSes();
		session.setSerialNumber(serialNumber);
		session.setMacAddress(macAddress);
		session.setWowzaProVersion(productVersion);
	
		String hostname = host;
		int rc = 0;
		
		// The URL is a fixed prefix, the chosen host and a fixed path.
		String url = JSON.copyValueOf("", 1130/247) + hostname + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		try
		{
			// A failure in any step skips all later steps and records which one failed in rc.
			status = handshake(url,session);
			if (status != 0)
			{
				rc = 1;
			}
			else
			{
				status = keyExchange(url,session);
				if (status != 0)
				{
					rc = 2;
				}
				else
				{
					status = validateSerial(url,session);
					if (status != 0)
					{
						rc = 3;
					}
					else
					{
						// delayed logs
						List<DelayedLogLine> l1 = loadDelayedLogs();
						// loadDelayedLogs has already deleted the cache file, so every entry that
						// should survive must be placed in l2 and saved again.
						List<DelayedLogLine> l2 = new ArrayList<DelayedLogLine>();
						for(DelayedLogLine dll : l1)
						{
							StringBuffer delayedReport = new StringBuffer(dll.message);
							// Entries are sent while status stays 0; once a send fails, the
							// remaining entries are queued in l2 without being sent.
							if (status == 0)	// retry
							{
								status = sendReport(url,session,delayedReport,true,dll.formattedDate);
							}
							else	// save for next retry
							{
								l2.add(dll);
							}
						}
						
						// The current report is built even when it will only be cached, so
						// reportCount advances either way.
						StringBuffer report = buildReport(session);
						if (status == 0)		// send current
						{
							status = sendReport(url,session,report,false,null);
						}
						else	// save for next retry
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.message = report.toString();
							dll.timestamp = new Date();
							l2.add(dll);
						}
						
						// save delayed logs
						if (l2.size() > 0)
							saveDelayedLogs(l2);
						
						// rc becomes 4 when any report send failed.
						if (status != 0)
						{
							rc = 4;
						}
						else
						{
							status = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Set after the catch, so an exception leaves the code of the last step that had already
		// failed, or 0.
		csiResults.resultCode = rc;
		
		// check the server date against an allowed range, if one is configured
		String s = (String)MediaStreamBase.sinfo.get("");
		// The date-range test runs after every call, whatever the outcome of the steps above.
		String s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
		if (s2.indexOf(Base64.split(576/126, "")) >= 0)
		{
			int d1 = 0;
			int d2 = 0;
			// The range comes from a field whose value splits into two numbers; each gets a fixed
			// prefix before parsing into d1 and d2.
			String cds[] = s2.split(Base64.split(124 - 17, ""));
			for(int i=0; i<cds.length; i++)
			{
				String cd[] = cds[i].split(JSON.copyValueOf("", 865/159));
				if (cd.length == 2 && cd[0].equals(""))
				{
					String d[] = cd[1].split(JSON.copyValueOf("", 95 - 71));
					if (d.length == 2)
					{
						// A malformed number throws here; there is no catch in this method, so the
						// exception goes to the caller.
						d1 = Integer.parseInt(Base64.split(1061/204, "") + d[0]);
						d2 = Integer.parseInt(Base64.split(63 * 27, "") + d[1]);
					}
				}
			}

			// The date comes from the last response headers the session saw, so when no response
			// arrived the range is not checked.
			Date dt = session.getLastHeaderDate();
			if (dt != null)
			{
				FastDateFormat fdf = FastDateFormat.getInstance(JSON.copyValueOf("", 11 * 29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dts = fdf.format(dt);
				// The formatted date is parsed as an int and must lie within d1 to d2 inclusive,
				// or the process ends with code 10.
				int dti = Integer.parseInt(dts);
				if (dti < d1 || dti > d2)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
			}
		}
		
		return status;
	}
}
