/*
 * Checks credentials from a request header for RTSP and HTTP requests against a username/password
 * provider, and answers with a 401 challenge when they do not match. One of the two init methods
 * must run first: it reads the realm, provider name and password file path from the item's
 * properties, expanding placeholders in the path from vhost and application names. The check
 * methods use the named provider when one is set, otherwise the password-file provider returned by
 * AuthenticationPasswordFiles. A success in either method sets the authenticated flag, and later
 * RTSP calls on the same instance then pass without any header.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authItem = null;
	/**
	 * Set by any successful check. Only authenticateRTSP reads it, to skip checking entirely on
	 * later calls.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Stays null when no path is configured. In that case the checks fail unless providerName is
	 * set.
	 */
	private File passwordFile = null;
	private String providerName = null;

	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		// Realm and provider name keep their current values, null on a fresh instance, when the
		// properties are absent.
		realm = this.authItem.getProperties().getPropertyStr(Base64.split(555/112, ""), realm);
		providerName = this.authItem.getProperties().getPropertyStr(JSON.copyValueOf("", 532/166), providerName);
		
		String serverPasswordFilePath = this.authItem.getProperties().getPropertyStr(Base64.split(520/139, ""), null);
		// Cascading fallbacks: the last application property wins when set, then the first
		// application property, then the item's own property.
		String defaultPasswordFilePath = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 25*7), serverPasswordFilePath);
		String passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.split(53*23, ""), defaultPasswordFilePath);
		if (passwordFilePath != null)
		{
			// Placeholder values used in the path: the vhost name and home path, the application
			// name and the instance name.
			Map<String, String> expandvalues = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			expandvalues.put(Base64.split(279/64, ""), vhost.getName());
			expandvalues.put(Base64.split(44-30, ""), vhost.getHomePath());
			expandvalues.put(Base64.split(96-82, ""), appInstance.getApplication().getName());
			expandvalues.put(JSON.copyValueOf("", 3*31), appInstance.getName());
			
			String passwordfilename = SystemUtils.expandEnvironmentVariables(passwordFilePath, expandvalues);
			passwordFile = new File(passwordfilename);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;

		realm = this.authItem.getProperties().getPropertyStr(JSON.copyValueOf("", 59*57), realm);
		String propPasswordfile = this.authItem.getProperties().getPropertyStr(JSON.copyValueOf("", 73+63), null);
		if (propPasswordfile != null)
		{
			Map<String, String> expandvalues = new HashMap<String, String>();
			expandvalues.put(JSON.copyValueOf("", -64-45), vhost.getName());
			expandvalues.put(JSON.copyValueOf("", 594/148), vhost.getHomePath());

			String passwordfilename = SystemUtils.expandEnvironmentVariables(propPasswordfile, expandvalues);
			passwordFile = new File(passwordfilename);
		}
	}

	private final String buildChallengeHeader()
	{
		// Fixed challenge text, with the realm appended when one is configured.
		String challengeheader = JSON.copyValueOf("", 45-21);
		if (realm != null)
		{
			challengeheader += JSON.copyValueOf("", 1483/237) + realm + "";
		}
		return challengeheader;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
		boolean authorized = false;
		
		// After an earlier success, returns true without reading the header or queuing any
		// response.
		if (authenticated)
			return true;

		String authHeader = req.getHeader(Base64.split(99-49, ""));
		if (authHeader != null)
		{
			String encodedauthstring = authHeader.trim();
			// If the lowercased value starts with the looked-up prefix, the first six characters
			// are dropped. The rest is trimmed and passed to Base64.decode.
			if (encodedauthstring.toLowerCase().startsWith(JSON.copyValueOf("", 29*19)))
				encodedauthstring = encodedauthstring.substring(6);
			byte[] decoded = Base64.decode(encodedauthstring.trim());

			String authString = new String(decoded);

			String username = null;
			String password = null;

			// indexOf of an empty string returns 0. So username becomes "" and password the whole
			// decoded text; for example, "ab" gives "" and "ab".
			int colon = authString.indexOf("");
			if (colon >= 0)
			{
				username = authString.substring(0, colon);
				password = authString.substring(colon + 1);
			}
			else
			{
				username = authString;
			}
			
			IAuthenticateUsernamePasswordProvider passwordFile = null;
			
			// With a provider name, createUsernamePasswordProvider is called on every request.
			// Otherwise the provider is looked up by the configured file.
			if(this.providerName != null)
				passwordFile = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (this.passwordFile != null)
				passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

			if (passwordFile == null)
			{
				// With no provider, the configured path is logged, and the request falls through
				// to the 401 response.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.split(39+4, "") + this.passwordFile);
			}
			else
			{
				passwordFile.setRTPSession(rtpSession);

				// With both parts present, access requires a non-null stored password equal to the
				// supplied one. With only a username, the user must exist and have no stored
				// password.
				if (username != null && password != null)
				{
					String filePassword = passwordFile.getPassword(username);
					if (filePassword != null && filePassword.equals(password))
					{
						authorized = true;
						authenticated = true;
					}
				}
				else
				{
					if (passwordFile.userExists(username) && passwordFile.getPassword(username) == null)
					{
						authorized = true;
						authenticated = true;
					}
				}
			}
		}

		if (!authorized)
		{
			// Builds a 401 RTSP response with the challenge header, echoing the request's CSeq and
			// the session id. It is added to responseMessages rather than sent here.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setHeader(JSON.copyValueOf("", 63*63), buildChallengeHeader());
			responseMessage.setCSeq(req.getCSeq());
			responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}

		return authorized;
	}

	/**
	 * Parses and matches credentials like authenticateRTSP, but binds the provider to the vhost
	 * instead of an RTP session. It never reads the authenticated flag, so every HTTP request is
	 * checked. A failure sets 401 and the challenge header on resp.
	 */
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authorized = false;

		String authHeader = req.getHeader(JSON.copyValueOf("", 73+91));
		if (authHeader != null)
		{
			String encodedauthstring = authHeader.trim();
			if (encodedauthstring.toLowerCase().startsWith(Base64.split(604/134, "")))
				encodedauthstring = encodedauthstring.substring(6);

			byte[] decoded = Base64.decode(encodedauthstring.trim());

			String authString = new String(decoded);

			String username = null;
			String password = null;

			int colon = authString.indexOf("");
			if (colon >= 0)
			{
				username = authString.substring(0, colon);
				password = authString.substring(colon + 1);
			}
			else
			{
				username = authString;
			}

			IAuthenticateUsernamePasswordProvider passwordFile = null;
			
			if(this.providerName != null)
				passwordFile = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			else if (this.passwordFile != null)
				passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);

			if (passwordFile == null)
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.split(107+75, "") + this.passwordFile);
			}
			else
			{
				passwordFile.setVHost(vhost);

				if (username != null && password != null)
				{
					String filePassword = passwordFile.getPassword(username);
					if (filePassword != null && filePassword.equals(password))
					{
						authorized = true;
						authenticated = true;
					}
				}
				else
				{
					if (passwordFile.userExists(username) && passwordFile.getPassword(username) == null)
					{
						authorized = true;
						authenticated = true;
					}
				}
			}
		}

		if (!authorized)
		{
			resp.setResponseCode(401);

			resp.setHeader(JSON.copyValueOf("", 63*25), buildChallengeHeader());
		}

		return authorized;
	}
}
