/*
 * Checks the query strings the Adobe-style RTMP auth provider adds to a publish URL. The first
 * connect names only authmod and user. Once salt and challenge are known, one connect carries a
 * response hash, and after that, or after a rejection, the provider goes back to the plain form.
 * The tests set salt, challenge and opaque directly, as if taken from a server reply.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import org.junit.Test;

public class PushPublishRTMPAuthProviderAdobeTest
{
	/**
	 * MD5 of the UTF-8 bytes, Base64-encoded with padding.
	 */
	private static String md5Base64(String s) throws Exception
	{
		return java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
	}

	/**
	 * Splits on "&" and on the first "=" of each item, with no URL decoding, so Base64 padding
	 * stays in the value.
	 */
	private static Map<String, String> query(String q)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String item : q.split("&"))
			map.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
		return map;
	}

	@Test
	public void firstConnectNamesTheUser()
	{
		PushPublishRTMPAuthProviderAdobe auth = new PushPublishRTMPAuthProviderAdobe();
		// With no user name set, the query comes back unchanged.
		assertEquals("a=1", auth.addAuthQueryString("a=1"));
		auth.setUserName("alice");
		assertEquals("authmod=adobe&user=alice", auth.addAuthQueryString(""));
		// Auth parameters are appended after an existing query with "&".
		assertEquals("a=1&authmod=adobe&user=alice", auth.addAuthQueryString("a=1"));
	}

	@Test
	public void answersTheServerChallengeOnce() throws Exception
	{
		PushPublishRTMPAuthProviderAdobe auth = new PushPublishRTMPAuthProviderAdobe();
		auth.setUserName("alice");
		auth.setPassword("secret");
		auth.salt = "S4lt";
		auth.challenge = "Ch4l";
		auth.opaque = "0paque";

		Map<String, String> q = query(auth.addAuthQueryString(""));
		assertEquals("adobe", q.get("authmod"));
		assertEquals("alice", q.get("user"));
		assertEquals("0paque", q.get("opaque"));
		String clientChallenge = q.get("challenge");
		// Response = B64(MD5(B64(MD5(user + salt + password)) + opaque + client challenge)). The
		// client challenge is read from the query because the provider generates it.
		assertEquals(md5Base64(md5Base64("aliceS4ltsecret") + "0paque" + clientChallenge), q.get("response"));

		// The challenge is answered once; the next connect uses the plain form again.
		assertEquals("authmod=adobe&user=alice", auth.addAuthQueryString(""));
	}

	@Test
	public void withoutOpaqueTheServerChallengeIsHashed() throws Exception
	{
		PushPublishRTMPAuthProviderAdobe auth = new PushPublishRTMPAuthProviderAdobe();
		auth.setUserName("alice");
		auth.setPassword("secret");
		auth.salt = "S4lt";
		auth.challenge = "Ch4l";

		Map<String, String> q = query(auth.addAuthQueryString(""));
		assertTrue(!q.containsKey("opaque"));
		// With no opaque, the server challenge takes its place in the hash.
		assertEquals(md5Base64(md5Base64("aliceS4ltsecret") + "Ch4l" + q.get("challenge")), q.get("response"));
	}

	@Test
	public void rejectedCredentialsDropTheChallenge()
	{
		PushPublishRTMPAuthProviderAdobe auth = new PushPublishRTMPAuthProviderAdobe();
		auth.setUserName("alice");
		auth.salt = "S4lt";
		auth.challenge = "Ch4l";

		AMFDataObj info = new AMFDataObj();
		info.put("code", "NetConnection.Connect.Rejected");
		info.put("description", "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed&opaque=0paque");
		// Laid out like a server's "_error" reply: name, transaction id, null object, then the
		// info object with the rejection text.
		AMFDataList params = new AMFDataList();
		params.add("_error");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(info);
		auth.handleConnectResponse(null, params);

		// After the rejection the stored challenge is dropped, so the next connect goes back to
		// the first form.
		assertEquals("authmod=adobe&user=alice", auth.addAuthQueryString(""));
	}
}
