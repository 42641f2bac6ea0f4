/*
 * The two public methods work as a pair across reconnects. handleConnectResponse reads a rejected
 * connect, stores salt, challenge and opaque under the shared lock and asks the publisher to reset
 * its connection. The next addAuthQueryString uses those values for one response and then clears
 * them. Any other rejection clears them and only logs. userName, password, lock and publisher come
 * from the base class.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * PushPublishRTMPAuthProviderAdobe - challenge/response authentication (authmod=adobe) for
 * publishing to a remote RTMP server. The first connect names the user; the server rejects it
 * with a salt and a challenge (and maybe an opaque value); the next connect answers with
 * base64(md5(base64(md5(user + salt + password)) + (opaque or challenge) + client challenge)).
 */
public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "PushPublishRTMPAuthProviderAdobe";

	public static final String AUTHMOD = "adobe";

	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;

	@Override
	public String addAuthQueryString(String queryString)
	{
		// With no user name the provider adds nothing here and ignores every connect response
		// below.
		if (userName == null)
			return queryString;

		String authStr = "authmod=" + AUTHMOD + "&user=" + userName;
		synchronized (lock)
		{
			if (salt != null)
			{
				// Eight lowercase hex digits from a random int; %08x pads short values with zeros,
				// and a negative int prints its two's-complement bits, so -1 gives ffffffff.
				String clientChallenge = String.format("%08x", new SecureRandom().nextInt());

				authStr += "&challenge=" + clientChallenge + "&response=" + createResponse(userName, password, salt, challenge, opaque, clientChallenge);
				if (opaque != null)
					authStr += "&opaque=" + opaque;

				// a server challenge answers one connect only
				salt = null;
				challenge = null;
				opaque = null;
			}
		}

		// A separating & is added only when a query already exists: "" yields
		// "authmod=adobe&user=u", while "a=1" yields "a=1&authmod=adobe&user=u".
		if (queryString.length() > 0)
			queryString += "&";
		return queryString + authStr;
	}

	@Override
	public void handleConnectResponse(RequestFunction function, AMFDataList params)
	{
		if (userName == null)
			return;

		AMFDataObj obj = getParamObj(params, PARAM1);
		if (obj == null)
			return;

		String code = obj.getString("code");
		// Only a rejected connect is examined; any other status leaves the stored challenge as it
		// is.
		if (code == null || !code.equals("NetConnection.Connect.Rejected"))
			return;

		String description = obj.getString("description");
		if (description == null || description.indexOf("authmod=" + AUTHMOD) < 0)
			return;

		// The parameters follow the first ?, so a description ending
		// "?reason=needauth&user=u&salt=S&challenge=C" yields those four keys.
		int queryIdx = description.indexOf("?");
		if (queryIdx < 0)
			return;

		Map<String, String> query = parseQuery(description.substring(queryIdx + 1).trim());
		String reason = query.get("reason");
		// needauth with a salt stores the values and reconnects so the next connect can answer
		// them; any other reason clears them and only logs, so no reconnect is made from here.
		if ("needauth".equals(reason) && query.get("salt") != null)
		{
			synchronized (lock)
			{
				salt = query.get("salt");
				challenge = query.get("challenge");
				opaque = query.get("opaque");
			}
			publisher.resetConnection(true);
		}
		else
		{
			synchronized (lock)
			{
				salt = null;
				challenge = null;
				opaque = null;
			}
			WMSLoggerFactory.getLogger(CLASS).warn(CLASSNAME + ".handleConnectResponse: authentication of user " + userName + " rejected: " + description);
		}
	}

	private static String createResponse(String userName, String password, String salt, String challenge, String opaque, String clientChallenge)
	{
		// A null password counts as an empty string.
		String hash1 = md5Base64(userName + salt + (password == null ? "" : password));
		// opaque, when the server sent one, takes the place of the challenge in the second hash;
		// if neither was sent an empty string is used.
		String serverChallenge = opaque != null ? opaque : (challenge != null ? challenge : "");
		return md5Base64(hash1 + serverChallenge + clientChallenge);
	}

	private static String md5Base64(String value)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return java.util.Base64.getEncoder().encodeToString(md5.digest(value.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			// Every Java platform must provide MD5 and UTF-8, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Splits on & and then on the first =: "a=1&b&c=x=y" gives a→1, b→null and c→x=y; a repeated
	 * key keeps its last value, and values are not URL-decoded.
	 */
	private static Map<String, String> parseQuery(String query)
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] items = query.split("&");
		for (int i = 0; i < items.length; i++)
		{
			int idx = items[i].indexOf('=');
			if (idx >= 0)
				map.put(items[i].substring(0, idx), items[i].substring(idx + 1));
			else
				map.put(items[i], null);
		}
		return map;
	}
}
