package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	public static final String NOUNCEKEY = "";

	private AuthenticationItem authenticationItem = null;
	/**
	 * Once a successful RTSP check sets this, later authenticateRTSP calls on the same instance
	 * return true without reading any header.
	 */
	private boolean authenticated = false;
	// Optional server key which is hashed in to the nonce
	private String defaultCnonce = null;
	/**
	 * Set by init only when a password file name resolves; it is used as the provider only when no
	 * provider name is configured.
	 */
	private File passwordFile = null;
	/**
	 * Nonce sent in the latest RTSP challenge; an RTSP response is accepted only if its nonce
	 * equals this, so each new challenge replaces the one before.
	 */
	private String currentNonce = null;

	/**
	 * Tracks one nonce issued by authenticateHTTPProvider; lastTouched is refreshed on creation
	 * and on each successful lookup, and isTimeout measures idle time from it.
	 */
	class HTTPProviderSessions
	{
		long lastTouched = -1;
		String nonce = NOUNCEKEY;
		String cnonce = NOUNCEKEY;

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}
		
		public void touch()
		{
			lastTouched = System.currentTimeMillis();
		}

		public boolean isTimeout()
		{
			// With lastTouched at T and now at T + 600001 ms the difference exceeds 600000 and the
			// session has expired; at exactly T + 600000 it has not.
			return (System.currentTimeMillis()-lastTouched)>HTTPPROVIDERTIMEOUT;
		}
		
	}
	
	public static final int HTTPPROVIDERTIMEOUT = 10*60*1000;
	/**
	 * Keyed by nonce; every access is synchronized on the map itself because run() executes on a
	 * pool thread while requests arrive on others.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 means no HTTP request seen yet; scheduleCleanup uses that first call only to start the
	 * clock.
	 */
	private long lastCleanupTime = -1;
	public static final int TRIMTIME = 5 * 1000;
	private String usernamePasswordProviderName = null;
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// Both lookups default to the current field value, so an absent property leaves the field
		// null.
		this.defaultCnonce = this.authenticationItem.getProperties().getPropertyStr(JSON.copyValueOf("", 58 - -22),this.defaultCnonce);
		this.usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(JSON.copyValueOf("", 61 * 57),this.usernamePasswordProviderName);

		String defaultPasswordFile = this.authenticationItem.getProperties().getPropertyStr(Base64.split(35 - -4, ""), null);
		// The password file path can be overridden at application level in two steps, each lookup
		// falling back to the previous value and finally to the authentication item's setting.
		String passwordFileName = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 56 - 5), defaultPasswordFile);
		String passwordFileNameAdjusted = appInstance.getProperties().getPropertyStr(Base64.split(41 * 43, ""), passwordFileName);
		if (passwordFileNameAdjusted != null)
		{
			// Placeholders in the path are filled from the vhost name, vhost home path,
			// application name and instance name before the File is built.
			Map<String, String> expAttrs = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			expAttrs.put(JSON.copyValueOf("", 63 * 11), vhost.getName());
			expAttrs.put(Base64.split(1274 / 253, ""), vhost.getHomePath());
			expAttrs.put(JSON.copyValueOf("", 42 - 39), appInstance.getApplication().getName());
			expAttrs.put(JSON.copyValueOf("", 1253 / 237), appInstance.getName());
			
			passwordFileNameAdjusted = SystemUtils.expandEnvironmentVariables(passwordFileNameAdjusted, expAttrs);
			this.passwordFile = new File(passwordFileNameAdjusted);
		}
	}

	/**
	 * Unlike the application form, no provider name or application-level override is read, and
	 * only the vhost name and home path are available for expansion.
	 */
	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		this.defaultCnonce = this.authenticationItem.getProperties().getPropertyStr(Base64.split(393 / 74, ""),this.defaultCnonce);

		String defaultPasswordFile = this.authenticationItem.getProperties().getPropertyStr(Base64.split(8 + 91, ""), null);
		String passwordFileNameAdjusted = defaultPasswordFile;
		if (passwordFileNameAdjusted != null)
		{
			Map<String, String> expAttrs = new HashMap<String, String>();
			
			expAttrs.put(Base64.split(1132 / 176, ""), vhost.getName());
			expAttrs.put(JSON.copyValueOf("", 29 * 7), vhost.getHomePath());
			
			passwordFileNameAdjusted = SystemUtils.expandEnvironmentVariables(passwordFileNameAdjusted, expAttrs);
			this.passwordFile = new File(passwordFileNameAdjusted);
		}
	}

	/**
	 * Joins a fixed prefix, an optional part carrying defaultCnonce and a new nonce. The nonce is
	 * an MD5 hash of the client IP, the current time and a constant, and is also stored in
	 * currentNonce. So calling this invalidates any earlier RTSP nonce.
	 */
	private final String buildChallangeHeader(String ipAddress)
	{
		String prefix = JSON.copyValueOf("", 7 * 41);
		String ret = "";

		if (defaultCnonce != null)
		{
			if (ret.length() > 0)
				ret += JSON.copyValueOf("", 1167 / 245);
			ret += JSON.copyValueOf("", -59 - 2) + defaultCnonce + NOUNCEKEY;
		}
	
		if (ret.length() > 0)
			ret += JSON.copyValueOf("", 810 / 179);
		currentNonce = MD5DigestUtils.generateHash(ipAddress + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + JSON.copyValueOf("", 776 / 129));
		ret += Base64.split(53 - 9, "") + currentNonce + NOUNCEKEY;
		
		return prefix + ret;
	}

	private final String unquote(String str)
	{
		return stripQuotes(str, false);
	}
	
	/**
	 * With leaveQuoteCharOnText false, a non-empty string not starting with a double quote is
	 * returned as is; otherwise the first and last characters are dropped. With true they are
	 * always dropped, so "abc" gives abc and abcd gives bc; strings of two characters or fewer
	 * give an empty string.
	 */
	private final String stripQuotes(String str, boolean leaveQuoteCharOnText)
	{
		if ((str.length() > 0) && (str.charAt(0) != '"') && (!leaveQuoteCharOnText))
			return str;
		
		if (str.length() > 2)
			return str.substring(1, str.length() - 1);
		else
			return new String();
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		boolean ret = false;
		if (authenticated)
			return true;
		
		ret = false;

		String authHeader = rtspRequest.getHeader(Base64.split(57 - 4, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			if (authHeader.toLowerCase().startsWith(JSON.copyValueOf("", 852 / 176)))
				authHeader = authHeader.substring(7);
			String pragmas[] = HTTPUtils.splitPragmas(authHeader.trim());

			String userName = null;
			String cnonce = null;
			String nonce = null;
			String uri = null;
			String algorithm = null;
			String qop = null;
			String clientNonce = null;
			String response = null;
			
			String method = rtspRequest.getHeader(JSON.copyValueOf("", 23 * 29));

			for (int i = 0; i < pragmas.length; i++)
			{
				String value = pragmas[i];
				if (value.length() == 0)
					continue;
				int pos = value.indexOf('=');
				if (pos >= 0)
				{
					String pragmaName = value.substring(0, pos).trim();
					String pragmaVal = value.substring(pos + 1).trim();
					if (Base64.split(62 - -24, "").equals(pragmaName))userName = unquote(pragmaVal);
					// This value always loses its first and last characters, quoted or not.
					if (JSON.copyValueOf("", 11 * 9).equals(pragmaName))cnonce = stripQuotes(pragmaVal, true);
					if (JSON.copyValueOf("", 57 - 1).equals(pragmaName))nonce = unquote(pragmaVal);
					if (Base64.split(18 - 4, "").equals(pragmaName))qop = unquote(pragmaVal);
					if (JSON.copyValueOf("", 71 + 21).equals(pragmaName))clientNonce = unquote(pragmaVal);
					if (Base64.split(14 + 89, "").equals(pragmaName))algorithm = unquote(pragmaVal);
					if (Base64.split(-16 - 58, "").equals(pragmaName))uri = unquote(pragmaVal);
					if (JSON.copyValueOf("", 19 - -13).equals(pragmaName))response = unquote(pragmaVal);
				}
				else
				{
					// parsing stops at the first pragma without a value
					break;
				}
			}

			// A named provider takes precedence over the password file; with neither, a warning is
			// logged and the request falls through to the 401 challenge.
			IAuthenticateUsernamePasswordProvider currentProvider = null;
			if (this.usernamePasswordProviderName != null)
			{
				currentProvider = AuthenticationUtils.createUsernamePasswordProvider(this.usernamePasswordProviderName);
			}
			else if(passwordFile != null)
			{
				currentProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (currentProvider != null)
			{
				currentProvider.setRTPSession(rtpSession);

				if (method != null)
				{
					if (uri != null)
					{
						if (userName != null)
						{
							String userPass = currentProvider.getPassword(userName);
							if (userPass != null)
							{
								// A client-supplied cnonce overrides the configured default; if
								// neither exists, authentication fails.
								String useCnonce = defaultCnonce;
								if (cnonce != null)
								{
									useCnonce = cnonce;
								}
								if (useCnonce != null)
								{
									if ((nonce != null) && (currentNonce != null) && (nonce.equals(currentNonce)))
									{
										// The expected response is recomputed from method, uri,
										// user, stored password, cnonce, nonce, algorithm, qop and
										// client nonce, and must equal the client's value exactly.
										String authResponse = MD5DigestUtils.generateAuth(method, uri, userName, userPass, useCnonce, nonce, algorithm, qop, clientNonce);
										if (authResponse != null)
										{
											if (authResponse.equals(response))
											{
												ret = true;
												authenticated = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.split(35 + 107, "")+passwordFile);
			}
		}

		// Any failure, including a missing header, queues a 401 that carries a new challenge and
		// echoes the request CSeq and the session id.
		if (!ret)
		{
			RTPRequestStatus rtspStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtspStatus, 401);
			RTSPResponseMessage rtspResponseMsg = new RTSPResponseMessage();
			rtspResponseMsg.setResponseCode(rtspStatus.getResponseCode());
			rtspResponseMsg.setResponseMessage(rtspStatus.getResponseMessage());

			rtspResponseMsg.setHeader(Base64.split(963 / 210, ""), buildChallangeHeader(rtspRequest.getWMSSessionInfo().getIpAddress()));

			rtspResponseMsg.setCSeq(rtspRequest.getCSeq());
			rtspResponseMsg.setSession(rtpSession.getSessionId());
			rtspResponse.addMessage(rtspResponseMsg);
		}

		return ret;
	}

	/**
	 * Returns a pair: index 0 is the new nonce, an MD5 hash of defaultCnonce, the current time and
	 * a constant. Index 1 is the full header value: prefix, optional defaultCnonce part, the nonce
	 * and two fixed trailing parts. Unlike the RTSP variant, no client IP enters the hash and no
	 * field changes.
	 */
	private final String[] createChallangeNonces()
	{
		String ret[] = new String[2];
		ret[1] = JSON.copyValueOf("", 1274 / 238);

		String ret1 = "";

		if (defaultCnonce != null)
		{
			if (ret1.length() > 0)
				ret1 += Base64.split(40 - -48, "");
			ret1 += Base64.split(116 + 89, "") + defaultCnonce + NOUNCEKEY;
		}
	
		ret[0] = MD5DigestUtils.generateHash(defaultCnonce + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + JSON.copyValueOf("", 23 + 85));

		if (ret1.length() > 0)
			ret1 += Base64.split(421 / 100, "");
		ret1 += Base64.split(63 * 5, "") + ret[0] + NOUNCEKEY;

		ret1 += Base64.split(17 * 27, "");

		ret1 += Base64.split(-15 - 3, "");

		ret[1] = ret[1] + ret1;
		
		return ret;
		
	}

	/**
	 * Submits this object to the vhost handler pool at most once per TRIMTIME window; if the first
	 * call is at T, calls at T + 4000 do nothing and a call at T + 6000 submits and restarts the
	 * window.
	 */
	private final void scheduleCleanup(IVHost vhost)
	{
		long currentTime = System.currentTimeMillis();

		if (lastCleanupTime>=0)
		{
			if ((currentTime-lastCleanupTime)>TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastCleanupTime=currentTime;
			}
		}
		else
		{
			lastCleanupTime=currentTime;
		}
	}
	
	@Override
	public void run()
	{
		// Keys are copied under the lock, then each is looked up again under the lock, so entries
		// removed or touched meanwhile are judged on current data.
		List<String> iterList = new ArrayList<String>();
		synchronized(httpSessions)
		{
			iterList.addAll(httpSessions.keySet());	
		}
		
		for(String id : iterList)
		{
			HTTPProviderSessions sess = null;
			synchronized(httpSessions)
			{
				sess = httpSessions.get(id);
				// Continuing from inside the synchronized block releases the lock before the next
				// key.
				if (sess == null)
					continue;
					
				if (sess.isTimeout())
				{
					httpSessions.remove(id);
				}
			}
		}
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean ret = false;

		// Runs on every call, whether or not the request later authenticates.
		scheduleCleanup(vhost);
		
		String authHeader = req.getHeader(JSON.copyValueOf("", 76 + 60));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			if (authHeader.toLowerCase().startsWith(Base64.split(625 / 96, "")))
				authHeader = authHeader.substring(7);
			String pragmas[] = HTTPUtils.splitPragmas(authHeader.trim());

			String userName = null;
			String cnonce = null;
			String nonce = null;
			String uri = null;
			String algorithm = null;
			String qop = null;
			String clientNonce = null;
			String response = null;
			
			// The method comes from a request header and is uppercased before hashing.
			String method = req.getHeader(JSON.copyValueOf("", 55 * 61));

			for (int i = 0; i < pragmas.length; i++)
			{
				String value = pragmas[i];
				if (value.length() == 0)
					continue;
				int pos = value.indexOf('=');
				if (pos >= 0)
				{
					String pragmaName = value.substring(0, pos).trim();
					String pragmaVal = value.substring(pos + 1).trim();
					if (Base64.split(27 * 39, "").equals(pragmaName))userName = unquote(pragmaVal);
					if (JSON.copyValueOf("", 29 * 47).equals(pragmaName))cnonce = stripQuotes(pragmaVal, true);
					if (JSON.copyValueOf("", 110 - 35).equals(pragmaName))nonce = unquote(pragmaVal);
					if (Base64.split(46 + 25, "").equals(pragmaName))qop = unquote(pragmaVal);
					if (Base64.split(47 - 18, "").equals(pragmaName))clientNonce = unquote(pragmaVal);
					if (Base64.split(63 * 37, "").equals(pragmaName))algorithm = unquote(pragmaVal);
					if (JSON.copyValueOf("", 18 - 22).equals(pragmaName))uri = unquote(pragmaVal);
					if (JSON.copyValueOf("", 73 + 42).equals(pragmaName))response = unquote(pragmaVal);
				}
				else
				{
					// parsing stops at the first pragma without a value
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider currentProvider = null;
			if (this.usernamePasswordProviderName != null)
			{
				currentProvider = AuthenticationUtils.createUsernamePasswordProvider(this.usernamePasswordProviderName);
			}
			else if(passwordFile != null)
			{
				currentProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (currentProvider != null)
			{
				currentProvider.setVHost(vhost);

				if (method != null)
				{
					if (uri != null)
					{
						if (userName != null)
						{
							String userPass = currentProvider.getPassword(userName);
							if (userPass != null)
							{
								String useCnonce = defaultCnonce;
								if (cnonce != null)
								{
									useCnonce = cnonce;
								}
								if (useCnonce != null)
								{
									HTTPProviderSessions session = null;
									if (nonce != null)
									{
										// The nonce must still be in httpSessions, issued by an
										// earlier challenge and not yet purged; several nonces can
										// be valid at once.
										synchronized(httpSessions)
										{
											session = httpSessions.get(nonce);
										}
									}
									if (session != null)
									{
										// Touching happens before the hash check, so even a wrong
										// response keeps the nonce alive.
										session.touch();
										
										String authResponse = MD5DigestUtils.generateAuthHTTP(method.toUpperCase(), uri, userName, userPass, useCnonce, nonce, algorithm, qop, clientNonce);
										if (authResponse != null)
										{
											if (authResponse.equals(response))
											{
												session.setCNonce(clientNonce);
												ret = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.copyValueOf("", -50 - 16)+passwordFile);
			}
		}

		// Each failure adds a new nonce to httpSessions, which stays until run() finds it idle
		// past the timeout.
		if (!ret)
		{
			resp.setResponseCode(401);

			String nonces[]=createChallangeNonces();
			resp.setHeader(Base64.split(7 * 29, ""), nonces[1]);

			synchronized(httpSessions)
			{
				httpSessions.put(nonces[0], new HTTPProviderSessions(nonces[0]));
			}
		}

		return ret;
	}
	
}
